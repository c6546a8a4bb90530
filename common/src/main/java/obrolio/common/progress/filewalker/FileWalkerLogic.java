/*
 * Walks a directory tree one event at a time, so a step-driven runner can advance and report
 * progress between entries. doPrepare asks the FileTreeWalker for the first event from start, and
 * hasNextStep reports whether an event is pending. doStep hands that event to the FileVisitor,
 * acts on the returned FileVisitResult, and fetches the next event from the walker. A null event
 * ends the walk. The start and finish step events carry the path of the entry being handled.
 */
package obrolio.common.progress.filewalker;

import java.io.IOException;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.Objects;

import obrolio.common.progress.Logic;
import obrolio.common.utils.Tuple;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * This logic will walk through a directory.
 *
 */
public class FileWalkerLogic extends Logic {

    protected Path start;
    protected FileVisitor<? super Path> visitor;
    protected FileTreeWalker walker;
    protected FileTreeWalker.Event ev;
    protected Tuple<FileTreeWalker.EventType, Path> tuple;
    protected FileLogicEvent startStepEvent = new FileLogicEvent("StartOneStep");
    protected FileLogicEvent finishStepEvent = new FileLogicEvent("FinishOneStep");
    private static final Logger logger = LoggerFactory.getLogger(FileWalkerLogic.class);

    public FileWalkerLogic(Path start, FileVisitor<? super Path> visitor) {
        walker = new FileTreeWalker(EnumSet.noneOf(FileVisitOption.class), Integer.MAX_VALUE);
        this.visitor = visitor;
        this.start = start;
    }

    /**
     * Leaves start, visitor and walker unset; a subclass must set them before stepping, as
     * ZipWalkerLogic does in its constructor and in its first step.
     */
    protected FileWalkerLogic() {
    }

    @Override
    public boolean doPrepare() {
        ev = walker.walk(this.start);
        return true;
    }

    @Override
    public boolean hasNextStep() {
        if (ev != null) {
            // Captures the pending event's type and path so constructStartOneStepEvent can name
            // the entry about to be handled.
            tuple = new Tuple<>(ev.type(), ev.file());
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void doStep() {

        FileVisitResult result = null;

        try {
            switch (ev.type()) {
                case ENTRY:
                    IOException ioe = ev.ioeException();
                    if (ioe == null) {
                        assert ev.attributes() != null;
                        result = visitor.visitFile(ev.file(), ev.attributes());
                    } else {
                        result = visitor.visitFileFailed(ev.file(), ioe);
                    }
                    break;

                case START_DIRECTORY:
                    result = visitor.preVisitDirectory(ev.file(), ev.attributes());

                    // if SKIP_SIBLINGS and SKIP_SUBTREE is returned then
                    // there shouldn't be any more events for the current
                    // directory.
                    if (result == FileVisitResult.SKIP_SUBTREE
                            || result == FileVisitResult.SKIP_SIBLINGS) {
                        walker.pop();
                    }
                    break;

                case END_DIRECTORY:
                    result = visitor.postVisitDirectory(ev.file(), ev.ioeException());

                    // SKIP_SIBLINGS is a no-op for postVisitDirectory
                    if (result == FileVisitResult.SKIP_SIBLINGS) {
                        result = FileVisitResult.CONTINUE;
                    }
                    break;

                default:
                    throw new AssertionError("Should not get here");

            }
        } catch (Exception ex) {
            // An exception from the visitor leaves result null, so the requireNonNull below throws
            // NullPointerException out of doStep.
            logger.error("", ex);
        }


        switch (Objects.requireNonNull(result)) {
            case CONTINUE:
                // nothing to do
                break;

            case TERMINATE:
                // Clearing ev makes hasNextStep return false, ending the walk without asking the
                // walker for more events.
                ev = null;
                return;

            case SKIP_SIBLINGS:
                walker.skipRemainingSiblings();
                break;

            case SKIP_SUBTREE:
            default:
        }

        // Every result except TERMINATE moves on to the next event; if the walker returns null,
        // the following hasNextStep ends the walk.
        ev = walker.next();
    }

    @Override
    public void doCleanUp() {
        walker.close();
    }

    @Override
    public boolean isSuccess() {
        return true;
    }

    @Override
    public boolean isProgressSupported() {
        // No percentage is reported, so callers should not use getProgressPercent, which throws.
        return false;
    }

    @Override
    public int getProgressPercent() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    protected FileLogicEvent constructStartOneStepEvent() {
        if (tuple != null) {
            // tuple.y is the path of the pending event; while tuple is still null, the event keeps
            // whatever value it last had.
            startStepEvent.setValue(tuple.y.toString());
        }
        return startStepEvent;
    }

    @Override
    protected FileLogicEvent constructFinishOneStepEvent() {
        // Names the same entry as the start event of this step.
        finishStepEvent.setValue((String) startStepEvent.getValue());
        return finishStepEvent;
    }

    @Override
    public boolean onException(Exception ex) {
        logger.error("", ex);
        return true;
    }
}
