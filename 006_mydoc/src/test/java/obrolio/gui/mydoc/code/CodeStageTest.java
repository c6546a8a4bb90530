package obrolio.gui.mydoc.code;

import static obrolio.gui.mydoc.ProgramDriver.fx;
import static obrolio.gui.mydoc.ProgramDriver.openDatabase;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ListView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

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
        sf = openDatabase(root);
        MydocMain.conf.setNodeValue(ConfigMydoc.CODE_PATH, root.resolve("code").toString());
    }

    static CodeStage open(Code code) {
        CodeStage stage = new CodeStage(sf);
        stage.setCode(code);
        stage.setOnHidden(null);
        // skins, so that lookups reach into the titled panes
        stage.getScene().getRoot().applyCss();
        return stage;
    }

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

    static Entity[] snippets(Code code) {
        return (Entity[]) code.getRelation("snippet").getTarget();
    }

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
        Path folder = root.resolve("code").resolve(code.getFilepath());
        assertTrue(Files.isRegularFile(folder.resolve("untitled.java")));
        assertTrue(Files.isRegularFile(folder.resolve("scripts/run.sh")));
        assertEquals(2, snippets(stored(code)).length);
    }

    @Test
    void removedSnippetIsNotSavedAndTheOthersKeepTheirText() throws Exception {
        Code code = newCode("Two snippets");
        Path folder = root.resolve("code").resolve(code.getFilepath());
        Files.writeString(folder.resolve("untitled.java"), "class A {}\n");
        Files.writeString(folder.resolve("scripts/run.sh"), "echo hi\n");

        fx(() -> {
            CodeStage stage = open(stored(code));
            ListView<Snippet> list = (ListView<Snippet>) stage.getScene().getRoot().lookup(".list-view");
            // a double click on the first snippet, the one in the editor
            list.getSelectionModel().select(0);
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
}
