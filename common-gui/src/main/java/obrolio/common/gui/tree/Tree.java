/*
 * Shows the entities of a ParentChildrenManager as a JavaFX tree under a hidden root. It builds
 * the tree by asking the manager for the top-level entities and then, recursively, for each one's
 * children. Actions from the optional context menu call the manager first and change the visible
 * tree items only when the manager does not throw. Selection changes and successful edits are
 * reported to the GUIListener as GUIEvents. The manager's version number lets sync skip a rebuild
 * when nothing changed, and a Cut must come before a Paste.
 */
package obrolio.common.gui.tree;

import java.util.Optional;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.layout.BorderPane;

import obrolio.common.gui.GUIEvent;
import obrolio.common.gui.GUIListener;
import obrolio.hibernate.common.OperationException;
import obrolio.hibernate.common.ParentChildrenManager;
import obrolio.model.Entity;

/**
 * Tree items hold entities directly, so cell labels, the default rename text and the path matching
 * in selectNode all use the entity's toString.
 */
public class Tree<T extends Entity> extends BorderPane {

	private TreeView<T> treeView;
	/**
	 * The manager is the source of truth; every tree change below is made only after the matching
	 * manager call succeeds.
	 */
	private ParentChildrenManager<T> mgr;
	/**
	 * Hidden container whose children are the top-level entities; sync replaces it with a freshly
	 * built one.
	 */
	private TreeItem<T> rootNode;

	/**
	 * Event name dispatched with the newly selected entity as payload.
	 */
	public static final String EVENT_SELECTED = "Tree_selected";
	/**
	 * Event name dispatched after add, delete, rename or move, carrying the affected entity.
	 */
	public static final String EVENT_ITEM_CHANGED = "Tree_item_changed";
	
	private GUIListener callback;
	private ContextMenu rootConextMenu;
	private ContextMenu contextMenu;
	// for root tree item
	private MenuItem pasteAsRoot;
	

	// for normal cases
	private MenuItem itemPaste;
	private MenuItem itemDelete;

	/**
	 * Set by Cut and cleared after every paste attempt, whether it succeeded or not.
	 */
	private TreeItem<T> cutTreeItem = null;

	/**
	 * Manager version seen at the last build; sync compares against it.
	 */
	private int version = -1;

	/**
	 * Bundle for all menu, dialog and error texts, shared by every Tree and loaded once when the
	 * class initializes.
	 */
	public static ResourceBundle rb = ResourceBundle.getBundle("properties.gui-entity");
	
	public Tree(ParentChildrenManager<T> mgr, GUIListener callback) {
		this.mgr = mgr;
		this.callback = callback;

		rootNode = new TreeItem<T>();
		// Each top-level entity gets an item whose whole subtree is filled in by traverse before
		// it is attached to the root.
		for (T t: mgr.getTop()) {
			TreeItem<T> item = new TreeItem<T>(t);
			traverse(item);
			rootNode.getChildren().add(item);
		}

		// Recorded after the build, so the first sync only rebuilds if the manager has changed
		// since.
		version = mgr.getVersion();

		rootNode.setExpanded(true);
		treeView = new TreeView<T>(rootNode);
		// Hiding the root makes the top-level entities appear as the first visible level.
		treeView.setShowRoot(false);
		treeView.setEditable(true);
		treeView.setCellFactory(view -> new TextFieldTreeCellImpl());
		treeView.getSelectionModel().selectedItemProperty().addListener(new ChangeListener() {
			@Override
			public void changed(ObservableValue observable, Object oldValue,
					Object newValue) {
				// The listener is raw, so the new value is cast back; it is null when the
				// selection is cleared, and then no event is sent.
				TreeItem<T> selectedItem = (TreeItem<T>) newValue;
				if(selectedItem != null) {
					callback.dispatch(new GUIEvent(Tree.this, EVENT_SELECTED, selectedItem.getValue()));
				}
			}
		});

		setCenter(treeView);
	}
	
	public void sync() {
		// Equal versions mean the manager is unchanged since the last build, e.g. 3 and 3 returns
		// at once while 3 and 4 rebuilds.
		if(version == mgr.getVersion()) {
			return;
		}
		
		// A fresh tree is built, so nested items start collapsed again; only the hidden root is
		// expanded.
		rootNode = new TreeItem<T>();
		for (T t: mgr.getTop()) {
			TreeItem<T> item = new TreeItem<T>(t);
			traverse(item);
			rootNode.getChildren().add(item);
		}
		version = mgr.getVersion();

		rootNode.setExpanded(true);
		treeView.setRoot(rootNode);
	}

	public void enableContextMenu() {
		// Cells attach this menu only when they update after this method has run, since updateItem
		// checks contextMenu for null.
		contextMenu = new ContextMenu();
		MenuItem itemAdd = new MenuItem(rb.getString("TREE_MENU_ADD"));
		itemAdd.setOnAction(e -> {
			TextInputDialog d = new TextInputDialog(	"");
			d.setTitle(rb.getString("TREE_ENTER_NAME"));
			d.showAndWait();
			String name = d.getResult();
			// A cancelled dialog yields null and an empty name is ignored; in both cases nothing
			// is created.
			if(name == null || name.isEmpty()) {
				return;
			}
			TreeItem<T> selectedTreeItem = treeView.getSelectionModel().getSelectedItem();

			T item = selectedTreeItem.getValue();

			// child stays null when the manager rejects the name, so after the error alert no tree
			// item is added.
			T child = null;
			try {
				child = mgr.create(item, name);
			} catch (OperationException ex) {
				Alert alert = new Alert(AlertType.ERROR, 
						rb.getString("TREE_ERR_DUP_NAME"));
				alert.showAndWait();
			}

			if(child != null) {
				TreeItem<T> treeItem = new TreeItem<T>(child);
				selectedTreeItem.getChildren().add(treeItem);
				callback.dispatch(new GUIEvent(this, EVENT_ITEM_CHANGED, child));
			}
		});

		itemDelete = new MenuItem(rb.getString("TREE_MENU_DELETE"));
		itemDelete.setOnAction(e -> {
			TreeItem<T> selectedTreeItem = treeView.getSelectionModel().getSelectedItem();
			T item = selectedTreeItem.getValue();
			try {
				// Delete in the manager first; the tree item is removed only if no
				// OperationException is thrown.
				mgr.delete(item);
				selectedTreeItem.getParent().getChildren().remove(selectedTreeItem);
				callback.dispatch(new GUIEvent(this, EVENT_ITEM_CHANGED, item));
			} catch (OperationException ex) {
				Alert alert = new Alert(AlertType.ERROR, 
						rb.getString("TREE_ERR_DELETE"));
				alert.showAndWait();	
			}
		});

		MenuItem itemRename = new MenuItem(rb.getString("TREE_MENU_RENAME"));
		itemRename.setOnAction(e -> {
			TreeItem<T> selectedTreeItem = treeView.getSelectionModel().getSelectedItem();
			T item = selectedTreeItem.getValue();
			TextInputDialog d = new TextInputDialog(item.toString());
			d.setTitle(rb.getString("TREE_RENAME"));
			d.setContentText(rb.getString("TREE_NEW_NAME") + item);
			Optional<String> result = d.showAndWait();
			if(result.isPresent() && !result.get().isEmpty()) {
				String name = result.get();

				try {
					// Rename in the manager first; the tree is touched only on success.
					mgr.rename(item, name);
					TreeItem<T> parent = selectedTreeItem.getParent();
					// Removing the item and reinserting it at the same index keeps its position
					// while making the tree redraw its cell with the new toString.
					int idx = parent.getChildren().indexOf(selectedTreeItem);
					parent.getChildren().remove(idx);
					parent.getChildren().add(idx, selectedTreeItem);
					callback.dispatch(new GUIEvent(this, EVENT_ITEM_CHANGED, item));
				} catch (OperationException ex) {
					Alert alert = new Alert(AlertType.ERROR, 
							rb.getString("TREE_ERR_RENAME_DUP"));
					alert.showAndWait();
				}		
			}
		});

		itemPaste = new MenuItem(rb.getString("TREE_MENU_PASTE"));
		itemPaste.setOnAction(e -> {
			TreeItem<T> selectedTreeItem = treeView.getSelectionModel().getSelectedItem();
			pasteNode(selectedTreeItem);
		});

		MenuItem itemCut = new MenuItem(rb.getString("TREE_MENU_CUT"));
		itemCut.setOnAction(e -> {
			// Only remembers the item; nothing moves until a paste, and both paste entries become
			// visible.
			cutTreeItem = treeView.getSelectionModel().getSelectedItem();
			itemPaste.setVisible(true);
			pasteAsRoot.setVisible(true);
		});

		// Paste is hidden until something has been cut.
		itemPaste.setVisible(false);


		MenuItem addRoot = new MenuItem(rb.getString("TREE_MENU_ADD_ROOT"));
		addRoot.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {
				TextInputDialog d = new TextInputDialog();
				d.setTitle(rb.getString("TREE_NEW_ROOT_NAME_TITLE"));
				d.setContentText(rb.getString("TREE_NEW_ROOT_NAME"));
				Optional<String> result = d.showAndWait();
				if(result.isPresent() && ! result.get().isEmpty()) {
					String name = result.get();
					// The trim check also rejects names made only of spaces.
					if(name == null || name.trim().isEmpty()) {
						return;
					}

					T child = null;
					try {
						// A null parent asks the manager for a new top-level entity.
						child = mgr.create((T)null, name);
					} catch (OperationException ex) {
						Alert alert = new Alert(AlertType.ERROR, ex.toString());
						alert.setTitle(rb.getString("TREE_ERR_ADD_ROOT"));
						alert.showAndWait();
					}

					if(child != null) { 
						TreeItem<T> node = new TreeItem<T>(child);
						// The new top-level entity is attached directly to the hidden root.
						rootNode.getChildren().add(node);
					}
				}
			}

		});

		pasteAsRoot = new MenuItem(rb.getString("TREE_MENU_PASTE_ROOT"));
		pasteAsRoot.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {
				// The hidden root's value is null, so the manager receives null as the new parent
				// and the cut entity becomes top-level.
				pasteNode(rootNode);
			}
		});
		pasteAsRoot.setVisible(false);

		contextMenu.getItems().addAll(itemAdd, itemRename, itemCut, itemPaste, itemDelete, addRoot, pasteAsRoot);
		// Delete visibility is recomputed each time the menu opens, so it shows only for a
		// selected leaf.
		contextMenu.setOnShowing(e -> {
			// only leaves can be deleted
			TreeItem<T> selectedTreeItem = treeView.getSelectionModel().getSelectedItem();
			if(selectedTreeItem == null) {
				itemDelete.setVisible(false);
			} else {
				itemDelete.setVisible(selectedTreeItem.isLeaf());
			}
		});
	}

	/**
	 * Returns null when nothing is selected.
	 */
	public T getSelectedItem() {
		TreeItem<T> selectedItem = treeView.getSelectionModel().getSelectedItem();
		if(selectedItem != null) {
			return selectedItem.getValue();
		}

		return null;
	}
	
	/**
	 * Path segments are matched against the toString of the children at each level, starting under
	 * the hidden root. For "A/B" the code finds the first child labelled A, expands it, then looks
	 * for B among A's children. A missing segment returns silently, though the levels already
	 * matched stay expanded.
	 */
	public void selectNode(String str) {
		TreeItem<T> node = rootNode;
		String[] strNodes = str.split("/");
		boolean found = false;
		for(String nodeStr: strNodes) {
			found = false;
			for(TreeItem<T> item : node.getChildren()) {
				if(nodeStr.equals(item.getValue().toString())) {
					node = item;
					found = true;
					if(!node.isExpanded()) {
						node.setExpanded(true);
					}
					break;
				}
			} 
			
			if(!found) {
				return;
			}
		}
		
		// getRow counts only visible rows, which is why each matched level was expanded above.
		int row = treeView.getRow(node);
		treeView.scrollTo(row);
		treeView.getSelectionModel().clearAndSelect(row);
	}
	
	/**
	 * Moves the cut item under the target, refusing a paste onto its current parent with an alert;
	 * the manager move happens before the tree items are relinked.
	 */
	private void pasteNode(TreeItem<T> selectedTreeItem) {
		TreeItem<T> origParentTreeItem = cutTreeItem.getParent();
		T newParent = selectedTreeItem.getValue();
		if(origParentTreeItem == selectedTreeItem) {
			Alert alert = new Alert(AlertType.ERROR, 
					rb.getString("TREE_ERR_PASTE_TO_SAME"));
			alert.showAndWait();
			return;
		}
		T item = cutTreeItem.getValue();
		try {
			mgr.move(newParent, item);
			origParentTreeItem.getChildren().remove(cutTreeItem);
			selectedTreeItem.getChildren().add(cutTreeItem);
			callback.dispatch(new GUIEvent(this, EVENT_ITEM_CHANGED, item));
		} catch (OperationException ex) {
			Alert alert = new Alert(AlertType.ERROR, ex.toString());
			alert.setTitle(rb.getString("TREE_ERR_PASTE"));
			alert.showAndWait();
		}

		// The cut is cleared and both paste entries hidden even after a failed move, so a new Cut
		// is needed to try again.
		cutTreeItem = null;
		itemPaste.setVisible(false);
		pasteAsRoot.setVisible(false);
		itemPaste.setVisible(false);
	}
	
	/**
	 * Depth-first recursion, so the call depth grows with the depth of the entity hierarchy.
	 */
	private void traverse(TreeItem<T> parent) {
		T tParent = parent.getValue();
		for(T t: mgr.getChildren(tParent)) {
			TreeItem<T> node = new TreeItem<T>(t);
			parent.getChildren().add(node);
			traverse(node);
		}
	}

	/**
	 * Cell that shows the entity's toString and the item's graphic, and attaches the shared
	 * context menu.
	 */
	private class TextFieldTreeCellImpl extends TreeCell<T> {

		private TextField textField;

		public TextFieldTreeCellImpl() {
		}

		@Override
		public void updateItem(T item, boolean empty) {
			super.updateItem(item, empty);
			// Empty cells are cleared so a reused cell does not keep an old label or graphic.
			if (empty) {
				setText(null);
				setGraphic(null);
			} else {
				if (isEditing()) {
					if (textField != null) {
						textField.setText(getString());
					}
					setText(null);
					setGraphic(textField);
				} else {
					setText(getString());
					setGraphic(getTreeItem().getGraphic());
					if(contextMenu != null) {
						setContextMenu(contextMenu);
					}
				}
			}
		}

		/**
		 * Empty string for a null item so setText never receives the text "null".
		 */
		private String getString() {
			return getItem() == null ? "" : getItem().toString();
		}
	}



}
