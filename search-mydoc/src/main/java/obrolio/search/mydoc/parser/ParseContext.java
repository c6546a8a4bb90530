/*
 * Carries the indexing reporter into a parse and forwards progress to it; with a null reporter,
 * progress calls are dropped.
 */
package obrolio.search.mydoc.parser;

public class ParseContext {
    private int totalSections;
    private int currentSection;

    private IndexingReporter reporter;

    public ParseContext(IndexingReporter reporter) {
        this.reporter = reporter;
    }

    public IndexingReporter getIndexingReporter() {
        return reporter;
    }

    public void publishProgress(int current, int total) {
        if(reporter != null) {
            reporter.progress(current, total);
        }
    }
}
