/*
 * Builds a file-backed Hibernate database and search index in a temporary directory, fills it
 * through TagManager, and shows a Tree of tags on a stage. Menu items are fired by their bundle
 * texts, and each dialog they open is answered by answer, which must be queued before the item
 * fires. Results are checked both through the manager and through a fresh session, so in-memory
 * and stored state can be compared. The steps depend on one another: each block starts from the
 * selection and tags left by the previous one.
 */
package obrolio.common.gui.tree;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.DialogPane;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeCell;
import javafx.stage.Stage;
import javafx.stage.Window;

import obrolio.common.gui.FxTest;
import obrolio.hibernate.HibernateUtil;
import obrolio.logic.mydoc.tag.TagManager;
import obrolio.model.common.entity.FileObject;
import obrolio.model.common.entity.Tag;
import obrolio.model.ebook.*;
import obrolio.model.mydoc.Code;
import obrolio.model.mydoc.Doc;
import obrolio.model.mydoc.Note;
import obrolio.model.mydoc.Snippet;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The tag tree's context menu working on TagManager and a file database.
 */
public class TreeTest {

    /**
     * Entity classes handed to the session factory; Tag is the only one queried here.
     */
    static final Class[] CLASS_ARRAY = new Class[]{Tag.class, Note.class, Doc.class, Code.class, Snippet.class,
        Author.class, Ebook.class, EbookAuthor.class, EbookFileInfo.class, FileObject.class, MyComment.class,
        Producer.class, Publisher.class, Series.class};

    /**
     * Menu item texts and error messages are read from this bundle, so the test matches the tree's
     * own wording.
     */
    static final ResourceBundle rb = ResourceBundle.getBundle("properties.gui-entity");

    /**
     * Static, as a field shared by the whole test class, so the database and index files live in
     * one directory.
     */
    @TempDir
    static Path dir;

    /** content texts of the dialogs answered */
    final List<String> shown = new ArrayList<>();

    /**
     * Fields rather than locals, because lambdas cannot assign locals, and later blocks reuse what
     * the first block sets.
     */
    Tree<Tag> tree;
    ContextMenu menu;

    @BeforeAll
    static void startFx() {
        FxTest.start();
    }

    @Test
    public void contextMenuEditsTags() throws Exception {
        // Both the database and the Lucene index base are placed under the temp directory.
        SessionFactory sf = HibernateUtil.getExistingOrCreateDBSessionFactory("hbn.mydoc.xml",
                dir.resolve("mydoc").toString(), CLASS_ARRAY,
                Map.of("hibernate.search.default.indexBase", dir.resolve("lucene").toString()));
        TagManager.init(sf);
        TagManager mgr = TagManager.getInstance();
        mgr.reload();
        // Starts with A, its child A1, and a top-level B.
        Tag a = mgr.create(null, "A");
        mgr.create(a, "A1");
        Tag b = mgr.create(null, "B");

        FxTest.fx(() -> {
            tree = new Tree<>(mgr, e -> null);
            tree.enableContextMenu();
            Stage stage = new Stage();
            stage.setScene(new Scene(tree, 300, 300));
            stage.show();
            // CSS and layout are applied so tree cells exist before lookupAll searches them.
            tree.applyCss();
            tree.layout();
            // The first cell that has a context menu; the test uses it for every later action.
            menu = tree.lookupAll(".tree-cell").stream().map(n -> ((TreeCell) n).getContextMenu())
                    .filter(m -> m != null).findFirst().get();
        });

        // add a child and a top-level tag
        FxTest.fx(() -> {
            tree.selectNode("A");
            // Queued before the item fires, so it is pending when the add dialog opens; the second
            // answer serves the root dialog.
            answer("A2");
            item("TREE_MENU_ADD").fire();
            answer("C");
            item("TREE_MENU_ADD_ROOT").fire();
        });
        // A2 was added under the selected A, after A1.
        assertEquals(List.of("A1", "A2"), names(mgr.getChildren(a)));
        assertTrue(names(mgr.getTop()).contains("C"));

        // rename to a sibling's name is refused; to a new name it is stored
        FxTest.fx(() -> {
            tree.selectNode("A/A2");
            // Two answers in queue order: the sibling name "A1" into the rename dialog, then OK
            // without typing on the next dialog.
            answer("A1");
            answer(null);
            item("TREE_MENU_RENAME").fire();
        });
        // The last recorded content text is the duplicate-name error.
        assertEquals(rb.getString("TREE_ERR_RENAME_DUP"), shown.get(shown.size() - 1));
        // Index 1 is A2, after A1, in the order checked above.
        Tag a2 = mgr.getChildren(a)[1];
        assertEquals("A2", stored(sf, a2).getName());
        // The refused rename leaves both the stored row and the in-memory tag unchanged.
        assertEquals("A2", a2.getName());
        FxTest.fx(() -> {
            // A/A2 is still selected from the previous block.
            answer("A3");
            item("TREE_MENU_RENAME").fire();
        });
        assertEquals("A3", stored(sf, a2).getName());

        // cut and paste under B
        FxTest.fx(() -> {
            tree.selectNode("A/A3");
            item("TREE_MENU_CUT").fire();
            tree.selectNode("B");
            item("TREE_MENU_PASTE").fire();
            // Reselecting at the new path shows that the tag moved in the tree.
            tree.selectNode("B/A3");
        });
        assertEquals("A3", tree.getSelectedItem().getName());
        assertEquals(List.of("A1"), names(mgr.getChildren(a)));
        // The stored parent changed too, not only the tree.
        assertEquals("B", stored(sf, a2).getParentTag().getName());

        // delete the leaf
        FxTest.fx(() -> item("TREE_MENU_DELETE").fire());
        assertEquals(0, mgr.getChildren(b).length);
        // A fresh session finds no row for A3's id, so it was removed from the database.
        assertNull(stored(sf, a2));
        sf.close();
    }

    private MenuItem item(String key) {
        // get() throws when no item carries that text.
        return menu.getItems().stream().filter(i -> rb.getString(key).equals(i.getText())).findFirst().get();
    }

    /**
     * Answers the next dialog that shows: types the text, when given, and presses OK.
     */
    private void answer(String text) {
        // An anonymous class rather than a lambda, so run can queue itself again as this.
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                for (Window w : Window.getWindows()) {
                    // The first showing window whose root is a DialogPane is taken as the dialog
                    // to answer.
                    if (w.isShowing() && w.getScene().getRoot() instanceof DialogPane) {
                        DialogPane pane = (DialogPane) w.getScene().getRoot();
                        if (text != null) {
                            ((TextField) pane.lookup(".text-field")).setText(text);
                        }
                        // The content text is recorded before OK closes the dialog.
                        shown.add(pane.getContentText());
                        ((Button) pane.lookupButton(ButtonType.OK)).fire();
                        return;
                    }
                }
                // not shown yet: try again on the next turn of the event loop
                Platform.runLater(this);
            }
        });
    }

    private static List<String> names(Tag[] tags) {
        return Arrays.stream(tags).map(Tag::getName).toList();
    }

    /**
     * Reads from a new session, so the result shows what was written to the database, not the
     * manager's objects.
     */
    private static Tag stored(SessionFactory sf, Tag t) {
        Session s = sf.openSession();
        try {
            Tag tag = (Tag) s.get(Tag.class, t.getId());
            if (tag != null && tag.getParentTag() != null) {
                // Touches the parent's name so Hibernate loads it before the session closes,
                // letting callers read getParentTag().getName() afterwards.
                tag.getParentTag().getName();
            }
            return tag;
        } finally {
            s.close();
        }
    }
}
