package obrolio.common.utils;

import org.apache.commons.io.FilenameUtils;

public class FileNameUtils {

    /**
     * The extension without the dot, e.g. "pdf" for "a/b.pdf"; "" when there is none.
     */
    public static String getSuffixPart(String fileName) {
        return FilenameUtils.getExtension(fileName);
    }
}
