/*
 * A JavaFX panel showing one search hit. A hyperlink shows the entity's text, and its excerpts
 * appear as HTML in a WebView, ten per page. The four navigation links and the page box all call
 * the private render(int). It shows a page only when that page exists, and only then does it
 * update pageIdx and the page label. render(Entity, String[]) loads a new hit and shows its first
 * page. Clicking the link sends EVENT_ENTITY_LAUNCHED with the entity to the listener given to the
 * constructor.
 */
package obrolio.search.mydoc.highlighter;

import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.web.WebView;

import obrolio.common.gui.GUIEvent;
import obrolio.common.gui.GUIListener;
import obrolio.model.Entity;

public class EntityWithExcerpts extends VBox {

    private WebView webView;
    private Hyperlink link;

    /**
     * Starts empty, so navigation does nothing until a hit is rendered.
     */
    private String[] excerpts = {};
    private Entity entity;
    private int numberPerPage = 10;
    private Hyperlink linkToBegin, linkToEnd, linkNext, linkPrev;
    private TextField pageInput;
    private Label lblPage, lblGotoPage;
    /**
     * Zero-based index of the page on screen. It changes only when render(int) actually shows a
     * page.
     */
    private int pageIdx;
    private GUIListener listener;

    public static final String EVENT_ENTITY_LAUNCHED = "EntityWithExcerpts_launch_entity";

    public ResourceBundle rb;

    public EntityWithExcerpts(GUIListener l) {
        listener = l;
        rb = ResourceBundle.getBundle("properties.search-mydoc");
        lblPage = new Label();
        linkToBegin = new Hyperlink("<<");
        linkToBegin.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
                render(0);
            }
        });
        linkPrev = new Hyperlink("<");
        linkPrev.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
                render(pageIdx - 1);
            }
        });
        linkNext = new Hyperlink(">");
        linkNext.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
                render(pageIdx + 1);
            }
        });
        linkToEnd = new Hyperlink(">>");
        linkToEnd.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
                // Last page index is (length - 1) / numberPerPage. For example, 25 excerpts give
                // 24 / 10 = 2, the third page.
                render((excerpts.length - 1) / numberPerPage);
            }
        });
        pageInput = new TextField("");
        pageInput.setOnKeyPressed(new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent keyEvent) {
                if (keyEvent.getCode() == KeyCode.ENTER) {
                    try {
                        // The user types 1-based numbers. Text that is not a number is dropped by
                        // the empty catch, and a page that does not exist is ignored by render.
                        int no = Integer.parseInt(pageInput.getText());
                        render(no - 1);
                    } catch (Exception e) {
                    }
                }
            }
        });
        webView = new WebView();
        // Excerpts are inserted as raw HTML below, so markup inside them is displayed, but no
        // script runs.
        webView.getEngine().setJavaScriptEnabled(false);
        link = new Hyperlink("");
        link.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
                // The event's source is this panel and its payload is the current entity, which is
                // null after clear.
                listener.dispatch(new GUIEvent(EntityWithExcerpts.this, EVENT_ENTITY_LAUNCHED, entity));
            }
        });

        lblGotoPage = new Label(rb.getString("GOTO_PAGE"));

        HBox navBox = new HBox();
        navBox.getChildren().addAll(linkToBegin, linkPrev, linkNext, linkToEnd, lblPage, lblGotoPage, pageInput);
        getChildren().addAll(link, navBox, webView);
        VBox.setVgrow(webView, Priority.ALWAYS);
    }

    /**
     * Requests for pages before the first or past the last change nothing. For example, with 25
     * excerpts, idx 3 gives 30 >= 25, and the view and pageIdx stay as they were.
     */
    private void render(int idx) {
        if (excerpts.length == 0) {
            return;
        }
        if (idx < 0) {
            return;
        }
        if (idx * numberPerPage < excerpts.length) {
            webView.getEngine().loadContent(renderItemFrom(idx * numberPerPage));
            pageIdx = idx;
            // The label shows 1-based numbers: with 25 excerpts and idx 2, it fills N_OF_TOTAL
            // with 3 and "3".
            lblPage.setText(String.format(rb.getString("N_OF_TOTAL"), pageIdx + 1, String.valueOf((excerpts.length - 1) / numberPerPage + 1)));
        }
    }

    /**
     * en must not be null, since its toString sets the link text. The array is kept as given and
     * read on every page change.
     */
    public void render(Entity en, String[] excerpts) {
        this.excerpts = excerpts;
        this.entity = en;
        link.setText(en.toString());
        render(0);
    }

    /**
     * Empties the view: no entity link, no page and no excerpts.
     */
    public void clear() {
        // pageIdx and the page box are not reset, but with no excerpts every navigation call
        // returns at once.
        excerpts = new String[] {};
        entity = null;
        link.setText("");
        lblPage.setText("");
        webView.getEngine().loadContent("");
    }

    /**
     * Wraps each excerpt from startingPos in a paragraph, at most numberPerPage of them. Indexes
     * past the end are skipped, so starting at 20 with 25 excerpts yields items 20 to 24.
     */
    public String renderItemFrom(int startingPos) {
        StringBuilder sb = new StringBuilder("");
        for (int i = startingPos; i < startingPos + numberPerPage; i++) {
            if (i < excerpts.length) {
                sb.append("<p>" + excerpts[i] + "</p>");
            }
        }
        return sb.toString();
    }
}
