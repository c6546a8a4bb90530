/*
 * Tests EbookDAO against the shared TestEnv database. A book added with newEbook has its source
 * file moved onto the shelf, under a name built from its discipline offset and title. searchForMD5
 * finds it by the stored checksum. delete removes the row and moves the shelved file into the
 * trash folder. A second case makes one of two file copies fail and checks that nothing is stored
 * and the source stays. A third case deletes a book that has no authors.
 */
package obrolio.logic.ebook;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import obrolio.logic.TestEnv;
import obrolio.logic.mydoc.ConfigMydoc;
import obrolio.logic.mydoc.tag.TagManager;
import obrolio.model.RelationCollection;
import obrolio.model.common.entity.Tag;
import obrolio.model.ebook.*;

import org.hibernate.Session;
import org.junit.jupiter.api.Test;

class EbookDAOTest {

    @Test
    void ebookIsShelvedFoundByMd5AndMovedToTrash() throws Exception {
        Path src = TestEnv.newFile("book.pdf", "%PDF-1.4 a book");
        EbookFileInfo fileInfo = new EbookFileInfo();
        fileInfo.setFileName(src.toString());
        // A fixed checksum unrelated to the file content; the later search finds the book only
        // through this stored value.
        fileInfo.setMd5("0123456789abcdef0123456789abcdef");
        TitleI18N title = new TitleI18N();
        title.setTitle("Java: Basics");
        Ebook ebook = new Ebook();
        ebook.setPropertyValue(Ebook.P_TITLE_I18N, new ArrayList<>(List.of(title)));
        ebook.setDiscipline(Discipline.COMPUTER);
        ((RelationCollection) ebook.getRelation(Ebook.R_FILE_INFO)).setTargets(fileInfo);
        Tag computer = TagManager.getInstance().getTagFromExtId(TagManager.ROOT_EBOOK_COMPUTER);
        ((RelationCollection) ebook.getRelation(Ebook.R_TAGS)).setTargets(computer);
        ((RelationCollection) ebook.getRelation(Ebook.R_PUBLISHERS)).setTargets(EbookDAO.loadPublishers(TestEnv.sf).get(0));

        // as EbookNewStage.save does it
        AuthorI18N name = new AuthorI18N();
        name.setFirstName("Ann");
        name.setLastName("Lee");
        Author author = new Author(name);
        Session s = TestEnv.sf.openSession();
        // The author is committed in its own transaction before the link entity refers to it. The
        // link and the book are then saved through this same session.
        s.beginTransaction();
        s.save(author);
        s.getTransaction().commit();
        EbookAuthor ebookAuthor = new EbookAuthor();
        ebookAuthor.getRelation("author").setTarget(author);
        s.save(ebookAuthor);
        ((RelationCollection) ebook.getRelation("authors")).addTarget(ebookAuthor);
        EbookDAO.newEbook(s, ebook);
        s.close();

        // Worked example: the title "Java: Basics" with a .pdf source gives
        // "<offset>_Java__Basics.pdf", with one underscore for each of the colon and the space.
        Path shelved = Path.of(EbookDAO.getFileFullPath(fileInfo));
        assertEquals("%PDF-1.4 a book", Files.readString(shelved));
        assertEquals(fileInfo.getDisciplineOffset() + "_Java__Basics.pdf", shelved.getFileName().toString());
        // The source is gone, so the file was moved onto the shelf, not copied.
        assertFalse(Files.exists(src));

        s = TestEnv.sf.openSession();
        List<Ebook> found = EbookDAO.searchForMD5(s, "0123456789abcdef0123456789abcdef");
        assertEquals(1, found.size());
        Ebook stored = found.get(0);
        assertEquals("Ann Lee", ((Author) ((EbookAuthor[]) stored.getRelation("authors").getTarget())[0]
                .getRelation("author").getTarget()).getAuthorI18nList().get(0).toString());
        assertEquals("MIT", ((Publisher[]) stored.getRelation(Ebook.R_PUBLISHERS).getTarget())[0].getName());
        assertEquals(computer.getId(), ((Tag[]) stored.getRelation(Ebook.R_TAGS).getTarget())[0].getId());
        assertTrue(EbookDAO.searchForMD5(s, "ffffffffffffffffffffffffffffffff").isEmpty());
        EbookDAO.delete(s, stored);
        s.close();

        assertFalse(Files.exists(shelved));
        // The trash copy keeps the shelved file name.
        assertTrue(Files.exists(TestEnv.path(ConfigMydoc.TRASH_PATH).resolve(shelved.getFileName())));
        s = TestEnv.sf.openSession();
        assertNull(s.get(Ebook.class, ebook.getId()));
        s.close();
    }

    @Test
    void failedCopyStoresNothingAndKeepsTheSources() throws Exception {
        Path src = TestEnv.newFile("kept.pdf", "kept");
        EbookFileInfo kept = new EbookFileInfo();
        kept.setFileName(src.toString());
        kept.setMd5("11111111111111111111111111111111");
        EbookFileInfo missing = new EbookFileInfo();
        // This second file info points at a file that does not exist and has no checksum, so
        // copying it must fail after the first one.
        missing.setFileName(src.resolveSibling("missing.pdf").toString());
        TitleI18N title = new TitleI18N();
        title.setTitle("Two Files");
        Ebook ebook = new Ebook();
        ebook.setPropertyValue(Ebook.P_TITLE_I18N, new ArrayList<>(List.of(title)));
        ebook.setDiscipline(Discipline.COMPUTER);
        ((RelationCollection) ebook.getRelation(Ebook.R_FILE_INFO)).setTargets(kept, missing);

        Session s = TestEnv.sf.openSession();
        assertThrows(IOException.class, () -> EbookDAO.newEbook(s, ebook));
        // The first source is still present, so the failure left the already-handled file in
        // place.
        assertTrue(Files.exists(src));
        // No row carries the first file's checksum, so the failed add stored nothing.
        assertTrue(EbookDAO.searchForMD5(s, "11111111111111111111111111111111").isEmpty());
        s.close();
    }

    @Test
    void ebookWithoutAuthorsIsDeleted() throws Exception {
        // A null tag leaves the tag relation unset, and no authors are added.
        Ebook ebook = TestEnv.newEbook("No Authors", TestEnv.newFile("n.epub", "epub"), null);
        Path shelved = Path.of(EbookDAO.getFileFullPath(ebook.getDefaultEbookFileInfo()));
        Session s = TestEnv.sf.openSession();
        EbookDAO.delete(s, (Ebook) s.get(Ebook.class, ebook.getId()));
        s.close();
        assertTrue(Files.exists(TestEnv.path(ConfigMydoc.TRASH_PATH).resolve(shelved.getFileName())));
    }
}
