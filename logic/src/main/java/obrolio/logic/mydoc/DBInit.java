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
	 * Tag names come from the bundle for the default locale at class load, so their text follows
	 * the system locale.
	 */
	private static final ResourceBundle rb = 
	    ResourceBundle.getBundle("properties.logic-mydoc-tags", 
	            Locale.getDefault());
	
	/**
	 * TagManager must be initialized and reloaded before any predefined tag is created.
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
            // The third argument is the fixed ext id: 1 is the ebook root, 2 to 10 sit under it,
            // 11 is the programming language root, and 12 to 24 sit under that.
            // CodeDAO.figureOutLang looks up the root by id 11.
            Tag rootEbook = tm.createPreDefined(null, 
                    rb.getString("ROOT_EBOOK"),
                    1);
            
            tm.createPreDefined(rootEbook, 
                    rb.getString("STR_COMPUTER"),
                    2);
            tm.createPreDefined(rootEbook, 
                    rb.getString("STR_LITERATURE"),
                    3);
            tm.createPreDefined(rootEbook, 
                    rb.getString("STR_TECHNOLOGY"),
                    4);
            tm.createPreDefined(rootEbook, 
                    rb.getString("STR_ART"),
                    5);
            tm.createPreDefined(rootEbook, 
                    rb.getString("STR_SOCIAL"),
                    6);
            tm.createPreDefined(rootEbook, 
                    rb.getString("STR_NATURE"),
                    7);
            tm.createPreDefined(rootEbook, 
                    rb.getString("STR_MISC"),
                    8);
            tm.createPreDefined(rootEbook, 
                    rb.getString("STR_HISTORY"),
                    9);
            tm.createPreDefined(rootEbook, 
                    rb.getString("STR_PHILOSOPHY"),
                    10);
            
            Tag rootPL = tm.createPreDefined(null, 
                    rb.getString("ROOT_PROGRAMMING_LANG"),
                    11);
            tm.createPreDefined(rootPL, 
                    rb.getString("PL_JAVA"),
                    12);
            tm.createPreDefined(rootPL, 
                    rb.getString("PL_C"),
                    13);
            tm.createPreDefined(rootPL, 
                    rb.getString("PL_CPP"),
                    14);
            tm.createPreDefined(rootPL, 
                    rb.getString("PL_CSHARP"),
                    15);
            tm.createPreDefined(rootPL, 
                    rb.getString("PL_OBJC"),
                    16);
            tm.createPreDefined(rootPL, 
                    rb.getString("PL_PYTHON"),
                    17);
            tm.createPreDefined(rootPL, 
                    rb.getString("PL_SHELL"),
                    18);
            tm.createPreDefined(rootPL, 
                    rb.getString("PL_HTML"),
                    19);
            tm.createPreDefined(rootPL, 
                    rb.getString("PL_JAVASCRIPT"),
                    20);
            tm.createPreDefined(rootPL, 
                    rb.getString("PL_SQL"),
                    21);
            tm.createPreDefined(rootPL, 
                    rb.getString("PL_PERL"),
                    22);
            tm.createPreDefined(rootPL, 
                    rb.getString("PL_PHP"),
                    23);
            tm.createPreDefined(rootPL, 
                    rb.getString("PL_RUBY"),
                    24);

            // create preset publisher to list
            String[] publishers = { 
                    "MIT",
                    "Addison Wesley",
                    "McGraw Hill",
                    "O'Reilly",
                    "Prentice Hall",
            };
            
            
            // There is no check for existing rows, so each call inserts these publishers again.
            for (String name:publishers) {
                Publisher p = new Publisher();
                p.setName(name);
                s.save(p);
            }
		
            // Only the publishers are saved through s; the commit covers them together.
            s.getTransaction().commit();
		} catch (Exception ex) {
            // Any failure, including a key missing from the bundle, is logged and ends the process
            // with status -1.
            logger.error("", ex);
            System.exit(-1);
        }  finally {
            s.close();
        }
	}
	
}
