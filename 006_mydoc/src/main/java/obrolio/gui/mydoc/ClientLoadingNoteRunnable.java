package obrolio.gui.mydoc;

import obrolio.model.mydoc.Note;

/********************************************
 * holds the note and its HTML received from the server
 * 
 */
public class ClientLoadingNoteRunnable implements Runnable {

	public Note note;
	public String htmlStr;

	/**
	 * ClientThread fills note and htmlStr before it calls run.
	 */
	@Override
	public void run() {
	}
}
