/*
 * Extracts a zip or jar into saveDir by walking the archive's zip file system with the inherited
 * step-by-step walker. Each directory and file is copied as its event is handled and reported to a
 * ZipListener. Its own stage field drives doStep. PREPARE opens the archive and fetches the first
 * event. NORMAL runs one inherited step per call until the walk ends. CLEANUP closes the walker
 * and deletes and recreates saveDir. DONE ends hasNextStep. With recursive set, a copied file
 * ending in .jar or .zip starts a nested ZipWalkerLogic into a new temporary directory. The SUB
 * stage then steps it to the end before the outer walk resumes.
 */
package obrolio.common.progress.filewalker;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import obrolio.common.utils.FileDeleteUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * This logic will extract zip specified by a path
 * it may recursively extract.
 *
 */
public class ZipWalkerLogic extends FileWalkerLogic {

    protected Path zip;
    protected String saveDir;
    /**
     * One event object is reused for every dispatch, so its fields change on each visit after a
     * listener receives it.
     */
    private ZipWalkerEvent event;
    /**
     * Set when a nested archive is found; a later archive replaces it only after the SUB stage has
     * finished with the previous one.
     */
    private ZipWalkerLogic subLogic;
    private ZipListener ziplistener;
    private static final Logger logger = LoggerFactory.getLogger(ZipWalkerLogic.class);
    private static enum STAGE {

        PREPARE, SUB, NORMAL, CLEANUP, DONE
    }
    /**
     * Kept apart from the inherited walk state; the base hasNextStep and doStep are reached only
     * through the NORMAL stage.
     */
    private STAGE stage;
    private boolean recursive;

    public ZipWalkerLogic(Path zip, String saveDir, boolean recursive) {
        this.zip = zip;
        this.saveDir = saveDir;
        this.recursive = recursive;

        this.event = new ZipWalkerEvent();
        stage = STAGE.PREPARE;

        walker = new FileTreeWalker(EnumSet.noneOf(FileVisitOption.class), Integer.MAX_VALUE);

        // Every callback dispatches through ziplistener, so setZipListener must be called before
        // the first step.
        visitor = new FileVisitor<Path>() {

            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                // Entry paths from the zip file system start with /, and Paths.get joins them
                // under saveDir: saveDir out with entry /a/b gives out/a/b.
                Path newDir = resolveInSaveDir(dir.toString());
                // The root / maps to saveDir itself, which is not created here; createDirectory
                // throws if the directory already exists.
                if (!dir.toString().equals("/")) {
                    Files.createDirectory(newDir);
                }

                event.type = ZipWalkerEvent.TYPE.preVisitDirectory;
                event.zipPath = dir;
                event.zippedPath = newDir;
                ziplistener.dispatch(event);

                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                Path local = resolveInSaveDir(file.toString());
                // Copies across file systems, from the zip entry to the local file, replacing any
                // file already there.
                Files.copy(file, local, StandardCopyOption.REPLACE_EXISTING);

                event.type = ZipWalkerEvent.TYPE.visitFile;
                event.zipPath = file;
                event.zippedPath = local;
                ziplistener.dispatch(event);

                if (recursive) {
                    //determine if we should go deep
                    if (local.getFileName().toString().endsWith(".jar")
                            || local.getFileName().toString().endsWith(".zip")) {
                        Path tempPath = null;
                        try {
                            tempPath = Files.createTempDirectory("mefiles");
                        } catch (IOException ex) {
                            // The archive stays copied but is not extracted; the walk goes on.
                            logger.error("", ex);
                            return FileVisitResult.CONTINUE;
                        }
                        subLogic = new ZipWalkerLogic(local, tempPath.toString(), true);
                        subLogic.setZipListener(ziplistener.cloneChild());
                        // The inherited doStep has already taken CONTINUE and fetched the outer
                        // walker's next event, so the outer walk resumes from there once SUB ends.
                        stage = STAGE.SUB;
                    }
                }
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFileFailed(Path file, IOException exc) throws IOException {
                logger.error("", exc);
                // A failed entry ends the whole walk, because TERMINATE makes the inherited doStep
                // clear ev.
                return FileVisitResult.TERMINATE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                if (exc != null) {
                    logger.error("", exc);
                    return FileVisitResult.TERMINATE;
                }
                Path newDir = resolveInSaveDir(dir.toString());

                event.type = ZipWalkerEvent.TYPE.postVisitDirectory;
                event.zipPath = dir;
                event.zippedPath = newDir;
                ziplistener.dispatch(event);

                return FileVisitResult.CONTINUE;
            }
        };
    }

    public void setZipListener(ZipListener ziplistener) {
        this.ziplistener = ziplistener;
    }

    private Path resolveInSaveDir(String entry) throws IOException {
        // Rejects entries that climb out of saveDir: saveDir out with entry /../x gives out/../x,
        // which normalizes outside out and throws IOException.
        Path base = Paths.get(this.saveDir).toAbsolutePath().normalize();
        Path target = Paths.get(this.saveDir, entry);
        if (!target.toAbsolutePath().normalize().startsWith(base)) {
            throw new IOException("Zip entry is outside of the target directory: " + entry);
        }
        return target;
    }

    /**
     * The zip is opened and its walk started by the first step (stage PREPARE).
     */
    @Override
    public boolean doPrepare() {
        return true;
    }

    @Override
    public boolean hasNextStep() {
        // The opening, the nested walks and the cleanup each take steps, so the runner keeps
        // stepping until the CLEANUP step sets DONE.
        return stage != STAGE.DONE;
    }

    @Override
    public FileLogicEvent constructStartOneStepEvent() {
        FileLogicEvent event;
        if (stage == STAGE.SUB) {
            // During SUB the nested logic's start event object is used, and the outer zip path is
            // put in front of its value.
            event = subLogic.startStepEvent;
        } else {
            event = super.constructStartOneStepEvent();
        }
        // Zip app.zip with pending entry /lib/a.txt gives the value app.zip>/lib/a.txt.
        event.setValue(this.zip.toString() + ">" + event.getValue());
        return event;
    }

    @Override
    public void doStep() {
        switch (stage) {
            case PREPARE:
                zipPrepare();
                // If opening fails, ev stays null, so the next NORMAL step moves straight to
                // CLEANUP.
                stage = STAGE.NORMAL;
                break;
            case NORMAL:
                if (super.hasNextStep()) {
                    super.doStep();
                } else {
                    // Reaching the end of the walk costs one step that calls no visitor method.
                    stage = STAGE.CLEANUP;
                }
                break;
            case CLEANUP:
                // The inherited cleanUp handles the walker; saveDir is then deleted and recreated,
                // and a failure there is only logged before DONE.
                super.cleanUp();
                try {
                    deleteTempDir();
                } catch (Exception ex) {
                    logger.error("", ex);
                }
                stage = STAGE.DONE;
                break;
            case SUB:
                // The nested logic reports no more steps only at DONE, so its own CLEANUP has
                // already emptied its temporary directory when the outer walk resumes.
                if (subLogic.hasNextStep() == false) {
                    stage = STAGE.NORMAL;
                } else {
                    try {
                        subLogic.step();
                    } catch (Exception ex) {
                        // An exception in a nested step is logged, and the nested walk continues
                        // past the failing entry.
                        logger.error("", ex);
                        subLogic.ev = subLogic.walker.next();
                    }
                }
                break;
        }
    }

    private boolean zipPrepare() {
        // env is built but not passed to newFileSystem
        Map<String, String> env = new HashMap<>();
        env.put("create", "false");
        env.put("encoding", "ISO-8859-1");
        try {
            // Opens the archive as a zip file system; its root / becomes the walk start, and
            // walker.walk returns the first event.
            FileSystem fs = FileSystems.newFileSystem(this.zip, (ClassLoader) null);
            this.start = fs.getPath("/");
            this.ev = walker.walk(this.start);
            return true;
        } catch (IOException ex) {
            logger.error("", ex);
        }
        return false;
    }

    private void deleteTempDir() throws IOException {
        File rootDir = new File(this.saveDir);
        if (rootDir.exists()) {
            // Removes saveDir with its contents, then mkdir recreates it empty.
            FileDeleteUtils.delete(rootDir);
        }
        rootDir.mkdir();
    }
}
