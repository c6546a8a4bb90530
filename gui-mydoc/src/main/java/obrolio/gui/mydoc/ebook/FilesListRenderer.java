/*
 * Shows an ebook's attached files in a list whose height follows its contents, from one to four
 * rows, and opens a file on double-click. The entity view fills it from an array of file infos,
 * and clone yields a fresh, empty renderer.
 */
package obrolio.gui.mydoc.ebook;

import javafx.collections.ListChangeListener;
import javafx.event.EventHandler;
import javafx.scene.control.Control;
import javafx.scene.control.ListView;
import javafx.scene.input.MouseEvent;

import obrolio.common.gui.entity.view.AbstractRenderer;
import obrolio.gui.mydoc.MydocMain;
import obrolio.logic.mydoc.ConfigMydoc;
import obrolio.model.ebook.EbookFileInfo;

public class FilesListRenderer extends AbstractRenderer {
	protected ListView list;
	final int ROW_HEIGHT = 24; //listView's default cell height is 24
	
	public FilesListRenderer(){
		list = new ListView();
		
		list.setPrefHeight(ROW_HEIGHT); //default listview shows only one row
		
		list.setOnMouseClicked(new EventHandler<MouseEvent>(){
			@Override
			public void handle(MouseEvent mouseEvent) {
				if(mouseEvent.getClickCount() == 2){
					EbookFileInfo fileInfo = (EbookFileInfo) list.getSelectionModel().getSelectedItem();
					// The configured copy-doc-path setting is passed along with the selected file.
					MydocMain.launchEbookFile(fileInfo, ConfigMydoc.getInstance().getCopyDocPathEnabled() );
				}
			}
		});
	
		list.getItems().addListener(new ListChangeListener() {
			@Override
			public void onChanged(Change change) {
				// Height tracks item count at 24 per row: no items keeps one row (24), 2 items
				// give 48, and 7 items are capped at 96.
				if(list.getItems().isEmpty())
					list.setPrefHeight(ROW_HEIGHT);
				else if(list.getItems().size()<4)
					list.setPrefHeight(ROW_HEIGHT*list.getItems().size());
				else
					list.setPrefHeight(4*ROW_HEIGHT);
			}
			
		});
	}
	
	@Override
	public Control getRendererControl() {
		return list;
	}

	public void loadRendererObject(Object obj) {
		list.getItems().clear();
		if(obj == null)
			return;
		// Only arrays fill the list, each element cast to EbookFileInfo; any other object leaves
		// it empty, since it was cleared above.
		if(obj instanceof Object[]){
			EbookFileInfo[] lst = (EbookFileInfo[])obj;
			for(EbookFileInfo element : lst){
				list.getItems().add(element);
			}
			return;
		}

	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return new FilesListRenderer();
	}
}
