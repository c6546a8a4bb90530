/*
 * Manages notes as HTML files, created empty under a configured note root, each with a database
 * row, and broadcasts Created and Deleted events to listeners. createNote picks a free file name
 * from the current time, creates the file, saves a Note pointing at it and fires Created. delete
 * moves the file to the trash root or deletes it, removes the row and fires Deleted. The class is
 * a singleton whose static SessionFactory must be set through getInstance(SessionFactory) before
 * notes are created or deleted.
 */
package obrolio.logic.mydoc;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import obrolio.model.RelationCollection;
import obrolio.model.common.DateMarker;
import obrolio.model.common.DateMarkerUtils;
import obrolio.model.common.entity.Tag;
import obrolio.model.mydoc.Note;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 笔记本管理器
 */
public class NoteManager {
    /**
     * Used by createNote and delete; set only through getInstance(SessionFactory), each call
     * replacing the previous factory.
     */
    private static SessionFactory sf;
    private static NoteManager theInstance = new NoteManager();
    /**
     * Static and separate from DocManager's list, so a listener must register with both managers
     * to hear about both documents and notes.
     */
    private static List<DayContentChangedListener> dayContentChangedListeners = new ArrayList<>();

    private static Path pathTrash;  //回收站文件夹
    private static Path pathNote;    //笔记本存放根文件夹

    private ConfigMydoc config = ConfigMydoc.getInstance();
    private static final Logger logger = LoggerFactory.getLogger(NoteManager.class);

    private NoteManager() {
        pathNote = config.getAsPath("/obrolio/mydoc/note/path");
        // Read from the same setting key as DocManager's trash path, so deleted notes and document
        // folders go to the same trash folder.
        pathTrash = config.getAsPath("/obrolio/mydoc/trash/path");
    }

    public static NoteManager getInstance(SessionFactory factory) {
        sf = factory;
        return theInstance;
    }

    public static NoteManager getInstance() {
        return theInstance;
    }

    /**
     * Resolves the note's relative filepath against the note root, e.g. <root> and
     * <year>/03/05_09_07_03.html.
     */
    public Path getPath(Note note) {
        String filePath = note.getFilePath();
        return Paths.get(getInstance().getNoteFolder().toString(), filePath);
    }

    /**
     * Offsets are inclusive byte positions: start 10 and end 19 read 10 bytes, decoded as UTF-8;
     * readFully throws EOFException if the file ends before the range does, and the file is closed
     * in finally either way.
     */
    public static String readFile(File file, long startOffset, long endOffset) throws IOException {
        RandomAccessFile randomFile = new RandomAccessFile(file, "r");
        String s;
        try {
            randomFile.seek(startOffset);
            int length = (int) (endOffset - startOffset + 1);
            byte[] bytes = new byte[length];
            randomFile.readFully(bytes);
            String encoding = "utf-8";
            s = new String(bytes, encoding);
        } finally {
            randomFile.close();
        }
        return s;
    }

    public Path getNoteFolder() {
        return pathNote;
    }

    public Note createNote(Tag tag) throws IOException {
        //note --> file
        Calendar calendar = Calendar.getInstance();
        Date candidateTime = calendar.getTime();
        calendar.setTime(candidateTime);
        Path newFile = null;

        // 文件已存在时顺延一秒，直到找到未占用的文件名
        while (true) {
            Path parentFolder = Paths.get(pathNote.toString(), String.valueOf(calendar.get(Calendar.YEAR)),
                    String.format("%02d", calendar.get(Calendar.MONTH) + 1));
            newFile = Paths.get(parentFolder.toString(), generateNoteFileName(calendar));
            // A missing month folder means no file in it can exist yet, so the folder is created
            // and the current name taken at once; otherwise the name is taken only if no file has
            // it, else the next second is tried, e.g. an existing 05_09_07_03.html leads to
            // 05_09_07_04.html.
            if (!Files.exists(parentFolder)) {
                Files.createDirectories(parentFolder);
                newFile = Paths.get(parentFolder.toString(), generateNoteFileName(calendar));
                break;
            } else {
                if (!Files.exists(newFile)) {
                    break;
                }
            }

            calendar.add(Calendar.SECOND, 1);
        }
        // The note file exists, empty, before the database row is written, and the calendar's
        // final value from the loop becomes the date marker below.
        newFile.toFile().createNewFile();

        //note --> database
        Session s = sf.openSession();
        s.beginTransaction();
        Note note = new Note();
        DateMarker dm = DateMarkerUtils.createDateMarker(calendar);
        note.setPropertyValue("datemarker", dm);
        note.setPropertyValue("filepath", pathNote.relativize(newFile).toString());
        // The title and the info both start as the date marker's text.
        note.setPropertyValue("title", dm.toString());
        note.setInfo(dm.toString());
        // A null tag leaves the tags relation untouched; otherwise it is set to exactly that one
        // tag.
        if (tag != null) {
            RelationCollection r = (RelationCollection) note.getRelation("tags");
            Tag[] tags = new Tag[1];
            tags[0] = tag;
            r.setTargets(tags);
        }

        // A save failure is rolled back, the empty file removed and an IOException thrown, so no
        // note is returned and no Created event fires.
        try {
            s.save(note);
            s.getTransaction().commit();
        } catch (Exception ex) {
            logger.error("", ex);
            s.getTransaction().rollback();
            Files.delete(newFile);
            throw new IOException(ex);
        } finally {
            s.close();
        }

        //broadcast event
        DayContentChangedEvent event = new DayContentChangedEvent(note,
                dm,
                DayContentChangedEvent.Type.Created);
        // Fires only after a successful commit, carrying the same date marker the note was saved
        // with.
        fireDayContentChanged(event);

        return note;
    }

    /**
     * @param note
     * @param moveToTrash 删除（移动到trash文件夹下）还是直接即刻删除
     */
    public void delete(Note note, boolean moveToTrash) throws IOException {
        //1. remove the note file
        Path noteFile = Paths.get(pathNote.toString(), note.getFilePath());
        // Only the file name reaches the trash, e.g. <year>/03/05_09_07_03.html lands as
        // <trash>/05_09_07_03.html; Files.move without options fails if that name already exists
        // there.
        Path target = Paths.get(pathTrash.toString(), noteFile.getFileName().toString());
        // A note file already missing is only logged and the row is still deleted; any other file
        // error is rethrown before the database is touched.
        try {
            if (moveToTrash) {
                Files.move(noteFile, target);
            } else {
                Files.delete(noteFile);
            }
        } catch (NoSuchFileException noEx) {
            logger.error("Deleting note error:" + note, noEx);
        } catch (IOException ex) {
            logger.error("Deleting note error:" + note, ex);
            throw ex;
        }

        //2. delete from database.
        Session s = sf.openSession();
        try {
            s.beginTransaction();
            // update attaches the given note to the new session before delete; a failure rolls
            // back and surfaces as IOException, with the file already moved or deleted.
            s.update(note);
            s.delete(note);
            s.getTransaction().commit();
        } catch (Exception ex) {
            logger.error("", ex);
            s.getTransaction().rollback();
            throw new IOException(ex);
        } finally {
            s.close();
        }

        //3. broadcast event
        DayContentChangedEvent event = new DayContentChangedEvent(note,
                note.getDateMarker(),
                DayContentChangedEvent.Type.Deleted);
        // Fires only after the commit; a listener that throws skips later listeners and propagates
        // to the caller.
        fireDayContentChanged(event);
    }

    public void addDayContentChangedListener(DayContentChangedListener listener) {
        dayContentChangedListeners.add(listener);
    }

    public void removeDayContentChangedListener(DayContentChangedListener listener) {
        dayContentChangedListeners.remove(listener);
    }

    private void fireDayContentChanged(DayContentChangedEvent event) {
        for (DayContentChangedListener listener : dayContentChangedListeners) {
            listener.changed(event);
        }
    }

    ////////////////////////// utilities /////////////////////////
    public static String generateNoteFileName(Calendar calendar) {
        // Same day_hour_minute_second pattern as document folders with .html added, e.g. day 5 at
        // 09:07:03 gives 05_09_07_03.html.
        StringBuilder ret = new StringBuilder();
        ret.append(String.format("%02d", calendar.get(Calendar.DAY_OF_MONTH)))
                .append("_")
                .append(String.format("%02d", calendar.get(Calendar.HOUR_OF_DAY)))
                .append("_")
                .append(String.format("%02d", calendar.get(Calendar.MINUTE)))
                .append("_")
                .append(String.format("%02d", calendar.get(Calendar.SECOND)))
                .append(".")
                .append("html");
        return ret.toString();
    }
}
