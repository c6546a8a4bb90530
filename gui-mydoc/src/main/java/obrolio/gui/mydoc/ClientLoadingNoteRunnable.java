package obrolio.gui.mydoc;

import javafx.scene.Scene;
import javafx.scene.web.WebView;
import javafx.stage.Stage;

import obrolio.model.mydoc.Note;

/********************************************
 * holds the note and its HTML received from the server
 * 
 */
public class ClientLoadingNoteRunnable implements Runnable {

	public Note note;
	public String htmlStr;

	/**
	 * ClientThread fills note and htmlStr before it calls run, on the GUI thread; the HTML is
	 * shown read-only in a window titled by the note.
	 */
	@Override
	public void run() {
		WebView view = new WebView();
		view.getEngine().loadContent(htmlStr);
		Stage stage = new Stage();
		stage.setTitle(note.getTitle());
		stage.getIcons().add(ImageFactory.IMG_STAGE_NOTE);
		stage.setScene(new Scene(view, 800, 600));
		stage.show();
	}
}
