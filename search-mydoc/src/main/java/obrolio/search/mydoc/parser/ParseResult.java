package obrolio.search.mydoc.parser;

/**
 * The text a parser took out of a file.
 */
public class ParseResult {
    private CharSequence content;

    public ParseResult(CharSequence content) {
        this.content = content;
    }

    public CharSequence getContent() {
        return content;
    }
}
