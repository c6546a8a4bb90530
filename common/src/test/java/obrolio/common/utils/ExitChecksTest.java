/*
 * Runs ExitProbe in child JVMs with the current class path and judges each check by its exit code
 * or first printed line. A refused version check or a second instance holding the lock is expected
 * to exit with code 255. Unzipping a nested zip while the child has no usable temp folder must
 * still let the probe print "passed".
 */
package obrolio.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * JDKVersionUtil and SingleProcessUtil end the JVM, and the zip walker must not, so each check runs
 * in a child JVM.
 */
class ExitChecksTest {

    @TempDir
    Path dir;

    private Process start(String... args) throws Exception {
        // The child's java.io.tmpdir is a path under dir that is never created.
        List<String> cmd = new ArrayList<>(List.of(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                // a temp folder that does not exist, so no temp directory can be made there
                "-Djava.io.tmpdir=" + dir.resolve("missing"),
                "-cp", System.getProperty("java.class.path"), ExitProbe.class.getName()));
        cmd.addAll(Arrays.asList(args));
        // The working directory is dir, so the lock marker .probe appears there, and the child's
        // stderr shows in the test output.
        return new ProcessBuilder(cmd).directory(dir.toFile()).redirectError(ProcessBuilder.Redirect.INHERIT).start();
    }

    private String firstLine(Process p) throws Exception {
        return new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
    }

    private int exitCode(String... args) throws Exception {
        Process p = start(args);
        assertTrue(p.waitFor(30, TimeUnit.SECONDS));
        return p.exitValue();
    }

    @Test
    void versionCheckAcceptsJava17AndOldFormAndRefusesLower() throws Exception {
        // The arguments are java.version, the required major and the build. 17.0.15 and the old
        // form 1.8.0_60 pass 8/45, while 1.8.0_40 has build 40, below 45, and 11.0.2 is below
        // major 17.
        assertEquals(0, exitCode("version", "17.0.15", "8", "45"));
        assertEquals(0, exitCode("version", "1.8.0_60", "8", "45"));
        assertEquals(255, exitCode("version", "1.8.0_40", "8", "45"));
        assertEquals(255, exitCode("version", "11.0.2", "17", "0"));
    }

    @Test
    void lockRefusesSecondAndThirdInstance() throws Exception {
        Process first = start("lock", "probe");
        try {
            // Reading "passed" proves the first instance holds the lock before the others start;
            // it then waits on stdin.
            assertEquals("passed", firstLine(first));
            assertEquals(255, exitCode("lock", "probe"));
            assertTrue(dir.resolve(".probe").toFile().exists());
            assertEquals(255, exitCode("lock", "probe"));
        } finally {
            // The first child is stopped in finally, so it never outlives the test even when an
            // assertion fails.
            first.destroy();
            first.waitFor(30, TimeUnit.SECONDS);
        }
    }

    @Test
    void nestedZipThatGetsNoTempFolderLeavesTheProcessRunning() throws Exception {
        Path zip = dir.resolve("t.zip");
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            // The only entry is an empty one named like a zip, so the probe meets a nested zip
            // while no temp folder can be made.
            out.putNextEntry(new ZipEntry("inner.zip"));
        }
        Process p = start("unzip", zip.toString(), Files.createDirectory(dir.resolve("out")).toString());
        assertEquals("passed", firstLine(p));
    }
}
