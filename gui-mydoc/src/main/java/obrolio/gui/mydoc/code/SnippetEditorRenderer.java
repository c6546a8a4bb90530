/*
 * Shows a code's snippets in a list with a button below it and reports changes to a GUIListener,
 * the CodeStage. The New button appends a snippet with path "untitled.java" and the Java tag. A
 * double click removes the selected snippet. Both actions commit the whole list and then send an
 * added or removed event. Any selection change sends a selected event. loadObject refills the list
 * from an array of snippets.
 */
package obrolio.gui.mydoc.code;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.scene.control.Button;
import javafx.scene.control.ListView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Region;

import obrolio.common.gui.GUIEvent;
import obrolio.common.gui.GUIListener;
import obrolio.common.gui.entity.view.AbstractEditorRenderer;
import obrolio.gui.mydoc.MydocMain;
import obrolio.logic.mydoc.tag.TagManager;
import obrolio.model.mydoc.Snippet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SnippetEditorRenderer extends AbstractEditorRenderer {

    protected ListView<Snippet> list = new ListView<Snippet>();
    protected Button btn;
    final int ROW_HEIGHT = 24;
    protected BorderPane pane;
    protected GUIListener listener;
    public static final String EVENT_SELECTED = "snippet_selected";
    public static final String EVENT_ITEM_ADDED = "snippet_added";
    public static final String EVENT_ITEM_REMOVED = "snippet_removed";
    private static final Logger logger = LoggerFactory.getLogger(SnippetEditorRenderer.class);

    public SnippetEditorRenderer(GUIListener listener) {
        this.listener = listener;
        pane = new BorderPane();
        btn = new Button(MydocMain.rb.getString("SnippetEditorRenderer.New"));
        // The list is changed and committed before the event goes out. The listener then adds a
        // menu radio item and empty text for the new snippet.
        btn.setOnAction((e) -> {
            Snippet newSnippet = new Snippet();
            newSnippet.setPath("untitled.java");
            newSnippet.getRelation("tags").setTarget(TagManager.TAG_JAVA);
            list.getItems().add(newSnippet);
            commit(list.getItems());
            listener.dispatch(new GUIEvent(this, EVENT_ITEM_ADDED, newSnippet));
        });
        list.setPrefHeight(74);
        list.setOnMouseClicked(new EventHandler<MouseEvent>() {

            @Override
            public void handle(MouseEvent event) {
                // Only a double click removes a row, so a single click can select a snippet
                // without losing it. The list is committed before the removed snippet is reported.
                if (event.getClickCount() == 2) {
                    Snippet snippet = list.getSelectionModel().getSelectedItem();
                    list.getItems().remove(snippet);
                    commit(list.getItems());
                    listener.dispatch(new GUIEvent(SnippetEditorRenderer.this, EVENT_ITEM_REMOVED, snippet));
                }
            }
        });
        // A selection that is cleared sends the event with a null snippet. CodeStage skips null
        // and keeps the snippet view it shows.
        list.getSelectionModel().selectedItemProperty().addListener(new ChangeListener() {
            @Override
            public void changed(ObservableValue ov, Object oldValue, Object newValue) {
                Snippet snippet = (Snippet) newValue;
                listener.dispatch(new GUIEvent(SnippetEditorRenderer.this, EVENT_SELECTED, snippet));
            }
        });
        pane.setCenter(list);
        pane.setBottom(btn);
    }

    public Snippet getSelected() {
        return list.getSelectionModel().getSelectedItem();
    }

    @Override
    public Region getComponent() {
        return pane;
    }

    @Override
    public void loadObject(Object obj) {
        // The list is cleared first, so null or any value that is not a Snippet array leaves it
        // empty.
        list.getItems().clear();
        if (obj == null) {
            return;
        }
        if (obj instanceof Snippet[]) {
            Snippet[] lst = (Snippet[]) obj;
            for (Snippet element : lst) {
                list.getItems().add(element);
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
}
