package obrolio.common.gui;

import java.awt.Desktop;
import java.io.File;
import java.net.URI;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hands files, folders and web pages to the desktop: java.awt.Desktop where it supports the
 * action, otherwise the desktop's opener (xdg-open, open, or explorer). Each call returns at once;
 * the launch runs on its own thread, since AWT calls from the FX thread can hang, and failures are
 * only logged.
 */
public class LaunchUtils {

    private static final Logger logger = LoggerFactory.getLogger(LaunchUtils.class);

    /**
     * Opens the file with the application the desktop associates with it.
     */
    public static void openFileWithDefaultApp(Path file) {
        File f = file.toAbsolutePath().toFile();
        launch(Desktop.Action.OPEN, () -> Desktop.getDesktop().open(f), f.getPath());
    }

    /**
     * Opens the web page in the default browser.
     */
    public static void browsePage(String url) {
        launch(Desktop.Action.BROWSE, () -> Desktop.getDesktop().browse(new URI(url)), url);
    }

    /**
     * Shows the folder holding the file in the file manager, with the file selected where the
     * desktop can do that. A folder is opened itself.
     */
    public static void exploreFolderAndSelectFile(String path) {
        File f = new File(path).getAbsoluteFile();
        if (f.isFile() && isSupported(Desktop.Action.BROWSE_FILE_DIR)) {
            launch(Desktop.Action.BROWSE_FILE_DIR, () -> Desktop.getDesktop().browseFileDirectory(f), null);
            return;
        }
        File folder = f.isDirectory() ? f : f.getParentFile();
        launch(Desktop.Action.OPEN, () -> Desktop.getDesktop().open(folder), folder.getPath());
    }

    private interface DesktopCall {
        void run() throws Exception;
    }

    private static boolean isSupported(Desktop.Action action) {
        return Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(action);
    }

    /**
     * Uses the Desktop call when the action is supported, else runs the desktop's opener with
     * target (a file, folder or URL).
     */
    private static void launch(Desktop.Action action, DesktopCall call, String target) {
        Thread t = new Thread(() -> {
            try {
                if (isSupported(action)) {
                    call.run();
                } else {
                    new ProcessBuilder(opener(), target).inheritIO().start();
                }
            } catch (Exception ex) {
                logger.error("Cannot open " + target, ex);
            }
        }, "launch");
        t.setDaemon(true);
        t.start();
    }

    private static String opener() {
        String os = System.getProperty("os.name").toLowerCase();
        if (os.contains("win")) {
            return "explorer";
        } else if (os.contains("mac")) {
            return "open";
        }
        return "xdg-open";
    }
}
