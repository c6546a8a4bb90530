/*
 * Stores, looks up and removes ebooks, keeping their files in a bookshelf directory tree next to
 * their Hibernate records. newEbook gives each file a running offset and uses it both to name the
 * file and to pick its hundreds folder. It copies the file in, then persists the records. delete
 * reverses this by removing or trashing the files before deleting author links and the ebook. The
 * remaining methods build paths, names and descriptions from the same conventions or run simple
 * queries.
 */
package obrolio.logic.ebook;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import obrolio.common.utils.FileCopyUtil;
import obrolio.common.utils.FileNameUtils;
import obrolio.hibernate.crud.QueryUtil;
import obrolio.logic.mydoc.ConfigMydoc;
import obrolio.model.Entity;
import obrolio.model.RelationCollection;
import obrolio.model.common.entity.FileObject;
import obrolio.model.ebook.Ebook;
import obrolio.model.ebook.EbookAuthor;
import obrolio.model.ebook.EbookFileInfo;
import obrolio.model.ebook.Producer;
import obrolio.model.ebook.Publisher;
import obrolio.model.ebook.TitleI18N;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Restrictions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EbookDAO {

    /**
     * Next offset to hand out, shared by every newEbook call; it is read from the database only on
     * the first call and afterwards only incremented in memory.
     */
    private static Integer offset = null;
    private static final Logger logger = LoggerFactory.getLogger(EbookDAO.class);

    /**
     * Copies each file into the bookshelf as "<offset>_<title>.<ext>". It then saves the file
     * infos and the ebook in one transaction. Originals are deleted only after the commit, so a
     * failed copy or save leaves the source files in place.
     */
    public static void newEbook(Session s, Ebook ebook) throws Exception {

        List<Path> origFileList = new ArrayList<>();

        String title = ebook.getDefaultTitleI18n().getTitle();
        title = stripSpecialChars(title);
        ebook.setDescription(formEbookDescription(ebook.getDefaultTitleI18n()));

        if (offset == null) {
            offset = getNextDisciplineOffset(s);
        }

        RelationCollection r = (RelationCollection) ebook.getRelation("file_info");

        /*
         *  copy ebook files to bookshelf and form ext info
         */
        String exts = "";
        try {
            for (Entity target : Objects.requireNonNullElse(r.getTarget(), new Entity[0])) {
                EbookFileInfo ebookFileInfo = (EbookFileInfo) target;

                Path pathSrc = Paths.get(ebookFileInfo.getFileName());
                origFileList.add(pathSrc);
                // The folder is the next multiple of 100 above the offset: 237 gives 237/100=2,
                // (2+1)*100=300, while 300 gives 400. It is worked out per file, so files of one
                // ebook at offsets 299 and 300 land in folders 300 and 400.
                String relativePath = String.valueOf((offset / 100 + 1) * 100);

                String newNamePrefix = formEbookFileName(title, offset);

                ebookFileInfo.setRelativePath(relativePath);
                ebookFileInfo.setDisciplineOffset(offset);
                ebookFileInfo.setFileSize(Files.size(pathSrc));
                // Each file consumes its own offset, so the name prefix built above uses the value
                // from before this increment.
                offset++;

                // The extension must be read from the source name before setFileName overwrites
                // it; exts keeps a trailing comma, e.g. "pdf,epub,".
                final String ext = FileNameUtils.getSuffixPart(ebookFileInfo.getFileName());
                exts += ext + ",";

                String newFileName = newNamePrefix + "." + ext;
                ebookFileInfo.setFileName(newFileName);

                Path pathTarget = Paths.get(ConfigMydoc.getInstance().getBookShelfPath().toString(), relativePath, newFileName);
                if (!Files.exists(pathTarget.getParent())) {
                    Files.createDirectories(pathTarget.getParent());
                }

                FileCopyUtil.copy(pathSrc, pathTarget);
            }
        } catch (IOException ex) {
            // By this point the offset has already advanced and any copies already made stay in
            // the bookshelf; no record has been saved yet.
            logger.error("", ex);
            throw (ex);
        }

        ebook.setFileExtInfo(exts);

        try {
            s.beginTransaction();
            for (Entity target : Objects.requireNonNullElse(r.getTarget(), new Entity[0])) {
                EbookFileInfo ebookFileInfo = (EbookFileInfo) target;
                s.save(ebookFileInfo);
            }
            s.save(ebook);
            s.getTransaction().commit();
        } catch (Exception ex) {
            throw (ex);
        }

        try {
            // Runs only after a successful commit; a failed delete stops the loop, leaving the
            // later originals in place while the records stay saved.
            for (Path orig : origFileList) {
                Files.delete(orig);
            }
        } catch (IOException ex) {
            throw (ex);
        }
    }

    private static String stripSpecialChars(String title) {
        // Each of these nine characters becomes an underscore, e.g. "C/C++: Guide?" gives "C_C++_
        // Guide_"; spaces are left for formEbookFileName.
        title = title.replace('/', '_');
        title = title.replace('\\', '_');
        title = title.replace('*', '_');
        title = title.replace(':', '_');
        title = title.replace('"', '_');
        title = title.replace('?', '_');
        title = title.replace('>', '_');
        title = title.replace('<', '_');
        title = title.replace('|', '_');

        return title;
    }

    public static void delete(Session s, Ebook book) throws Exception {

        // update reattaches the book to this session so its relations can be read below.
        s.update(book);
        
        RelationCollection<EbookFileInfo> rEFI = (RelationCollection) book.getRelation("file_info");
        // Files are moved to trash or deleted before the transaction starts, so a later database
        // failure leaves records pointing at missing files. The trash target keeps only the file
        // name and drops the hundreds folder.
        for (EbookFileInfo efi : Objects.requireNonNullElse(rEFI.getTarget(), new EbookFileInfo[0])) {
            Path ebookFile = Paths.get(ConfigMydoc.getInstance().getBookShelfPath().toString(), efi.getRelativePath(), efi.getFileName());
            if (ConfigMydoc.getInstance().getMoveToTrash()) {
                Files.move(ebookFile, ConfigMydoc.getInstance().getAsPath("/obrolio/mydoc/trash/path").resolve(ebookFile.getFileName()));
            } else {
                Files.delete(ebookFile);
            }
        }
        
        s.beginTransaction();

        RelationCollection<EbookAuthor> rEA = (RelationCollection) book.getRelation("authors");
        // Author links are deleted before the book, inside the same transaction.
        for (EbookAuthor ea : Objects.requireNonNullElse(rEA.getTarget(), new EbookAuthor[0])) {
            s.delete(ea);
        }
        
        s.delete(book);

        s.getTransaction().commit();
    }

    public static List<Ebook> searchForMD5(Session s, String md5) {
        String querySelectFile = "select f.id from EbookFileInfo as f where f.md5 = :md5";
        Query query = s.createQuery(querySelectFile);
        query.setParameter("md5", md5);

        // The search runs in two steps: it collects the ids of file infos with this checksum, then
        // finds the ebooks whose fileinfos targets have one of those ids.
        List idList = query.list();

        return s.createCriteria(Ebook.class)
                .createCriteria("fileinfos")
                .createCriteria("targetEntity")
                .add(Restrictions.in("id", idList)).list();
    }

    public static String formEbookDescription(TitleI18N titleI18n) {
        // E.g. title "Java" with subtitle "Basics" gives "Java[[Basics]]"; without a subtitle, the
        // title alone.
        String description = titleI18n.getTitle();
        if (titleI18n.getSubtitle() != null) {
            description += "[[" + titleI18n.getSubtitle() + "]]";
        }
        return description;
    }

    public static String getFileFullPath(EbookFileInfo fileInfo) {
        return ConfigMydoc.getInstance().getBookShelfPath() + File.separator + fileInfo.getRelativePath()
                + File.separator + fileInfo.getFileName();
    }

    public static int getNextDisciplineOffset(Session session) {

        final String SQL_QUERY = "select max(offset) from EbookFileInfo";
        Integer max = null;
        org.hibernate.Query query = session.createQuery(SQL_QUERY);
        // The aggregate yields one row, which is null when the table is empty, so the result is 1
        // for an empty table and max+1 otherwise.
        for (Iterator it = query.iterate(); it.hasNext();) {
            max = (Integer) it.next();
        }
        if (max == null) {
            return 1;
        } else {
            return max + 1;
        }
    }

    public static String formEbookFileName(String title, int offset) {
        // E.g. offset 42 and title "My Book" give "42_My_Book"; only spaces are replaced here.
        StringBuilder ret = new StringBuilder(String.valueOf(offset));
        ret.append("_");

        title = title.replaceAll(" ", "_");

        ret.append(title);

        return ret.toString();
    }

    public static String formAttachmentPath(Ebook ebook) {
        StringBuilder ret = null;
        return ret.toString();
    }

    public static String getAttachmentFullPath(FileObject attachmentFileObj) {
        // Attachments sit under an "attachment" folder of the bookshelf, followed by the object's
        // relative path and file name.
        return ConfigMydoc.getInstance().getBookShelfPath() + File.separator + "attachment"
                + File.separator + attachmentFileObj.getRelativePath()
                + File.separator + attachmentFileObj.getFileName();
    }

    public static List<Publisher> loadPublishers(SessionFactory sf) {
        return QueryUtil.loadAll(sf, Publisher.class);
    }

    public static List<Producer> loadProducers(SessionFactory sf) {
        return QueryUtil.loadAll(sf, Producer.class);
    }

}
