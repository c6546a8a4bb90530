/*
 * Extracts the text of an HTML file's body with the Jericho parser and wraps it in a ParseResult;
 * the parse context is not used.
 */
package obrolio.search.mydoc.parser;

import java.io.File;
import java.io.IOException;

import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.HTMLElementName;
import net.htmlparser.jericho.Source;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HtmlParser implements FileParser {
    private static final Logger logger = LoggerFactory.getLogger(HtmlParser.class);

    @Override
    public ParseResult parse(File file, ParseContext context) throws ParseException {

        Source source = null;
        try {
            source = new Source(file);
        } catch (IOException e) {
            // Failures when opening the file surface as ParseException, so callers handle one
            // exception type.
            throw new ParseException(e);
        }
        Element bodyElement=source.getNextElement(0, HTMLElementName.BODY);

        // A file without a body element gives empty contents rather than an error.
        String contents = bodyElement == null ? "" : bodyElement.getContent().getTextExtractor().toString();
        return new ParseResult(contents);
    }
}
