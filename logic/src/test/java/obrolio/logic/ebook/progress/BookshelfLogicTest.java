/*
 * Shelves two books once for all tests and then runs the progress logics over the whole shelf. run
 * drives a logic through prepare, step and cleanUp on the calling thread and collects the value of
 * each FinishOneStep event. byFileInfo keys those results so the tests can pick out these two
 * books among any others stored by other test classes. The backup test calls processEbook
 * directly. The duplicate detector scans a temporary folder.
 */
package obrolio.logic.ebook.progress;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import obrolio.common.progress.Logic;
import obrolio.logic.TestEnv;
import obrolio.logic.ebook.EbookDAO;
import obrolio.model.ebook.Ebook;
import obrolio.model.ebook.EbookFileInfo;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Drives each logic as CancellableLogicRunnable does, on a shelf of two books: one intact, one
 * whose shelved file was changed afterwards.
 */
class BookshelfLogicTest {

    /**
     * Shared by every test; set once by shelve before any test runs.
     */
    static Ebook intact;
    static Ebook changed;

    @BeforeAll
    static void shelve() throws Exception {
        intact = TestEnv.newEbook("Intact", TestEnv.newFile("i.pdf", "intact book"), null);
        changed = TestEnv.newEbook("Changed", TestEnv.newFile("c.pdf", "changed book"), null);
        // Overwriting the shelved file after it was stored breaks both checks: the stored checksum
        // no longer matches, and the length changes from 12 characters ("changed book") to 8
        // ("changed!").
        Files.writeString(Path.of(EbookDAO.getFileFullPath(changed.getDefaultEbookFileInfo())), "changed!");
    }

    static List<Object> run(Logic logic) {
        List<Object> results = new ArrayList<>();
        // The listener is added before prepare, so events from every step are caught.
        logic.addListener(e -> {
            if ("FinishOneStep".equals(e.getType())) {
                results.add(e.getValue());
            }
        });
        // If prepare returns false no step runs, but cleanUp is still called.
        if (logic.prepare()) {
            while (logic.hasNextStep()) {
                logic.step();
            }
        }
        logic.cleanUp();
        return results;
    }

    static Map<Long, EbookIterationFinishStepResult> byFileInfo(List<Object> results) {
        Map<Long, EbookIterationFinishStepResult> map = new HashMap<>();
        for (Object o : results) {
            EbookIterationFinishStepResult r = (EbookIterationFinishStepResult) o;
            // Keyed by getBookUid; the tests look results up with the file info id.
            map.put(r.getBookUid(), r);
        }
        return map;
    }

    @Test
    void md5ValidatorChecksEachBook() {
        Map<Long, EbookIterationFinishStepResult> r = byFileInfo(run(new MD5ValidatorLogic(TestEnv.sf)));
        // Only these two entries are checked, because books shelved by other test classes in the
        // same JVM also appear in the results.
        assertTrue(r.get(intact.getDefaultEbookFileInfo().getId()).getResult());
        assertEquals("MD5 not matched", r.get(changed.getDefaultEbookFileInfo().getId()).getMessage());
    }

    @Test
    void fileLengthValidatorChecksEachBook() {
        Map<Long, EbookIterationFinishStepResult> r = byFileInfo(run(new FileLengthValidatorLogic(TestEnv.sf)));
        assertTrue(r.get(intact.getDefaultEbookFileInfo().getId()).getResult());
        assertEquals("size not equal", r.get(changed.getDefaultEbookFileInfo().getId()).getMessage());
    }

    @Test
    void backupCopiesABookIntoTheBackupFolder(@TempDir Path dir) throws Exception {
        EbookFileInfo fileInfo = intact.getDefaultEbookFileInfo();
        // The backup keeps the shelf layout, with the file's relative path as subfolder and its
        // file name under the target folder.
        assertEquals("copied", new BackupLogic(TestEnv.sf, dir.toFile()).processEbook(intact).getMessage());
        assertEquals("intact book", Files.readString(dir.resolve(fileInfo.getRelativePath()).resolve(fileInfo.getFileName())));
    }

    @Test
    void detectSameMd5ReportsFilesOfStoredBooks(@TempDir Path dir) throws Exception {
        // Three entries get scanned: the folder sub, a copy of the intact book's content, and a
        // file with content no book has.
        Files.createDirectories(dir.resolve("sub"));
        Files.writeString(dir.resolve("sub/copy.pdf"), "intact book");
        Files.writeString(dir.resolve("other.txt"), "something else");

        Map<File, DetectSameMD5Result> r = new HashMap<>();
        for (Object o : run(new DetectSameMD5Logic(dir.toFile(), TestEnv.sf.openSession()))) {
            r.put(((DetectSameMD5Result) o).getFile(), (DetectSameMD5Result) o);
        }
        // The folder itself also yields a result, which makes three.
        assertEquals(3, r.size());
        DetectSameMD5Result copy = r.get(dir.resolve("sub/copy.pdf").toFile());
        assertFalse(copy.isMatched());
        // The copy is linked to the intact book by content even though isMatched is false.
        assertEquals(intact.getId(), copy.getEbook().getId());
        assertNull(r.get(dir.resolve("other.txt").toFile()).getEbook());
        assertNull(r.get(dir.resolve("sub").toFile()).getEbook());
    }
}
