package obrolio.common.utils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public class FileCopyUtil {

    /**
     * Copies a file into target when target is an existing folder, else to target itself,
     * replacing a file already there.
     */
    public static void copy(Path source, Path target) throws IOException {
        if (Files.isDirectory(target)) {
            target = target.resolve(source.getFileName().toString());
        }
        Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
    }
}
