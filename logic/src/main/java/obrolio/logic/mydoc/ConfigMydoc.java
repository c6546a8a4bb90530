/*
 * Reads MyDoc settings from ConfigMydoc.xml through one process-wide instance. Each constant is a
 * slash-separated node path passed to getNodeValue, and the getters turn those strings into paths,
 * booleans or plain text. initInstance must run exactly once before getInstance. A second
 * initInstance, a config mismatch, or getInstance before initialisation each end the process with
 * System.exit(-1) rather than throwing.
 */
package obrolio.logic.mydoc;

import java.nio.file.Path;
import java.nio.file.Paths;

import obrolio.common.config.XMLConfigFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class of reading configurations from the configuration of MyDoc.
 *
 */
public class ConfigMydoc extends XMLConfigFile {
    /**
     * This is the file name handed to the XMLConfigFile constructor.
     */
    public static final String CONFIG_MYDOC = "ConfigMydoc.xml";
    
    /**
     * The value of this node, joined with "mydoc", gives the database location returned by
     * getDBURL.
     */
    public static final String FOLDER = "/obrolio/mydoc/folder";
    /** Path of notes. */
    public static final String NOTE_PATH = "/obrolio/mydoc/note/path";
    /** Path of documents, pdf, doc, etc. */
    public static final String DOC_PATH = "/obrolio/mydoc/doc/path";
    /** Path of ebooks */
    public static final String BOOKSHELF_PATH = 
        "/obrolio/mydoc/bookshelf/path";
    /** Path of code */
    public static final String CODE_PATH = "/obrolio/mydoc/code/path";
    /** Path of lucene cache */
    public static final String LUCENE_CACHE_PATH =
        "/obrolio/mydoc/lucene/path";
    /** Path of all temp folders */
    public static final String TEMP_PATH = "/obrolio/mydoc/temp/path";
    /** Path of trash */
    public static final String TRASH_PATH = "/obrolio/mydoc/trash/path";
    
    /**
     * Option nodes are read with Boolean.parseBoolean, so any value other than a case-insensitive
     * "true" reads as false.
     */
    public static final String OPTION_INDEX =
        "/obrolio/mydoc/option/index";
    
    public static final String OPTION_COPYDOC_PATH =
        "/obrolio/mydoc/option/copydoc";
    
    public static final String OPTION_MOVE_TO_TRASH =
        "/obrolio/mydoc/option/move_to_trash";
    
    public static final String OPTION_SHOWHIDDEN_PATH =
        "/obrolio/mydoc/option/showhidden";
    
    public static final String OPTION_LANG =
        "/obrolio/mydoc/option/language";
    
    public static final String OPTION_MODE_PATH =
        "/obrolio/mydoc/option/mode";
    
    /** path of client configuration file */
    public static final String OPTION_CLIENT_PATH =
        "/obrolio/mydoc/option/client";

    /**
     * Holds the single instance and stays null until initInstance succeeds.
     */
    private static ConfigMydoc theInstance = null;
    
    private static final Logger logger = 
        LoggerFactory.getLogger(ConfigMydoc.class);
    
    private ConfigMydoc() throws ConfigMismatchException {
        super(CONFIG_MYDOC);
    }
    
    public static ConfigMydoc initInstance() {
        
        if ( theInstance == null ) {
            try {
                theInstance = new ConfigMydoc();
            } catch (ConfigMismatchException ex) {
                logger.error("", ex);
                System.exit(-1);
            }
        } else {
            // A repeated call ends the process instead of returning the existing instance.
            System.err.println("Already have called " +
                    "ConfigMydoc initInstance");
            System.exit(-1);
        }
        
        return theInstance;
    }
    
    public static ConfigMydoc getInstance() {
        if ( theInstance == null ) {
            // Exiting here means no caller ever receives null from this method.
            System.err.println("Need to call ConfigMydoc initInstance");
            System.exit(-1);
        }
        
        return theInstance;
    }
    
    public String getDBURL() {
        // For example, a folder value of /data gives /data/mydoc, built with the platform
        // separator.
        return Paths.get(getNodeValue(FOLDER), "mydoc").toString();
    }
    
    public Path getBookShelfPath() {
        String path = getNodeValue(BOOKSHELF_PATH);
        // A relative path resolves against the working directory and dot segments are removed, so
        // ./shelf/../books run from /work becomes /work/books.
        return Paths.get(path).toAbsolutePath().normalize();
    }
    
    public boolean getIndexEnabled() {
        return Boolean.parseBoolean(getNodeValue(OPTION_INDEX));
    }
    
    public boolean getCopyDocPathEnabled() {
        return Boolean.parseBoolean(getNodeValue(OPTION_COPYDOC_PATH));
    }
    
    public boolean getShowHiddenEnabled() {
        return Boolean.parseBoolean(getNodeValue(OPTION_SHOWHIDDEN_PATH));
    }

    public boolean getMoveToTrash() {
        return Boolean.parseBoolean(getNodeValue(OPTION_MOVE_TO_TRASH));
    }
    
    public String getMode() {
        return getNodeValue(OPTION_MODE_PATH);
    }
    
    public String getLanguage() {
        return getNodeValue(OPTION_LANG);
    }
    
    public String getClientConfig() {
        return getNodeValue(OPTION_CLIENT_PATH);
    }
}
