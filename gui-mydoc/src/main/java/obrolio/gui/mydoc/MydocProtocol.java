/*
 * Answers a simple request sequence: the first call to processInput returns the database URL
 * whatever the input is, and later calls treat the input as a note id and return that note's file
 * text. The Status field holds the step reached, so one instance serves one conversation in order.
 * loadString looks up the note's relative file path through Hibernate and reads the file under the
 * note folder.
 */
package obrolio.gui.mydoc;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import obrolio.logic.mydoc.ConfigMydoc;
import obrolio.logic.mydoc.NoteManager;
import obrolio.model.mydoc.Note;

import org.hibernate.Session;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MydocProtocol {

    private static final Logger logger = LoggerFactory.getLogger(MydocProtocol.class);

    enum Status {

        INITIAL, NORMAL
    };
    Status status = Status.INITIAL;

    public String processInput(String theInput) {
        if (status == Status.INITIAL) {
            ConfigMydoc conf = ConfigMydoc.getInstance();
            status = Status.NORMAL;
            return conf.getDBURL();
        }

        if (status == Status.NORMAL) {
            // A non-numeric input makes Long.parseLong throw NumberFormatException to the caller.
            return loadString(Long.parseLong(theInput));
        }
        return "";
    }

    public static String loadString(long noteId) {
        Session s = MydocMain.sf.openSession();
        // load can return a lazy proxy, so getFilePath is read before the session is closed on the
        // next lines.
        Note note = (Note) s.load(Note.class, noteId);
        String filePath = note.getFilePath();
        s.close();
        // The stored path is relative and resolved against the note folder, e.g. folder /notes and
        // path a/b.txt give /notes/a/b.txt.
        Path file = Paths.get(NoteManager.getInstance().getNoteFolder().toString(), filePath);
        List<String> lines = null;
        try {
            lines = Files.readAllLines(file);
        } catch (IOException ex) {
            // On a read failure the error is logged and lines stays null, so an empty string is
            // returned.
            logger.error("", ex);
        }
        StringBuffer sb = new StringBuffer();
        if (lines != null) {
            for(String line : lines)
            {
                sb.append(line);
            }
        }
        return sb.toString();
    }
}
