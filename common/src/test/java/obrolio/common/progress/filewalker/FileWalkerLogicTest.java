/*
 * Checks FileWalkerLogic driven by hand through prepare, hasNextStep, step and cleanUp. Over a zip
 * file system, it must hand the visitor every directory and file in depth-first order. It must
 * also pair each StartOneStep event with a FinishOneStep event of the same value. When wrapped in
 * CancellableLogicRunnable, it must stop after the visitor calls cancel.
 */
package obrolio.common.progress.filewalker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import obrolio.common.progress.CancellableLogicRunnable;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileWalkerLogicTest {

    @TempDir
    Path dir;

    @Test
    void walksZipFileSystemOneEntryPerStep() throws Exception {
        Path zip = dir.resolve("t.zip");
        // The "create" option makes the zip provider create t.zip, and closing the file system
        // writes the entries out.
        try (FileSystem fs = FileSystems.newFileSystem(zip, Map.of("create", "true"))) {
            Files.createDirectories(fs.getPath("/a/b"));
            Files.writeString(fs.getPath("/a/b/x.txt"), "x");
            Files.writeString(fs.getPath("/y.txt"), "y");
        }

        List<String> visited = new ArrayList<>();
        List<String> stepEvents = new ArrayList<>();
        List<String> finishEvents = new ArrayList<>();
        // Reopening with a null class loader uses the installed zip provider to read what was just
        // written.
        try (FileSystem fs = FileSystems.newFileSystem(zip, (ClassLoader) null)) {
            FileWalkerLogic logic = new FileWalkerLogic(fs.getPath("/"), new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult preVisitDirectory(Path d, BasicFileAttributes attrs) {
                    visited.add("pre " + d);
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFile(Path f, BasicFileAttributes attrs) {
                    visited.add("file " + f);
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult postVisitDirectory(Path d, IOException exc) {
                    visited.add("post " + d);
                    return FileVisitResult.CONTINUE;
                }
            });
            // Start and finish values are collected separately and compared at the end, so every
            // started step must finish with the same value in the same order.
            logic.addListener(ev -> {
                if (ev.getType().equals("StartOneStep")) {
                    stepEvents.add(String.valueOf(ev.getValue()));
                } else if (ev.getType().equals("FinishOneStep")) {
                    finishEvents.add(String.valueOf(ev.getValue()));
                }
            });
            assertTrue(logic.prepare());
            while (logic.hasNextStep()) {
                logic.step();
            }
            logic.cleanUp();
        }

        // Sets compare only content, because sibling order depends on the file system; the order
        // checks that hold in any case follow.
        assertEquals(new TreeSet<>(List.of("pre /", "pre /a", "pre /a/b", "file /a/b/x.txt",
                "post /a/b", "post /a", "file /y.txt", "post /")), new TreeSet<>(visited));
        assertEquals("pre /", visited.get(0));
        assertEquals("post /", visited.get(visited.size() - 1));
        // A directory is closed only after its subdirectory is closed, as in a depth-first walk.
        assertTrue(visited.indexOf("post /a/b") < visited.indexOf("post /a"));
        assertTrue(stepEvents.contains("/a/b/x.txt"));
        assertEquals(stepEvents, finishEvents);
    }

    @Test
    void cancelStopsTheRunAtTheNextStep() throws Exception {
        for (String name : List.of("a", "b", "c")) {
            Files.writeString(dir.resolve(name), name);
        }
        List<Path> visited = new ArrayList<>();
        // The one-element array lets the visitor, which is built before the runnable is assigned,
        // reach that runnable to cancel it.
        CancellableLogicRunnable[] runnable = new CancellableLogicRunnable[1];
        runnable[0] = new CancellableLogicRunnable(new FileWalkerLogic(dir, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path f, BasicFileAttributes attrs) {
                visited.add(f);
                runnable[0].cancel();
                return FileVisitResult.CONTINUE;
            }
        }));
        runnable[0].run();

        // Three files exist, yet cancelling inside the first visitFile allows no second visit.
        assertEquals(1, visited.size());
    }
}
