/*
 * Builds one shared test environment in a static initializer that runs the first time any test
 * touches this class. It points every storage folder of the configuration singleton at a fresh
 * temporary directory, opens a Hibernate session factory there, seeds it with DBInit, and creates
 * the tag, doc and note manager singletons, in that order. The public fields then serve every test
 * class in the JVM. path and newFile hand out folders and input files. newEbook stores a book the
 * way the application does. A shutdown hook closes the factory and removes the directory.
 */
package obrolio.logic;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import obrolio.common.utils.HashUtil;

import obrolio.hibernate.HibernateUtil;
import obrolio.logic.ebook.EbookDAO;
import obrolio.logic.mydoc.ConfigMydoc;
import obrolio.logic.mydoc.DBInit;
import obrolio.logic.mydoc.DocManager;
import obrolio.logic.mydoc.NoteManager;
import obrolio.logic.mydoc.tag.TagManager;
import obrolio.model.RelationCollection;
import obrolio.model.common.entity.FileObject;
import obrolio.model.common.entity.Tag;
import obrolio.model.ebook.*;
import obrolio.model.mydoc.*;

import org.apache.commons.io.FileUtils;
import org.hibernate.Session;
import org.hibernate.SessionFactory;

/**
 * One first-run start per test JVM, as MydocMain does it: the default configuration pointed at a
 * temporary folder, the database opened in it, DBInit run and the tags reloaded.
 */
public final class TestEnv {

    /**
     * The temporary directory that every configured folder is placed under; it is deleted at JVM
     * exit.
     */
    public static final Path ROOT;
    public static final String DEFAULT_DB_URL;
    public static final ConfigMydoc conf;
    public static final SessionFactory sf;

    static {
        try {
            ROOT = Files.createTempDirectory("mydoc-logic");
            conf = ConfigMydoc.initInstance();
            // Read before any node is changed, so it holds the database URL of the untouched
            // default configuration, which TagManagerTest checks.
            DEFAULT_DB_URL = conf.getDBURL();
            conf.setNodeValue(ConfigMydoc.FOLDER, ROOT.toString());
            for (String node : new String[]{ConfigMydoc.NOTE_PATH, ConfigMydoc.DOC_PATH, ConfigMydoc.BOOKSHELF_PATH,
                ConfigMydoc.CODE_PATH, ConfigMydoc.LUCENE_CACHE_PATH, ConfigMydoc.TEMP_PATH, ConfigMydoc.TRASH_PATH}) {
                // The fourth '/'-separated segment of each node key names its subfolder under
                // ROOT. A key with fewer segments would throw, and the catch below would turn that
                // into an initializer error.
                Path p = ROOT.resolve(node.split("/")[3]);
                Files.createDirectories(p);
                conf.setNodeValue(node, p.toString());
            }
            conf.setNodeValue(ConfigMydoc.OPTION_INDEX, "false");
            // The search index base is set to the cache folder under ROOT, so index files are also
            // removed by the shutdown hook.
            sf = HibernateUtil.getExistingOrCreateDBSessionFactory("hbn.mydoc.xml", conf.getDBURL(),
                    new Class[]{Tag.class, Note.class, Doc.class, Code.class, Snippet.class, Author.class, Ebook.class,
                        EbookAuthor.class, EbookFileInfo.class, FileObject.class, MyComment.class, Producer.class,
                        Publisher.class, Series.class},
                    Map.of("hibernate.search.default.indexBase", conf.getAsPath(ConfigMydoc.LUCENE_CACHE_PATH).toString()));
            // DBInit runs on the new database before the tag reload, so the reload and the
            // managers created next see the rows it writes.
            DBInit.init(sf);
            TagManager.getInstance().reload();
            // Passing sf creates the singletons bound to this factory; tests later call
            // getInstance() with no argument.
            DocManager.getInstance(sf);
            NoteManager.getInstance(sf);
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                sf.close();
                FileUtils.deleteQuietly(ROOT.toFile());
            }));
        } catch (Exception ex) {
            // Any failure here makes the class unusable for the whole JVM: later references fail
            // with NoClassDefFoundError instead of rerunning the block.
            throw new ExceptionInInitializerError(ex);
        }
    }

    public static Path path(String node) {
        return conf.getAsPath(node);
    }

    public static Path newFile(String name, String content) throws Exception {
        // Each call gets its own new directory under the temp folder, so tests may reuse a name
        // such as "x.txt" without overwriting another input.
        Path dir = Files.createTempDirectory(path(ConfigMydoc.TEMP_PATH), "in");
        return Files.writeString(dir.resolve(name), content);
    }

    /**
     * Adds a book the way MydocMain.addBook and EbookNewStage do: the chosen file's absolute path
     * and MD5 in a file info, then EbookDAO.newEbook.
     */
    public static Ebook newEbook(String title, Path file, Tag tag) throws Exception {
        EbookFileInfo fileInfo = new EbookFileInfo();
        fileInfo.setFileName(file.toAbsolutePath().toString());
        fileInfo.setMd5(HashUtil.computeMD5(file.toFile()));
        TitleI18N titleI18n = new TitleI18N();
        titleI18n.setTitle(title);
        Ebook ebook = new Ebook();
        // Wrapped in an ArrayList so the stored list stays mutable.
        ebook.setPropertyValue(Ebook.P_TITLE_I18N, new ArrayList<>(List.of(titleI18n)));
        ebook.setDiscipline(Discipline.COMPUTER);
        ((RelationCollection) ebook.getRelation(Ebook.R_FILE_INFO)).setTargets(fileInfo);
        if (tag != null) {
            ((RelationCollection) ebook.getRelation(Ebook.R_TAGS)).setTargets(tag);
        }
        // The session is closed in finally even when newEbook throws, and the exception still
        // reaches the caller.
        Session s = sf.openSession();
        try {
            EbookDAO.newEbook(s, ebook);
        } finally {
            s.close();
        }
        return ebook;
    }

    private TestEnv() {
    }
}
