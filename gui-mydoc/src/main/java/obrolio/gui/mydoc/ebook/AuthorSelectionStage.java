/*
 * Modal dialog for finding an existing author and previewing that author's ebooks. Pressing Enter
 * in either name field runs a prefix search through AuthorEditorRenderer.searchAuthor and fills
 * the candidates list. When a candidate is selected, dispatch receives the EntityList_selected
 * event, queries the ebooks linked to that author, and shows them in the EbookBulletin on the
 * right. The candidate selected when the dialog closes is its result.
 */
package obrolio.gui.mydoc.ebook;

import java.util.List;

import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.scene.control.Label;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.WindowEvent;

import obrolio.common.gui.GUIEvent;
import obrolio.common.gui.GUIListener;
import obrolio.common.gui.TemplateStage;
import obrolio.common.gui.entity.EntityList;
import obrolio.gui.mydoc.ImageFactory;
import obrolio.gui.mydoc.MydocMain;
import obrolio.model.ebook.Author;
import obrolio.model.ebook.AuthorI18N;
import obrolio.model.ebook.Ebook;

import org.hibernate.Session;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuthorSelectionStage extends TemplateStage implements GUIListener {

    private static final Logger logger = LoggerFactory.getLogger(AuthorSelectionStage.class);
    private TextField inputFname;
    private TextField inputLname;
    private EntityList candidates;
    private EbookBulletin ebookList;
    /**
     * Session given by the caller, used both for the author search and for the ebook query.
     */
    private Session s;

    public AuthorSelectionStage(Session s) {
        initModality(Modality.APPLICATION_MODAL);
        this.s = s;
        this.getIcons().add(ImageFactory.IMG_STAGE_AUTHOR);
        setTitle(MydocMain.rb.getString("EBOOK_AUTHOR_SELECT"));
        this.setOnHidden(new EventHandler<WindowEvent>() {
            @Override
            public void handle(WindowEvent t) {
            }
        });

        VBox boxLeft = new VBox();
        HBox boxPerson = new HBox();

        inputLname = new TextField();
        inputFname = new TextField();

        // Both fields run the same search, so Enter in either one uses both names.
        inputLname.setOnKeyReleased(new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent t
            ) {
                KeyCode code = t.getCode();
                if (code.equals(KeyCode.ENTER)) {
                    search(true);
                }
            }
        });
        inputFname.setOnKeyReleased(new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent t) {
                KeyCode code = t.getCode();
                if (code.equals(KeyCode.ENTER)) {
                    search(true);
                }
            }
        });
        boxPerson.getChildren().addAll(inputFname, inputLname);

        ebookList = new EbookBulletin(this);
        candidates = new EntityList(this);
        VBox.setVgrow(candidates, Priority.ALWAYS);

        Label lblFullName = new Label(MydocMain.rb.getString("EBOOK_AUTHOR_NAME_FORMAT"));
        lblFullName.setPadding(new Insets(4, 0, 4, 4));

        Label lblResult = new Label(MydocMain.rb.getString("EBOOK_AUTHOR_SEARCH_RESULT"));
        lblResult.setPadding(new Insets(4, 0, 4, 4));

        boxLeft.getChildren().addAll(lblFullName, boxPerson, lblResult, candidates);

        SplitPane splitPane = new SplitPane();
        splitPane.setOrientation(Orientation.HORIZONTAL);
        // The left pane keeps its width when the window resizes, and extra space goes to the ebook
        // table.
        SplitPane.setResizableWithParent(boxLeft, Boolean.FALSE);
        splitPane.getItems().addAll(boxLeft, ebookList);

        bp.setCenter(splitPane);

    }

    private void search(boolean isPerson) {
        // A first name is required, because searchAuthor always filters on it.
        if (isPerson && inputFname.getText().trim().isEmpty()) {
            return;
        }

        AuthorI18N authorI18n = new AuthorI18N();
        if (isPerson) {
            authorI18n.setFirstName(inputFname.getText());
            // A blank last name stays null, so searchAuthor adds no last-name restriction.
            if (!inputLname.getText().trim().isEmpty()) {
                authorI18n.setLastName(inputLname.getText());
            }
        }

        List<Author> authors = AuthorEditorRenderer.searchAuthor(authorI18n, s);
        // An empty result leaves the previous candidates shown.
        if (authors != null && !authors.isEmpty()) {
            candidates.itemsReset();
            candidates.itemsAdd(authors);
        }

    }

    @Override
    public Object dispatch(GUIEvent e) {
        if ("EntityList_selected".equals(e.getEventName())) {
            Author author = (Author) e.getValue();
            if (author == null) {
                return null;
            }

            // The HQL walks from Ebook through its authors relation to the EbookAuthor, then
            // through that link's author relation to the Author, and keeps ebooks whose author has
            // this id. The id is appended into the query as text.
            final String query = "Select d from Ebook as d join d.authors as r join "
                    + "r.targetEntity as ebookauthor "
                    + "join ebookauthor.relAuthor as p join p.targetEntity as t where t="
                    + author.getId();
            List<Ebook> result = s.createQuery(query).list();
            ebookList.setEbookList(result);

        }
        return null;
    }

    @Override
    protected Object prepareResult() {
        // The candidate selected when the dialog closes is returned, or null if none is selected.
        return candidates.getSelectedEntity();
    }

}
