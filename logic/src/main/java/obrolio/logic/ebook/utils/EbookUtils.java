package obrolio.logic.ebook.utils;

import java.io.File;
import java.util.Iterator;

import obrolio.logic.mydoc.ConfigMydoc;
import obrolio.model.common.entity.FileObject;
import obrolio.model.ebook.Discipline;
import obrolio.model.ebook.Ebook;
import obrolio.model.ebook.EbookFileInfo;
import obrolio.model.ebook.TitleI18N;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;

/**
 * Static helpers for counting ebooks and building bookshelf and attachment paths and file names.
 */
public class EbookUtils {
    
    /**
     * Get total number of ebooks in DB. 
     */
    public static long getEbookNumberInDB(SessionFactory sessionFactory) {
        Session session = sessionFactory.openSession();
        // retrieve the number of books.
        Query q = session.createQuery("select count(ebook) from Ebook ebook");
        // A count query always yields exactly one row, so element 0 is the Long count.
        long number = (Long) q.list().get(0);
        session.close();

        return number;
    }

    /**
     * Get file path of the default EbookFileInfo of an ebook.
     */
    @Deprecated
    public static String getFileFullPath(Ebook ebook) {
        return getFileFullPath(ebook.getDefaultEbookFileInfo());
    }
    
    /**
     * Get full file path of a book. Absolute path of the book is
     *    bookshelf_path + relative_path + file_name where bookshelf_path is
     *    the configured bookshelf path, relative_path and file
     *    name of the book are stored in database.
     * @return Absolute path of the book.
     */
    public static String getFileFullPath(EbookFileInfo fileInfo) {
        // relative dir of the book
        return ConfigMydoc.getInstance().getBookShelfPath()
                + File.separator + fileInfo.getRelativePath()
                + File.separator + fileInfo.getFileName();
    }
    
    /**
     * Get total number of ebooks in DB. 
     */
    public static int getTotalNumber(Session session) {
        String SQL_QUERY = "select count(*) from Ebook ebook";
        Query query = session.createQuery(SQL_QUERY);

        Long number = (Long)query.uniqueResult();
        return number.intValue();
    }

    /**
     * Gets next offset in given discipline.
     * @param   discipline Given discipline
     */
    public static int getNextDisciplineOffset(Session session, 
                                            Discipline discipline) {
        String SQL_QUERY = "select max(ebookFileInfo.disciplineOffset)"
                + " from EbookFileInfo ebookFileInfo where "
                + "ebookFileInfo.ebook.discipline= :discipline";
        Integer max = null;
        Query query = session.createQuery(SQL_QUERY);
        query.setInteger("discipline", discipline.toInt());
        // The max aggregate gives one row, so the loop keeps that single value; it is null when
        // the discipline has no file info yet.
        for ( Iterator it = query.iterate(); it.hasNext(); ) {
            max = (Integer)it.next();
        }

        // An empty discipline starts numbering at 1; otherwise the next offset is one past the
        // highest, e.g. max 41 gives 42.
        if ( max == null ) {
            return 1;
        }
        return max.intValue() + 1;
    }
    
    /**
     * Gets relative dir of given discipline and offset in bookshelf
     * @return   Relative dir like "1/002000".
     */
    public static String getRelativePath(Discipline discipline, int offset) {
        StringBuilder ret = new StringBuilder(String.valueOf(discipline.toInt()));
        ret.append("/");
        // Offsets are grouped by hundreds and padded to six digits, e.g. discipline 1, offset 2057
        // gives "1/002000"; offsets 0 to 99 give "1/000000".
        int folderNumber = (offset / 100) * 100;
        // padding zero to 006000
        for (int i=0;i<6-String.valueOf(folderNumber).length();++i) {
            ret.append("0");
        }
        ret.append(folderNumber);
        
        return ret.toString();
    }
    
    /**
     * Forms file name of given EbookFileInfo.
     * @param suffix  File suffix
     */
    public static String formEbookFileName(String title, String suffix, 
            Discipline discipline, 
            int disciplineOffset) {
        // The name has the form discipline_offset_title.suffix, e.g. 3, 42, "Go Home", "pdf" gives
        // "3_42_Go_Home.pdf".
        StringBuilder ret = new StringBuilder(String.valueOf(discipline.toInt()));
        ret.append("_");
        ret.append(disciplineOffset);
        ret.append("_");
        
        // Replaces all spaces in book name with underscores.
        title = title.replaceAll(" ", "_");
        ret.append(title);
        ret.append(".");
        ret.append(suffix);
        
        return ret.toString();
    }
    
    /**
     * Forms attachment path from given ebook.
     */
    public static String formAttachmentPath(Ebook ebook) {
        // Ids are grouped by hundreds and the same six-digit folder is used twice, e.g. id 12345
        // gives "012300/012300".
        int folderNumber = (int) ((ebook.getId() / 100) * 100);
        StringBuilder ret = new StringBuilder(String.format("%06d", folderNumber));
        ret.append("/").append(String.format("%06d", folderNumber));
        
        return ret.toString();
    }
    
    /**
     * Get full path of an attachment file, it is 
     *   <i> bookshelf_path/attachment/relative_path/file_name </i>.
     */
    public static String getAttachmentFullPath(FileObject attachmentFileObj) {
        // relative dir of the book
        return ConfigMydoc.getInstance().getBookShelfPath()
                + File.separator + "attachment" + File.separator
                + attachmentFileObj.getRelativePath() + File.separator
                + attachmentFileObj.getFileName();
    }
    
    /**
     * Forms description of an ebook using title and subtitle of the book. 
     */
    public static String formEbookDescription(TitleI18N titleI18n) {
        String description = titleI18n.getTitle();
        
        // A null subtitle leaves the title alone; otherwise it is appended in double brackets,
        // e.g. "Title[[Sub]]".
        if ( titleI18n.getSubtitle() != null ) {
            description += "[[" + titleI18n.getSubtitle() + "]]";
        }
        
        return description;
    }

}
