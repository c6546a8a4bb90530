/*
 * Editor widget for an ebook's authors: a text field, a button that opens AuthorSelectionStage,
 * and a list of rows that wrap Author objects. Pressing Enter in the field runs search, which
 * queries the shared Hibernate session through searchAuthor, lets the user pick a match in
 * AuthorListStage, and adds a row. Rows for authors that are not yet persisted get a "* " label
 * prefix. loadObject fills the list from EbookAuthor links, and getSavedAuthors later saves the
 * starred authors and returns every listed Author.
 */
package obrolio.gui.mydoc.ebook;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Button;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;

import obrolio.common.gui.GUIEvent;
import obrolio.common.gui.GUIListener;
import obrolio.common.gui.entity.ObjectWrapper;
import obrolio.common.gui.entity.view.AbstractEditorRenderer;
import obrolio.gui.mydoc.MydocMain;
import obrolio.model.ebook.Author;
import obrolio.model.ebook.AuthorI18N;
import obrolio.model.ebook.EbookAuthor;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuthorEditorRenderer extends AbstractEditorRenderer implements GUIListener {

    /**
     * The row label is also the new-author marker that getSavedAuthors reads, so the "*" prefix
     * must stay the first character.
     */
    protected ListView<ObjectWrapper> list;
    protected TextField input;
    protected Button btn;
    final int ROW_HEIGHT = 24;
    protected BorderPane pane;
    /**
     * Session supplied by the caller; searches, the selection dialog and saves all go through it.
     */
    private Session s;
    private static final Logger logger = LoggerFactory.getLogger(AuthorEditorRenderer.class);

    public AuthorEditorRenderer(final Session s) {
        list = new ListView<ObjectWrapper>();
        input = new TextField();
        this.s = s;

        pane = new BorderPane();
        btn = new Button(MydocMain.rb.getString("EBOOK_AUTHOR_SELECT_EXISTING"));
        btn.setOnAction((ActionEvent event) -> {
           
            // showAndWait blocks until the modal dialog closes; only then is its result read, and
            // a null result adds nothing.
            AuthorSelectionStage stage = new AuthorSelectionStage(s);
            stage.showAndWait();
            Author author = (Author) stage.getResult();
            if (author != null) {
                // Existing authors get a plain label, so getSavedAuthors does not save them again.
                ObjectWrapper wrapper = new ObjectWrapper(author, author.toString());
                list.getItems().add(wrapper);
            }
        });

        // Sized to show three rows: 3 * 24 + 2 = 74 pixels.
        list.setPrefHeight(3 * ROW_HEIGHT + 2);
        list.setOnMouseClicked(new EventHandler<MouseEvent>() {
            public void handle(MouseEvent t) {
                // A double-click removes the selected row from the editor.
                if (t.getClickCount() == 2) {
                    Object obj = list.getSelectionModel().getSelectedItem();
                    list.getItems().remove(obj);
                }
            }
        });

        input.setOnKeyReleased(new EventHandler<KeyEvent>() {
            public void handle(KeyEvent t) {
                KeyCode code = t.getCode();
                if (code.equals(KeyCode.ENTER)) {

                    // Whitespace-only input is ignored, so no search runs on an empty name.
                    if (!input.getText().trim().isEmpty()) {
                        search(input.getText());
                    }
                }
            }
        });

        input.focusedProperty().addListener(new ChangeListener() {
            @Override
            public void changed(ObservableValue ov, Object oldValue, Object newValue) {
                if (newValue.equals(false)) {
                }
            }
        });

        pane.setCenter(list);

        HBox hbox = new HBox();
        HBox.setHgrow(input, Priority.ALWAYS);
        hbox.getChildren().addAll(input, btn);
        pane.setTop(hbox);
    }

    /**
     * Parses the typed name the same way AuthorConverter does, searches for matching authors, and
     * adds one row, either an existing match or a new starred author.
     */
    private void search(String name) {

        AuthorI18N i18n = new AuthorI18N();
        // Four or more words keep the whole string as the first name, so the prefix match runs on
        // the full text.
        String[] parts = name.split(" ");
        if (parts.length == 1) {
            i18n.setFirstName(parts[0]);

        } else if (parts.length == 2) {
            i18n.setFirstName(parts[0]);
            i18n.setLastName(parts[1]);
        } else if (parts.length == 3) {
            i18n.setFirstName(parts[0]);
            i18n.setMiddleName(parts[1]);
            i18n.setLastName(parts[2]);
        } else {
            //the system will search by first name only to find the matches
            i18n.setFirstName(name);
        }

        List<Author> authors = null;
        try {
            authors = searchAuthor(i18n, s);

            ObjectWrapper wrapper = null;
            if (authors != null && !authors.isEmpty()) {
                //found match
                AuthorListStage stage = new AuthorListStage(authors);
                stage.showAndWait();
                Author author = (Author) stage.getResult();
                if (author != null) {
                    wrapper = new ObjectWrapper(author, author.toString());
                } else {
                    author = new Author(i18n);
                    saveAuthor(author, s);
                    // The "* " prefix marks this row to be saved by getSavedAuthors.
                    wrapper = new ObjectWrapper(author, "* " + author.toString());
                }
                list.getItems().add(wrapper);

            } else {
                //nothing found, add as a new author
                Author author = new Author(i18n);
                // Nothing matched, so the typed name becomes a new, unsaved author marked with "*
                // ".
                wrapper = new ObjectWrapper(author, "* " + author.toString());
                list.getItems().add(wrapper);
            }
        } catch (Exception ex) {
            // A failed query or dialog is logged and adds no row.
            logger.error("", ex);
        }

    }

    //newly added authors (marked with prefix '*') are saved; all listed authors are returned
    public List<Author> getSavedAuthors() {
        List<Author> authors = new ArrayList<Author>();
        for (ObjectWrapper wrapper : list.getItems()) {
            Author author = (Author) wrapper.get();
            // Only starred rows are saved; every row's Author is returned either way.
            if (wrapper.toString().startsWith("*")) {
                s.save(author);
            }
            authors.add(author);
        }
        return authors;
    }

    public static void saveAuthor(Author author, Session s) {
    }

    /**
     * Matches the first name as a case-insensitive prefix, and the last name too when it is set,
     * across each author's localized name entries. For example, "jan" and "nov" match "Jan Novak".
     * DISTINCT_ROOT_ENTITY removes the duplicate Authors that the join to several entries would
     * produce.
     */
    public static List<Author> searchAuthor(AuthorI18N authorI18n, Session s) {

        Criteria c = s.createCriteria(Author.class).setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);

        // The sub-criteria moves the following restrictions onto the joined authorI18nList
        // entries.
        c = c.createCriteria("authorI18nList");
        c.add(Restrictions.ilike("firstName", authorI18n.getFirstName() + "%"));
        if (authorI18n.getLastName()!=null) {
            c.add(Restrictions.ilike("lastName", authorI18n.getLastName() + "%"));
        }
        return c.list();
    }

    @Override
    public Region getComponent() {
        return pane;
    }

    @Override
    public void loadObject(Object obj) {

        // Clearing first means a null or non-array object leaves the list empty.
        list.getItems().clear();
        if (obj == null) {
            return;
        }

        // Any Object[] is cast to EbookAuthor[]. Another element type throws ClassCastException,
        // and non-array objects are ignored. Each row holds the linked Author, as the other rows do.
        if (obj instanceof Object[]) {
            EbookAuthor[] ebookAuthors = (EbookAuthor[]) obj;
            for (EbookAuthor elem : ebookAuthors) {
                String str = fromObjToString(elem);
                ObjectWrapper wrapper = new ObjectWrapper(elem.getRelation("author").getTarget(), str);
                list.getItems().add(wrapper);
            }
        }
    }

    @Override
    public boolean forceCommit() {
        return true;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Object dispatch(GUIEvent e) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

}
