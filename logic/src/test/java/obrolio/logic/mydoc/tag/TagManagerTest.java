/*
 * Tests the default configuration and the predefined tag tree that DBInit writes. It also covers
 * lookup by extId and the rules for creating, renaming, moving and deleting tags, including each
 * case that throws OperationException. The TagManager singleton and the database are shared with
 * the other test classes, so the user tags are given names that no other test creates. The last
 * test checks that a delete the database refuses leaves the in-memory tree and extId map
 * unchanged.
 */
package obrolio.logic.mydoc.tag;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.DriverManager;
import java.util.Arrays;

import obrolio.hibernate.common.OperationException;
import obrolio.logic.TestEnv;
import obrolio.logic.ebook.EbookDAO;
import obrolio.logic.mydoc.NoteManager;
import obrolio.model.common.entity.Tag;
import obrolio.model.mydoc.Snippet;

import org.hibernate.Session;
import org.junit.jupiter.api.Test;

class TagManagerTest {

    @Test
    void defaultConfigurationGivesAnH2Url() throws Exception {
        // The URL read before TestEnv redirected the folder is relative to the working directory.
        assertTrue(TestEnv.DEFAULT_DB_URL.startsWith("./"));
        assertEquals("default", TestEnv.conf.getMode());
        assertEquals("en_US", TestEnv.conf.getLanguage());
        // Opening and closing a connection shows the H2 driver accepts this URL.
        DriverManager.getConnection("jdbc:h2:file:" + TestEnv.DEFAULT_DB_URL, "sa", "").close();
    }

    @Test
    void laterStartFindsThePredefinedTagsAndPublishers() {
        // reinit and reload repeat a later start on a database that DBInit has already filled.
        TagManager.reinit(TestEnv.sf);
        TagManager tm = TagManager.getInstance();
        tm.reload();

        assertSame(TagManager.TAG_Ebook, tm.getTop()[0]);
        assertSame(TagManager.TAG_PL, tm.getTop()[1]);
        assertEquals("Ebooks", TagManager.TAG_Ebook.getName());
        // 9 children under the ebook tag and 13 under the programming-language tag, as seeded by
        // DBInit.
        assertEquals(9, tm.getChildren(TagManager.TAG_Ebook).length);
        assertEquals(13, tm.getChildren(TagManager.TAG_PL).length);
        assertEquals("Ruby", tm.getTagFromExtId(TagManager.PL_RUBY).getName());
        assertEquals(Boolean.TRUE, TagManager.TAG_JAVA.getIsPredefined());
        assertEquals(5, EbookDAO.loadPublishers(TestEnv.sf).size());
    }

    @Test
    void predefinedTagIsFoundByItsExtId() {
        TagManager tm = TagManager.getInstance();
        // A predefined tag uses the extId it is given; here it is 400.
        Tag fixed = tm.createPreDefined(null, "Fixed", 400);
        assertSame(fixed, tm.getTagFromExtId(400));
        assertNull(tm.getTagFromExtId(null));
    }

    @Test
    void createRenameMoveAndDeleteTags() throws Exception {
        TagManager tm = TagManager.getInstance();
        Tag top = tm.create(null, "Projects");
        Tag child = tm.create(top, "Alpha");
        // A second tag with the same name under the same parent is refused.
        assertThrows(OperationException.class, () -> tm.create(top, "Alpha"));
        assertTrue(child.getExtID() >= TagManager.EXT_ID_USER);

        tm.rename(child, "Beta");
        Tag other = tm.create(null, "Archive");
        // Moves child under other: the first argument is the new parent.
        tm.move(other, child);
        assertArrayEquals(new Tag[]{child}, tm.getChildren(other));
        assertEquals(0, tm.getChildren(top).length);
        Session s = TestEnv.sf.openSession();
        Tag stored = (Tag) s.get(Tag.class, child.getId());
        assertEquals("Beta", stored.getName());
        assertEquals(other.getId(), stored.getParentTag().getId());
        s.close();
        // a tag cannot go under its own sub-tag
        assertThrows(OperationException.class, () -> tm.move(child, other));
        // The failed move leaves other at the top level.
        assertNull(other.getParentTag());

        // other is refused because it has a sub-tag.
        assertThrows(OperationException.class, () -> tm.delete(other));
        // Predefined tags cannot be deleted.
        assertThrows(OperationException.class, () -> tm.delete(TagManager.TAG_JAVA));
        NoteManager.getInstance().createNote(top);
        // top is refused because a note now uses it.
        assertThrows(OperationException.class, () -> tm.delete(top));

        tm.delete(child);
        // A deleted tag is also removed from the extId lookup.
        assertNull(tm.getTagFromExtId(child.getExtID()));
        s = TestEnv.sf.openSession();
        assertNull(s.get(Tag.class, child.getId()));
        s.close();
    }

    @Test
    void tagThatTheDatabaseKeepsStaysInTheTree() throws Exception {
        Session s = TestEnv.sf.openSession();
        TagManager tm = TagManager.getInstance();
        Tag lang = tm.create(TagManager.TAG_PL, "Zig");
        Snippet snippet = new Snippet();
        snippet.setPath("a.zig");
        snippet.getRelation(Snippet.R_TAG).setTarget(lang);
        s.beginTransaction();
        s.save(snippet);
        s.getTransaction().commit();
        s.close();

        // the snippet's reference makes the database refuse the delete
        assertThrows(OperationException.class, () -> tm.delete(lang));
        assertTrue(Arrays.asList(tm.getChildren(TagManager.TAG_PL)).contains(lang));
        assertSame(lang, tm.getTagFromExtId(lang.getExtID()));
    }
}
