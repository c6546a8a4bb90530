package obrolio.gui.mydoc;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import obrolio.common.async.PileWorkerThread;
import obrolio.common.utils.CancelFlagHolder;
import obrolio.model.mydoc.Note;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientThread extends PileWorkerThread {
	private static final Logger logger = LoggerFactory.getLogger(ClientThread.class);

	private DataOutputStream out;
	private DataInputStream in;
	private ClientLoadingNoteRunnable noteRunnable;
	public ClientThread(DataOutputStream out, DataInputStream in, ClientLoadingNoteRunnable noteRunnable) {
		this.out= out;
		this.in = in;
		this.noteRunnable = noteRunnable;
	}

	@Override
	public Object doLongJob(Object parameter, CancelFlagHolder cancelFlag) {
		// parameter is the note; its id is sent to the server
		Note note = (Note) parameter;
		String id = String.valueOf(note.getId());
		// Set here so the runnable holds the note next to the HTML stored in actionOnSuccess.
		noteRunnable.note = note;
		try {
			// The reply HTML comes as its UTF-8 length and bytes, so it has no 65535-byte limit.
			out.writeUTF(id);
			byte[] html = new byte[in.readInt()];
			in.readFully(html);
			return new String(html, StandardCharsets.UTF_8);
		} catch (IOException ex) {
			logger.error("", ex);
			return null;
		}
	}
	/****************************
	 * hand the received HTML to the runnable and run it
	 */
	@Override
	public void actionOnSuccess(Object result) {
		noteRunnable.htmlStr = (String) result;
		noteRunnable.run();
	}
}
