/*
 * Manages stored documents as dated folders under a configured doc root, each with a matching
 * database row, and notifies registered listeners when a document is removed. createDoc reserves a
 * new folder named from the current time and fills a Doc's properties without persisting it.
 * firstSave then copies the chosen files into the document's content folder, saves the Doc through
 * Hibernate and deletes the source files. delete moves the folder to the trash root or erases it,
 * removes the row and fires a Deleted event. The single instance and the static SessionFactory are
 * shared, so getInstance(SessionFactory) must run before any method that opens a session.
 */
package obrolio.logic.mydoc;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import obrolio.common.utils.FileCopyUtil;
import obrolio.model.common.DateMarker;
import obrolio.model.common.DateMarkerUtils;
import obrolio.model.common.entity.Tag;
import obrolio.model.mydoc.Doc;

import org.apache.commons.io.FileUtils;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 文档管理器
 */
public class DocManager {
    /**
     * Created when the class loads, so the constructor reads the configured doc and trash paths
     * once, and every getInstance call returns this same object.
     */
    private static DocManager theInstance = new DocManager();
    /**
     * Static and shared by the whole class; adding the same listener twice means it is notified
     * twice.
     */
    private static List<DayContentChangedListener> dayContentChangedListeners = new ArrayList<>();
    private static Path pathTrash;  //回收站文件夹
    private static Path pathDoc;    //文档存放根文件夹
    private ConfigMydoc config = ConfigMydoc.getInstance();
    /**
     * Set only by getInstance(SessionFactory); firstSave, update and delete open sessions from it,
     * so they throw NullPointerException if it was never set.
     */
    private static SessionFactory sf;

    private static final Logger logger = LoggerFactory.getLogger(DocManager.class);

    private DocManager() {
        pathDoc = config.getAsPath("/obrolio/mydoc/doc/path");

        pathTrash = config.getAsPath("/obrolio/mydoc/trash/path");
    }

    /**
     * Replaces the shared factory on every call, so the last factory passed is used by all callers
     * of this singleton.
     */
    public static DocManager getInstance(SessionFactory factory) {
        sf = factory;
        return theInstance;
    }

    public static DocManager getInstance() {
        return theInstance;
    }

    /**
     * Resolves the document's relative content folder against the doc root, e.g. <root> and
     * <year>/03/05_09_07_03 give <root>/<year>/03/05_09_07_03.
     */
    public Path getDocFolder(Doc doc) {
        return Paths.get(pathDoc.toString(), doc.getContentFolder());
    }

    public Path getDocRootFolder() {
        return pathDoc;
    }

    /**
     * Runs an HQL query for docs whose md5 equals the given hash and closes the caller's session
     * in finally, whether or not the query succeeds, so that session cannot be reused afterwards.
     */
    public static List<Doc> searchForMD5(Session s, String md5) {
        String queryStr = "select doc from Doc as doc where doc.md5 = :strMd5";
        Query query = s.createQuery(queryStr);
        query.setParameter("strMd5", md5);
        List<Doc> result = null;
        try {
            result = query.list();
        } finally {
            s.close();
        }
        return result;
    }

    public Doc getLatest() {
        throw new UnsupportedOperationException();
    }

    public Doc getNext(Doc doc) {
        throw new UnsupportedOperationException();
    }

    public Doc getNext(DateMarker targetDate) {
        throw new UnsupportedOperationException();
    }

    /**
     * 获取比参照文档更晚一些编辑，并且含有指定标签的文档。
     *
     * @param tag
     * @param doc
     * @return
     */
    public Doc getNext(Tag tag, Doc doc) {
        return getNext(tag, doc.getDateMarker());
    }

    public Doc getNext(Tag tag, DateMarker targetDate) {
        throw new UnsupportedOperationException();
    }

    public Doc getPrev(Doc doc) {
        throw new UnsupportedOperationException();
    }

    public Doc getPrev(DateMarker targetDate) {
        throw new UnsupportedOperationException();
    }

    /**
     * 获取比参照文档更早一些编辑，并且含有指定标签的文档。
     *
     * @param tag
     * @param doc
     * @return
     */
    public Doc getPrev(Tag tag, Doc doc) {
        return getPrev(tag, doc.getDateMarker());
    }

    public Doc getPrev(Tag tag, DateMarker targetDate) {
        throw new UnsupportedOperationException();
    }

    public List<Doc> getInDay(int year, int month, int day) {
        throw new UnsupportedOperationException();
    }

    public List<Doc> getInDay(Tag tag, int year, int month, int day) {
        throw new UnsupportedOperationException();
    }

    public Doc createDoc(String leadingFilename, String md5) throws IOException {
        // The calendar starts at the current time, and each pass that finds the folder taken moves
        // it one second forward; its final value also becomes the doc's date marker.
        Calendar calendar = Calendar.getInstance();
        Date candidateTime = calendar.getTime();
        calendar.setTime(candidateTime);
        Doc doc = null;

        // 文件夹已存在时顺延一秒，直到找到未占用的文件夹名
        while (true) {
            // The folder is <root>/<year>/<month>/<day_hour_minute_second>; Calendar.MONTH counts
            // from zero, hence the +1, so March, day 5 at 09:07:03 gives <year>/03/05_09_07_03.
            Path newFolder = Paths.get(pathDoc.toString(), String.valueOf(calendar.get(Calendar.YEAR)),
                    String.format("%02d", calendar.get(Calendar.MONTH) + 1),
                    generateDocFolderName(calendar));
            // Only a free name leads to creating the folder and building the Doc; the title and
            // the file list both start as the leading file name.
            if (!Files.exists(newFolder)) {
                Files.createDirectories(newFolder);
                doc = new Doc();
                DateMarker dm = DateMarkerUtils.createDateMarker(calendar);
                doc.setPropertyValue("filelist", leadingFilename);
                doc.setPropertyValue("title", leadingFilename);

                // Stored relative to the doc root, e.g. <root>/<year>/03/05_09_07_03 becomes
                // <year>/03/05_09_07_03.
                Path rp = pathDoc.relativize(newFolder);
                doc.setPropertyValue("filepath", rp.toString());
                doc.setPropertyValue("datemarker", dm);
                doc.setPropertyValue("hash_md5", md5);
                break;
            }

            // Calendar.add carries over, so 09:07:59 plus one second becomes 09:08:00 and the next
            // try is folder 05_09_08_00.
            calendar.add(Calendar.SECOND, 1);
        }
        return doc;
    }

    /**
     * Copies every file into the content folder, then saves the Doc in its own transaction, then
     * removes the originals; the originals are deleted only after the commit returns, so a failed
     * save leaves them in place.
     */
    public void firstSave(Doc doc, List<File> fileList) {
        List<String> fileNameList = new ArrayList<>();
        File newFolder = new File(getDocRootFolder().toFile(), doc.getContentFolder());
        for (File file : fileList) {
            fileNameList.add(file.getName());
            try {
                FileCopyUtil.copy(file.toPath(), newFolder.toPath());
            } catch (IOException ex) {
                logger.error("", ex);
                // A failed copy undoes the document through delete(doc, false), which erases its
                // folder, including any files already copied, before touching the database; the
                // method then returns without saving.
                try {
                    delete(doc, false);
                } catch (IOException ex2) {
                    logger.error("", ex2);
                }
                return;
            }
        }
        // Only the plain names are kept, e.g. a source at /tmp/a.pdf is listed as a.pdf.
        doc.setFileList(fileNameList);
        Session s = sf.openSession();
        s.beginTransaction();
        try {
            s.save(doc);
            s.getTransaction().commit();
        } finally {
            s.close();
        }

        try {
            // Stops at the first source that cannot be deleted and only logs it, so later sources
            // stay on disk while the saved Doc is kept.
            for (File file : fileList) {
                Files.delete(file.toPath());
            }
        } catch (IOException ex) {
            logger.error("", ex);
        }
    }

    /**
     * Writes the Doc's current state in a new transaction; a failure is logged and swallowed, so
     * callers cannot tell whether the update was stored.
     */
    public void update(Doc doc) {
        Session s = sf.openSession();
        s.beginTransaction();
        try {
            s.update(doc);
            s.getTransaction().commit();
        } catch (Exception ex) {
            logger.error("", ex);
            return;
        } finally {
            s.close();
        }
    }

    /**
     * 删除文档：将文档文件夹移动到回收站或直接删除，然后从数据库中删除。
     *
     * @param doc
     * @param moveToTrash 移动到回收站还是直接删除
     */
    public void delete(Doc doc, boolean moveToTrash) throws IOException {
        //1. remove the main file
        Path folder = Paths.get(pathDoc.toString(), doc.getContentFolder());
        // Only the last path element goes to the trash, so <year>/03/05_09_07_03 lands as
        // <trash>/05_09_07_03 and the year and month levels are dropped.
        Path target = Paths.get(pathTrash.toString(), folder.getFileName().toString());
        // NoSuchFileException is caught before its parent IOException: a folder already gone is
        // only logged and the row is still removed, while any other file error, including
        // Files.move finding that name already in the trash, is rethrown and the row is kept.
        try {
            if (moveToTrash) {
                Files.move(folder, target);
            } else {
                FileUtils.deleteDirectory(folder.toFile());
            }
        } catch (NoSuchFileException noEx) {
            logger.error("Deleting doc error:" + doc, noEx);
        } catch (IOException ex) {
            logger.error("Deleting doc error:" + doc, ex);
            throw ex;
        }

        //2. delete from database.
        Session s = sf.openSession();
        try {
            s.beginTransaction();
            // update attaches the passed instance to this new session so Hibernate can delete it;
            // any failure rolls back and is rethrown as IOException, after the file step has
            // already happened.
            s.update(doc);
            s.delete(doc);
            s.getTransaction().commit();
        } catch (Exception ex) {
            logger.error("", ex);
            s.getTransaction().rollback();
            throw new IOException(ex);
        } finally {
            s.close();
        }

        //3. broadcast event
        DayContentChangedEvent event = new DayContentChangedEvent(doc,
                doc.getDateMarker(),
                DayContentChangedEvent.Type.Deleted);
        // Reached only when the database delete succeeded; a failure is thrown above.
        fireDayContentChanged(event);
    }

    public void saveInfo(Doc doc) throws IOException {
    }

    private boolean isTagsModified(Tag[] oldTags, Tag[] newTags) {
        List<Tag> tags = new ArrayList<>(Arrays.asList(newTags));
        for (Tag tag : oldTags) {
            if (!tags.remove(tag)) return true;
        }
        return !tags.isEmpty();
    }

    /////////////////// listeners for day content changes ///////////////
    /**
     * 添加监听器，文档内容发生变化时收到通知。
     *
     * @param listener
     */
    public void addDayContentChangedListener(DayContentChangedListener listener) {
        dayContentChangedListeners.add(listener);
    }

    /**
     * List.remove drops only the first matching entry, so a listener added twice stays registered
     * once.
     */
    public void removeDayContentChangedListener(DayContentChangedListener listener) {
        dayContentChangedListeners.remove(listener);
    }

    private void fireDayContentChanged(DayContentChangedEvent event) {
        // Listeners run synchronously on the calling thread in registration order; an exception
        // from one skips the rest and propagates out of delete.
        for (DayContentChangedListener listener : dayContentChangedListeners) {
            listener.changed(event);
        }
    }

    ////////////////////////// utilities /////////////////////////
    public static String generateDocFolderName(Calendar calendar) {
        // Builds day_hour_minute_second with each field zero-padded to two digits on the 24-hour
        // clock, e.g. day 5 at 21:07:03 gives 05_21_07_03; year and month are the parent folders.
        StringBuilder ret = new StringBuilder();
        ret.append(String.format("%02d", calendar.get(Calendar.DAY_OF_MONTH)))
                .append("_")
                .append(String.format("%02d", calendar.get(Calendar.HOUR_OF_DAY)))
                .append("_")
                .append(String.format("%02d", calendar.get(Calendar.MINUTE)))
                .append("_")
                .append(String.format("%02d", calendar.get(Calendar.SECOND)));
        return ret.toString();
    }
}
