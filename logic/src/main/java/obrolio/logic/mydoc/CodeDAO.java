/*
 * Manages Code entities. It reserves a fresh dated folder under the configured code path, derives
 * the language from snippet tags, deletes a code together with its snippets in one transaction,
 * and merges snippet tags into the code's tag set. initCode needs ConfigMydoc to be initialised.
 * figureOutLang and delete reattach entities to the given session with update before walking
 * relations, while updateCodeTags only changes the in-memory relation and leaves saving to the
 * caller.
 */
package obrolio.logic.mydoc;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;

import obrolio.logic.mydoc.tag.TagManager;
import obrolio.model.Entity;
import obrolio.model.RelationCollection;
import obrolio.model.common.DateMarker;
import obrolio.model.common.DateMarkerUtils;
import obrolio.model.common.entity.Tag;
import obrolio.model.mydoc.Code;
import obrolio.model.mydoc.Snippet;

import org.hibernate.Session;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CodeDAO {
    
    private static final Logger logger = LoggerFactory.getLogger(CodeDAO.class);
    
    // gets path of code and create dir with name according to date
    public static Path initCode(Code code) throws IOException {
        // The new folder is built as root/year/month/generated name under this configured root,
        // and the filepath property is stored relative to it.
        Path pathCode = ConfigMydoc.getInstance().getAsPath(
                ConfigMydoc.CODE_PATH);
        
        Calendar calendar = Calendar.getInstance();
        Date candidateTime = calendar.getTime();
        calendar.setTime(candidateTime);

        Path newFolder = null;
        // The loop repeats until the folder does not exist yet. On a clash the calendar moves
        // forward one second and the name is regenerated from the later time.
        while ( true ) {
            // The month is incremented because Calendar.MONTH is zero-based, so March reads 2 and
            // is written as "03".
            newFolder = Paths.get(pathCode.toString(), 
                    String.valueOf(calendar.get(Calendar.YEAR)),
                    String.format("%02d", calendar.get(Calendar.MONTH) + 1),
                    DocManager.generateDocFolderName(calendar)
                    );
            if ( !Files.exists(newFolder)) {
                try {
                    Files.createDirectories(newFolder);
                } catch (IOException ex) {
                    // The failure is logged and rethrown before any property of code is set, so
                    // the entity stays unchanged.
                    logger.error("", ex);
                    throw ex;
                }
                
                // The marker is taken from the calendar after any one-second shifts, so it matches
                // the folder actually created.
                DateMarker dm = DateMarkerUtils.createDateMarker(calendar);
                // The path is stored relative to the code root, e.g. root /x/code and folder
                // /x/code/y/m/n give y/m/n.
                code.setPropertyValue("filepath", 
                        pathCode.relativize(newFolder).toString());
                code.setPropertyValue("datemarker", dm);
                
                return newFolder;
            }
            
            calendar.add(Calendar.SECOND, 1);
        }
    }
    
    // Sets the language of the code from the first snippet tag, walking up
    // to the tag directly below the programming language root tag (ext id 11).
    public static void figureOutLang(Code code, Session s) {
        
        RelationCollection r = (RelationCollection) code.getRelation("snippet");
        // A null target array is treated as empty, so a code with no snippets keeps its language
        // unset.
        for (Entity en:Objects.requireNonNullElse(r.getTarget(), new Entity[0])) {
            Snippet snippet = (Snippet) en;
        
            // Only the first snippet whose tag resolves sets the language, and a language set
            // before the call is never overwritten.
            if (code.getLang() != null) {
                break;
            }
            
            Tag t = snippet.getTag();
            
            if (t != null) {
                // The tag is reattached to the session so its parent chain can be read while
                // climbing.
                s.update(t);
                // A tag outside the programming language tree reaches a root and sets no language.
                while(t.getParentTag() != null) {
                    
                    // The tag whose parent has the programming-language root id names the
                    // language. For a snippet tagged below the Java tag, the climb stops at the
                    // Java tag and stores its lower-cased name.
                    if (Integer.valueOf(TagManager.ROOT_PROGRAMMING_LANG).equals(t.getParentTag().getExtID())) {
                        code.setLang(t.getName().toLowerCase());
                        break;
                    }
                    t = t.getParentTag();
                }
            }
        }
    }
    
    public static void delete(Session s, Code code) throws Exception {
        // The code is reattached before the transaction opens so that its snippet relation can be
        // read.
        s.update(code);
        
        s.beginTransaction();
        
        // delete snippets
        RelationCollection<Snippet> rSnippet = 
            (RelationCollection) code.getRelation("snippet");
        
        // Snippets are deleted before the code in the same transaction, and an exception from
        // either delete propagates before the commit.
        for (Snippet snippet:Objects.requireNonNullElse(rSnippet.getTarget(), new Snippet[0])) {
            s.delete(snippet);
        }
        
        s.delete(code);
        s.getTransaction().commit();
    }
    
    // compare all tags of the snippets with the tags of the code.
    // Add the missed tags to the tags of the code.
    public static void updateCodeTags(Code code) {
        RelationCollection<Tag> rTags = (RelationCollection) 
                code.getRelation("tags");

        RelationCollection<Snippet> rSnippet = 
            (RelationCollection) code.getRelation("snippet");
        
        for (Snippet snippet:Objects.requireNonNullElse(rSnippet.getTarget(), new Snippet[0])) {
            Tag t = snippet.getTag();
            if (t != null) {
                boolean contains = false;
                for (Tag tag:Objects.requireNonNullElse(rTags.getTarget(), new Tag[0])) {
                    // Tags are compared by id rather than object identity, so a separately loaded
                    // copy of an existing tag is not added again.
                    if (tag.getId().equals(t.getId())) {
                        contains = true;
                        break;
                    }
                }
                
                if (!contains) {
                    rTags.addTarget(t);
                }
            }
        }
        
    }
}
