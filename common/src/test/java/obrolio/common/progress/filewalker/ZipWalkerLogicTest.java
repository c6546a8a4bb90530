/*
 * Checks ZipWalkerLogic, which extracts a zip one entry per step and walks a zip found inside it
 * as well. A helper builds an outer zip holding a folder with a text file and an inner zip. One
 * test follows the events, the extracted files and the step count. The other has the listener
 * throw on the inner zip's entry and expects the walk to end within a time limit.
 */
package obrolio.common.progress.filewalker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ZipWalkerLogicTest {

    @TempDir
    Path dir;

    private Path zipWithNestedZip() throws Exception {
        // The inner zip is built in memory and stored as the plain bytes of an entry of the outer
        // zip.
        ByteArrayOutputStream inner = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(inner)) {
            out.putNextEntry(new ZipEntry("z.txt"));
            out.write("z".getBytes());
        }
        Path zip = dir.resolve("t.zip");
        try (FileSystem fs = FileSystems.newFileSystem(zip, Map.of("create", "true"))) {
            Files.createDirectories(fs.getPath("/a"));
            Files.writeString(fs.getPath("/a/x.txt"), "x");
            Files.write(fs.getPath("/inner.zip"), inner.toByteArray());
        }
        return zip;
    }

    @Test
    void extractsZipAndNestedZipOneEntryPerStep() throws Exception {
        Path zip = zipWithNestedZip();
        Path out = Files.createDirectory(dir.resolve("out"));

        List<String> seen = new ArrayList<>();
        ZipWalkerLogic logic = new ZipWalkerLogic(zip, out.toString(), true);
        logic.setZipListener(new ZipListener() {
            @Override
            public void dispatch(ZipWalkerEvent e) {
                // For file events, the listener records whether the extracted copy exists at
                // dispatch time, since the output folder is expected to be empty at the end.
                seen.add(e.type + " " + e.zipPath + (e.type == ZipWalkerEvent.TYPE.visitFile
                        ? " " + Files.exists(e.zippedPath) : ""));
            }

            @Override
            public ZipListener cloneChild() {
                return this;
            }
        });
        int steps = 0;
        logic.prepare();
        while (logic.hasNextStep()) {
            logic.step();
            steps++;
        }
        logic.cleanUp();

        // entry order within a zip folder is the zip file system's; the nested zip is walked at once
        assertEquals(List.of("postVisitDirectory /", "postVisitDirectory /", "postVisitDirectory /a",
                "preVisitDirectory /", "preVisitDirectory /", "preVisitDirectory /a", "visitFile /a/x.txt true",
                "visitFile /inner.zip true", "visitFile /z.txt true"), seen.stream().sorted().toList());
        // z.txt sits two places after inner.zip, leaving room for the inner root's
        // preVisitDirectory, so the nested zip is walked right away rather than after the
        // remaining outer entries.
        int nested = seen.indexOf("visitFile /inner.zip true");
        assertEquals("visitFile /z.txt true", seen.get(nested + 2));
        // A step need not dispatch an event, so the test expects at least as many steps as
        // recorded events.
        assertTrue(steps >= seen.size());
        // After cleanUp, no extracted file or folder is expected to be left in the output folder.
        assertEquals(0, Files.list(out).count());
    }

    @Test
    void failingEntryInNestedZipIsPassedAndTheWalkEnds() throws Exception {
        Path zip = zipWithNestedZip();
        List<String> seen = new ArrayList<>();
        ZipWalkerLogic logic = new ZipWalkerLogic(zip, Files.createDirectory(dir.resolve("out")).toString(), true);
        logic.setZipListener(new ZipListener() {
            @Override
            public void dispatch(ZipWalkerEvent e) {
                seen.add(e.type + " " + e.zipPath);
                if (e.zipPath.toString().equals("/z.txt")) {
                    throw new IllegalStateException("listener fails");
                }
            }

            @Override
            public ZipListener cloneChild() {
                return this;
            }
        });
        // assertTimeoutPreemptively aborts the walk after ten seconds, so a loop that never ends
        // fails the test instead of hanging it.
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
            logic.prepare();
            while (logic.hasNextStep()) {
                logic.step();
            }
        });

        // The failing entry is seen once and both roots still close, so the exception is neither
        // retried nor allowed to cut the walk of either zip short.
        assertEquals(1, seen.stream().filter(s -> s.equals("visitFile /z.txt")).count());
        assertEquals(2, seen.stream().filter(s -> s.equals("postVisitDirectory /")).count());
    }
}
