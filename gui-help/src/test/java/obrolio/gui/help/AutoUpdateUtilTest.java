/*
 * Checks the update dialog and the Contact Us dialog against a local HttpServer. The JVM's HTTP
 * proxy properties point at that server, so the dialogs' requests reach its /updateinfo and
 * /send_msg contexts. The update tests set the answer text, open AutoUpdateUtil's dialog on the FX
 * thread and poll its label. The message test fills SendMessageUtil's dialog, fires its last
 * button and decodes the form body the server captured.
 */
package obrolio.gui.help;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.sun.net.httpserver.HttpServer;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AutoUpdateUtilTest {
    private static HttpServer server;
    /**
     * Volatile because the server's handler thread reads what the test thread writes.
     */
    private static volatile String answer;
    /**
     * Bodies posted to /send_msg are queued here, so the test thread can wait for them with a
     * timeout.
     */
    private static final BlockingQueue<String> messages = new LinkedBlockingQueue<>();

    // The web site is reached through the JVM's proxy settings, here pointed at this server.
    @BeforeAll
    static void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below for the proxy setting.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/updateinfo", ex -> {
            byte[] bytes = answer.getBytes();
            ex.sendResponseHeaders(200, bytes.length);
            ex.getResponseBody().write(bytes);
            ex.close();
        });
        server.createContext("/send_msg", ex -> {
            messages.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A length of -1 sends the 200 status with no response body.
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        server.start();
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        // Starts the FX toolkit once for the class; turning implicit exit off keeps it running
        // after a test hides its last window.
        Platform.startup(() -> {
        });
        Platform.setImplicitExit(false);
    }

    @AfterAll
    static void tearDown() {
        server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    private static <T> T onFx(Callable<T> call) throws Exception {
        // The FutureTask carries the result or exception back from the FX thread, and get waits at
        // most ten seconds.
        FutureTask<T> task = new FutureTask<>(call);
        Platform.runLater(task);
        return task.get(10, TimeUnit.SECONDS);
    }

    // Opens the dialog for a running 1.0 and returns its message once the check has answered.
    private static String check(String serverAnswer) throws Exception {
        answer = serverAnswer;
        ProductInfo info = new ProductInfo("mydoc");
        info.setFullVersion("1.0");
        Platform.runLater(() -> AutoUpdateUtil.showStage(info));
        String connect = AutoUpdateUtil.rb.getString("AutoUpdateUtil.connect");
        // Polls 100 times at 100 ms, about ten seconds in total; while the label still shows the
        // connect text, the check has not answered.
        for (int i = 0; i < 100; i++) {
            Thread.sleep(100);
            String text = onFx(() -> {
                for (Window w : Window.getWindows()) {
                    // Takes the dialog's root as a VBox whose first child is the message label.
                    Label lbl = (Label) ((VBox) w.getScene().getRoot()).getChildren().get(0);
                    if (!lbl.getText().equals(connect)) {
                        ((Stage) w).hide();
                        return lbl.getText();
                    }
                }
                return null;
            });
            if (text != null)
                return text;
        }
        return connect;
    }

    @Test
    void newerVersionIsShown() throws Exception {
        // The expected texts tie the answer version:10100 to a shown version of 1.1, and below tie
        // version:10000 to the running 1.0.
        assertEquals(AutoUpdateUtil.rb.getString("AutoUpdateUtil.new_version") + "1.1", check("version:10100"));
    }

    @Test
    void equalVersionIsLatest() throws Exception {
        assertEquals(AutoUpdateUtil.rb.getString("AutoUpdateUtil.latest"), check("version:10000"));
    }

    // Contact Us, on the same web site: the fields reach it as typed, an unregistered user empty.
    @Test
    void messageFieldsArriveAsTyped() throws Exception {
        ProductInfo info = new ProductInfo("mydoc");
        info.setFullVersion("1.0");
        Platform.runLater(() -> SendMessageUtil.showStage(info));
        // Waits up to about ten seconds for the dialog window to appear.
        for (int i = 0; i < 100 && onFx(() -> Window.getWindows().isEmpty()); i++) {
            Thread.sleep(100);
        }
        onFx(() -> {
            // Child 0 is taken as the subject field, child 2 as the content area and the last
            // child as the send button.
            VBox box = (VBox) Window.getWindows().get(0).getScene().getRoot();
            ((TextField) box.getChildren().get(0)).setText("A&B");
            ((TextArea) box.getChildren().get(2)).setText("C++ & Java = 100% fine");
            ((Button) box.getChildren().get(box.getChildren().size() - 1)).fire();
            return null;
        });
        String body = messages.poll(10, TimeUnit.SECONDS);
        assertNotNull(body);
        Map<String, String> fields = new HashMap<>();
        // Splitting on & and the first = works only if the dialog encoded the & and = that were
        // typed into the fields, which the asserts confirm.
        for (String pair : body.split("&")) {
            String[] nameValue = pair.split("=", 2);
            fields.put(nameValue[0], URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
        }
        assertEquals("A&B", fields.get("subject"));
        assertEquals("C++ & Java = 100% fine", fields.get("content"));
        // No registration exists in this test, so username is expected to be present but empty.
        assertEquals("", fields.get("username"));
    }
}
