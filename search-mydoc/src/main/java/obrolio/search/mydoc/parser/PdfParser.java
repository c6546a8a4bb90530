/*
 * Extracts the plain text of a PDF with PDFBox one page at a time, so progress can be reported per
 * page, and returns the pages joined in order as a ParseResult. An IOException while loading or
 * reading becomes a ParseException, and the document is closed before the result is returned.
 */
package obrolio.search.mydoc.parser;

import java.io.File;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PdfParser implements FileParser {
    private static final Logger logger = LoggerFactory.getLogger(PdfParser.class);

    /**
     * The text is taken page by page, and page n of N is reported through the context after each
     * page.
     */
    @Override
    public ParseResult parse(File file, ParseContext context) throws ParseException {
        StringBuilder sb = new StringBuilder();
        try (PDDocument document = PDDocument.load(file)) {
            PDFTextStripper stripper = new PDFTextStripper();
            int total = document.getNumberOfPages();
            for (int page = 1; page <= total; page++) {
                // Setting start and end to the same page makes getText return just that page;
                // pages are 1-based, so a 12-page file loops over pages 1 to 12.
                stripper.setStartPage(page);
                stripper.setEndPage(page);
                sb.append(stripper.getText(document));
                context.publishProgress(page, total);
            }
        } catch (IOException ex) {
            throw new ParseException(ex);
        }
        return new ParseResult(sb);
    }
}
