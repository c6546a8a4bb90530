package obrolio.common.utils;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class FileDeleteUtils {

    /**
     * Deletes a file, or a folder with everything in it.
     */
    public static void delete(File file) throws IOException {
        FileUtils.forceDelete(file);
    }
}
