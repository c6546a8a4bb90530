/*
 * Round-trips the mydoc model through an H2 file database kept in a temporary directory.
 * entitiesSurviveReopen builds linked tags, a note, a doc, code with a snippet, and an ebook with
 * author, publisher, producer, series, file info and comment. It saves them, closes the factory,
 * reopens it and checks the values and links that come back. otherStoredVersionIsRefused alters a
 * stored schema version row and expects the next open to fail with a report of the mismatch.
 */
package obrolio.model;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import obrolio.hibernate.HibernateUtil;
import obrolio.model.common.Currency;
import obrolio.model.common.DateMarker;
import obrolio.model.common.Encoding;
import obrolio.model.common.IntCustomClass;
import obrolio.model.common.Language;
import obrolio.model.common.YearMonthDay;
import obrolio.model.common.entity.FileObject;
import obrolio.model.common.entity.Tag;
import obrolio.model.ebook.*;
import obrolio.model.hbn.HBAbstractEntity;
import obrolio.model.hbn.SchemaUtil;
import obrolio.model.hbn.SchemaVersion;
import obrolio.model.mydoc.Code;
import obrolio.model.mydoc.Doc;
import obrolio.model.mydoc.Note;
import obrolio.model.mydoc.Snippet;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Opens the database the way MydocMain does and reads every entity back.
 */
public class PersistenceTest {

    /**
     * This entity list goes to HibernateUtil on every open, and the direct connection in
     * otherStoredVersionIsRefused uses the same array, so both see one mapping.
     */
    static final Class[] CLASS_ARRAY = new Class[]{Tag.class, Note.class, Doc.class, Code.class, Snippet.class,
        Author.class, Ebook.class, EbookAuthor.class, EbookFileInfo.class, FileObject.class, MyComment.class,
        Producer.class, Publisher.class, Series.class};

    /**
     * JUnit gives each test its own fresh directory, so every test starts with no database files
     * and no index.
     */
    @TempDir
    Path dir;

    /**
     * The H2 files (prefix "mydoc") and the Lucene index base both go under the temporary
     * directory, so a second call to open reopens the same files.
     */
    private SessionFactory open() throws Exception {
        return HibernateUtil.getExistingOrCreateDBSessionFactory("hbn.mydoc.xml", dir.resolve("mydoc").toString(), CLASS_ARRAY,
                Map.of("hibernate.search.default.indexBase", dir.resolve("lucene").toString()));
    }

    @Test
    public void entitiesSurviveReopen() throws Exception {
        SessionFactory sf = open();
        // This same Language instance is later compared with the reloaded language list, so the
        // check is equality after the round trip.
        Language english = (Language) IntCustomClass.fromIntValue(1, Language.class);
        // Both date values are reused in several entities and compared with equals after reload.
        DateMarker date = new DateMarker(20150312101530L);
        YearMonthDay ymd = YearMonthDay.parseYearMonthDay(19910100);

        Tag root = new Tag();
        root.setPropertyValue(Tag.P_NAME, "Java");
        Tag child = new Tag();
        child.setPropertyValue(Tag.P_NAME, "JavaFX");
        // child points to root, so reading the note's tag later also checks that the parent link
        // survived.
        child.getRelation(Tag.R_PARENT).setTarget(root);

        Note note = new Note();
        note.setPropertyValue(Note.P_TITLE, "a note");
        note.setPropertyValue(Note.P_DATE, date);
        ((obrolio.model.RelationCollection) note.getRelation(Note.R_TAGS)).addTarget(child);

        Doc doc = new Doc();
        doc.setPropertyValue(Doc.P_TITLE, "a doc");
        doc.setPropertyValue(Doc.P_PUBLISH_DATE, ymd);
        doc.setPropertyValue(Doc.P_DATE, date);

        Snippet snippet = new Snippet();
        snippet.setPath("Main.java");
        snippet.getRelation(Snippet.R_TAG).setTarget(root);
        Code code = new Code();
        code.setTitle("a code");
        code.setPropertyValue(Code.P_DATE, date);
        ((obrolio.model.RelationCollection) code.getRelation(Code.R_SNIPPET)).addTarget(snippet);

        AuthorI18N name = new AuthorI18N();
        name.setFirstName("Ann");
        name.setLastName("Lee");
        Author author = new Author(name);
        EbookAuthor ebookAuthor = new EbookAuthor();
        ebookAuthor.getRelation(EbookAuthor.R_AUTHOR).setTarget(author);
        Producer producer = new Producer();
        Series series = new Series();
        Publisher publisher = new Publisher();
        publisher.setName("Press");
        EbookFileInfo fileInfo = new EbookFileInfo();
        fileInfo.setPropertyValue(FileObject.P_NAME, "book.pdf");
        // Encoding code 1 here and Currency code 2 below are read back by name as "UTF-8" and
        // "CNY", so these ints must keep mapping to those constants.
        fileInfo.setEncoding((Encoding) IntCustomClass.fromIntValue(1, Encoding.class));
        ((obrolio.model.RelationCollection) fileInfo.getRelation(EbookFileInfo.R_PRODUCER)).addTarget(producer);
        MyComment comment = new MyComment();
        comment.setComment("good");
        TitleI18N title = new TitleI18N();
        title.setTitle("A Book");
        Ebook ebook = new Ebook();
        ebook.setPropertyValue(Ebook.P_TITLE_I18N, Arrays.asList(title));
        ebook.setDescription("");
        ebook.setDiscipline(Discipline.HISTORY);
        ebook.setPropertyValue(Ebook.P_PUBLISH_DATE, ymd);
        ebook.setCurrency((Currency) IntCustomClass.fromIntValue(2, Currency.class));
        ebook.setLanguages(Arrays.asList(english));
        ((obrolio.model.RelationCollection) ebook.getRelation(Ebook.R_AUTHORS)).addTarget(ebookAuthor);
        ((obrolio.model.RelationCollection) ebook.getRelation(Ebook.R_PUBLISHERS)).addTarget(publisher);
        ((obrolio.model.RelationCollection) ebook.getRelation(Ebook.R_FILE_INFO)).addTarget(fileInfo);
        ((obrolio.model.RelationCollection) ebook.getRelation(Ebook.R_SERIES)).addTarget(series);
        ebook.getRelation(Ebook.R_MY_COMENT).setTarget(comment);

        Session s = sf.openSession();
        s.beginTransaction();
        // Everything is saved in one transaction, and each object comes after every object it
        // links to: root before child, child before note, snippet before code, and all parts
        // before the ebook.
        for (HBAbstractEntity e : new HBAbstractEntity[]{root, child, note, doc, snippet, code, author, ebookAuthor,
            publisher, producer, series, fileInfo, comment, ebook}) {
            s.save(e);
        }
        s.getTransaction().commit();
        s.close();
        // Closing the factory means the second half reads from the files rather than from the
        // first session or factory.
        sf.close();

        sf = open();
        s = sf.openSession();
        // save assigned the ids and the original objects still hold them, which is how each entity
        // is found again.
        Note n = (Note) s.get(Note.class, note.getId());
        assertEquals(date, n.getDateMarker());
        assertEquals("JavaFX", n.getTags()[0].getPropertyValue(Tag.P_NAME));
        assertEquals("Java", ((Tag) n.getTags()[0].getRelation(Tag.R_PARENT).getTarget()).getPropertyValue(Tag.P_NAME));
        assertEquals(ymd, ((Doc) s.get(Doc.class, doc.getId())).getPropertyValue(Doc.P_PUBLISH_DATE));
        Code c = (Code) s.get(Code.class, code.getId());
        assertEquals("Main.java", ((Snippet[]) c.getRelation(Code.R_SNIPPET).getTarget())[0].getPath());
        assertEquals("Java", ((Snippet[]) c.getRelation(Code.R_SNIPPET).getTarget())[0].getTag().getPropertyValue(Tag.P_NAME));
        Ebook b = (Ebook) s.get(Ebook.class, ebook.getId());
        assertEquals("A Book", b.getDefaultTitleI18n().getTitle());
        assertEquals(Discipline.HISTORY, b.getDiscipline());
        assertEquals(ymd, b.getPropertyValue(Ebook.P_PUBLISH_DATE));
        assertEquals("CNY", b.getCurrency().getName());
        assertEquals(List.of(english), b.getLanguages());
        EbookAuthor ea = ((EbookAuthor[]) b.getRelation(Ebook.R_AUTHORS).getTarget())[0];
        // The name has only first and last parts, so toString gives "Ann Lee" with no extra space
        // for the null middle name.
        assertEquals("Ann Lee", ((Author) ea.getRelation(EbookAuthor.R_AUTHOR).getTarget()).getAuthorI18nList().get(0).toString());
        assertEquals("Press", ((Publisher[]) b.getRelation(Ebook.R_PUBLISHERS).getTarget())[0].toString());
        EbookFileInfo fi = b.getDefaultEbookFileInfo();
        assertEquals("UTF-8", fi.getEncoding().getName());
        assertEquals("book.pdf", fi.getPropertyValue(FileObject.P_NAME));
        // For the producer only the count is checked, since it has no fields of its own.
        assertEquals(1, ((Object[]) fi.getRelation(EbookFileInfo.R_PRODUCER).getTarget()).length);
        assertEquals("good", ((MyComment) b.getRelation(Ebook.R_MY_COMENT).getTarget()).getComment());
        s.close();
        sf.close();
    }

    @Test
    public void otherStoredVersionIsRefused() throws Exception {
        // Opening once creates the database with its schema version rows, and closing it releases
        // the files for the next connection.
        open().close();
        // A second factory over the same H2 file, made with connectSessionFactory, is used to edit
        // the stored rows.
        SessionFactory sf = HibernateUtil.connectSessionFactory("hbn.mydoc.xml", "jdbc:h2:file:" + dir.resolve("mydoc"), CLASS_ARRAY);
        Session s = sf.openSession();
        s.beginTransaction();
        // The row keyed by Publisher's canonical name gets version 99, which differs from
        // Publisher._version of 1.
        s.createQuery("update SchemaVersion set version = 99 where name = :name")
                .setParameter("name", Publisher.class.getCanonicalName()).executeUpdate();
        s.getTransaction().commit();
        s.close();
        sf.close();

        // Reopening through open must now refuse the database, and the first unmatched entry must
        // name the class and the version found in the database.
        SchemaUtil.SchemaUnmatchedException ex = assertThrows(SchemaUtil.SchemaUnmatchedException.class, this::open);
        assertEquals(Publisher.class, ex.unmatched[0].cls);
        assertEquals(99, ex.unmatched[0].verDB);
    }
}
