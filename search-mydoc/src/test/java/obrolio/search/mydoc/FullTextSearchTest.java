/*
 * Runs mydoc storage and full-text search end to end in one shared temporary directory. A static
 * setup points the configured folders there, builds a session factory with a Hibernate Search
 * mapping, and starts JavaFX with the highlighter window. The tests run in a fixed order and share
 * the database and index, so later searches also see what earlier tests stored. Each test stores
 * data through NoteManager, DocManager or EbookDAO and then drives the window through search,
 * which runs every UI step on the FX thread and polls its page label until the results show.
 */
package obrolio.search.mydoc;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.lang.annotation.ElementType;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Label;

import obrolio.hibernate.HibernateUtil;
import obrolio.logic.ebook.EbookDAO;
import obrolio.logic.mydoc.ConfigMydoc;
import obrolio.logic.mydoc.DocManager;
import obrolio.logic.mydoc.NoteManager;
import obrolio.logic.query.SearchWorkerThread;
import obrolio.model.RelationCollection;
import obrolio.model.common.entity.FileObject;
import obrolio.model.common.entity.Tag;
import obrolio.model.ebook.*;
import obrolio.model.mydoc.Code;
import obrolio.model.mydoc.Doc;
import obrolio.model.mydoc.Note;
import obrolio.model.mydoc.Snippet;
import obrolio.search.mydoc.highlighter.EntityWithExcerpts;
import obrolio.search.mydoc.highlighter.HighlighterStage;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.search.cfg.SearchMapping;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * Saves notes, docs and ebooks through the storage classes with the search mapping MydocMain
 * builds, then looks them up in the full-text window. Needs a display (xvfb-run).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class FullTextSearchTest {

    static final Class[] CLASS_ARRAY = new Class[]{Tag.class, Note.class, Doc.class, Code.class, Snippet.class,
        Author.class, Ebook.class, EbookAuthor.class, EbookFileInfo.class, FileObject.class, MyComment.class,
        Producer.class, Publisher.class, Series.class};

    @TempDir
    static Path dir;
    static SessionFactory sf;
    static HighlighterStage stage;

    /** The same mapping as MydocMain.configSearchMapping(). */
    static SearchMapping configSearchMapping() {
        SearchMapping mapping = new SearchMapping();
        // Note, Ebook and Doc are each indexed through FullTextClassBridge under their own field
        // name, with a separate interceptor per entity and getId as the document id.
        mapping.entity(Note.class).classBridge(FullTextClassBridge.class).name("_note").indexed()
            .interceptor(NoteInterceptor.class).property("getId", ElementType.METHOD).documentId().name("id");
        mapping.entity(Ebook.class).classBridge(FullTextClassBridge.class).name("_ebook").indexed()
            .interceptor(EbookInterceptor.class).property("getId", ElementType.METHOD).documentId().name("id");
        mapping.entity(Doc.class).classBridge(FullTextClassBridge.class).name("_doc").indexed()
            .interceptor(DocInterceptor.class).property("getId", ElementType.METHOD).documentId().name("id");
        return mapping;
    }

    @BeforeAll
    static void open() throws Exception {
        ConfigMydoc conf = ConfigMydoc.initInstance();
        for (String key : new String[]{ConfigMydoc.NOTE_PATH, ConfigMydoc.DOC_PATH, ConfigMydoc.BOOKSHELF_PATH,
            ConfigMydoc.TRASH_PATH}) {
            // Each folder key gets a fresh subfolder named by its fourth "/"-separated part; for
            // example, "/x/y/note" splits into "", "x", "y", "note" and gives "note". This
            // requires every key to have at least four parts.
            conf.setNodeValue(key, Files.createDirectories(dir.resolve(key.split("/")[3])).toString());
        }
        HashMap<String, Object> propertyMap = new HashMap<>();
        propertyMap.put("hibernate.search.model_mapping", configSearchMapping());
        propertyMap.put("hibernate.search.default.indexBase", dir.resolve("lucene").toString());
        // Passing the search mapping and index base as extra properties makes Hibernate Search
        // index the three entities into the temporary Lucene directory.
        sf = HibernateUtil.getExistingOrCreateDBSessionFactory("hbn.mydoc.xml", dir.resolve("mydoc").toString(),
                CLASS_ARRAY, propertyMap);
        // Binding both managers to sf here lets the tests call the no-argument getInstance later.
        NoteManager.getInstance(sf);
        DocManager.getInstance(sf);

        // The JavaFX toolkit is started once for the class, and the window itself is then fetched
        // on the FX thread through onFx.
        Platform.startup(() -> { });
        HighlighterStage.init(sf, new SearchWorkerThread(sf), e -> null);
        stage = onFx(HighlighterStage::getInstance);
    }

    /**
     * Runs job on the JavaFX application thread and waits up to 30 seconds for its result. An
     * exception in the job comes back as an ExecutionException, and a hang as a TimeoutException.
     */
    static <T> T onFx(Callable<T> job) throws Exception {
        FutureTask<T> task = new FutureTask<>(job);
        Platform.runLater(task);
        return task.get(30, TimeUnit.SECONDS);
    }

    /**
     * Types "#word#" into the full-text window, waits until its page label reads "1 of hits" and
     * returns the excerpts shown on the first page, as HTML.
     */
    static String search(String word, int hits) throws Exception {
        // The expected label text is built from the window's own resource bundle, so the wait
        // works whatever the bundle's wording.
        String done = String.format(stage.rb.getString("N_OF_TOTAL"), "1", hits);
        onFx(() -> {
            stage.run("#" + word + "#");
            return null;
        });
        // Polls every 100 ms, up to 300 times (about 30 seconds), because results arrive from
        // SearchWorkerThread rather than at once; each check runs on the FX thread.
        for (int i = 0; i < 300 && !onFx(() -> labelShows(done)); i++) {
            Thread.sleep(100);
        }
        // Checking once more after the loop makes a timeout fail with the expected text as its
        // message.
        assertTrue(onFx(() -> labelShows(done)), done);
        return onFx(() -> {
            // Only direct children of the root are scanned; the first EntityWithExcerpts renders
            // its item 0, and null is returned if none is present.
            for (Node n : stage.getScene().getRoot().getChildrenUnmodifiable()) {
                if (n instanceof EntityWithExcerpts) {
                    return ((EntityWithExcerpts) n).renderItemFrom(0);
                }
            }
            return null;
        });
    }

    static boolean labelShows(String text) {
        // lookupAll matches nodes with the style class "label", and only a Label whose text equals
        // the expected string counts.
        for (Node n : stage.getScene().getRoot().lookupAll(".label")) {
            if (n instanceof Label && text.equals(((Label) n).getText())) {
                return true;
            }
        }
        return false;
    }

    static Path pdf(String name, String... pageTexts) throws IOException {
        // Each text becomes one page with a single line in 12 pt Helvetica, written into the
        // shared "in" folder.
        Path file = Files.createDirectories(dir.resolve("in")).resolve(name);
        try (PDDocument document = new PDDocument()) {
            for (String text : pageTexts) {
                PDPage page = new PDPage();
                document.addPage(page);
                try (PDPageContentStream cs = new PDPageContentStream(document, page)) {
                    cs.beginText();
                    cs.setFont(PDType1Font.HELVETICA, 12);
                    cs.newLineAtOffset(50, 700);
                    cs.showText(text);
                    cs.endText();
                }
            }
            document.save(file.toFile());
        }
        return file;
    }

    /** Stores an ebook with one file as EbookNewStage does. */
    static Ebook saveEbook(Path file) throws Exception {
        TitleI18N title = new TitleI18N();
        // The file name also serves as the title. The file info gets only the path, and the
        // session used by EbookDAO.newEbook is closed even if saving throws.
        title.setTitle(file.getFileName().toString());
        Ebook ebook = new Ebook();
        ebook.setPropertyValue(Ebook.P_TITLE_I18N, Arrays.asList(title));
        ebook.setDiscipline(Discipline.HISTORY);
        EbookFileInfo fileInfo = new EbookFileInfo();
        fileInfo.setFileName(file.toString());
        ((RelationCollection) ebook.getRelation(Ebook.R_FILE_INFO)).addTarget(fileInfo);
        Session s = sf.openSession();
        try {
            EbookDAO.newEbook(s, ebook);
        } finally {
            s.close();
        }
        return ebook;
    }

    @Test
    @Order(1)
    public void noteIsFoundByItsText() throws Exception {
        Note note = NoteManager.getInstance().createNote(null);
        // what NoteHtmlEditorStage.save does
        Files.write(NoteManager.getInstance().getPath(note),
                List.of("<html><head></head><body>", "<p>Feed the wombat daily.</p>", "</body></html>"));
        note.setModified(true);
        Session s = sf.openSession();
        s.beginTransaction();
        s.update(note);
        s.getTransaction().commit();
        s.close();

        // The highlighter wraps the matched word in <b>, so finding "wombat</b>" shows the hit was
        // rendered, not only counted.
        assertTrue(search("wombat", 1).contains("wombat</b>"));
    }

    @Test
    @Order(2)
    public void pdfDocIsFoundByItsTextPageByPage() throws Exception {
        // Two pages should make the reporter fire twice, once per page, with the 1-based page
        // number and the total: "1/2", then "2/2".
        Path file = pdf("paper.pdf", "first page", "a capybara on page two");
        Doc doc = DocManager.getInstance().createDoc("paper.pdf", "md5");
        List<String> pages = new ArrayList<>();
        // reporter is a static hook, so it is reset in finally to stop later saves from adding to
        // this list.
        FullTextClassBridge.reporter = (current, total) -> pages.add(current + "/" + total);
        try {
            DocManager.getInstance().firstSave(doc, List.of(file.toFile()));
        } finally {
            FullTextClassBridge.reporter = null;
        }

        assertEquals(List.of("1/2", "2/2"), pages);
        // The word is only on page two, so this hit shows that text beyond the first page is
        // indexed.
        assertTrue(search("capybara", 1).contains("capybara</b>"));
    }

    @Test
    @Order(3)
    public void pdfEbookIsFoundByItsText() throws Exception {
        // A one-page PDF ebook stored through EbookDAO must be found just like the doc above.
        saveEbook(pdf("book.pdf", "The axolotl regrows limbs"));

        assertTrue(search("axolotl", 1).contains("axolotl</b>"));
    }

    /** Runs after a search with hits, so it also shows that a new search clears the old excerpts. */
    @Test
    @Order(4)
    public void epubEbookSavesButIsNotFoundByText() throws Exception {
        Path file = Files.createDirectories(dir.resolve("in")).resolve("book.epub");
        // The file holds only plain text; the ebook must still save, and a search with zero hits
        // renders nothing, so the result is an empty string.
        Files.writeString(file, "a quokka smiles");
        Ebook ebook = saveEbook(file);

        Session s = sf.openSession();
        assertNotNull(s.get(Ebook.class, ebook.getId()));
        s.close();
        assertEquals("", search("quokka", 0));
    }

    /** A query of several words finds and shows a hit that has only one of them, first or last. */
    @Test
    @Order(5)
    public void noteIsFoundByAnyWordOfTheQuery() throws Exception {
        // "platypus" appears in no stored item, so only the note from the first test can match,
        // and it must be highlighted whichever position "wombat" takes in the query.
        assertTrue(search("platypus wombat", 1).contains("wombat</b>"));
        assertTrue(search("wombat platypus", 1).contains("wombat</b>"));
    }
}
