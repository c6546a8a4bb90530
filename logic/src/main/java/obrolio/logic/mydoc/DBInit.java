/*
 * Seeds a new database with two predefined tag trees and a preset list of publishers. init first
 * sets up the TagManager singleton and reloads it, then opens its own session and transaction. Tag
 * labels come from a resource bundle for the default locale and are paired with fixed TagManager
 * ids. One root holds ebook categories and the other holds programming languages, whose children
 * are what CodeDAO.figureOutLang matches. Publishers are saved in init's session and committed
 * there, and any exception is logged and ends the process.
 */
package obrolio.logic.mydoc;

import java.util.Locale;
import java.util.ResourceBundle;

import obrolio.logic.mydoc.tag.TagManager;
import obrolio.model.common.entity.Tag;
import obrolio.model.ebook.Publisher;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to initialize database with some general tags. 
 *
 */
public class DBInit {
	private static final Logger logger = LoggerFactory.getLogger(DBInit.class);
	
	/**
	 * The bundle is loaded for the default locale when the class is first used. getString throws
	 * on a missing key, and inside init that exception ends the process through the catch.
	 */
	private static final ResourceBundle rb = 
	    ResourceBundle.getBundle("properties.logic-mydoc-tags", 
	            Locale.getDefault());
	
	/**
	 * Nothing here checks for existing rows, so each run saves the five publishers again as new
	 * entities.
	 */
	public static void init(SessionFactory sf) {
        // initialize tag manager
        TagManager.init(sf);
        TagManager tm = TagManager.getInstance();
        tm.reload();
        
        Session s = sf.openSession();
        s.beginTransaction();
        
        // create general tags
		try {
            // A null parent makes this a root tag. The returned tag becomes the parent of every
            // ebook category created below, each keyed by a fixed TagManager id.
            Tag rootEbook = tm.createPreDefined(null, 
                    rb.getString("ROOT_EBOOK"),
                    TagManager.ROOT_EBOOK);
            
            tm.createPreDefined(rootEbook, 
                    rb.getString("STR_COMPUTER"),
                    TagManager.ROOT_EBOOK_COMPUTER);
            tm.createPreDefined(rootEbook, 
                    rb.getString("STR_LITERATURE"),
                    TagManager.ROOT_EBOOK_LITERATURE);
            tm.createPreDefined(rootEbook, 
                    rb.getString("STR_TECHNOLOGY"),
                    TagManager.ROOT_EBOOK_TECH);
            tm.createPreDefined(rootEbook, 
                    rb.getString("STR_ART"),
                    TagManager.ROOT_EBOOK_ART);
            tm.createPreDefined(rootEbook, 
                    rb.getString("STR_SOCIAL"),
                    TagManager.ROOT_EBOOK_SOCIAL);
            tm.createPreDefined(rootEbook, 
                    rb.getString("STR_NATURE"),
                    TagManager.ROOT_EBOOK_NATURE);
            // The STR_MISC label is stored under the ROOT_EBOOK_DICT id.
            tm.createPreDefined(rootEbook, 
                    rb.getString("STR_MISC"),
                    TagManager.ROOT_EBOOK_DICT);
            tm.createPreDefined(rootEbook, 
                    rb.getString("STR_HISTORY"),
                    TagManager.ROOT_EBOOK_HISTORY);
            tm.createPreDefined(rootEbook, 
                    rb.getString("STR_PHILOSOPHY"),
                    TagManager.ROOT_EBOOK_PHILOSOPHY);
            
            // Children of this root are the tags figureOutLang stops at. A snippet tagged under
            // the PL_JAVA tag resolves to that tag's localized name in lower case.
            Tag rootPL = tm.createPreDefined(null, 
                    rb.getString("ROOT_PROGRAMMING_LANG"),
                    TagManager.ROOT_PROGRAMMING_LANG);
            tm.createPreDefined(rootPL, 
                    rb.getString("PL_JAVA"),
                    TagManager.PL_JAVA);
            tm.createPreDefined(rootPL, 
                    rb.getString("PL_C"),
                    TagManager.PL_C);
            tm.createPreDefined(rootPL, 
                    rb.getString("PL_CPP"),
                    TagManager.PL_CPP);
            tm.createPreDefined(rootPL, 
                    rb.getString("PL_CSHARP"),
                    TagManager.PL_CSHARP);
            tm.createPreDefined(rootPL, 
                    rb.getString("PL_OBJC"),
                    TagManager.PL_OBJC);
            tm.createPreDefined(rootPL, 
                    rb.getString("PL_PYTHON"),
                    TagManager.PL_PYTHON);
            tm.createPreDefined(rootPL, 
                    rb.getString("PL_SHELL"),
                    TagManager.PL_SHELL);
            tm.createPreDefined(rootPL, 
                    rb.getString("PL_HTML"),
                    TagManager.PL_HTML);
            tm.createPreDefined(rootPL, 
                    rb.getString("PL_JAVASCRIPT"),
                    TagManager.PL_JAVASCRIPT);
            tm.createPreDefined(rootPL, 
                    rb.getString("PL_SQL"),
                    TagManager.PL_SQL);
            tm.createPreDefined(rootPL, 
                    rb.getString("PL_PERL"),
                    TagManager.PL_PERL);
            tm.createPreDefined(rootPL, 
                    rb.getString("PL_PHP"),
                    TagManager.PL_PHP);
            tm.createPreDefined(rootPL, 
                    rb.getString("PL_RUBY"),
                    TagManager.PL_RUBY);

            // create preset publisher to list
            String[] publishers = { 
                    "MIT",
                    "Addison Wesley",
                    "McGraw Hill",
                    "O'Reilly",
                    "Prentice Hall",
            };
            
            
            // Each name becomes a new Publisher saved in this session, and it reaches the database
            // only at the commit below.
            for (String name:publishers) {
                Publisher p = new Publisher();
                p.setName(name);
                s.save(p);
            }
		
            s.getTransaction().commit();
		} catch (Exception ex) {
            logger.error("", ex);
            // The commit is the last step in the try, so any earlier failure exits before this
            // transaction is committed.
            System.exit(-1);
        }  finally {
            s.close();
        }
	}
	
}
