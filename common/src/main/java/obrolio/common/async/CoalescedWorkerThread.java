package obrolio.common.async;

import java.util.LinkedList;

import javafx.application.Platform;

import obrolio.common.utils.CancelFlagHolder;

/**
 * always maintain the newest <b>Param</b>
 * discard the older Param
 *
 *
 */
public abstract class CoalescedWorkerThread implements Runnable {

    private Object param;
    private Object id;
    private final Thread theThread;
    protected CancelFlagHolder activeCancelFlagHolder = new CancelFlagHolder();
    protected LinkedList<Object> resultStack = new LinkedList<Object>();

    public CoalescedWorkerThread() {
        theThread = new Thread(this);
        theThread.start();
    }

    public synchronized void produce(
            Object id, Object newParam) {
        this.param = newParam;
        this.id = id;
        // This cancels only the holder of the job currently in doLongJob; run gives the next job a
        // fresh holder, so the flag does not carry over.
        this.activeCancelFlagHolder.setCancelled();
        notifyAll();
    }

    public synchronized boolean hasMore() {

        return param != null;

    }

    public abstract Object doLongJob(Object id, Object param, CancelFlagHolder cancelFlag);

    public abstract void actionOnSuccess(Object id, Object result);

    @SuppressWarnings("SleepWhileInLoop")
    @Override
    public void run() {
        while (true) {
            Object paramObj = null;
            Object idObj = null;
            synchronized (this) {
                try {
                    // The loop re-checks after each wake-up, so a spurious wake-up cannot hand a
                    // null param to doLongJob.
                    while (param == null) {
                        wait();
                    }
                } catch (InterruptedException ex) {
                }

                paramObj = this.param;
                // Clearing param under the lock marks the request as taken; a produce during
                // doLongJob sets it again and causes another pass.
                param = null;

                idObj = this.id;
                id = null;
            }

            if (paramObj == null) {
                System.err.println("paramObj is null in CoalescedWorker");
                System.exit(-1);
            }


            /**
             * The classic "Cancel runnable through a flag variable."
             *
             * WARNING: the cancelFlag is passed to client by a holder,
             * there exists low possibility that when client process is just completed
             * a new cancel action is executed through this flag.
             */
            activeCancelFlagHolder =
                    new CancelFlagHolder();

            // Runs outside the lock, so produce can replace the param and cancel this job while it
            // works.
            final Object result = doLongJob(idObj, paramObj, activeCancelFlagHolder);

            final Object idFinal = idObj;

            // A job cancelled by a newer produce pushes no result and posts nothing to the GUI
            // thread.
            if (activeCancelFlagHolder.get()) {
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
                            synchronized (CoalescedWorkerThread.this) {

                                // Each posted runnable removes the oldest entry; only the one that
                                // empties the stack calls actionOnSuccess, with the newest result.
                                result = resultStack.removeLast();

                                if (!resultStack.isEmpty()) {
                                    return;
                                }
                            }

                            actionOnSuccess(idFinal, result);

                        }
                    });
        }
    }
}
