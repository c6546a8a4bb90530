/*
 * Modal dialog for choosing a set of Tags. The add button copies the selected tag of the active
 * tree into a ListView. The remove button or a double-click takes a tag out of the list, and save
 * passes the list's items to tryClose, showing conversion errors in an alert. The no-argument
 * constructor builds the layout around a tree of all tags. The two-argument constructor swaps in a
 * tree from the given manager and adds a button that toggles between the two trees.
 * loadEditorObject fills the list from a Tag array.
 */
package obrolio.gui.mydoc;

import javafx.event.EventHandler;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ListView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;

import obrolio.common.gui.GUIEvent;
import obrolio.common.gui.GUIListener;
import obrolio.common.gui.entity.view.AbstractStageEditor;
import obrolio.common.gui.tree.Tree;
import obrolio.hibernate.common.ParentChildrenManager;
import obrolio.logic.mydoc.tag.TagManager;
import obrolio.model.common.StringConverter;
import obrolio.model.common.entity.Tag;

/**
 * Standalone Tag editor. Tags are picked from a Tree into a list;
 * when the save button is clicked, the listed Tags are passed to tryClose.
 *
 */

public class TagStage extends AbstractStageEditor implements GUIListener {
	
	private Tree<Tag> treeAllTags;
	
	private Tree<Tag> treeSpecificTags;
	
	/**
	 * The tree the add button reads from; it is always the tree at index 0 of box.
	 */
	private Tree<Tag> activeTree;
	
	private ListView<Tag> listView;

	private ParentChildrenManager mgr;

	private Button btnAdd;

	private Button btnRemove;

	private FlowPane addRemovePane;

	private Button btnSave;

	private Button btnCancel;

	private VBox box;

	/**
	 * Label for the manager-specific tree, shown on the switch button while the all-tags tree is
	 * displayed.
	 */
	private String name;

	private Button btnSwitch;
	
	/**
	 * Tree with All Tags unfiltered.
	 * 
	 */
	public TagStage() {
		initModality(Modality.APPLICATION_MODAL);

		getIcons().add(ImageFactory.IMG_STAGE_TAG);

		treeAllTags = new Tree(TagManager.getInstance(), this);
		VBox.setVgrow(treeAllTags, Priority.ALWAYS);
		
		listView = new ListView();
		// The list keeps its preferred height, so the growing tree takes the extra vertical space.
		listView.setMaxHeight(Region.USE_PREF_SIZE);
		listView.setOnMouseClicked(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				if (event.getClickCount() == 2) {
					Object obj = listView.getSelectionModel().getSelectedItem();
					listView.getItems().remove(obj);
				}
			}
		});

		btnAdd = new Button(MydocMain.rb.getString("ADD"));
		btnAdd.setOnAction( e -> {
			Tag item = activeTree.getSelectedItem();
			if (item != null) {
				// The contains check keeps each tag in the list at most once.
				if (!listView.getItems().contains(item))
					listView.getItems().add(item);
			}
		});
		btnRemove = new Button(MydocMain.rb.getString("REMOVE"));
		btnRemove.setOnAction(e -> {
			Tag item = listView.getSelectionModel().getSelectedItem();
			if (item != null) {
				listView.getItems().remove(item);
			}
		});
		addRemovePane = new FlowPane();
		addRemovePane.getChildren().add(btnAdd);
		addRemovePane.getChildren().add(btnRemove);
		
		btnSave = new Button(MydocMain.rb.getString("SAVE"));
		btnSave.setOnAction( e -> {
			try {
				tryClose(listView.getItems());
			} catch (StringConverter.ConversionException e1) {
				new Alert(Alert.AlertType.ERROR, e1.toString()).showAndWait();
			}
		});
		
		btnCancel = new Button(MydocMain.rb.getString("CANCEL"));
		btnCancel.setOnAction( e -> {
			close();
		});
		
		FlowPane controlFlowPane = new FlowPane();
		controlFlowPane.getChildren().add(btnSave);
		controlFlowPane.getChildren().add(btnCancel);

		box = new VBox();
		box.getChildren().addAll(treeAllTags, addRemovePane, listView, controlFlowPane);

		// The add button starts by reading from the all-tags tree; the two-argument constructor
		// replaces this.
		activeTree = treeAllTags;
		Scene scene = new Scene(box, 550, 400);

		setScene(scene);

		setTitle(MydocMain.rb.getString("SELECT_TAGS"));
	}
	
	/**
	 * Tree is filtered with only tags of the ParentChildrenManager.
	 * 
	 * @param mgr
	 * @param name
	 */
	public TagStage(ParentChildrenManager mgr, String name) {
		// this() builds the full layout with the all-tags tree. That tree stays referenced in
		// treeAllTags after it is removed from box, so switchView can put it back.
		this ();
		this.name = name;

		treeSpecificTags = new Tree(mgr, this);
		VBox.setVgrow(treeSpecificTags, Priority.ALWAYS);
		
		box.getChildren().remove(treeAllTags);

		btnSwitch = new Button(MydocMain.rb.getString("SWITCH_TO_ALL_TAGS"));
		btnSwitch.setOnAction( e -> switchView());

		// Index 0 keeps the tree above the add/remove pane, the list and the save/cancel buttons.
		box.getChildren().add(0,treeSpecificTags);

		activeTree = treeSpecificTags;
		addRemovePane.getChildren().add(btnSwitch);
	}

	private void switchView() {
		// Removing the current tree before adding the other at index 0 keeps exactly one tree in
		// box.
		box.getChildren().remove(activeTree);
		
		if (activeTree == treeSpecificTags) {
			activeTree = treeAllTags;
			// The button names the view it would switch to, so it shows SWITCH_TO plus name while
			// all tags are displayed.
			btnSwitch.setText(MydocMain.rb.getString("SWITCH_TO") + name);
		} else {
			activeTree = treeSpecificTags;
			btnSwitch.setText(MydocMain.rb.getString("SWITCH_TO_ALL_TAGS"));
		}

		box.getChildren().add(0,activeTree);
	}
	
	@Override
	public Object dispatch(GUIEvent e) {
		// Every event gets null back, so this stage does no handling of GUI events.
		return null;
	}

	public void loadEditorObject(Object obj) {
		// obj must be a Tag array or null. The list is cleared first so an earlier selection does
		// not remain, and null leaves it empty.
		Tag[] tags = (Tag[])obj;
		listView.getItems().clear();
		if (tags != null)
			listView.getItems().addAll(tags);
	}
}
