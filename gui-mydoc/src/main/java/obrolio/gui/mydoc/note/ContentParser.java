package obrolio.gui.mydoc.note;

import java.io.IOException;
import java.net.URL;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import obrolio.logic.mydoc.NoteManager;

import net.htmlparser.jericho.CharacterReference;
import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.Segment;
import net.htmlparser.jericho.Source;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads a saved note's HTML file. From the head it takes the font size and whether MathJax or
 * highlight.js is loaded. It returns the markup inside the body.
 */
public class ContentParser {
    private static final Logger logger = LoggerFactory.getLogger(ContentParser.class);
    /**
     * Stays -1 when no head style has a font-size rule.
     */
    public int fontSize = -1;
    public boolean isMathEnabled = false;
    public boolean isCodeHighlightEnabled = false;
    
    public String parse(Path file) throws IOException { 
        // read head scripts and css styles
        Source source = new Source(new URL("file:///" + file.toAbsolutePath()));
        List<? extends Segment> headLst = source.getAllElements("head");
        if (headLst==null || headLst.isEmpty()) {
            throw new IOException("no head");
        }
        List<Element> styles = headLst.get(0).getAllElements("style");
        for (Element style: styles) {
            String styleStr = CharacterReference.decodeCollapseWhiteSpace(style.getContent());
            // Only the first style block with a match counts. For example, "font-size: 14px" sets
            // fontSize to 14.
            Pattern pattern = Pattern.compile("font-size: (\\d*)px", Pattern.UNIX_LINES | Pattern.MULTILINE);
            Matcher m = pattern.matcher(styleStr);
            if (m.find()) {
                fontSize = Integer.parseInt(m.group(1));
                break;
            }
        }
        
        List<Element> scripts = headLst.get(0).getAllElements("script");
        for (Element el: scripts) {
            String srcAttrib = el.getAttributeValue("src");
            if (srcAttrib==null) {
                continue;
            }
            // Matching is by substring of the script src, so any path that contains the file name
            // sets the flag.
            if (srcAttrib.contains("MathJax.js")) {
                isMathEnabled = true;
            } else if (srcAttrib.contains("highlight.js")) {
                isCodeHighlightEnabled = true;
            }
        }
                
        // read body
        List<? extends Segment> bodyLst = source.getAllElements("body");
        if (bodyLst==null || bodyLst.isEmpty()) {
            throw new IOException("no body");
        }
        // From the body's raw text, only what lies between the first '>' and the last '<' is kept,
        // which drops the body tags. "<body class=x>text</body>" yields "text". The line breaks
        // the editor writes around the content are dropped too, so they do not pile up with each
        // save.
        String ret = NoteManager.readFile(file.toFile(), bodyLst.get(0).getBegin(), bodyLst.get(0).getEnd()-1);
        int start = ret.indexOf('>');
        int end  = ret.lastIndexOf('<');
        ret = ret.substring(start+1, end).trim();
      
        return ret;
    }
    
}
