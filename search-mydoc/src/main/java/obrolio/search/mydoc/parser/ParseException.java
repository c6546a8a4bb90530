package obrolio.search.mydoc.parser;

/**
 * A file could not be read or parsed; the cause tells why.
 */
public class ParseException extends Exception {

    public ParseException(Throwable cause) {
        super(cause);
    }
}
