/*
 * Common contract: turn one file plus its context into a ParseResult.
 */
package obrolio.search.mydoc.parser;

import java.io.File;

public interface FileParser {
    public ParseResult parse(File f, ParseContext ctx) throws ParseException;
}
