/*
 * Streams the file through an MD5 digest in 8 KB chunks, then renders the 16-byte result as 32 hex
 * characters.
 */
package obrolio.common.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

public class HashUtil {

    /**
     * MD5 of the file's content as 32 lower-case hex digits, the form stored in the DB.
     */
    public static String computeMD5(File file) throws IOException, NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("MD5");
        try (InputStream in = Files.newInputStream(file.toPath())) {
            byte[] buf = new byte[8192];
            int len;
            // read returns -1 only at end of stream, and updating with len rather than buf.length
            // keeps a short last chunk from adding stale bytes.
            while ((len = in.read(buf)) != -1) {
                md.update(buf, 0, len);
            }
        }
        return HexFormat.of().formatHex(md.digest());
    }
}
