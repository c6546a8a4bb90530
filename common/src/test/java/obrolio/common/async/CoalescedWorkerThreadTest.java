/*
 * Checks that CoalescedWorkerThread delivers only the newest result when several finished results
 * are waiting for the FX thread. A runnable blocks the FX thread, and three jobs are produced one
 * after another, each waiting until resultStack holds it. The FX thread is then released, and a
 * second runnable marks the point where the queued FX work has run. Only then is the delivered
 * list checked.
 */
package obrolio.common.async;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

import obrolio.common.utils.CancelFlagHolder;

import org.junit.jupiter.api.Test;

class CoalescedWorkerThreadTest {

    @Test
    void burstHandsNewestResultToNewestRequest() throws Exception {
        // Platform.startup throws IllegalStateException when the toolkit is already running in
        // this JVM, so that case is ignored.
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
        }
        List<Object> delivered = new CopyOnWriteArrayList<>();
        CoalescedWorkerThread worker = new CoalescedWorkerThread() {
            @Override
            public Object doLongJob(Object id, Object param, CancelFlagHolder cancelFlag) {
                return "result of " + param;
            }

            @Override
            public void actionOnSuccess(Object id, Object result) {
                delivered.add(id + ":" + result);
            }
        };

        // Hold the FX thread so that three finished results pile up before any is delivered.
        CountDownLatch fxHeld = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        Platform.runLater(() -> {
            fxHeld.countDown();
            try {
                release.await();
            } catch (InterruptedException ignored) {
            }
        });
        assertTrue(fxHeld.await(5, TimeUnit.SECONDS));
        for (int i = 1; i <= 3; i++) {
            worker.produce(i, "q" + i);
            long deadline = System.currentTimeMillis() + 5000;
            while (true) {
                // Waiting until the stack holds i results makes job i finish before job i+1 is
                // produced, so all three pile up without depending on timing.
                synchronized (worker) {
                    if (worker.resultStack.size() == i) {
                        break;
                    }
                }
                assertTrue(System.currentTimeMillis() < deadline, "job " + i + " did not finish");
                Thread.sleep(5);
            }
        }
        release.countDown();
        CountDownLatch drained = new CountDownLatch(1);
        // Platform.runLater runs its tasks in order, so this latch counts down only after every
        // delivery queued before it.
        Platform.runLater(drained::countDown);
        assertTrue(drained.await(5, TimeUnit.SECONDS));

        // A single delivery is expected, for id 3 with its own result, not one per finished job.
        assertEquals(List.of("3:result of q3"), delivered);
    }
}
