/*
 * Drives ConfigStage on the FX thread through one OK and one Cancel, then checks that OK stored
 * the folder values in the config and created the folders, and that copyHelp wrote a manual page.
 * The FX toolkit is started once before the test.
 */
package obrolio.common.gui;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ListResourceBundle;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;

import obrolio.common.config.XMLConfigFile;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ConfigStageTest {

    static class TestConfig extends XMLConfigFile {
        TestConfig(String file) throws ConfigMismatchException {
            super(file);
        }
    }

    /**
     * The two "/path" keys make ConfigStage create "doc" and "note" folders under the data folder;
     * the language-code entries are what the language box looks up for its display names.
     */
    static final ResourceBundle labels = new ListResourceBundle() {
        @Override
        protected Object[][] getContents() {
            return new Object[][] { { "/obrolio/app/folder", "Data" }, { "/obrolio/app/option/language", "Language" },
                { "/obrolio/app/doc/path", "Docs" }, { "/obrolio/app/note/path", "Notes" }, { "en_US", "English" },
                { "zh_CN", "Chinese" }, { "BROWSE", "..." }, { "OK", "OK" }, { "CANCEL", "Cancel" },
                { "ERR_CANCELLED", "cancelled" }, { "ERR_CREATE_FOLDER", "cannot create %s: %s" } };
        }
    };

    @TempDir
    Path dir;

    @BeforeAll
    static void startFx() {
        FxTest.start();
    }

    @Test
    public void okFillsAndCreatesFoldersCancelReports() throws Exception {
        TestConfig conf = new TestConfig(dir.resolve("TestConfig.xml").toString());
        Path data = dir.resolve("data");
        // showAndWait blocks in a nested event loop, so the runLater actions queued just before it
        // run only once the stage is showing.
        FxTest.fx(() -> {
            ConfigStage<TestConfig> ok = new ConfigStage<>(conf, "Config", labels);
            Platform.runLater(() -> {
                // The folder field is the only editable text field, because ConfigStage makes each
                // path field read-only.
                TextField folder = (TextField) ok.getScene().getRoot().lookupAll(".text-field").stream()
                        .filter(n -> ((TextField) n).isEditable()).findFirst().get();
                folder.setText(data.toString());
                button(ok, "OK").fire();
            });
            ok.showAndWait();
            assertNull(ok.getErrorMessage());

            // Cancel must leave the config as OK stored it, so the checks below still see the
            // first stage's values.
            ConfigStage<TestConfig> cancel = new ConfigStage<>(conf, "Config", labels);
            Platform.runLater(() -> button(cancel, "Cancel").fire());
            cancel.showAndWait();
            assertEquals("cancelled", cancel.getErrorMessage());
        });
        assertEquals(data.toString(), conf.getNodeValue("/obrolio/app/folder"));
        assertEquals(data.resolve("doc").toString(), conf.getNodeValue("/obrolio/app/doc/path"));
        assertTrue(Files.isDirectory(data.resolve("doc")));
        assertTrue(Files.isDirectory(data.resolve("note")));

        // The manual is copied relative to the working folder, so the check resolves the same
        // relative path.
        ConfigStage.copyHelp("mydoc");
        assertTrue(Files.exists(Paths.get("manual", "mydoc", "zh_CN", "index.html")));
    }

    /**
     * Buttons are found by their label text; a missing one fails the test with that text.
     */
    private static Button button(ConfigStage<?> stage, String text) {
        for (Node n : stage.getScene().getRoot().lookupAll(".button")) {
            if (text.equals(((Button) n).getText())) {
                return (Button) n;
            }
        }
        throw new AssertionError(text);
    }
}
