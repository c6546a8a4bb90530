/*
 * Runs server and client mode end to end over loopback without the main window. A temporary data
 * folder and a database holding notes are set up, a ServerThread serves one accepted socket, and
 * the test plays the client's side of the opening exchange by hand. It then hands that socket's
 * streams to a ClientThread that asks for notes and has ClientLoadingNoteRunnable show them.
 * Results are read in two ways: the last HTML the runnable received, and the text of the WebView
 * in the window titled after the note.
 */
package obrolio.gui.mydoc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.web.WebView;
import javafx.stage.Stage;
import javafx.stage.Window;

import obrolio.hibernate.HibernateUtil;
import obrolio.logic.mydoc.ConfigMydoc;
import obrolio.logic.mydoc.NoteManager;
import obrolio.model.common.entity.Tag;
import obrolio.model.mydoc.Note;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Server and client mode over loopback: ServerThread with MydocProtocol on one end, ClientThread
 * and ClientLoadingNoteRunnable on the other, against a database holding one note.
 */
public class ClientServerTest {

    @TempDir
    Path dir;

    @Test
    public void serverSendsNameThenNoteHtmlWhichTheClientShows() throws Exception {
        // Platform.startup throws IllegalStateException once the toolkit is running, so this test
        // also works when another test in the same JVM has already started JavaFX.
        try {
            Platform.startup(() -> {
            });
        } catch (IllegalStateException alreadyStarted) {
        }
        ConfigMydoc conf = ConfigMydoc.initInstance();
        conf.setNodeValue(ConfigMydoc.FOLDER, dir.toString());
        // The note folder must exist before the first note file is written into it.
        conf.setNodeValue(ConfigMydoc.NOTE_PATH, Files.createDirectories(dir.resolve("note")).toString());
        MydocMain.sf = HibernateUtil.getExistingOrCreateDBSessionFactory("hbn.mydoc.xml", conf.getDBURL(),
                new Class[]{Tag.class, Note.class}, Map.of("hibernate.search.default.indexBase", dir.toString()));
        // createNote(null) makes a note with no tag; its file is filled on the next line.
        Note note = NoteManager.getInstance(MydocMain.sf).createNote(null);
        String html = "<html><body><p>Served note</p></body></html>";
        Files.writeString(NoteManager.getInstance().getPath(note), html);

        InetAddress loopback = InetAddress.getLoopbackAddress();
        // Port 0 lets the system pick a free port, and the backlog of 1 holds the client's
        // connection until the next line accepts it.
        try (ServerSocket server = new ServerSocket(0, 1, loopback);
             Socket socket = new Socket(loopback, server.getLocalPort())) {
            new ServerThread(server.accept()).start();
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            // The server opens with the database URL and waits for the client's answer before
            // serving notes; without the "ok" reply the notes below would never be sent.
            assertEquals(conf.getDBURL(), in.readUTF());
            out.writeUTF("ok");

            ClientLoadingNoteRunnable shown = new ClientLoadingNoteRunnable();
            ClientThread client = new ClientThread(out, in, shown);
            client.produce(note);
            String text = "";
            // Polls for up to 100 rounds of 100 ms (about 10 s) until a window with the note's
            // title shows body text.
            for (int i = 0; i < 100 && text.isEmpty(); i++) {
                Thread.sleep(100);
                // Windows and WebView pages may only be read on the FX thread, so the lookup runs
                // there through onFx.
                text = onFx(() -> Window.getWindows().stream()
                        .filter(w -> note.getTitle().equals(((Stage) w).getTitle()))
                        .map(w -> (String) ((WebView) w.getScene().getRoot()).getEngine()
                                .executeScript("document.body ? document.body.textContent : ''"))
                        .findFirst().orElse(""));
            }
            assertEquals(html, shown.htmlStr);
            assertEquals("Served note", text);

            // a note over 64 KB comes back whole, and the connection serves the next note
            Note big = NoteManager.getInstance().createNote(null);
            // Each repeated character takes two bytes in UTF-8, so 40000 of them make about 80000
            // bytes, more than 64 KB.
            String bigHtml = "<html><body><p>" + "\u00e9".repeat(40000) + "</p></body></html>";
            Files.writeString(NoteManager.getInstance().getPath(big), bigHtml);
            client.produce(big);
            // Waits while the runnable still holds the first note's HTML, that is, until the big
            // note has arrived.
            for (int i = 0; i < 100 && html.equals(shown.htmlStr); i++) {
                Thread.sleep(100);
            }
            assertTrue(bigHtml.equals(shown.htmlStr), "the note over 64 KB came back whole");
            // Asking again for the first note checks that the big transfer left the stream in step
            // for the next request.
            client.produce(note);
            for (int i = 0; i < 100 && !html.equals(shown.htmlStr); i++) {
                Thread.sleep(100);
            }
            assertEquals(html, shown.htmlStr);
        } finally {
            // The session factory is static in MydocMain, so it is closed even when an assertion
            // fails.
            MydocMain.sf.close();
        }
    }

    /**
     * Runs the call on the FX thread and blocks the test thread for at most 5 seconds; a slower
     * call ends in a TimeoutException from get.
     */
    private static <T> T onFx(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        Platform.runLater(task);
        return task.get(5, TimeUnit.SECONDS);
    }
}
