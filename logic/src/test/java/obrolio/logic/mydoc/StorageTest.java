/*
 * Stores a doc, a note and a code entry through DocManager, NoteManager and CodeDAO. Each test
 * checks that the files land under the configured folders and that the rows and their tags are
 * saved. It also checks both delete modes: passing true moves the files into the trash folder,
 * while false erases them, and both remove the row. The code test repeats the save order of the
 * code editor: create the folder, work out the language, save the rows, then update the tags.
 */
package obrolio.logic.mydoc;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import obrolio.common.utils.HashUtil;
import obrolio.logic.TestEnv;
import obrolio.logic.mydoc.tag.TagManager;
import obrolio.model.RelationCollection;
import obrolio.model.common.entity.Tag;
import obrolio.model.mydoc.Code;
import obrolio.model.mydoc.Doc;
import obrolio.model.mydoc.Note;
import obrolio.model.mydoc.Snippet;

import org.hibernate.Session;
import org.junit.jupiter.api.Test;

class StorageTest {

    /**
     * Resolved from the shared configuration, so it is the trash folder under TestEnv.ROOT.
     */
    private final Path trash = TestEnv.path(ConfigMydoc.TRASH_PATH);

    @Test
    void docIsStoredFoundByMd5AndDeleted() throws Exception {
        DocManager docMgr = DocManager.getInstance();
        Tag tag = TagManager.getInstance().create(null, "Papers");
        Path src = TestEnv.newFile("paper.txt", "a paper");
        String md5 = HashUtil.computeMD5(src.toFile());

        // The checksum computed from the file is stored on the doc and found again by searchForMD5
        // below.
        Doc doc = docMgr.createDoc("paper.txt", md5);
        ((RelationCollection) doc.getRelation("tags")).setTargets(tag);
        // firstSave copies the given files into the doc's own folder and stores the row with its
        // tag.
        docMgr.firstSave(doc, List.of(src.toFile()));

        Path stored = docMgr.getDocFolder(doc).resolve("paper.txt");
        assertEquals("a paper", Files.readString(stored));
        // Four digits, two digits, then four two-digit groups joined by underscores. Either slash
        // is accepted so the check holds on any platform's separator.
        assertTrue(doc.getContentFolder().matches("\\d{4}[/\\\\]\\d{2}[/\\\\]\\d{2}_\\d{2}_\\d{2}_\\d{2}"));
        List<Doc> found = DocManager.searchForMD5(TestEnv.sf.openSession(), md5);
        assertEquals(1, found.size());
        Session s = TestEnv.sf.openSession();
        assertEquals("Papers", ((Doc) s.get(Doc.class, found.get(0).getId())).getTags()[0].getName());
        s.close();

        docMgr.delete(doc, true);
        // Deleting with true moves the doc folder into the trash under its last name segment, with
        // the file inside.
        assertTrue(Files.exists(trash.resolve(docMgr.getDocFolder(doc).getFileName()).resolve("paper.txt")));
        assertTrue(DocManager.searchForMD5(TestEnv.sf.openSession(), md5).isEmpty());

        // The checksum "0" is a placeholder; only the erase path is checked here.
        Doc erased = docMgr.createDoc("x.txt", "0");
        docMgr.firstSave(erased, List.of(TestEnv.newFile("x.txt", "x").toFile()));
        docMgr.delete(erased, false);
        // Deleting with false removes the folder itself, not just its contents.
        assertFalse(Files.exists(docMgr.getDocFolder(erased)));
        s = TestEnv.sf.openSession();
        assertNull(s.get(Doc.class, erased.getId()));
        s.close();
    }

    @Test
    void noteIsCreatedSavedAndDeleted() throws Exception {
        NoteManager noteMgr = NoteManager.getInstance();
        // createNote stores the row and creates the note file at once, with no tag.
        Note note = noteMgr.createNote(null);
        Path file = noteMgr.getPath(note);
        assertTrue(Files.exists(file));
        Files.writeString(file, "<html><body>hello</body></html>");

        Session s = TestEnv.sf.openSession();
        // A note loaded in a new session resolves to the same file, so getPath depends only on
        // stored fields.
        Note stored = (Note) s.get(Note.class, note.getId());
        s.close();
        assertEquals("<html><body>hello</body></html>", Files.readString(noteMgr.getPath(stored)));

        noteMgr.delete(note, true);
        // The trashed note keeps its file name directly under the trash folder.
        assertTrue(Files.exists(trash.resolve(file.getFileName())));
        Note erased = noteMgr.createNote(null);
        noteMgr.delete(erased, false);
        assertFalse(Files.exists(noteMgr.getPath(erased)));
        s = TestEnv.sf.openSession();
        assertNull(s.get(Note.class, note.getId()));
        assertNull(s.get(Note.class, erased.getId()));
        s.close();
    }

    @Test
    void codeWithTwoSnippetsIsSavedTaggedAndDeleted() throws Exception {
        Code code = new Code();
        code.setTitle("hello");
        Snippet main = new Snippet();
        main.setPath("Main.java");
        // Only this snippet carries a language tag; the script has none.
        main.getRelation(Snippet.R_TAG).setTarget(TagManager.TAG_JAVA);
        Snippet script = new Snippet();
        script.setPath("run.sh");
        ((RelationCollection) code.getRelation("snippet")).setTargets(main, script);

        // as CodeStage.save does it
        Path base = CodeDAO.initCode(code);
        Files.writeString(base.resolve("Main.java"), "class Main {}");
        Session s = TestEnv.sf.openSession();
        s.beginTransaction();
        // Run before the save so the language worked out from the snippet tags, here "java", is
        // stored with the code.
        CodeDAO.figureOutLang(code, s);
        s.save(main);
        s.save(script);
        s.save(code);
        s.getTransaction().commit();
        s.close();
        // Tags are derived after the first commit and written with a separate update.
        CodeDAO.updateCodeTags(code);
        s = TestEnv.sf.openSession();
        s.beginTransaction();
        s.update(code);
        s.getTransaction().commit();
        s.close();

        assertEquals(TestEnv.path(ConfigMydoc.CODE_PATH).resolve(code.getFilepath()), base);
        s = TestEnv.sf.openSession();
        Code stored = (Code) s.get(Code.class, code.getId());
        assertEquals("java", stored.getLang());
        Tag[] tags = (Tag[]) stored.getRelation("tags").getTarget();
        // Exactly one tag, because only one snippet is tagged.
        assertEquals(1, tags.length);
        assertEquals("Java", tags[0].getName());
        CodeDAO.delete(s, stored);
        s.close();

        s = TestEnv.sf.openSession();
        assertNull(s.get(Code.class, code.getId()));
        // Deleting the code also removes its snippets.
        assertNull(s.get(Snippet.class, script.getId()));
        s.close();

        // a snippet under a user tag outside the language tree gives the code no language
        Code notes = new Code();
        Snippet readme = new Snippet();
        readme.getRelation(Snippet.R_TAG).setTarget(TagManager.getInstance().create(null, "Snippets"));
        ((RelationCollection) notes.getRelation("snippet")).setTargets(readme);
        s = TestEnv.sf.openSession();
        // figureOutLang takes a session even for an unsaved code, and leaves the language null
        // here.
        CodeDAO.figureOutLang(notes, s);
        s.close();
        assertNull(notes.getLang());
    }
}
