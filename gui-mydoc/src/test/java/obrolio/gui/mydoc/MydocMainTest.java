/*
 * Starts the program once and runs the main window's jobs on it in a fixed order, each test
 * building on the data and settings left by the ones before. The first test checks the first
 * start; the second adds two Java notes, one hidden, and a document, and follows the list modes
 * and type filters through the status bar. The options test then turns on showing hidden entities,
 * so later counts include the hidden note. Quick search, reindexing and the mode window follow.
 * Status texts are built from the program's own resource strings and polled until they match.
 */
package obrolio.gui.mydoc;

import static obrolio.gui.mydoc.ProgramDriver.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuBar;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;

import obrolio.common.gui.FloatingListStage;
import obrolio.common.gui.entity.view.EntityView;
import obrolio.gui.mydoc.note.NoteHtmlEditorStage;
import obrolio.gui.mydoc.note.NotePropertyEditingStage;
import obrolio.logic.mydoc.ConfigMydoc;
import obrolio.logic.mydoc.DocManager;
import obrolio.logic.mydoc.NoteManager;
import obrolio.logic.mydoc.tag.TagManager;
import obrolio.model.mydoc.Doc;
import obrolio.model.mydoc.Note;
import obrolio.search.mydoc.highlighter.HighlighterStage;

import org.apache.lucene.search.MatchAllDocsQuery;
import org.hibernate.Session;
import org.hibernate.search.FullTextSession;
import org.hibernate.search.Search;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the program as a user does: MydocMain.main in the tests' working folder (target/) with no
 * ConfigMydoc.xml yet, so the first start's configuration dialog comes up; it is answered with a
 * temporary data folder. The main window's jobs then run on that program. Needs a display.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MydocMainTest {

    /**
     * Names of the predefined tags, used to build tree labels and tag paths.
     */
    static final ResourceBundle TAGS = ResourceBundle.getBundle("properties.logic-mydoc-tags");

    @TempDir
    static Path data;

    @BeforeAll
    static void start() throws Exception {
        // Starts the program and answers the first-start dialog with the temporary data folder.
        firstStart(data);
    }

    @AfterAll
    static void end() throws Exception {
        stop();
    }

    @Test
    @Order(1)
    void firstStartShowsTheMainWindowWithThePredefinedTags() throws Exception {
        // The configuration written on the first start points to the chosen data folder.
        assertTrue(Files.readString(CONFIG).contains(data.toString()));
        fx(() -> {
            // Mnemonic underscores are removed before the menu texts are compared.
            assertEquals(List.of("File", "View", "Action", "Edit", "Help"),
                menuBar().getMenus().stream().map(m -> m.getText().replace("_", "")).toList());
            TreeView<?> tree = (TreeView<?>) root().lookup(".tree-view");
            // The tree shows the two predefined root tags, in this order.
            assertEquals(List.of(TAGS.getString("ROOT_EBOOK"), TAGS.getString("ROOT_PROGRAMMING_LANG")),
                tree.getRoot().getChildren().stream().map(i -> i.getValue().toString()).toList());
            assertNotNull(window(FloatingListStage.class));
            CheckMenuItem fullText = (CheckMenuItem) item("MENU_SHOW_FULLTEXT_WINDOW");
            // Cleared first so that selecting it next is a real change that shows the full-text
            // window.
            fullText.setSelected(false);
            fullText.setSelected(true);
            assertTrue(HighlighterStage.getInstance().isShowing());
            fullText.setSelected(false);
            assertFalse(HighlighterStage.getInstance().isShowing());
            return null;
        });
    }

    @Test
    @Order(2)
    void listModesTypeFiltersAndStatusBarLeaveHiddenOut() throws Exception {
        // Both notes carry the Java tag; the hidden one should stay out of every count until
        // hidden entities are shown.
        note("Java streams", false);
        note("Java secret", true);
        Path file = Files.writeString(data.resolve("plan.txt"), "a plan");
        Doc doc = DocManager.getInstance().createDoc("plan.txt", "md5");
        DocManager.getInstance().firstSave(doc, List.of(file.toFile()));

        fx(() -> {
            // Tag path from the root to the Java tag, its parts joined by "/".
            MydocMain.followTag(TAGS.getString("ROOT_PROGRAMMING_LANG") + "/" + TAGS.getString("PL_JAVA"));
            return null;
        });
        // One note: the hidden Java note is left out.
        waitStatus(String.format(rb("LOADED_TAG"), TAGS.getString("PL_JAVA"), notes(1)));
        EntityView view = fx(() -> {
            ((ListView<?>) root().lookup(".list-view")).getSelectionModel().select(0);
            // The property pane is the first EntityView in the main window and shows the selected
            // row.
            return (EntityView) root().lookupAll("*").stream().filter(n -> n instanceof EntityView).findFirst().get();
        });
        assertEquals("Java streams", fx(() -> view.getEntity().toString()));
        // The first item of the list's context menu opens the note in the HTML editor.
        NoteHtmlEditorStage editor = fx(() -> {
            // the list's context menu: Open
            ((ListView<?>) root().lookup(".list-view")).getContextMenu().getItems().get(0).fire();
            return window(NoteHtmlEditorStage.class);
        });
        assertEquals("Java streams", fx(editor::getTitle));
        fx(editor::cancel);

        fx(() -> item("MENU_SHOW_NO_TAG").fire());
        // Only the document has no tag.
        waitStatus(String.format(rb("LOADED_NO_TAG"), docs(1)));
        fx(() -> item("MENU_SHOW_ALL").fire());
        // Show All counts the visible note and the document.
        waitStatus(String.format(rb("LOADED_ALL"), notes(1) + docs(1)));
        // Turning off the note type leaves only the document; turning it back on restores both.
        fx(() -> ((CheckMenuItem) item("NOTE")).setSelected(false));
        waitStatus(String.format(rb("LOADED_ALL"), docs(1)));
        fx(() -> ((CheckMenuItem) item("NOTE")).setSelected(true));
        waitStatus(String.format(rb("LOADED_ALL"), notes(1) + docs(1)));
    }

    @Test
    @Order(3)
    void optionsShowHiddenAndAskForRestartOnANewLanguage() throws Exception {
        // Queued, since the options window is waited for on the test thread.
        Platform.runLater(() -> item("MENU_OPTION").fire());
        MydocConfigStage options = waitFor(() -> window(MydocConfigStage.class));
        fx(() -> {
            for (Node n : options.getScene().getRoot().lookupAll(".check-box")) {
                if (rb("OPTION_SHOW_HIDDEN").equals(((CheckBox) n).getText())) {
                    ((CheckBox) n).setSelected(true);
                }
            }
            ((ComboBox<String>) options.getScene().getRoot().lookup(".combo-box")).setValue("中文");
            // Saving a new language brings up the restart notice checked below.
            button(options.getScene().getRoot(), rb("SAVE")).fire();
            return null;
        });
        DialogPane restart = waitFor(ProgramDriver::dialog);
        assertEquals(rb("NEED_TO_RESTART"), restart.getContentText());
        fx(() -> ((Button) restart.lookupButton(ButtonType.OK)).fire());

        // With hidden entities shown, both notes are counted.
        waitStatus(String.format(rb("LOADED_ALL"), notes(2) + docs(1)));
        String written = Files.readString(CONFIG);
        // Both settings reach the written configuration file.
        assertTrue(written.contains("<showhidden>true</showhidden>"), written);
        assertTrue(written.contains("<language>zh_CN</language>"), written);
    }

    @Test
    @Order(4)
    void quickSearchListsTheNewestInputsMatchesAndCtrlDoubleClickShowsProperties() throws Exception {
        TextField input = fx(() -> (TextField) window(FloatingListStage.class).getScene().getRoot().lookup(".text-field"));
        fx(() -> {
            // Two inputs in one FX pass; only the matches of the second, newer text may be listed.
            input.setText("n:java");
            input.setText("n:java str");
            return null;
        });
        // Waits for the popup to show a non-empty result list.
        ListView<?> list = waitFor(() -> {
            QueryInput.EntityListPopupControl popup = window(QueryInput.EntityListPopupControl.class);
            return popup == null || popup.list.getItems().isEmpty() ? null : popup.list;
        });
        // Gives any late results of the first input time to arrive, so the check below shows that
        // they do not replace the newest ones.
        Thread.sleep(500);
        assertEquals(List.of("Java streams"), fx(() -> list.getItems().stream().map(Object::toString).toList()));

        fx(() -> {
            // a second Ctrl-click unselects the row it is on
            list.getSelectionModel().clearSelection();
            list.getFocusModel().focus(0);
            list.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 2,
                false, true, false, false, false, false, false, false, false, true, null));
            return null;
        });
        // The Ctrl double click opens the focused note's properties window.
        NotePropertyEditingStage properties = waitFor(() -> window(NotePropertyEditingStage.class));
        assertEquals("Java streams", fx(properties::getTitle));
        fx(() -> {
            properties.hide();
            // Clearing the input leaves the quick search empty for later tests.
            input.setText("");
            return null;
        });
    }

    @Test
    @Order(5)
    void reindexAllRebuildsTheIndex() throws Exception {
        // Purges every note and document from the full-text index, so the reindex below has to
        // rebuild all of it.
        fx(() -> {
            Session s = MydocMain.sf.openSession();
            FullTextSession fts = Search.getFullTextSession(s);
            fts.beginTransaction();
            fts.purgeAll(Note.class);
            fts.purgeAll(Doc.class);
            fts.getTransaction().commit();
            s.close();
            return null;
        });
        assertEquals(0, (int) fx(MydocMainTest::indexed));

        // Queued, since the confirmation dialog is waited for on the test thread.
        Platform.runLater(() -> item("MENU_REINDEX").fire());
        DialogPane confirm = waitFor(ProgramDriver::dialog);
        fx(() -> {
            for (ButtonType type : confirm.getButtonTypes()) {
                // Picks the button that indexes everything, found by its text.
                if (rb("INDEX_ALL").equals(type.getText())) {
                    ((Button) confirm.lookupButton(type)).fire();
                }
            }
            return null;
        });
        // Three entries, two notes and the document, and no progress window left open.
        waitFor(() -> indexed() == 3 && window(IndexingProgressStage.class) == null);
    }

    @Test
    @Order(6)
    void modeWindowWritesAnEditedClientSettingWhenTheModeStays() throws Exception {
        // The mode window is opened directly rather than through a menu.
        Platform.runLater(() -> new ModeConfigStage().display());
        ModeConfigStage mode = waitFor(() -> window(ModeConfigStage.class));
        fx(() -> {
            ((TextField) mode.getScene().getRoot().lookup(".text-field")).setText("server-host");
            button(mode.getScene().getRoot(), "OK").fire();
            return null;
        });
        // The client host is written although the mode itself was not changed.
        assertTrue(Files.readString(CONFIG).contains("<client>server-host</client>"));
    }

    static void note(String title, boolean hidden) throws Exception {
        // The note is created with the Java tag; its title and hidden flag are then stored in a
        // transaction of their own.
        Note note = NoteManager.getInstance().createNote(TagManager.getInstance().getTagFromExtId(TagManager.PL_JAVA));
        note.setPropertyValue("title", title);
        note.setHidden(hidden);
        Session s = MydocMain.sf.openSession();
        s.beginTransaction();
        s.update(note);
        s.getTransaction().commit();
        s.close();
    }

    /**
     * Counts the notes and documents found in the full-text index.
     */
    static int indexed() {
        Session s = MydocMain.sf.openSession();
        try {
            return Search.getFullTextSession(s).createFullTextQuery(new MatchAllDocsQuery(), Note.class, Doc.class)
                .getResultSize();
        } finally {
            s.close();
        }
    }

    /**
     * Status bar part for n notes, formatted as the program formats it.
     */
    static String notes(int n) {
        return String.format(rb("StatusBarInfo.note"), n);
    }

    static String docs(int n) {
        return String.format(rb("StatusBarInfo.doc"), n);
    }

    /**
     * The main window's root holds the menu bar at the top and the status label at the bottom.
     */
    static BorderPane root() {
        return (BorderPane) MydocMain.primaryStage.getScene().getRoot();
    }

    static MenuBar menuBar() {
        return (MenuBar) root().getTop();
    }

    static void waitStatus(String expected) throws Exception {
        // Polls for up to 300 rounds of 100 ms (about 30 s); the final assertEquals reports the
        // status text actually shown.
        for (int i = 0; i < 300 && !expected.equals(fx(() -> ((Label) root().getBottom()).getText())); i++) {
            Thread.sleep(100);
        }
        assertEquals(expected, fx(() -> ((Label) root().getBottom()).getText()));
    }
}
