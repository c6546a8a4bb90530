/*
 * Checks the searches the UI starts, on four entities created once. It covers a note tagged A, a
 * doc tagged with B under A, and an untagged code entry and ebook. Criteria are built directly for
 * the list modes, or by EntityQueryUtil.parseInput for quick-search text. run executes
 * SearchWorkerThread.doLongJob on the calling thread, and Receiver collects a key for each entity
 * found. Rows from other test classes share the database, so broad searches are checked with
 * contains rather than equality.
 */
package obrolio.logic.query;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import obrolio.common.utils.CancelFlagHolder;
import obrolio.hibernate.AsyncListReceiver;
import obrolio.logic.TestEnv;
import obrolio.logic.mydoc.DocManager;
import obrolio.logic.mydoc.NoteManager;
import obrolio.logic.mydoc.tag.TagManager;
import obrolio.model.Entity;
import obrolio.model.RelationCollection;
import obrolio.model.common.entity.Tag;
import obrolio.model.ebook.Ebook;
import obrolio.model.mydoc.*;

import org.hibernate.Session;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The list modes and quick-search input MydocMain and QueryInput hand to the search worker. A note
 * tagged A (favourite), a doc tagged B under A, an untagged code and an untagged ebook.
 */
class SearchTest {

    static Tag tagA;
    static Note note;
    static Doc doc;
    static Code code;
    static Ebook ebook;
    static SearchWorkerThread worker;
    static final Class<? extends Entity>[] ALL = new Class[]{Note.class, Doc.class, Ebook.class, Code.class};

    @BeforeAll
    static void data() throws Exception {
        worker = new SearchWorkerThread(TestEnv.sf);
        TagManager tm = TagManager.getInstance();
        tagA = tm.create(null, "SrchA");
        Tag tagB = tm.create(tagA, "SrchB");

        // The title and favourite flag set next are only persisted by the update at the end of
        // this method.
        note = NoteManager.getInstance().createNote(tagA);
        note.setPropertyValue("title", "O'Neil notes");
        note.setPropertyValue("favourite", 1);
        // The checksum "1" is a placeholder; only the name and tag matter here.
        doc = DocManager.getInstance().createDoc("budget.txt", "1");
        ((RelationCollection) doc.getRelation("tags")).setTargets(tagB);
        DocManager.getInstance().firstSave(doc, List.of(TestEnv.newFile("budget.txt", "b").toFile()));
        code = new Code();
        code.setTitle("snippet one");
        ebook = TestEnv.newEbook("Searchable", TestEnv.newFile("s.pdf", "searchable"), null);
        Session s = TestEnv.sf.openSession();
        s.beginTransaction();
        s.update(note);
        s.save(code);
        s.getTransaction().commit();
        s.close();
    }

    /** Runs the job on this thread: the worker's own thread hands results to the JavaFX thread. */
    static Set<String> run(MECriteria c) {
        // A fresh flag is never cancelled, so the job runs to the end and calls endLoading.
        worker.doLongJob(null, c, new CancelFlagHolder());
        assertTrue(((Receiver) c.receiver).ended);
        return ((Receiver) c.receiver).found;
    }

    static MECriteria criteria(Class<? extends Entity>... targets) {
        return new MECriteria(new Receiver(), targets);
    }

    static Set<String> search(String input) {
        MECriteria c = criteria(ALL);
        assertTrue(EntityQueryUtil.parseInput(input, c), input);
        return run(c);
    }

    /**
     * For example, a Note with id 7 gives "Note7"; the id alone could repeat across entity types.
     */
    static String key(Entity e) {
        return e.getClass().getSimpleName() + e.getId();
    }

    @Test
    void listModes() {
        MECriteria c = criteria(ALL);
        // false matches only the tag itself, so the doc tagged with sub-tag B is left out.
        c.addTagCriterion(tagA, false);
        assertEquals(Set.of(key(note)), run(c));

        c = criteria(ALL);
        // true also takes in sub-tags, which adds the doc tagged B.
        c.addTagCriterion(tagA, true);
        assertEquals(Set.of(key(note), key(doc)), run(c));

        c = criteria(ALL);
        c.addNoneTagCriterion();
        Set<String> untagged = run(c);
        assertTrue(untagged.containsAll(Set.of(key(code), key(ebook))));
        assertFalse(untagged.contains(key(note)) || untagged.contains(key(doc)));

        // Criteria with no extra criterion list every entity of the target types.
        Set<String> all = run(criteria(ALL));
        assertTrue(all.containsAll(Set.of(key(note), key(doc), key(code), key(ebook))));

        c = criteria(ALL);
        c.addFavouriteCriterionForAll();
        Set<String> favourites = run(c);
        assertTrue(favourites.contains(key(note)));
        assertFalse(favourites.contains(key(doc)));
    }

    @Test
    void typeFilters() {
        // The class list narrows the tag search to docs.
        MECriteria c = criteria(Doc.class);
        c.addTagCriterion(tagA, true);
        assertEquals(Set.of(key(doc)), run(c));
        for (Class<? extends Entity> cls : ALL) {
            Set<String> found = run(criteria(cls));
            assertFalse(found.isEmpty());
            found.forEach(k -> assertTrue(k.startsWith(cls.getSimpleName()), k));
        }
    }

    @Test
    void quickSearchInput() {
        // The value in quotes may itself contain an apostrophe.
        assertEquals(Set.of(key(note)), search("n:'O'Neil'"));
        // The lower-case tag name still matches the tag SrchA.
        assertEquals(Set.of(key(note)), search("t:srcha"));
        assertEquals(Set.of(key(doc)), search("budget"));
        // Both the field prefix and a value in a different case find the doc.
        assertEquals(Set.of(key(doc)), search("d.title:BUDGET"));
        Set<String> notBudget = search("-d:budget");
        assertFalse(notBudget.contains(key(doc)));
        // The negated doc search returns only docs, and leaves out this one.
        notBudget.forEach(k -> assertTrue(k.startsWith("Doc"), k));
        // This input parses but matches nothing.
        assertEquals(Set.of(), search("#budget#"));

        for (String bad : new String[]{"x:foo", "b", "#a#", "d:budget, n:notes"}) {
            // Each of these inputs is rejected by parseInput, so no search is run.
            assertFalse(EntityQueryUtil.parseInput(bad, criteria(ALL)), bad);
        }
    }

    /**
     * Collects the results of each job; beginLoading needs no action.
     */
    static class Receiver implements AsyncListReceiver {
        final Set<String> found = new HashSet<>();
        boolean ended;

        @Override
        public void beginLoading() {
        }

        @Override
        public void endLoading() {
            ended = true;
        }

        @Override
        public void appendList(List<Entity> entities) {
            entities.forEach(e -> found.add(key(e)));
        }
    }
}
