/*
 * Checks that BackgroundFilterThread fills each registered target list with the source items
 * containing the keyword, including a list registered after the thread has been fetched, and that
 * the thread is still alive afterwards.
 */
package obrolio.common.async;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedList;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.junit.jupiter.api.Test;

class BackgroundFilterThreadTest {

    @Test
    void listsRegisteredOneAfterTheOtherAreBothFiltered() throws Exception {
        ObservableList<Object> first = FXCollections.synchronizedObservableList(FXCollections.observableArrayList());
        ObservableList<Object> second = FXCollections.synchronizedObservableList(FXCollections.observableArrayList());
        // Even indexes get "apple", so 125 of the 250 items match, which is the count asserted
        // below.
        LinkedList<String> many = new LinkedList<>();
        for (int i = 0; i < 250; i++) {
            many.add(i % 2 == 0 ? "apple " + i : "pear " + i);
        }
        BackgroundFilterThread.register(first, many, "apple");
        // Fetching the thread between the two register calls means the second list is registered
        // after the thread has already been obtained.
        BackgroundFilterThread.getBackgroundFilterThread();
        BackgroundFilterThread.register(second, new LinkedList<>(List.of("green apple", "plum")), "apple");

        long deadline = System.currentTimeMillis() + 5000;
        // Filtering runs on another thread, so this polls for up to five seconds and stops early
        // once both targets hold results.
        while ((first.size() < 125 || second.isEmpty()) && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        assertEquals(125, first.size());
        assertEquals(List.of("green apple"), second);
        assertTrue(BackgroundFilterThread.getBackgroundFilterThread().isAlive());
    }
}
