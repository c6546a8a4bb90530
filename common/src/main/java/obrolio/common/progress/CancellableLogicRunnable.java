/*
 * Drives a Logic object through three stages in order: prepare once, step while it reports more
 * steps, then clean up once. A progress event is dispatched after each of these calls. The stage
 * is kept in a field, and the loop checks the volatile cancelled flag before each stage action. So
 * cancel from another thread stops the run between calls, but does not interrupt a call already
 * running.
 */
package obrolio.common.progress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * This runnable only handles logic, nothing about GUI, callback.
 *
 *
 */
public class CancellableLogicRunnable implements Runnable {

    private Logic logic;
    private volatile boolean cancelled = false;
    private static final Logger logger = LoggerFactory.getLogger(CancellableLogicRunnable.class);

    private static enum LogicStage {

        Prepare, StepProgress, CleanUp, ExitLoop
    }
    private LogicStage logicStage = LogicStage.Prepare;

    public CancellableLogicRunnable(Logic logic) {
        this.logic = logic;
    }

    @Override
    public void run() {

        try {
            while (true) {
                if (cancelled || logicStage == LogicStage.ExitLoop) {
                    return;
                }
                switch (logicStage) {
                    case Prepare: {
                        boolean hasMore = logic.prepare();
                        logic.dispatchProgressEvent();
                        if (hasMore) {
                            logicStage = LogicStage.StepProgress;
                        } else {
                            // When prepare reports nothing to do, run returns at once and neither
                            // step nor cleanUp is called.
                            return;
                        }
                    }
                    break;
                    case StepProgress: {
                        if (logic.hasNextStep()) {
                            logic.step();
                            logic.dispatchProgressEvent();
                        } else {
                            logicStage = LogicStage.CleanUp;
                        }
                    }
                    break;
                    case CleanUp: {
                        logic.cleanUp();
                        logic.dispatchProgressEvent();
                        logicStage = LogicStage.ExitLoop;
                    }
                    break;
                }
                if (logicStage == LogicStage.ExitLoop) {
                    break;
                }
            }
        } catch (Exception ex) {
            // Any exception from the logic ends the run after logging; the stage reached stays in
            // the field.
            logger.error("", ex);
        }

    }

    public void cancel() {
        cancelled = true;
    }
}
