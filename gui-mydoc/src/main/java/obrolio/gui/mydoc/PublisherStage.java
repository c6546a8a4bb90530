/*
 * Shows a modal window for adding a publisher and deleting existing ones, working through one
 * Hibernate session handed in by the caller. The constructor loads all publishers into an
 * EntityList; the Delete key on a selected row asks for confirmation and calls tryDelete, which
 * refuses if any ebook still references the publisher. prepareResult saves a new publisher from
 * the text field. The session is kept open for the whole life of the stage and closed when the
 * stage is hidden, so it must not be closed or shared elsewhere while the stage is open.
 */
package obrolio.gui.mydoc;

import java.util.List;

import javafx.event.EventHandler;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.WindowEvent;

import obrolio.common.gui.GUIEvent;
import obrolio.common.gui.GUIListener;
import obrolio.common.gui.TemplateStage;
import obrolio.common.gui.entity.EntityList;
import obrolio.hibernate.crud.QueryUtil;
import obrolio.model.ebook.Ebook;
import obrolio.model.ebook.Publisher;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * a stage which manages publisher information
 *
 */
public class PublisherStage extends TemplateStage implements GUIListener {

    private static final Logger logger = LoggerFactory.getLogger(PublisherStage.class);
    
    private TextField input;
    private Session s;
    private EntityList list;

    /**
     * The session is owned by this stage from here on, since the hidden handler closes it.
     */
    public PublisherStage(Session s) {
        super();
        this.initModality(Modality.APPLICATION_MODAL);
        this.setTitle(MydocMain.rb.getString("CREATE_PUBLISHERS"));
        this.getIcons().add(ImageFactory.IMG_STAGE_PUBLISHER);
        this.s = s;
        // Publishers are loaded once; the list is then updated by hand when a publisher is
        // deleted.
        List<Publisher> lst = QueryUtil.loadAll(s, Publisher.class);
        list = new EntityList(this);
        list.itemsAdd(lst);

        this.btnOK.setText(MydocMain.rb.getString("CREATE"));
        input = new TextField();
        Label lblNew = new Label(MydocMain.rb.getString("INPUT_PUBLISHER_NAME"));
        Label lblExisting = new Label(MydocMain.rb.getString("EXISTING_PUBLISHERS"));
        VBox box = new VBox();
        VBox.setVgrow(list, Priority.ALWAYS);
        box.getChildren().addAll(lblNew, input, lblExisting, list);
        this.bp.setCenter(box);
        
        list.setOnKeyPressed(new EventHandler<KeyEvent>() {

            /**
             * handles key pressed event, delete selected list item if key is DELETE
             * @param ke the key event
             */
            @Override
            public void handle(KeyEvent ke) {
                // Nothing happens when no row is selected, and the publisher is deleted only if
                // the user confirms with OK.
                if (ke.getCode().equals(KeyCode.DELETE) ) {
                    if (list.getSelectedEntity()==null)
                        return;
                    Publisher p = (Publisher) list.getSelectedEntity();
                    Alert alert = new Alert(Alert.AlertType.CONFIRMATION,
                                String.format(MydocMain.rb.getString("CONFIRM_DELETE"), p.getName()));
                    alert.showAndWait().ifPresent(response -> {
                        if (response == ButtonType.OK) {
                            tryDelete(p);
                        }
                    });
                }
            }
        });
        
        // Closes the shared session once the window is gone; any later use of this stage's session
        // would fail.
        this.setOnHidden(new EventHandler<WindowEvent>() {
            @Override
            public void handle(WindowEvent event) {
                s.close();
            }
        });

    }

    /**
     * Removes a publisher only if no ebook references it, and removes it from the list only after
     * the commit succeeds.
     */
    private void tryDelete(Publisher p) {
        Criteria crit = s.createCriteria(Ebook.class);
        // Joins Ebook to its publishers collection and then to targetEntity, matching the
        // publisher's id; any result means the publisher is still in use.
        List<Ebook> resultList = (List<Ebook>) crit.createCriteria("publishers").createCriteria("targetEntity")
                .add(Restrictions.eq("id", p.getId())).list();
        if (!resultList.isEmpty()) {
            Alert alert = new Alert(Alert.AlertType.WARNING,
                                String.format(MydocMain.rb.getString("CANNOT_DELETE"), p.getName()));
            alert.showAndWait();
            return;
        }
        s.beginTransaction();
        try {
            s.delete(p);
            s.getTransaction().commit();
        } catch (Exception ex) {
            // The publisher stays in the list, since it was not deleted. Clearing the session drops
            // the failed delete, which the next commit, of a new publisher, would otherwise run again.
            logger.error("", ex);
            s.getTransaction().rollback();
            s.clear();
            new Alert(Alert.AlertType.ERROR, ex.toString()).showAndWait();
            return;
        }
        this.list.itemDelete(p);
    }

    /**
     * A blank or whitespace-only name, or a failed save, returns null and creates nothing.
     */
    @Override
    protected Object prepareResult() {
        // The name is saved as typed, including leading or trailing spaces; only the blank test
        // trims it.
        String name = input.getText();
        if (name.trim().isEmpty()) {
            return null;
        }
        Publisher p = new Publisher();
        p.setName(name);
        s.beginTransaction();
        try {
            s.save(p);
            s.getTransaction().commit();
        } catch (Exception ex) {
            logger.error("", ex);
            s.getTransaction().rollback();
            new Alert(Alert.AlertType.ERROR, ex.toString()).showAndWait();
            return null;
        }
        return p;
    }

    /**
     * The entity list sends its events here, and none of them is acted on.
     */
    @Override
    public Object dispatch(GUIEvent e) {
        return null;
    }

}
