/*
 * Turns files into plain text for indexing. The lowercased file extension selects an HTML, text or
 * PDF parser. parseFolder walks a directory tree and joins the text of every file that parsed. A
 * path that is not a directory is handed to parseFile. Both methods return null where no text
 * could be produced for a single file.
 */
package obrolio.search.mydoc;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import obrolio.common.utils.FileNameUtils;
import obrolio.search.mydoc.parser.FileParser;
import obrolio.search.mydoc.parser.HtmlParser;
import obrolio.search.mydoc.parser.ParseContext;
import obrolio.search.mydoc.parser.ParseException;
import obrolio.search.mydoc.parser.ParseResult;
import obrolio.search.mydoc.parser.PdfParser;
import obrolio.search.mydoc.parser.TextParser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 按文件扩展名选择解析器，解析单个文件或整个目录的文本内容。
 *
 */
public class ParseUtils {
    private static final Logger logger = LoggerFactory.getLogger(ParseUtils.class);

    public static ParseResult parseFile(Path file, ParseContext context) {
        // Lowercasing makes "REPORT.PDF" match the "pdf" case.
        String ext = FileNameUtils.getSuffixPart(file.toString()).toLowerCase();
        FileParser parser = null;
        switch (ext) {
            case "html":
                parser = new HtmlParser();
                break;
            case "txt":
                parser = new TextParser();
                break;
            case "pdf":
                parser = new PdfParser();
                break;
            case "doc":
                break;
        }
        // Any extension without a parser, including "doc", gives null here, and the caller then
        // indexes nothing for that file.
        if(parser == null) {
            return null;
        }
        ParseResult ret = null;
        // Only ParseException is caught, and then null is returned. Other runtime exceptions from
        // a parser go up to the caller.
        try {
            ret = parser.parse(file.toFile(), context);
        } catch (ParseException ex) {
            ex.printStackTrace();
        }
        return ret;
    }

    public static ParseResult parseFolder(Path folder, ParseContext context) {
        StringBuilder sb = new StringBuilder("");
        // Each parsed file adds its text plus a newline, in the order Files.walk visits paths. For
        // example, a.txt holding "x", b.pdf holding "y" and c.doc give "x\ny\n".
        if(Files.isDirectory(folder)) { //遍历目录（含子目录）下的所有文件，合并解析结果。
            try (Stream<Path> paths = Files.walk(folder)) {
                paths.forEach(path -> {
                            if(Files.isRegularFile(path)) { //只解析普通文件，目录本身跳过。
                                ParseResult ret = parseFile(path, context);
                                if(ret != null) {
                                    sb.append(ret.getContent()).append("\n");
                                }
                            }
                        });
            } catch (IOException ex) {
                // An IOException here comes from opening the walk, so the result returned below is
                // then empty, but it is not null.
                logger.error("", ex);
            }
            return new ParseResult(sb);
        } else {
            // A single file, or a path that does not exist, falls to parseFile and may give null.
            return parseFile(folder, context);
        }
    }
}
