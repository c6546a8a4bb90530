/*
 * Shows one matched note, doc or ebook at a time with its query terms highlighted, and pages
 * through the list of search hits. Pressing Enter in the query field parses the text and queues it
 * on the shared search worker, which reports back through the AsyncListReceiver callbacks. Each
 * callback is posted to the JavaFX thread, where the hits collect in entityList. Paging calls
 * render, which runs highlight synchronously: highlight opens its own Hibernate session,
 * re-queries the index for that one entity and passes the best fragments to the excerpt view. init
 * must run before getInstance.
 */
package obrolio.search.mydoc.highlighter;

import java.util.LinkedList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import obrolio.common.gui.GUIListener;
import obrolio.hibernate.AsyncListReceiver;
import obrolio.logic.query.EntityQueryUtil;
import obrolio.logic.query.MECriteria;
import obrolio.logic.query.SearchWorkerThread;
import obrolio.model.Entity;
import obrolio.model.ebook.Ebook;
import obrolio.model.mydoc.Doc;
import obrolio.model.mydoc.Note;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.vectorhighlight.BaseFragmentsBuilder;
import org.apache.lucene.search.vectorhighlight.FastVectorHighlighter;
import org.apache.lucene.search.vectorhighlight.FieldQuery;
import org.apache.lucene.search.vectorhighlight.FragListBuilder;
import org.apache.lucene.search.vectorhighlight.FragmentsBuilder;
import org.apache.lucene.search.vectorhighlight.ScoreOrderFragmentsBuilder;
import org.apache.lucene.search.vectorhighlight.SimpleFragListBuilder;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.proxy.HibernateProxyHelper;
import org.hibernate.search.FullTextQuery;
import org.hibernate.search.FullTextSession;
import org.hibernate.search.Search;
import org.hibernate.search.SearchFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HighlighterStage extends Stage implements AsyncListReceiver {
    private static final Logger logger = LoggerFactory
            .getLogger(HighlighterStage.class);

    /**
     * Criteria of the latest run, built with this stage as the receiver that the worker reports
     * to.
     */
    private MECriteria critiera;
    /**
     * Created lazily by getInstance, so the window and its controls are built once and reused
     * across searches.
     */
    private static HighlighterStage theInstance;
    /**
     * These three are set by init and checked by the private constructor; they are shared by the
     * single stage.
     */
    private static SearchWorkerThread searchThread;
    private static GUIListener listener;
    private static SessionFactory sf;

    protected BorderPane bp;

    protected Object result;

    protected Scene scene;

    protected Button btnOK;
    /**
     * Content part of the last query run; highlight joins it with each entity's id, so paging
     * after a new run uses the new text.
     */
    private static String contentQuery;

    private EntityWithExcerpts entityWithExcerpts;

    private Hyperlink linkToBegin;
    private Hyperlink linkToEnd;
    private Hyperlink linkPrev;
    private Hyperlink linkNext;

    private TextField input;
    private Label lblPage;

    private Label lblGotoPage;

    private TextField pageInput;
    /**
     * Hits in arrival order. The loading callbacks change it through Platform.runLater, so they
     * touch it on the JavaFX thread, as the page handlers do.
     */
    private List<Entity> entityList = new LinkedList<>();

    /**
     * Set once the first batch with hits is shown, so later batches are appended without jumping
     * back to page one.
     */
    private boolean firstRendererd;

    private int pageIdx; // zero based index
    public ResourceBundle rb;

    private HighlighterStage() {
        // If init has not set one of the three statics, the constructor prints a message and exits
        // the JVM with status -1.
        if(sf == null) {
            System.out.println("HighlighterStage sf == null");
            System.exit(-1);
        }
        if(searchThread == null) {
            System.out.println("HighlighterStage searchThread == null");
            System.exit(-1);
        }
        if(listener == null) {
            System.out.println("HighlighterStage listener == null");
            System.exit(-1);
        }

        // A missing bundle or key throws MissingResourceException, and the stage is then not
        // built.
        rb = ResourceBundle.getBundle("properties.search-mydoc");

        btnOK = new Button(rb.getString("OK"));
        btnOK.setOnAction(event -> hide());

        entityWithExcerpts = new EntityWithExcerpts(listener);

        input = new TextField();
        input.setOnKeyPressed(new EventHandler<KeyEvent>(){
            @Override
            public void handle(KeyEvent keyEvent) {
                if(keyEvent.getCode() == KeyCode.ENTER) {
                    HighlighterStage.this.run(input.getText());
                }
            }
        });

        lblPage = new Label();

        linkToBegin = new Hyperlink("<<");
        linkToBegin.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
                render(0);
            }
        });

        linkPrev = new Hyperlink("<");
        linkPrev.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
                // At page 0 this asks for -1, which render ignores; on the last page, pageIdx+1
                // equals the size and is ignored too.
                render(pageIdx-1);
            }
        });

        linkNext = new Hyperlink(">");
        linkNext.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
                render(pageIdx+1);
            }
        });

        linkToEnd = new Hyperlink(">>");
        linkToEnd.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
                // With 5 hits this renders index 4; with none it asks for -1 and render does
                // nothing.
                render(entityList.size()-1);
            }
        });

        lblGotoPage = new Label(rb.getString("GOTO_PAGE"));
        pageInput = new TextField("");
        pageInput.setOnKeyPressed(new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent keyEvent) {
                if(keyEvent.getCode() == KeyCode.ENTER) {
                    try {
                        // Pages are 1-based for the user, so typing 3 renders index 2; non-numeric
                        // text is caught by the empty catch and the page stays as it is.
                        int pageNo = Integer.parseInt(pageInput.getText());
                        render(pageNo-1);
                    } catch(Exception e) {

                    }
                }
            }
        });

        HBox navBox = new HBox();
        navBox.getChildren().addAll(linkToBegin, linkPrev, linkNext, linkToEnd,
                lblPage, lblGotoPage, pageInput);

        VBox box = new VBox();
        box.getChildren().addAll(input, navBox, entityWithExcerpts);
        // Lets the excerpt view take all the extra height when the window grows.
        VBox.setVgrow(entityWithExcerpts, Priority.ALWAYS);
        scene = new Scene(box);
        setScene(scene);

        Image img = new Image(HighlighterStage.class.getResourceAsStream("/window_search_text.png"));
        getIcons().add(img);
        setTitle(rb.getString("HIGHLIGHTER_TITLE"));
    }

    /**
     * Must be called before the first getInstance; a later call replaces the statics, but an
     * already built excerpt view keeps the listener it was given.
     */
    public static void init(SessionFactory sessionFactory,
            SearchWorkerThread thread, GUIListener l) {
        sf = sessionFactory;
        searchThread = thread;
        listener = l;
    }

    public static HighlighterStage getInstance() {
        if(theInstance == null) {
            theInstance = new HighlighterStage();
        }
        return theInstance;
    }

    /**
     * Called from highlight; the update is posted with runLater so the view always changes on the
     * JavaFX thread.
     */
    public void renderEntity(Entity en, String[] excerpts) {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                entityWithExcerpts.render(en, excerpts);
            }
        });
    }

    /**
     * Input that fails to parse starts no search. Other input first clears the old results by
     * reset; input without a content part then starts no search. The content query is kept in a
     * static field because highlight reuses it for every page of the results.
     */
    public void run(String queryInput) {
        critiera = new MECriteria(this, getAllTargets());
        if(EntityQueryUtil.parseInput(queryInput, critiera)) {
            reset();
            if(critiera.getContentQuery() == null) {
                return;
            }
            contentQuery = critiera.getContentQuery();
            // The worker answers asynchronously through beginLoading, appendList and endLoading on
            // this stage.
            searchThread.produce(this, critiera);
        }
    }

    /**
     * Puts the stage in the empty state that appendList expects: no hits, firstRendererd false and
     * pageIdx -1.
     */
    public void reset() {
        entityList.clear();
        firstRendererd = false;
        pageIdx = -1;
        lblPage.setText("");
        entityWithExcerpts.clear();
    }


    @Override
    public void beginLoading() {
        //clear entityList
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                // Posted with runLater so the list and label change on the JavaFX thread, whatever
                // thread calls this.
                lblPage.setText(rb.getString("IN_PROGRESS"));
                entityList.clear();
                firstRendererd = false;
                pageIdx = -1;
            }
        });
    }

    @Override
    public void endLoading() {
        //set page number, etc.
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                // Shows "1" as the current page together with the final hit count.
                lblPage.setText(String.format(rb.getString("N_OF_TOTAL"), "1", entityList.size()));
            }
        });
    }

    @Override
    public void appendList(final List<Entity> lst) {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                entityList.addAll(lst);
                // The first non-empty batch triggers render(0), so the first hit appears while
                // later batches may still be arriving.
                if(!firstRendererd && !entityList.isEmpty()) {
                    render(0);
                    firstRendererd = true;
                }
            }
        });
    }

    private void render(int idx) {
        // An index at or past the size also falls through, which leaves pageIdx and the label as
        // they were.
        if(entityList.isEmpty() || idx < 0) {
            return;
        }
        if(idx < entityList.size()) {
            // pageIdx and the label change whatever highlight returns.
            highlight(entityList.get(idx));
            pageIdx = idx;
            lblPage.setText(String.format(rb.getString("N_OF_TOTAL"),
                    pageIdx + 1, entityList.size()));
        }
    }

    /**
     * Entity types that every query and highlight covers.
     */
    public static Class<? extends Entity>[] getAllTargets() {
        return new Class[] {
                Note.class,Doc.class,Ebook.class};
    }


    /**
     * Opens a fresh session per call and re-runs the search limited to this one entity. For id 42
     * and content query "foo bar" the parsed text is "id:42 AND (foo bar)", with "contents" as the
     * default field. A content query that does not parse gives no excerpts and false.
     */
    private boolean highlight(Entity entity) {
        // Search results may be proxies, whose own class is not an indexed type.
        Class<?> cls = HibernateProxyHelper.getClassWithoutInitializingProxy(entity);
        Session s = sf.openSession();
        FullTextSession fullTextSession = Search.getFullTextSession(s);
        SearchFactory searchFactory = fullTextSession.getSearchFactory();
        IndexReader reader = null;
        String[] snippets;

        try {
            // Uses the analyzer of the entity's own indexed class, so query terms are split the
            // same way that class's fields were indexed.
            QueryParser parser = new QueryParser("contents",
                    fullTextSession.getSearchFactory().getAnalyzer(cls));
            Query luceneQuery = null;
            try {
                luceneQuery = parser.parse(String.format("%s:%s AND (%s)", "id", entity.getId().toString(), contentQuery));
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            FullTextQuery fullTextQuery = fullTextSession.createFullTextQuery(luceneQuery, cls)
                    .setProjection("__HSearch_This", "__HSearch_id", "__HSearch_DocumentId");
            List<Object[]> lst = fullTextQuery.list();
            // The reader is opened per class and must be handed back to the accessor; the finally
            // block does this.
            reader = searchFactory.getIndexReaderAccessor().open(cls);
            FastVectorHighlighter highlighter = getHighlighter();
            FieldQuery fieldQuery = highlighter.getFieldQuery(luceneQuery);
            //an hit should be available
            for (Object[] arr : lst) {
                int docId = (int) arr[2];
                // Takes fragments of up to 200 characters, at most 10000 of them, from the
                // contents field. The fast vector highlighter needs term vectors with positions
                // and offsets stored for that field.
                snippets = highlighter.getBestFragments(fieldQuery, reader, docId, "contents", 200, 10000);
                if(snippets.length > 0) {
                    renderEntity((Entity) arr[0], snippets);
                }
                // Only the first projected row is used, and true is returned whether or not it
                // produced fragments.
                return true;
            }
        } catch(Exception ex) {
           // Errors are logged, and the method falls through to return false.
           logger.error("", ex);
        } finally {
            if(reader != null) {
                searchFactory.getIndexReaderAccessor().close(reader);
            }
            // Runs on every path, including the early return after a parse failure.
            s.close();
        }

        return false;
    }

    /**
     * With phraseHighlight and fieldMatch both on, phrase queries are highlighted only as whole
     * phrases, and terms count only in the field they were queried on. Fragments are ordered by
     * score, and matches are wrapped in the library's colored pre and post tags.
     */
    static FastVectorHighlighter getHighlighter() {
        FragListBuilder fragListBuilder = new SimpleFragListBuilder();
        FragmentsBuilder fragmentBuilder =
                new ScoreOrderFragmentsBuilder(BaseFragmentsBuilder.COLORED_PRE_TAGS,
                        BaseFragmentsBuilder.COLORED_POST_TAGS);
        return new FastVectorHighlighter( true, true, fragListBuilder, fragmentBuilder);
    }

}
