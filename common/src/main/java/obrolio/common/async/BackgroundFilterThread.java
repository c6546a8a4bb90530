/*
 * Runs one shared background thread that filters registered lists. For each registration it scans
 * the source list and adds every item whose toString contains the search text to the given
 * observable list. Registrations wait in a FIFO queue guarded by the class lock. register enqueues
 * one and wakes the worker, which scans the head registration up to 100 items per pass and removes
 * it from the queue only once its iterator is exhausted. The static awake flag is set by register
 * and recomputed after each pass, and it tells the worker whether to wait.
 */
package obrolio.common.async;

import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Queue;

import javafx.collections.ObservableList;

public class BackgroundFilterThread extends Thread {

    /**
     * Read and written under the class lock; true while the queue may hold work, so the worker
     * loop does not wait.
     */
    private static volatile boolean awake;
    /**
     * Created lazily and started by getBackgroundFilterThread.
     */
    private static BackgroundFilterThread theThread;
    private static final Queue<BackgroundFilterThread.Registered> regList = new LinkedList<>();

    private BackgroundFilterThread() {
        setName("CollabInterruptionWorkerThread");
        awake = false;
    }

    /**
     * Synchronized on the class so concurrent first callers cannot create and start two worker
     * threads.
     */
    public static synchronized BackgroundFilterThread getBackgroundFilterThread() {
        if (theThread == null) {
            theThread = new BackgroundFilterThread();
            theThread.start();
        }
        return theThread;
    }

    public static synchronized Registered register(
            ObservableList observable, java.util.LinkedList lst, String searchText) {

        BackgroundFilterThread.Registered registered
                = new BackgroundFilterThread.Registered();

        registered.observable = observable;
        registered.updateSearchText(searchText);
        registered.lst = lst;
        // The iterator is taken here, and the worker advances this same iterator across passes, so
        // a registration split over several passes resumes where it stopped.
        registered.it = lst.listIterator();

        regList.add(registered);
        awake = true;
        // Allowed because this static synchronized method holds the class lock; wakes the worker
        // if it is waiting in run.
        BackgroundFilterThread.class.notify();


        return registered;
    }

    public static synchronized void deregister(Registered registered) {

    }

    @Override
    public void run() {
        while (true) {
            Registered r;
            synchronized (BackgroundFilterThread.class) {
                try {
                    while (!awake) {
                        BackgroundFilterThread.class.wait();
                    }
                } catch (InterruptedException ex) {
                }
                // peek leaves the registration at the head of the queue until it is finished.
                r = regList.peek();
            }
            int numberScanned = 0;
            while (r.it.hasNext()) {//scan at most 100 items per pass
                Object obj = r.it.next();
                // Matching is a case-sensitive substring test on each item's toString.
                if (obj.toString().contains(r.searchTxt)) {
                    r.observable.add(obj);
                }
                ++numberScanned;
                // Stopping at 100 ends the pass; the registration stays at the head, so the next
                // pass continues from the same iterator position.
                if (numberScanned == 100) {
                    break;
                }
            }

            if (!r.it.hasNext()) {//finished
                synchronized (BackgroundFilterThread.class) {
                    // Removes the head, which is r, since only this thread removes entries and
                    // register adds at the tail.
                    regList.remove();
                }
            }
            shouldResetAwake();

        }
    }

    /**
     * The worker sleeps again once no registration is left to scan.
     */
    private void shouldResetAwake() {
        synchronized (BackgroundFilterThread.class) {
            awake = !regList.isEmpty();
        }
    }

    /**
     * Holds one filter job's state: the target list, the source list with its iterator, and the
     * search text.
     */
    public static class Registered {

        public ObservableList observable;
        public String searchTxt;
        public java.util.LinkedList lst;
        private ListIterator it;
        private boolean invalidated = false;

        public static void appendList(List moreList) {
            synchronized (BackgroundFilterThread.class) {
            }
        }

        public synchronized void updateSearchText(String newTxt) {
            searchTxt = newTxt;
        }

        public synchronized String getSearchText() {
            return searchTxt;
        }

        public static void resetList(List newList) {
            synchronized (BackgroundFilterThread.class) {
            }
        }
    }
}
