package obrolio.search.mydoc.parser;

/**
 * Receives the progress of a parse, e.g. page 3 of 12 of a PDF.
 */
public interface IndexingReporter {
    public void progress(int current, int total);
}
