/*
 * Checks LicenseManager's trial and key handling through two files in the working directory: a
 * stamp jar under obrolio and a key file. Each test deletes both files first. It then builds
 * managers through the private constructor, each one acting as a fresh program start.
 */
package obrolio.gui.help;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import obrolio.common.utils.ZipUtil;

class LicenseManagerTest {
    private static final Path STAMP = Paths.get("obrolio", "me-mydoc.jar");
    private static final Path KEY = Paths.get(".mydoc.key");

    @BeforeEach
    void clean() throws Exception {
        Files.createDirectories(STAMP.getParent());
        // Removing both files makes every test begin as a first run.
        Files.deleteIfExists(STAMP);
        Files.deleteIfExists(KEY);
    }

    // The state is kept for the whole process, so each call here is a fresh program start.
    private static LicenseManager start() throws Exception {
        Constructor<LicenseManager> c = LicenseManager.class.getDeclaredConstructor(ProductInfo.class);
        // The constructor is private, so reflection is needed to build several managers in one
        // test.
        c.setAccessible(true);
        return c.newInstance(new ProductInfo("mydoc"));
    }

    @Test
    void firstStartRecordsTrialNotExpired() throws Exception {
        assertFalse(start().hasExpired());
        assertFalse(LicenseManager.isDev());
        // The first start is expected to write the stamp, and a second start reads it and still
        // finds the trial running.
        assertTrue(Files.exists(STAMP));
        assertFalse(start().hasExpired());
    }

    @Test
    void stampOf31DaysAgoIsExpired() throws Exception {
        File entry = Files.createTempDirectory("stamp")
                .resolve(String.valueOf(System.currentTimeMillis() - 31L * 24 * 3600 * 1000)).toFile();
        entry.createNewFile();
        ZipUtil.zipFile(entry, STAMP.toFile());
        assertTrue(start().hasExpired());
    }

    @Test
    void stampThatIsNotANumberIsExpired() throws Exception {
        // An entry name that does not parse as a number is expected to count as expired too.
        File entry = Files.createTempDirectory("stamp").resolve("notanumber").toFile();
        entry.createNewFile();
        ZipUtil.zipFile(entry, STAMP.toFile());
        assertTrue(start().hasExpired());
    }

    @ParameterizedTest
    @ValueSource(strings = {"cHJvZHVjdDpteWRvYzt2ZXJzaW9uOjk5O3VzZXI6bWU=", "ABCD-EFGH-1234"})
    void keyIsRefusedAtNextStart(String key) throws Exception {
        // updateKey is expected to write the key at the start of the key file. For both strings,
        // the next start reports not registered and not expired.
        start().updateKey(key);
        assertTrue(Files.readString(KEY).startsWith(key));
        LicenseManager mgr = start();
        assertFalse(mgr.isRegistered());
        assertFalse(mgr.hasExpired());
    }
}
