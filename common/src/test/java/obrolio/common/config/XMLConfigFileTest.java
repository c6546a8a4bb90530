/*
 * Checks XMLConfigFile through a minimal subclass. With no file present, values come from the
 * default document. A value that is set and written is read back by a new instance, next to
 * untouched defaults. A file that lacks an element of the default structure is rejected at
 * construction.
 */
package obrolio.common.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XMLConfigFileTest {

    /** Its default document is the test resource SampleConfig.xml. */
    static class SampleConfig extends XMLConfigFile {

        SampleConfig(Path file) throws ConfigMismatchException {
            super(file.toString());
        }
    }

    /**
     * JUnit gives each test a fresh temporary folder, so the config file is absent at the start of
     * every test.
     */
    @TempDir
    Path dir;

    @Test
    void startsFromDefaultThenWritesAndReadsBack() throws Exception {
        Path file = dir.resolve("SampleConfig.xml");
        SampleConfig conf = new SampleConfig(file);
        assertFalse(conf.exists());
        assertEquals("default", conf.getNodeValue("/obrolio/sample/option/mode"));

        conf.setNodeValue("/obrolio/sample/doc/path", "/data/doc");
        conf.writeToFile();
        assertTrue(conf.exists());

        SampleConfig reread = new SampleConfig(file);
        // The reread value comes back through getAsPath as a Path equal to the string that was
        // set.
        assertEquals(Paths.get("/data/doc"), reread.getAsPath("/obrolio/sample/doc/path"));
        assertEquals("default", reread.getNodeValue("/obrolio/sample/option/mode"));
    }

    @Test
    void fileMissingAnElementIsAMismatch() throws Exception {
        Path file = dir.resolve("SampleConfig.xml");
        // This document holds the doc path but has no option/mode element, while the default
        // document does.
        Files.writeString(file, "<obrolio><sample><doc><path>x</path></doc></sample></obrolio>");
        assertThrows(XMLConfigFile.ConfigMismatchException.class, () -> new SampleConfig(file));
    }
}
