/*
 * Reads a whole file into memory and returns it as one string, with the bytes decoded by the
 * platform default charset because no charset is given.
 */
package obrolio.search.mydoc.parser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TextParser implements FileParser {
    private static final Logger logger = LoggerFactory.getLogger(TextParser.class);

    @Override
    public ParseResult parse(File file, ParseContext context) throws ParseException {
        InputStream in = null;
        try {
            in = new FileInputStream(file);
        } catch (IOException ex) {
            throw new ParseException(ex);
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] bytes = new byte[4096];
        int len;
        try {
            // Copies the file in 4096-byte chunks until read reports end of stream.
            while ((len = in.read(bytes)) > 0) {
                baos.write(bytes, 0, len);
            }
        } catch (IOException ex) {
            // A read failure becomes a ParseException after the finally block has closed the
            // stream.
            throw new ParseException(ex);
        } finally {
            try {
                in.close();
            } catch (IOException ex) {
                // nothing left to read; a failed close is not fatal
            }
        }
        String content = new String(baos.toByteArray());
        return new ParseResult(content);
    }
}
