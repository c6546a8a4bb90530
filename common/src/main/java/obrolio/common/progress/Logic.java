package obrolio.common.progress;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * A task run step by step: prepare() once, step() while hasNextStep(), then cleanUp(). Each stage
 * sends LogicEvents to the listeners. An exception from a stage goes to onException; when that
 * returns true the exception is thrown on, otherwise it is dropped and the stage counts as done.
 */
public abstract class Logic {

    private final List<Consumer<LogicEvent>> listeners = new CopyOnWriteArrayList<>();

    public void addListener(Consumer<LogicEvent> listener) {
        listeners.add(listener);
    }

    /**
     * Returns whether there is anything to step through.
     */
    public boolean prepare() {
        boolean hasMore = false;
        try {
            hasMore = doPrepare();
        } catch (RuntimeException ex) {
            if (onException(ex)) {
                throw ex;
            }
        }
        dispatchEvent(constructFinishPreparingEvent());
        return hasMore;
    }

    public void step() {
        dispatchEvent(constructStartOneStepEvent());
        try {
            doStep();
        } catch (RuntimeException ex) {
            if (onException(ex)) {
                throw ex;
            }
        }
        dispatchEvent(constructFinishOneStepEvent());
    }

    public void cleanUp() {
        try {
            doCleanUp();
        } catch (RuntimeException ex) {
            if (onException(ex)) {
                throw ex;
            }
        }
        dispatchEvent(constructFinishCleanUpEvent());
    }

    protected abstract boolean doPrepare();

    protected abstract void doStep();

    protected abstract void doCleanUp();

    public abstract boolean hasNextStep();

    public abstract boolean isSuccess();

    public abstract boolean isProgressSupported();

    public abstract int getProgressPercent();

    /**
     * Returns true when the exception must end the logic.
     */
    public abstract boolean onException(Exception ex);

    protected LogicEvent constructFinishPreparingEvent() {
        return new LogicEvent("FinishPreparing", null);
    }

    protected LogicEvent constructStartOneStepEvent() {
        return new LogicEvent("StartOneStep", null);
    }

    protected LogicEvent constructFinishOneStepEvent() {
        return new LogicEvent("FinishOneStep", null);
    }

    protected LogicEvent constructFinishCleanUpEvent() {
        return new LogicEvent("FinishCleanUp", isSuccess());
    }

    /**
     * Sends a "Progress" event with the percent done, if the logic supports progress.
     */
    public void dispatchProgressEvent() {
        if (isProgressSupported()) {
            dispatchEvent(new LogicEvent("Progress", getProgressPercent()));
        }
    }

    protected void dispatchEvent(LogicEvent event) {
        if (event == null) {
            return;
        }
        for (Consumer<LogicEvent> listener : listeners) {
            listener.accept(event);
        }
    }
}
