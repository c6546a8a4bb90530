package obrolio.common.gui;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

/**
 * Starts the JavaFX toolkit once and runs test code on its thread.
 */
public class FxTest {

    public interface FxCode {
        void run() throws Exception;
    }

    public static void start() {
        try {
            Platform.startup(() -> {});
        } catch (IllegalStateException alreadyStarted) {
        }
        Platform.setImplicitExit(false);
    }

    /**
     * Runs the code on the FX thread and waits for it, passing on what it throws.
     */
    public static void fx(FxCode code) throws Exception {
        CompletableFuture<Void> done = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                code.run();
                done.complete(null);
            } catch (Throwable t) {
                done.completeExceptionally(t);
            }
        });
        try {
            done.get(60, TimeUnit.SECONDS);
        } catch (java.util.concurrent.ExecutionException ex) {
            throw (Exception) (ex.getCause() instanceof Exception ? ex.getCause() : ex);
        }
    }
}
