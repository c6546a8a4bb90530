package obrolio.common.async;

import java.util.LinkedList;

import javafx.application.Platform;

import obrolio.common.utils.CancelFlagHolder;

/**
 * Every request is kept on a stack and run newest first; none is discarded.
 */
public abstract class PileWorkerThread implements Runnable {

    protected LinkedList<Object> requestStack;
    private final Thread theThread;
    protected CancelFlagHolder currentFlag;
    protected LinkedList<Object> resultStack = new LinkedList<Object>();

    public PileWorkerThread() {
        requestStack = new LinkedList<Object>();
        theThread = new Thread(this);
        theThread.start();
    }

    public synchronized void produce(Object newParam) {
        // push adds at the head and run pops from the head, so the latest request runs next.
        requestStack.push(newParam);
        notifyAll();
    }

    public synchronized boolean hasMore() {
        return !requestStack.isEmpty();

    }

    public abstract Object doLongJob(Object param, CancelFlagHolder cancelFlag);

    public abstract void actionOnSuccess(Object result);

    @SuppressWarnings("SleepWhileInLoop")
    @Override
    public void run() {
        while (true) {
            Object paramObj = null;
            synchronized (this) {
                try {
                    while (requestStack.isEmpty()) {
                        wait();
                    }
                } catch (InterruptedException ex) {
                }
                paramObj = requestStack.pop();
            }

            if (paramObj == null) {
                System.err.println("param is null in PileWorkerThread");
                System.exit(-1);
            }


            /**
             * The classic "Cancel runnable through a flag variable."
             *
             * WARNING: the cancelFlag is passed to client by a holder,
             * there exists low possibility that when client process is just completed
             * a new cancel action is executed through this flag.
             */
            CancelFlagHolder cancelVar = new CancelFlagHolder();

            final Object result = doLongJob(paramObj, cancelVar);

            // A cancelled job pushes no result and posts nothing to the GUI thread.
            if (cancelVar.get()) {
                continue;
            }

            synchronized (this) {
                resultStack.push(result);
            }

            // only the newest result is delivered to the GUI thread
            Platform.runLater(
                    new Runnable() {

                        @Override
                        public void run() {
                            Object result = null;
                            synchronized (PileWorkerThread.this) {

                                // Each posted runnable removes the oldest entry; only the one that
                                // empties the stack calls actionOnSuccess, with the newest result.
                                result = resultStack.removeLast();

                                if (!resultStack.isEmpty()) {
                                    return;
                                }
                            }

                            actionOnSuccess(result);

                        }
                    });
        }
    }
}
