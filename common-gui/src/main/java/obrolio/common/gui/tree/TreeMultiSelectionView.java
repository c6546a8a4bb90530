/*
 * Lets the user pick several entities from a Tree into a list below it. Add copies the tree's
 * selected entity into the list unless it is already there, while Remove or a double-click takes
 * the list's selected entry out. setItems installs a new backing list and getItems returns that
 * same list, so callers see the current picks. It listens to the tree but ignores its events.
 */
package obrolio.common.gui.tree;

import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.scene.control.Button;
import javafx.scene.control.ListView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.VBox;

import obrolio.common.gui.GUIEvent;
import obrolio.common.gui.GUIListener;
import obrolio.hibernate.common.ParentChildrenManager;
import obrolio.model.Entity;

@SuppressWarnings("rawtypes")
public class TreeMultiSelectionView<T extends Entity> extends VBox implements GUIListener {
	private Tree<T> tree;
	private ListView<T> listView;
	
	@SuppressWarnings("unused")
	private ParentChildrenManager mgr;
	private Button btnAdd;
	private Button btnRemove;
	
	private ObservableList<T> observableList;

	public TreeMultiSelectionView(ParentChildrenManager<T> mgr) {
		tree = new Tree<T>(mgr, this);
		
		listView = new ListView<T>();
		// Negative infinity is JavaFX's USE_PREF_SIZE value, capping the list at its preferred
		// height.
		listView.setMaxHeight(Double.NEGATIVE_INFINITY);
        
		listView.setOnMouseClicked(new EventHandler<MouseEvent>() {

			@SuppressWarnings("unchecked")
			@Override
			public void handle(MouseEvent event) {
				// double click removes the item from the list
				if(event.getClickCount() == 2) {
					Object obj = listView.getSelectionModel().getSelectedItem();
					listView.getItems().remove(obj);
				}
				
			}
		});
		
		btnAdd = new Button("Add");
		btnAdd.setOnAction(e-> {
			T item = tree.getSelectedItem();
			if(item == null) {
				return;
			}
			
			// contains uses the entity's equals, so an entity equal to one already listed is not
			// added twice.
			if(listView.getItems().contains(item)) {
				return;
			}
			
			listView.getItems().add(item);
		});
		
		btnRemove = new Button("Remove");
		btnRemove.setOnAction(e-> {
			T item = listView.getSelectionModel().getSelectedItem();
			if(item != null) {
				listView.getItems().remove(item);
			}		
		});
		
		FlowPane addRemovePane = new FlowPane();
		addRemovePane.getChildren().add(btnAdd);
		addRemovePane.getChildren().add(btnRemove);
		
		getChildren().addAll(tree, addRemovePane, listView);
	}
	
	public void setItems(List<T> items) {
		// A new list replaces any earlier picks; a null argument leaves the list empty.
		observableList = FXCollections.observableArrayList();
		listView.setItems(observableList);
		
		if(items != null) {
			observableList.addAll(items);
		}
	}
	
	public void setItems(T[] items) {
		observableList = FXCollections.observableArrayList();
		listView.setItems(observableList);
		if(items != null) {
			observableList.addAll(items);
		}
	}
	
	public void syncTreeView() {
		tree.sync();
	}

	/**
	 * Returns the list installed by setItems, or null before the first call; it is the list the
	 * ListView edits, so it reflects Add and Remove.
	 */
	public List<T> getItems() {
		return observableList;
	}

	@Override
	public Object dispatch(GUIEvent e) {
		return null;
	}

	
}
