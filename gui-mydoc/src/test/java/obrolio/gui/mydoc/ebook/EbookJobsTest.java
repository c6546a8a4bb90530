/*
 * Tests the new-ebook window, the publisher window, ebook properties and the author search against
 * one temporary database. The setup starts the toolkit, opens the database, and stores one book
 * with a file, a tag-free discipline, the first stored publisher and the author Ann Lee, which the
 * later tests find and edit. Dialogs are answered by answer, which polls through queued FX tasks
 * until a dialog shows and presses the given buttons one after another. find, enter, button and
 * names locate nodes, press Enter and read list texts; every scene access goes through fx on the
 * FX thread, and each test opens and closes its own Hibernate session.
 */
package obrolio.gui.mydoc.ebook;

import static obrolio.gui.mydoc.ProgramDriver.fx;
import static obrolio.gui.mydoc.ProgramDriver.openDatabase;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.ListView;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Window;

import obrolio.common.gui.GUIEvent;
import obrolio.common.gui.entity.EntityList;
import obrolio.common.gui.entity.Spec;
import obrolio.gui.mydoc.MydocMain;
import obrolio.gui.mydoc.PublisherStage;
import obrolio.hibernate.crud.QueryUtil;
import obrolio.logic.ebook.EbookDAO;
import obrolio.logic.mydoc.ConfigMydoc;
import obrolio.logic.mydoc.tag.TagManager;
import obrolio.model.RelationCollection;
import obrolio.model.ebook.*;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The new-ebook window, Edit > Publishers and Edit > Search author, on a database that holds one
 * book by Ann Lee from the first stored publisher. Storing, MD5 lookup and delete are in
 * logic's EbookDAOTest.
 */
class EbookJobsTest {

    /**
     * Shared by every test of the class, so publishers created or renamed in one test are still
     * there for later ones.
     */
    @TempDir
    static Path root;
    static SessionFactory sf;
    /**
     * Set once in the setup and read by the tests: the stored book and the publisher it refers to.
     */
    static Ebook book;
    static Publisher used;

    @BeforeAll
    static void start() throws Exception {
        Platform.startup(() -> { });
        // the alerts are the only windows shown; closing them must not end the toolkit
        Platform.setImplicitExit(false);
        sf = openDatabase(root);
        MydocMain.conf.setNodeValue(ConfigMydoc.BOOKSHELF_PATH, root.resolve("bookshelf").toString());

        // as EbookNewStage.save stores a book with an author
        EbookFileInfo fileInfo = new EbookFileInfo();
        // The PDF file is written first, and the path that writeString returns becomes the file
        // name the book's file info points at.
        fileInfo.setFileName(Files.writeString(root.resolve("book.pdf"), "%PDF-1.4").toString());
        TitleI18N title = new TitleI18N();
        title.setTitle("Java Basics");
        book = new Ebook();
        book.setPropertyValue(Ebook.P_TITLE_I18N, new ArrayList<>(List.of(title)));
        book.setDiscipline(Discipline.COMPUTER);
        ((RelationCollection) book.getRelation(Ebook.R_FILE_INFO)).setTargets(fileInfo);
        Session s = sf.openSession();
        // Takes the first publisher that openDatabase's initialisation stored; get(0) throws if
        // there is none.
        used = QueryUtil.loadAll(s, Publisher.class).get(0);
        ((RelationCollection) book.getRelation(Ebook.R_PUBLISHERS)).setTargets(used);
        AuthorI18N name = new AuthorI18N();
        name.setFirstName("Ann");
        name.setLastName("Lee");
        Author ann = new Author(name);
        // The author is committed in its own transaction before the EbookAuthor link refers to it
        // and EbookDAO.newEbook stores the book.
        s.beginTransaction();
        s.save(ann);
        s.getTransaction().commit();
        EbookAuthor ebookAuthor = new EbookAuthor();
        ebookAuthor.getRelation("author").setTarget(ann);
        s.save(ebookAuthor);
        ((RelationCollection) book.getRelation("authors")).addTarget(ebookAuthor);
        EbookDAO.newEbook(s, book);
        s.close();
    }

    /** Presses the buttons, in turn, of the alerts that show next (from inside their showAndWait). */
    static void answer(int tries, ButtonType... buttons) {
        Platform.runLater(() -> {
            Node pane = Window.getWindows().stream().filter(Window::isShowing)
                    .map(w -> w.getScene().getRoot().lookup(".dialog-pane"))
                    .filter(p -> p != null).findFirst().orElse(null);
            if (pane == null) {
                if (tries > 0) {
                    answer(tries - 1, buttons);
                }
                return;
            }
            ((Button) ((DialogPane) pane).lookupButton(buttons[0])).fire();
            if (buttons.length > 1) {
                answer(1000, Arrays.copyOfRange(buttons, 1, buttons.length));
            }
        });
    }

    /**
     * index counts matches of the class in the order lookupAll returns them; orElseThrow fails
     * when there are index or fewer matches.
     */
    static <T extends Node> T find(Parent root, Class<T> cls, int index) {
        return (T) root.lookupAll("*").stream().filter(cls::isInstance).skip(index).findFirst().orElseThrow();
    }

    /**
     * Fires both the press and the release, so a handler bound to either event sees the Enter key.
     */
    static void enter(TextField field) {
        field.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false));
        field.fireEvent(new KeyEvent(KeyEvent.KEY_RELEASED, "", "", KeyCode.ENTER, false, false, false, false));
    }

    /**
     * Unlike ProgramDriver.button, this takes a bundle key and translates it through MydocMain.rb
     * before matching labels.
     */
    static Button button(Parent root, String key) {
        return (Button) root.lookupAll(".button").stream()
                .filter(b -> MydocMain.rb.getString(key).equals(((Button) b).getText())).findFirst().orElseThrow();
    }

    /**
     * The list items' toString texts, which the tests compare directly, such as "Ann |  | Lee" for
     * the stored author.
     */
    static List<String> names(EntityList list) {
        return list.getListView().getItems().stream().map(Object::toString).toList();
    }

    @Test
    void newEbookTakesItsDisciplineFromTheTagAndMarksANewAuthor() throws Exception {
        Ebook ebook = new Ebook();
        Session s = sf.openSession();
        EbookNewStage stage = fx(() -> {
            // The window works on the test's own session, which stays open until the end of the
            // test.
            EbookNewStage st = new EbookNewStage(null, s);
            st.setEbook(ebook, "");
            // skins, so that lookups reach into the scroll pane
            st.getScene().getRoot().applyCss();
            return st;
        });
        // The same event the tag window sends when it is committed, naming the ebook spec's tags
        // property; the stage derives the discipline from the tags when it receives it.
        GUIEvent tagsCommitted = new GUIEvent(null, "EntityView_committed", new Spec(Ebook.class).get("tags"));
        // the tag window saved with no tag chosen
        fx(() -> stage.dispatch(tagsCommitted));
        assertNull(ebook.getDiscipline());
        ((RelationCollection) ebook.getRelation(Ebook.R_TAGS))
                .setTargets(TagManager.getInstance().getTagFromExtId(TagManager.ROOT_EBOOK_NATURE));
        fx(() -> stage.dispatch(tagsCommitted));
        // The root tag for ebook nature maps to Discipline.NATURE, while the earlier commit with
        // no tag left the discipline null.
        assertEquals(Discipline.NATURE, ebook.getDiscipline());

        // a name no author has yet, then Enter
        Parent authors = fx(() -> (Parent) stage.getScene().getRoot().lookup("#re_authors"));
        fx(() -> {
            TextField input = find(authors, TextField.class, 0);
            input.setText("Zoe Quill");
            enter(input);
            return null;
        });
        // The leading star marks an author who is not yet in the database; the stored Ann Lee
        // shows without it in the properties test below.
        assertEquals(List.of("* Zoe |  | Quill"),
                fx(() -> find(authors, ListView.class, 0).getItems().stream().map(Object::toString).toList()));
        s.close();
    }

    @Test
    void publishersAreCreatedAndOnlyUnusedOnesDeleted() throws Exception {
        fx(() -> {
            PublisherStage create = new PublisherStage(sf.openSession());
            find(create.getScene().getRoot(), TextField.class, 0).setText("No Starch");
            create.getScene().getRoot().lookupAll(".button").stream()
                    .filter(b -> MydocMain.rb.getString("CREATE").equals(((Button) b).getText()))
                    .findFirst().map(b -> { ((Button) b).fire(); return b; }).orElseThrow();
            return null;
        });
        // A second window, on a new session, so that its list shows what the first window's CREATE
        // stored.
        PublisherStage stage = fx(() -> new PublisherStage(sf.openSession()));
        EntityList list = fx(() -> find(stage.getScene().getRoot(), EntityList.class, 0));
        assertTrue(fx(() -> names(list)).contains("No Starch"));
        // No Starch is unused and goes after one confirmation; the book's publisher gets a
        // confirmation and then a warning, and must stay both in the list and in the database.
        for (String name : new String[]{"No Starch", used.getName()}) {
            fx(() -> {
                ListView<?> view = list.getListView();
                view.getSelectionModel().select(names(list).indexOf(name));
                // DELETE, the confirmation's OK and, for a publisher in use, the warning's OK
                answer(1000, name.equals("No Starch") ? new ButtonType[]{ButtonType.OK}
                        : new ButtonType[]{ButtonType.OK, ButtonType.OK});
                // answer is queued before the key press, so its task runs while the confirmation
                // opened by DELETE is shown.
                list.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.DELETE, false, false, false, false));
                return null;
            });
        }
        assertFalse(fx(() -> names(list)).contains("No Starch"));
        assertTrue(fx(() -> names(list)).contains(used.getName()));
        Session s = sf.openSession();
        List<String> stored = QueryUtil.loadAll(s, Publisher.class).stream().map(Publisher::getName).toList();
        s.close();
        assertFalse(stored.contains("No Starch"));
        assertTrue(stored.contains(used.getName()));
        fx(() -> { stage.hide(); return null; });
    }

    @Test
    void failedPublisherSaveAndDeleteAreReportedAndChangeNothing() throws Exception {
        // a name longer than its column
        PublisherStage create = fx(() -> new PublisherStage(sf.openSession()));
        fx(() -> {
            find(create.getScene().getRoot(), TextField.class, 0).setText("P".repeat(300));
            answer(1000, ButtonType.OK);
            button(create.getScene().getRoot(), "CREATE").fire();
            return null;
        });
        // The refused name is reported through the dialog, and the window then gives no result.
        assertNull(fx(create::getResult));

        // an unused publisher that another session is renaming, so its row is locked
        PublisherStage stage = fx(() -> new PublisherStage(sf.openSession()));
        EntityList list = fx(() -> find(stage.getScene().getRoot(), EntityList.class, 0));
        // Any listed publisher other than the one the book uses, so the deletion is not refused
        // merely for being in use.
        String name = fx(() -> names(list)).stream().filter(n -> !n.equals(used.getName())).findFirst().orElseThrow();
        Session other = sf.openSession();
        other.beginTransaction();
        Publisher locked = (Publisher) other.createQuery("from Publisher where name = :n").setParameter("n", name).uniqueResult();
        locked.setName(name + " Press");
        // Flushing sends the rename while the other transaction stays open, so the row stays
        // locked until the rollback below, which also restores the name matched here.
        other.flush();
        fx(() -> {
            list.getListView().getSelectionModel().select(names(list).indexOf(name));
            // the confirmation's OK and the error's OK
            answer(1000, ButtonType.OK, ButtonType.OK);
            list.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.DELETE, false, false, false, false));
            return null;
        });
        other.getTransaction().rollback();
        other.close();
        assertTrue(fx(() -> names(list)).contains(name));
        // then a new publisher, from the same window
        fx(() -> {
            find(stage.getScene().getRoot(), TextField.class, 0).setText("Manning");
            button(stage.getScene().getRoot(), "CREATE").fire();
            return null;
        });
        Session s = sf.openSession();
        List<String> stored = QueryUtil.loadAll(s, Publisher.class).stream().map(Publisher::getName).toList();
        s.close();
        assertTrue(stored.containsAll(List.of(name, "Manning")));
    }

    @Test
    void ebookPropertiesListTheirAuthorsAndStayOpenWhenTheSaveFails() throws Exception {
        Session s = sf.openSession();
        EbookEditingStage stage = fx(() -> {
            EbookEditingStage st = new EbookEditingStage(null, s);
            // The book is loaded by id into a window that is shown, so that isShowing below shows
            // whether the failed save closed it.
            st.setEbook(book.getId());
            st.show();
            return st;
        });
        Ebook ebook = stage.getEbook();
        // the book's authors as loaded into an author editor
        AuthorEditorRenderer authors = fx(() -> new AuthorEditorRenderer(s));
        fx(() -> { authors.loadObject(ebook.getRelation("authors").getTarget()); return null; });
        // Authors already stored load without the star that marks new ones.
        assertEquals(List.of("Ann |  | Lee"), fx(() -> authors.getSavedAuthors().stream().map(Object::toString).toList()));

        // a tag, and an ISBN longer than its column
        ((RelationCollection) ebook.getRelation(Ebook.R_TAGS))
                .setTargets(TagManager.getInstance().getTagFromExtId(TagManager.ROOT_EBOOK_COMPUTER));
        ISBN isbn = new ISBN();
        // 300 digits exceed the ISBN column, so the save fails after the tag has been set.
        isbn.setIsbnValue("9".repeat(300));
        ebook.setPropertyValue(Ebook.P_ISBN, new ArrayList<>(List.of(isbn)));
        fx(() -> {
            answer(1000, ButtonType.OK);
            button(stage.getScene().getRoot(), "SAVE").fire();
            return null;
        });
        assertTrue(fx(stage::isShowing));
        // closed without its clean-up, which needs the running program
        fx(() -> { stage.setOnHidden(null); stage.close(); return null; });
        s.close();
    }

    @Test
    void searchAuthorFindsByNamePrefixesAndListsTheirBooks() throws Exception {
        Session s = sf.openSession();
        AuthorSelectionStage stage = fx(() -> new AuthorSelectionStage(s));
        Parent root = stage.getScene().getRoot();
        fx(() -> { stage.show(); return null; });
        EntityList candidates = fx(() -> find(root, EntityList.class, 0));
        // The first name "an" is used with two last names: with "x" nothing is found, with "l" Ann
        // Lee is, so both fields match as prefixes regardless of case.
        for (String last : new String[]{"x", "l"}) {
            fx(() -> {
                find(root, TextField.class, 0).setText("an");
                find(root, TextField.class, 1).setText(last);
                enter(find(root, TextField.class, 0));
                return null;
            });
            // Worked through: "an" and "x" give an empty list; "an" and "l" give only "Ann |  |
            // Lee".
            assertEquals(last.equals("l") ? List.of("Ann |  | Lee") : List.of(), fx(() -> names(candidates)));
        }
        // Enter searched without closing the window
        assertTrue(fx(stage::isShowing));
        // Selecting the only candidate fills the first table with that author's books, here only
        // the book stored in the setup.
        fx(() -> { candidates.getListView().getSelectionModel().select(0); return null; });
        assertEquals(List.of(book.getId()),
                fx(() -> find(root, TableView.class, 0).getItems().stream().map(e -> ((Ebook) e).getId()).toList()));
        fx(() -> { stage.hide(); return null; });
        s.close();
    }
}
