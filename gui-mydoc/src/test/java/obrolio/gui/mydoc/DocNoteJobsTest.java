/*
 * Drives the main window's document and note jobs on one running program shared by all tests:
 * dropping files into a new document, editing document and note properties, opening, marking as
 * favourite, trashing, writing notes in the HTML editor and reporting failed saves. Work that
 * opens a window is queued with Platform.runLater so the test thread can go on waiting for that
 * window. Other FX work runs through fx. Results are checked in the list, on disk and in fresh
 * database sessions. Each test makes its own entities, so the tests do not rely on running in any
 * order.
 */
package obrolio.gui.mydoc;

import static obrolio.gui.mydoc.ProgramDriver.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.web.WebView;
import javafx.stage.Stage;

import obrolio.common.gui.FloatingListStage;
import obrolio.common.gui.GUIEvent;
import obrolio.common.gui.progress.SimpleProgressStage;
import obrolio.gui.mydoc.doc.DocNewStage;
import obrolio.gui.mydoc.doc.DocPropertyEditingStage;
import obrolio.gui.mydoc.note.NoteHtmlEditorStage;
import obrolio.gui.mydoc.note.NotePropertyEditingStage;
import obrolio.logic.mydoc.ConfigMydoc;
import obrolio.logic.mydoc.DocManager;
import obrolio.logic.mydoc.NoteManager;
import obrolio.logic.mydoc.tag.TagManager;
import obrolio.model.Entity;
import obrolio.model.RelationCollection;
import obrolio.model.common.entity.Tag;
import obrolio.model.mydoc.Doc;
import obrolio.model.mydoc.Note;

import org.hibernate.Session;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The document and note jobs of the main window, run on the program started as a user starts it
 * (MydocMain.main in the tests' working folder, first-start dialog answered with a temporary data
 * folder), list shown in "Show All" mode. Needs a display.
 */
class DocNoteJobsTest {

    @TempDir
    static Path data;

    @BeforeAll
    static void start() throws Exception {
        // Starts the program and answers the first-start dialog with the temporary data folder.
        firstStart(data);
        // Show All lists every entity, so that listed can find a new document or note without
        // following a tag first.
        fx(() -> item("MENU_SHOW_ALL").fire());
    }

    @AfterAll
    static void end() throws Exception {
        stop();
    }

    @Test
    void droppedFileIsCheckedForItsTwinSavedIntoTheDocFolderAndListed() throws Exception {
        // The dropped file lies in the data folder itself; saving it should copy it into the
        // document's own folder.
        Path file = Files.writeString(data.resolve("plan.txt"), "a plan");
        drop(file);
        DocNewStage newDoc = waitFor(() -> window(DocNewStage.class));
        fx(() -> button(newDoc.getScene().getRoot(), rb("SAVE")).fire());
        // Waiting for the window to close makes sure the save has finished before the list is
        // searched.
        waitFor(() -> !newDoc.isShowing());
        // The new document is listed under its file name as title.
        Doc doc = (Doc) waitFor(() -> listed("plan.txt"));
        assertEquals("a plan", Files.readString(DocManager.getInstance().getDocFolder(doc).resolve("plan.txt")));

        // the same content again: No stops, Yes goes on to the new-document window
        for (String answer : new String[]{"NO", "YES"}) {
            // Each round drops a file with the same content as plan.txt, which brings up the
            // same-MD5 dialog; the first round answers No, the second Yes.
            drop(Files.writeString(data.resolve("twin.txt"), "a plan"));
            SameMD5EntityDialog same = waitFor(() -> window(SameMD5EntityDialog.class));
            fx(() -> button(same.getScene().getRoot(), rb(answer)).fire());
        }
        // Only the Yes round leads on to a new-document window, which is cancelled here.
        DocNewStage twin = waitFor(() -> window(DocNewStage.class));
        fx(() -> button(twin.getScene().getRoot(), rb("CANCEL")).fire());
        // Exactly one document with that MD5 remains, so neither the No answer nor the cancelled
        // window saved a twin.
        assertEquals(1, DocManager.searchForMD5(MydocMain.sf.openSession(), (String) doc.getPropertyValue(Doc.P_MD5)).size());

        // Two files in one drop are refused with an alert rather than opening any window.
        drop(file, data.resolve("twin.txt"));
        DialogPane alert = waitFor(ProgramDriver::dialog);
        assertEquals(rb("SELECT_ONE_FILE"), fx(alert::getContentText));
        fx(() -> ((Button) alert.lookupButton(ButtonType.OK)).fire());
    }

    @Test
    void docPropertiesOpenCopyFavouriteTagLinkAndDeleteToTrash() throws Exception {
        Path file = Files.writeString(data.resolve("memo.txt"), "a memo");
        // The document is made and saved directly through DocManager, without going through the
        // drop.
        Doc doc = DocManager.getInstance().createDoc("memo.txt", "memo");
        // Tagged Java so that the tag link further down has a tag to select in the tree.
        Tag java = TagManager.getInstance().getTagFromExtId(TagManager.PL_JAVA);
        ((RelationCollection) doc.getRelation("tags")).setTargets(java);
        DocManager.getInstance().firstSave(doc, List.of(file.toFile()));

        fx(() -> MydocMain.getInstance().launchPropertyStage(doc));
        DocPropertyEditingStage props = waitFor(() -> window(DocPropertyEditingStage.class));
        fx(() -> {
            // The first text field of the properties window is the title field.
            TextField title = (TextField) props.getScene().getRoot().lookup(".text-field");
            // Focus stays in the field when Save fires, so the typed title must be taken without a
            // focus change.
            title.requestFocus();
            title.setText("Memo 2");
            menuItem(props.getScene().getRoot(), "MENU_SAVE").fire();
        });
        // load reads from a new session, so this checks what reached the database, not the object
        // in memory.
        assertEquals("Memo 2", load(doc).getTitle());

        // With this option on, opening a document works on a copy in the temporary folder, checked
        // on the next lines.
        MydocMain.conf.setNodeValue(ConfigMydoc.OPTION_COPYDOC_PATH, "true");
        fx(() -> MydocMain.actionOpen(doc));
        assertEquals("a memo", Files.readString(MydocMain.conf.getAsPath(ConfigMydoc.TEMP_PATH).resolve("memo.txt")));

        // a copy loaded before the save still has the old title, which the favourite must not write back
        fx(() -> MydocMain.actionFavourite(doc));
        // doc still holds the title from before the save; the second check shows the favourite
        // change did not write it back.
        assertTrue(load(doc).isFavourite());
        assertEquals("Memo 2", load(doc).getTitle());

        // a tag link in the property pane selects that tag in the tree
        fx(() -> {
            // true makes the renderer show its tags as links; firing the first link should select
            // the tag in the main tree.
            TagsRenderer tags = new TagsRenderer(true);
            tags.loadRendererObject(java);
            ((Hyperlink) tags.getRendererControl().getChildrenUnmodifiable().get(0)).fire();
            TreeView<?> tree = (TreeView<?>) MydocMain.primaryStage.getScene().getRoot().lookup(".tree-view");
            assertEquals(java.getId(), ((Entity) tree.getSelectionModel().getSelectedItem().getValue()).getId());
        });

        // With this option on, deleting moves the document's folder into the trash folder instead
        // of removing it.
        MydocMain.conf.setNodeValue(ConfigMydoc.OPTION_MOVE_TO_TRASH, "true");
        // The folder is taken before the delete, since the document no longer exists afterwards.
        Path folder = DocManager.getInstance().getDocFolder(doc);
        fx(() -> MydocMain.actionDelete(load(doc)));
        // The folder keeps its name inside the trash folder, and its file moves with it.
        assertTrue(Files.exists(MydocMain.conf.getAsPath(ConfigMydoc.TRASH_PATH).resolve(folder.getFileName()).resolve("memo.txt")));
        assertFalse(Files.exists(folder));
        assertNull(load(doc));
    }

    @Test
    void noteIsWrittenListedReopenedAsSavedAndItsPageCallsBackAfterACollection() throws Exception {
        // Queued without waiting, so the test thread goes on to wait for the editor window.
        Platform.runLater(() -> item("MENU_ADD_NOTE").fire());
        NoteHtmlEditorStage editor = waitFor(() -> window(NoteHtmlEditorStage.class));
        WebView page = fx(() -> (WebView) editor.getScene().getRoot().lookup("WebView"));
        // The page loads in the background; its body must exist before it can be filled.
        waitFor(() -> page.getEngine().executeScript("document.body != null"));
        fx(() -> page.getEngine().executeScript("document.body.innerHTML = '<p>hi</p>'"));

        // Alt+S saves; the 's' it types reaches no page
        boolean[] typed = {false};
        // The key event carries Alt down and is fired at the WebView; a listener on it records
        // whether it got through.
        fx(() -> {
            page.addEventHandler(KeyEvent.KEY_TYPED, e -> typed[0] = true);
            Event.fireEvent(page, new KeyEvent(KeyEvent.KEY_TYPED, "s", "", KeyCode.UNDEFINED, false, false, true, false));
            button(editor.getScene().getRoot(), rb("SAVE")).fire();
        });
        // The flag stays false only if something above the WebView consumed the event before it
        // reached the page.
        assertFalse(typed[0]);
        fx(() -> button(editor.getScene().getRoot(), rb("CANCEL")).fire());
        // The saved note is listed under the title shown by the editor window.
        Note note = (Note) waitFor(() -> listed(editor.getTitle()));
        Path file = NoteManager.getInstance().getPath(note);
        // The written file holds the body's content on its own line, between the body tags.
        assertTrue(Files.readString(file).contains("<body>\n<p>hi</p>\n</body>"));

        fx(() -> MydocMain.launchNote(note));
        NoteHtmlEditorStage reopened = waitFor(() -> window(NoteHtmlEditorStage.class));
        WebView page2 = fx(() -> (WebView) reopened.getScene().getRoot().lookup("WebView"));
        // Polls until the reopened editor shows the content that was saved.
        waitFor(() -> "<p>hi</p>".equals(page2.getEngine().executeScript("document.body.innerHTML")));

        // a <mydoc> reference opens its entity through launchWithURL, also once the GC has run
        Path memo = Files.writeString(data.resolve("ref.txt"), "ref");
        Doc doc = DocManager.getInstance().createDoc("ref.txt", "ref");
        DocManager.getInstance().firstSave(doc, List.of(memo.toFile()));
        // Three collections, 100 ms apart, give the GC the chance to reclaim any Java object the
        // page reaches only through the WebView bridge.
        for (int i = 0; i < 3; i++) {
            System.gc();
            Thread.sleep(100);
        }
        // Calls the page's app object as a reference link in the note would, naming the document
        // by its id.
        fx(() -> page2.getEngine().executeScript("app.launch('#" + doc.getId() + "')"));
        DocPropertyEditingStage props = waitFor(() -> window(DocPropertyEditingStage.class));
        // The properties window is titled with the document's toString.
        assertEquals(doc.toString(), fx(props::getTitle));
        fx(() -> {
            props.hide();
            reopened.cancel();
        });
        // Cancelling the reopened editor of a saved note keeps its file.
        assertTrue(Files.exists(file));

        // Cancel on a note never saved removes it again
        long notes = notes();
        // Opening the editor for a new note already creates its record, as the next check shows.
        Platform.runLater(() -> item("MENU_ADD_NOTE").fire());
        NoteHtmlEditorStage fresh = waitFor(() -> window(NoteHtmlEditorStage.class));
        assertEquals(notes + 1, notes());
        fx(() -> button(fresh.getScene().getRoot(), rb("CANCEL")).fire());
        // Cancel on the unsaved note removes the record again.
        assertEquals(notes, notes());
        // Walks three levels up from the first note's file and counts the HTML files, so the
        // cancelled note's file must be gone as well.
        try (var files = Files.walk(file.getParent().getParent().getParent())) {
            assertEquals(notes, files.filter(f -> f.toString().endsWith(".html")).count());
        }
    }

    @Test
    void listModifyOpensNotePropertiesWhoseTypedTitleIsSavedAtOnce() throws Exception {
        Note note = NoteManager.getInstance().createNote(null);
        fx(() -> {
            // The note is created directly, so it is added to the list by hand before it can be
            // selected there.
            MydocMain.getInstance().updateMainList(note, MydocMain.ListOperationMode.Add);
            ListView<?> list = (ListView<?>) MydocMain.primaryStage.getScene().getRoot().lookup(".list-view");
            ((ListView<Entity>) list).getSelectionModel().select(listed(note.toString()));
            // The context menu entry is found by its text, not by its place in the menu.
            list.getContextMenu().getItems().stream().filter(i -> "Modify".equals(i.getText())).findFirst().get().fire();
        });
        NotePropertyEditingStage props = waitFor(() -> window(NotePropertyEditingStage.class));
        // typed and saved at once, without leaving the field
        fx(() -> {
            TextField title = (TextField) props.getScene().getRoot().lookup(".text-field");
            title.requestFocus();
            title.setText("Typed title");
            // Save and quit fires while the field still has the focus.
            menuItem(props.getScene().getRoot(), "MENU_SAVE_QUIT").fire();
        });
        Session s = MydocMain.sf.openSession();
        try {
            // A fresh session reads the stored title, not the object the window edited.
            assertEquals("Typed title", ((Note) s.get(Note.class, note.getId())).getTitle());
        } finally {
            s.close();
        }
        // The list row shows the new title as well.
        assertNotNull(fx(() -> listed("Typed title")));
    }

    @Test
    void noteEditorSyncButtonsWaitForTheSourcePaneAndAFailedWriteIsReported() throws Exception {
        // Queued so the test thread can wait for the editor window.
        Platform.runLater(() -> item("MENU_ADD_NOTE").fire());
        NoteHtmlEditorStage editor = waitFor(() -> window(NoteHtmlEditorStage.class));
        // both sync buttons before the source pane was ever opened
        fx(() -> editor.getScene().getRoot().lookupAll(".button").stream()
            .filter(n -> ((Button) n).getTooltip() != null && List.of(rb("NOTE_EDITOR_STAGE_SYNC_HTML_VIEW_TOOLTIP"),
                rb("NOTE_EDITOR_STAGE_SYNC_HTML_SOURCE_TOOLTIP")).contains(((Button) n).getTooltip().getText()))
            .forEach(n -> ((Button) n).fire()));

        // a note file that cannot be written is reported, and the note stays unsaved
        Session s = MydocMain.sf.openSession();
        // The highest id is the note just created by opening the editor.
        Path file = NoteManager.getInstance().getPath((Note) s.createQuery("from Note n order by n.id desc")
            .setMaxResults(1).uniqueResult());
        s.close();
        Files.delete(file);
        // A folder in place of the note file makes the next write fail.
        Files.createDirectory(file);
        WebView page = fx(() -> (WebView) editor.getScene().getRoot().lookup("WebView"));
        waitFor(() -> page.getEngine().executeScript("document.body != null"));
        // Queued, since the failed save brings up an alert that the test thread waits for.
        Platform.runLater(() -> button(editor.getScene().getRoot(), rb("SAVE")).fire());
        DialogPane alert = waitFor(ProgramDriver::dialog);
        fx(() -> ((Button) alert.lookupButton(ButtonType.OK)).fire());
        // After the failure the editor still counts the note as unsaved.
        assertFalse(fx(editor::getIsSaved));
        // The folder is removed again so that cancelling can clean up the note.
        Files.delete(file);
        fx(editor::cancel);
    }

    @Test
    void failedSavesOfANewDocAndOfPropertiesAreReportedAndKeepTheirWindowsWhoseFavouriteLabelFlips() throws Exception {
        Path file = Files.writeString(data.resolve("long.txt"), "long");
        drop(file);
        DocNewStage newDoc = waitFor(() -> window(DocNewStage.class));
        saveFails(newDoc, () -> button(newDoc.getScene().getRoot(), rb("SAVE")).fire());
        // No progress window is left behind after the failed save.
        assertNull(fx(() -> window(SimpleProgressStage.class)));

        Doc doc = DocManager.getInstance().createDoc("long.txt", "long");
        DocManager.getInstance().firstSave(doc, List.of(file.toFile()));
        fx(() -> MydocMain.getInstance().launchPropertyStage(doc));
        DocPropertyEditingStage docProps = waitFor(() -> window(DocPropertyEditingStage.class));
        // Marking as favourite swaps the menu item's label; the item is then found under its
        // unmark label.
        fx(() -> menuItem(docProps.getScene().getRoot(), "MENU_MAKR_FAV").fire());
        fx(() -> menuItem(docProps.getScene().getRoot(), "MENU_UNMAKR_FAV"));
        saveFails(docProps, () -> menuItem(docProps.getScene().getRoot(), "MENU_SAVE").fire());

        Note note = NoteManager.getInstance().createNote(null);
        fx(() -> MydocMain.getInstance().launchPropertyStage(note));
        NotePropertyEditingStage noteProps = waitFor(() -> window(NotePropertyEditingStage.class));
        // The note's properties window fails in the same way when the title is too long.
        saveFails(noteProps, () -> menuItem(noteProps.getScene().getRoot(), "MENU_SAVE_QUIT").fire());
    }

    /** A title too long for its column fails the save: an error shows and the window stays open. */
    static void saveFails(Stage stage, Runnable save) throws Exception {
        fx(() -> {
            TextField title = (TextField) stage.getScene().getRoot().lookup(".text-field");
            title.requestFocus();
            // 300 characters are too many for the title's column.
            title.setText("x".repeat(300));
        });
        // Queued, because the error alert that follows is waited for on the test thread.
        Platform.runLater(save);
        DialogPane alert = waitFor(ProgramDriver::dialog);
        fx(() -> ((Button) alert.lookupButton(ButtonType.OK)).fire());
        // The window stays open after the error, then is hidden so the next part starts clean.
        assertTrue(fx(stage::isShowing));
        fx(stage::hide);
    }

    static void drop(Path... files) {
        // Sends the same event the floating list window sends when files are dropped on it, with
        // the files as a list.
        Platform.runLater(() -> MydocMain.getInstance().dispatch(new GUIEvent(window(FloatingListStage.class),
            FloatingListStage.EVENT_DROPPED, List.of(files).stream().map(Path::toFile).toList())));
    }

    /**
     * Searches the main list for a row whose toString equals the title; null when there is none,
     * which lets waitFor keep polling.
     */
    static Entity listed(String title) {
        Node list = MydocMain.primaryStage.getScene().getRoot().lookup(".list-view");
        for (Object en : ((ListView<?>) list).getItems()) {
            if (title.equals(en.toString())) {
                return (Entity) en;
            }
        }
        return null;
    }

    /**
     * Counts note records in a fresh session, so records created or removed by the windows show at
     * once.
     */
    static long notes() {
        Session s = MydocMain.sf.openSession();
        try {
            return (Long) s.createQuery("select count(n) from Note n").uniqueResult();
        } finally {
            s.close();
        }
    }

    /**
     * Returns null once the document has been deleted.
     */
    static Doc load(Doc doc) {
        Session s = MydocMain.sf.openSession();
        try {
            return (Doc) s.get(Doc.class, doc.getId());
        } finally {
            s.close();
        }
    }
}
