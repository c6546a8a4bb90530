/*
 * Tests CodeStage's save against a temporary database and code folder, without starting the
 * program. The setup starts the toolkit if it is not already running, opens the database through
 * ProgramDriver, and puts the code path under the same temporary root. open builds a stage for a
 * Code, and newCode uses it to create and save a two-snippet code the way File > Add code does;
 * stored reloads a code in a fresh session, so the tests compare with what the database holds.
 * errorDialogs queues a task, from inside an FX job, that answers the error dialog the following
 * save shows and collects its text, so each test can count the errors reported.
 */
package obrolio.gui.mydoc.code;

import static obrolio.gui.mydoc.ProgramDriver.fx;
import static obrolio.gui.mydoc.ProgramDriver.openDatabase;
import static org.junit.jupiter.api.Assertions.*;

import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.ListView;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Window;

import obrolio.common.gui.entity.view.EntityView;
import obrolio.gui.mydoc.MydocMain;
import obrolio.logic.mydoc.ConfigMydoc;
import obrolio.model.Entity;
import obrolio.model.RelationCollection;
import obrolio.model.ebook.*;
import obrolio.model.mydoc.Code;
import obrolio.model.mydoc.Snippet;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The code window's save, as File > Add code and the list's Properties use it. The hidden
 * handler's list update needs the main window, so it is taken off.
 */
class CodeStageTest {

    /**
     * A static TempDir gives one folder for the whole class, so codes saved by earlier tests stay
     * in the database and under the code folder for later ones.
     */
    @TempDir
    static Path root;
    static SessionFactory sf;

    @BeforeAll
    static void start() throws Exception {
        // other test classes of this module may have started both already in this JVM
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException started) {
        }
        // the error dialogs may be the only windows shown; closing them must not end the toolkit
        Platform.setImplicitExit(false);
        sf = openDatabase(root);
        // Snippet files land under root/code, in a folder named by the code's filepath, which the
        // tests resolve to find them.
        MydocMain.conf.setNodeValue(ConfigMydoc.CODE_PATH, root.resolve("code").toString());
    }

    /**
     * Must run on the FX thread, since it builds a Stage; the stage is never shown here, so
     * callers show it only when a test needs a visible window.
     */
    static CodeStage open(Code code) {
        CodeStage stage = new CodeStage(sf);
        stage.setCode(code);
        stage.setOnHidden(null);
        // skins, so that lookups reach into the titled panes
        stage.getScene().getRoot().applyCss();
        return stage;
    }

    /**
     * The snippet relation is read before the session closes, so the returned code carries its
     * snippets and callers can use them afterwards.
     */
    static Code stored(Code code) {
        Session s = sf.openSession();
        try {
            Code c = (Code) s.get(Code.class, code.getId());
            snippets(c);
            return c;
        } finally {
            s.close();
        }
    }

    /** Answers OK to the error dialog that the job running next shows, and gives its texts. */
    static List<String> errorDialogs() {
        // The list is filled later, on the FX thread, so callers read it only after the job that
        // showed the dialog has returned.
        List<String> texts = new ArrayList<>();
        // The task is queued from inside an FX job, so it can only run once that job lets the
        // event queue run again, such as while a dialog is shown and waited on.
        Platform.runLater(() -> {
            for (Window w : new ArrayList<>(Window.getWindows())) {
                if (w.getScene().getRoot().lookup(".dialog-pane") instanceof DialogPane pane) {
                    texts.add(pane.getContentText());
                    ((Button) pane.lookupButton(ButtonType.OK)).fire();
                }
            }
        });
        return texts;
    }

    static Entity[] snippets(Code code) {
        // The snippet relation's target is an Entity array, so the cast gives the snippets in
        // their list order.
        return (Entity[]) code.getRelation("snippet").getTarget();
    }

    /**
     * With a null title the save is refused, which the assertion below checks, so the returned
     * code has no id and no filepath; with a title it is stored with both snippets.
     */
    static Code newCode(String title) throws Exception {
        Code code = new Code();
        Snippet first = new Snippet();
        first.setPath("untitled.java");
        ((RelationCollection) code.getRelation("snippet")).setTargets(new Entity[]{first});
        CodeStage stage = fx(() -> open(code));
        if (title != null) {
            code.setTitle(title);
        }
        fx(() -> {
            // File > Add code's second snippet, renamed as the path editor does it
            stage.getScene().getRoot().lookupAll(".button").stream()
                    .filter(n -> MydocMain.rb.getString("SnippetEditorRenderer.New").equals(((Button) n).getText()))
                    .findFirst().map(n -> { ((Button) n).fire(); return n; }).orElseThrow();
            ((Snippet) snippets(code)[1]).setPath("scripts/run.sh");
            stage.save();
            assertEquals(title != null, stage.getSaved());
            return null;
        });
        return code;
    }

    @Test
    void saveOfNewCodeWritesEachSnippetUnderTheCodePath() throws Exception {
        Code untitled = newCode(null);
        assertNull(untitled.getId());
        assertNull(untitled.getFilepath());

        Code code = newCode("Hello");
        // The filepath is relative to the code path, so the folder holding both snippet files is
        // root/code/<filepath>.
        Path folder = root.resolve("code").resolve(code.getFilepath());
        assertTrue(Files.isRegularFile(folder.resolve("untitled.java")));
        assertTrue(Files.isRegularFile(folder.resolve("scripts/run.sh")));
        assertEquals(2, snippets(stored(code)).length);
    }

    @Test
    void removedSnippetIsNotSavedAndTheOthersKeepTheirText() throws Exception {
        Code code = newCode("Two snippets");
        Path folder = root.resolve("code").resolve(code.getFilepath());
        // Text is written after the save so the test can check that the next save neither
        // overwrites nor removes either file.
        Files.writeString(folder.resolve("untitled.java"), "class A {}\n");
        Files.writeString(folder.resolve("scripts/run.sh"), "echo hi\n");

        fx(() -> {
            CodeStage stage = open(stored(code));
            ListView<Snippet> list = (ListView<Snippet>) stage.getScene().getRoot().lookup(".list-view");
            // a double click on the first snippet, the one in the editor
            list.getSelectionModel().select(0);
            // The click count of 2 makes this a double click; the save then keeps only the second
            // snippet in the database, while untitled.java stays on disk with its text.
            list.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 2,
                    false, false, false, false, true, false, false, false, false, false, null));
            stage.save();
            assertTrue(stage.getSaved());
            return null;
        });

        Entity[] snippets = snippets(stored(code));
        assertEquals(1, snippets.length);
        assertEquals("scripts/run.sh", ((Snippet) snippets[0]).getPath());
        assertEquals("echo hi\n", Files.readString(folder.resolve("scripts/run.sh")));
        assertEquals("class A {}\n", Files.readString(folder.resolve("untitled.java")));
    }

    @Test
    void aSaveTheDatabaseRefusesIsToldAndKeepsTheWindowOpen() throws Exception {
        String tooLong = "x".repeat(300); // longer than the title column
        Code code = newCode("Kept");
        Code fresh = new Code();
        Snippet first = new Snippet();
        first.setPath("untitled.java");
        ((RelationCollection) fresh.getRelation("snippet")).setTargets(new Entity[]{first});

        List<String> errors = fx(() -> {
            // Queued before the save, the answering task runs while the save's error dialog is
            // shown, so texts already holds one entry when save returns.
            List<String> texts = errorDialogs();
            CodeStage added = open(fresh);
            fresh.setTitle(tooLong);
            added.save();
            assertFalse(added.getSaved());
            assertEquals(1, texts.size());

            texts = errorDialogs();
            CodeStage edited = open(stored(code));
            // The window is shown so that isShowing below proves that Save and Close left it open
            // after the refused save.
            edited.show();
            // the title as typed into the code's view, the first entity view of the window
            edited.getScene().getRoot().lookupAll("*").stream().filter(n -> n instanceof EntityView)
                    .map(n -> (Code) ((EntityView) n).getEntity()).findFirst().orElseThrow().setTitle(tooLong);
            // Action > Save and Close
            ((MenuBar) edited.getScene().getRoot().lookup(".menu-bar")).getMenus().get(0).getItems().stream()
                    .filter(i -> MydocMain.rb.getString("MENU_SAVE_QUIT").equals(i.getText()))
                    .findFirst().orElseThrow().fire();
            assertTrue(edited.isShowing());
            // Hidden by hand, since the failed save left it open and its hidden handler has been
            // removed.
            edited.hide();
            return texts;
        });
        // errors is the second list only, from the edited code's Save and Close; the first save's
        // error was counted inside the job.
        assertEquals(1, errors.size());
    }

    @Test
    void reopeningShowsOnlyThatCodesSnippetsAndRefusesAFileItCannotRead() throws Exception {
        Code first = newCode("First");
        Code second = newCode("Second");
        Path file = root.resolve("code").resolve(second.getFilepath()).resolve("untitled.java");
        // "café" in ISO-8859-1 bytes, which are not valid UTF-8; the refused save must leave the
        // file byte for byte as it was written.
        byte[] latin1 = "String s = \"caf\u00e9\";\n".getBytes(StandardCharsets.ISO_8859_1);
        Files.write(file, latin1);

        List<String> errors = fx(() -> {
            CodeStage stage = open(stored(first));
            // Setting the same code a second time must not add to the snippet menu: it still has
            // two items, one for each of the code's snippets.
            stage.setCode(stored(first));
            Menu snippetsMenu = ((MenuBar) stage.getScene().getRoot().lookup(".menu-bar")).getMenus().get(1);
            assertEquals(2, snippetsMenu.getItems().size());

            List<String> texts = errorDialogs();
            try {
                // The save may report the unreadable file by throwing UncheckedIOException as well
                // as by showing the dialog; the test accepts either way, as long as one error text
                // is collected.
                open(stored(second)).save();
            } catch (UncheckedIOException refused) {
            }
            return texts;
        });
        assertArrayEquals(latin1, Files.readAllBytes(file));
        assertEquals(1, errors.size());
    }
}
