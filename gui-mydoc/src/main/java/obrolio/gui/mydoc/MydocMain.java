/*
 * Runs the main window of the document manager as a JavaFX application, working on notes,
 * documents, ebooks and code entries stored through Hibernate. Startup is a chain of calls posted
 * one after another to the FX thread, each behind a splash update: start reads the configuration,
 * startApp opens the database in default, server or client mode, loadData prepares the managers,
 * the tag tree and the entity list, and initGUI builds the window. The tag tree selection, the tag
 * mode radios and the type check items together decide the search criteria, and loadList sends
 * those to a search worker thread. The worker's results come back through the receiver field,
 * which fills the entity list on the FX thread. Static fields hold the session factory, the paths
 * and the singleton, so the static launch and action methods can be called from other windows.
 */
package obrolio.gui.mydoc;

import com.tulskiy.keymaster.common.HotKey;
import com.tulskiy.keymaster.common.HotKeyListener;
import com.tulskiy.keymaster.common.Provider;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.annotation.ElementType;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.function.Predicate;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.SplitPane;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.input.KeyCombination;
import javafx.scene.layout.BorderPane;
import javafx.scene.paint.Color;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import javax.swing.KeyStroke;

import obrolio.common.gui.ConfigStage;
import obrolio.common.gui.FloatingListStage;
import obrolio.common.gui.FxOptionPane;
import obrolio.common.gui.GUIEvent;
import obrolio.common.gui.GUIListener;
import obrolio.common.gui.LaunchUtils;
import obrolio.common.gui.Splash;
import obrolio.common.gui.entity.EntityList;
import obrolio.common.gui.entity.view.EntityView;
import obrolio.common.gui.tree.Tree;
import obrolio.common.utils.CancelFlagHolder;
import obrolio.common.utils.FileCopyUtil;
import obrolio.common.utils.HashUtil;
import obrolio.common.utils.JDKVersionUtil;
import obrolio.common.utils.LocaleUtil;
import obrolio.common.utils.SingleProcessUtil;
import obrolio.gui.help.LicenseManager;
import obrolio.gui.help.MenuItemFactory;
import obrolio.gui.help.ProductInfo;
import obrolio.gui.mydoc.code.CodeSpecBuilder;
import obrolio.gui.mydoc.code.CodeStage;
import obrolio.gui.mydoc.doc.DocNewStage;
import obrolio.gui.mydoc.doc.DocPropertyEditingStage;
import obrolio.gui.mydoc.doc.DocSpecBuilder;
import obrolio.gui.mydoc.ebook.AuthorSelectionStage;
import obrolio.gui.mydoc.ebook.EbookEditingStage;
import obrolio.gui.mydoc.ebook.EbookNewStage;
import obrolio.gui.mydoc.ebook.EbookSpecBuilder;
import obrolio.gui.mydoc.note.NoteHtmlEditorStage;
import obrolio.gui.mydoc.note.NotePropertyEditingStage;
import obrolio.gui.mydoc.note.NoteSpecBuilder;
import obrolio.hibernate.AsyncListReceiver;
import obrolio.hibernate.HibernateUtil;
import obrolio.logic.ebook.EbookDAO;
import obrolio.logic.mydoc.CodeDAO;
import obrolio.logic.mydoc.ConfigMydoc;
import obrolio.logic.mydoc.DBInit;
import obrolio.logic.mydoc.DayContentChangedEvent;
import obrolio.logic.mydoc.DayContentChangedListener;
import obrolio.logic.mydoc.DocManager;
import obrolio.logic.mydoc.NoteManager;
import obrolio.logic.mydoc.tag.TagManager;
import obrolio.logic.query.MECriteria;
import obrolio.logic.query.SearchWorkerThread;
import obrolio.model.Entity;
import obrolio.model.RelationCollection;
import obrolio.model.common.entity.FileObject;
import obrolio.model.common.entity.Tag;
import obrolio.model.ebook.Author;
import obrolio.model.ebook.Ebook;
import obrolio.model.ebook.EbookAuthor;
import obrolio.model.ebook.EbookFileInfo;
import obrolio.model.ebook.MyComment;
import obrolio.model.ebook.Producer;
import obrolio.model.ebook.Publisher;
import obrolio.model.ebook.Series;
import obrolio.model.hbn.HBAbstractEntity;
import obrolio.model.hbn.SchemaUtil;
import obrolio.model.mydoc.Code;
import obrolio.model.mydoc.Doc;
import obrolio.model.mydoc.Note;
import obrolio.model.mydoc.Snippet;
import obrolio.search.mydoc.DocInterceptor;
import obrolio.search.mydoc.EbookInterceptor;
import obrolio.search.mydoc.FullTextClassBridge;
import obrolio.search.mydoc.NoteInterceptor;
import obrolio.search.mydoc.highlighter.EntityWithExcerpts;
import obrolio.search.mydoc.highlighter.HighlighterStage;
import obrolio.search.mydoc.parser.IndexingReporter;

import org.apache.commons.io.FileUtils;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.h2.tools.Server;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.search.FullTextQuery;
import org.hibernate.search.FullTextSession;
import org.hibernate.search.Search;
import org.hibernate.search.cfg.SearchMapping;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Acts as the application, as the listener for GUI events raised by the tag tree, the entity list,
 * the floating search window and excerpt hits, and as the listener for content changes that may
 * add an item to the visible list.
 */
public class MydocMain extends Application implements GUIListener, DayContentChangedListener {
	/**
	 * Opened once in startApp and shared by every static helper here; each short task opens its
	 * own session from it.
	 */
	static SessionFactory sf;
	static DocManager docMgr;
	static NoteManager noteMgr;
	static TagManager tagMgr;
	/**
	 * These paths are read from the configuration in initConfig, and each is checked there to
	 * exist as a directory before anything else uses it.
	 */
	private static Path pathDoc;
	private static Path pathNote;
	private static Path pathCode;
	private static Path pathTemp;
	private static Path pathTrash;
	private static String dburl;

	private MydocConfigStage configStage;

	/**
	 * Static so followTag can select a node from outside the instance.
	 */
	private static Tree<Tag> tagTree;

	private EntityList entityList;
	private EntityView propList;

	private BorderPane border;
	private BorderPane treeBP;
	private MenuBar menuBar;
	private Label lblStatus;
	private Menu menuView;
	private RadioMenuItem radioShowThis;
	private RadioMenuItem radioShowSub;
	private RadioMenuItem radioShowFav;
	private RadioMenuItem radioShowNoTag;
	private RadioMenuItem radioShowAll;
	private CheckMenuItem cmiShowProp;
	private CheckMenuItem cmiDoc;
	private CheckMenuItem cmiShowFloatingStage;
	private CheckMenuItem cmiNote;
	private CheckMenuItem cmiCode;
	private CheckMenuItem cmiBook;

	private SplitPane splitPaneTreeWithItems;
	private MenuItem addNote;
	private MenuItem addDoc;
	private MenuItem addCode;
	private MenuItem addBook;

	public static Stage primaryStage;

	private SplitPane splitPaneListAndProp;
	private ScrollPane propListScrollPane;

	/**
	 * key is the ID of the entity for a opening (popped up) stage
	 */
	private static HashMap<Long, Stage> entityIdToStage = new HashMap<Long, Stage>();

	/**
	 * Open editing forms that show tags; a tag tree change marks each one invalid through
	 * dispatch. addDoc adds to it and releaseTagGUIController removes from it.
	 */
	private static Set<TagGUIController> tagGUISet = new HashSet<TagGUIController>();
	
	private SameMD5EntityDialog sameFileDialog;

	/**
	 * Created in initGUI; both the main list loads and submitSearch queue their criteria on this
	 * thread.
	 */
	private static SearchWorkerThread searchThread;

	/**
	 * The floating quick-search window, toggled by the Ctrl+Alt+O global hot key and by the View
	 * menu item.
	 */
	private static FloatingListStage floatingSearchStage;

	private MenuItem mOpen;
	private MenuItem mShowProperty;
	private MenuItem mNoteCopyContent;
	private CheckMenuItem mFavourite;
	private MenuItem mDelete;

	private ProductInfo productInfo;

	private Provider provider;

	private static final Logger logger = LoggerFactory.getLogger(MydocMain.class);

	/**
	 * The H2 TCP server, started only in server mode; exit stops it when it is not null.
	 */
	private static Server serverDB;
	private static ServerSocket socketServer;
	private static Socket socketClient;

	private static ClientThread clientThread;
	private static ServerThread serverThread;

	/**
	 * Written by the background task in addBook and read by that task's success handler on the FX
	 * thread.
	 */
	private List<Ebook> existingEbooks;
	
	/**
	 * Tags read by cacheEntityTags before a delete; updateMainList uses them in Delete mode.
	 */
	private Tag[] cachedTags;

	private StatusBarInfo statusBarInfo;

	public static ResourceBundle rb;

	/**
	 * When true, initGUI sets up the full-text highlighter window.
	 */
	public static boolean isIndexEnabled = true;

	/**
	 * Starts as Exact, which matches the radio item selected first in the View menu; changed only
	 * through updateTagMode.
	 */
	static TagMode tagMode = TagMode.Exact;

	/**
	 * Volatile because getPotentialTargets reads them when building criteria, while the check item
	 * listeners on the FX thread write them.
	 */
	static volatile boolean listDoc, listNote, listCode, listBook;

	/**
	 * The tag last selected in the tree; stays null until a tag is selected, and the Exact and Sub
	 * modes load nothing while it is null.
	 */
	private Tag currTag;

	public static ConfigMydoc conf;
	/**
	 * Values compared against the configured mode in startApp and launchNote.
	 */
	public static final String MODE_DEFAULT = "default";
	public static final String MODE_SERVER = "server";
	public static final String MODE_CLIENT = "client";

	/**
	 * Set only when no configuration file exists yet; loadData then fills the new database through
	 * DBInit instead of loading the tag manager.
	 */
	private static boolean firstRun = false;

	/**
	 * Set at the start of start(), so the static methods that go through it work only once the
	 * application has started.
	 */
	private static MydocMain mydocMain;

	public static MydocMain getInstance() {
		return mydocMain;
	}

	/**
	 * Loads the configuration, or on first run asks for it in a blocking dialog and saves it, then
	 * reads every working path and stops the process if one is unusable.
	 */
	public static void initConfig() {
		conf = ConfigMydoc.initInstance();
		// No configuration file means first run: the dialog sets the values, so the locale is not
		// configured before the bundle is loaded.
		if (!conf.exists()) {
			firstRun = true;

			// The bundle is loaded here because the dialog title below needs it and rb is still
			// null at this point.
			rb = ResourceBundle.getBundle("properties.gui-mydoc");

			ConfigStage<ConfigMydoc> cs = new ConfigStage<ConfigMydoc>(conf, rb.getString("CONFIG_MYDOC"),
				ResourceBundle.getBundle("properties.config-mydoc"));
			// Blocks until the user closes the configuration dialog; an error message left by it
			// ends the process with status 0.
			cs.showAndWait();
			if (cs.getErrorMessage() != null) {
				Alert alert = new Alert(Alert.AlertType.ERROR, cs.getErrorMessage());
				alert.showAndWait();
				System.exit(0);
			}
			// Written only after the dialog succeeded, so the next start takes the else branch.
			conf.writeToFile();

			// copy help files
			ConfigStage.copyHelp("mydoc");
		} else {
			// The locale is set before the bundle is loaded, so the bundle follows the configured
			// language.
			LocaleUtil.configLocale(conf.getLanguage());

			rb = ResourceBundle.getBundle("properties.gui-mydoc");
		}

		// Each key names a configuration node holding a folder; getAsPath turns its value into a
		// Path.
		pathDoc = conf.getAsPath("/obrolio/mydoc/doc/path");
		pathTrash = conf.getAsPath("/obrolio/mydoc/trash/path");
		pathNote = conf.getAsPath("/obrolio/mydoc/note/path");
		pathTemp = conf.getAsPath("/obrolio/mydoc/temp/path");
		pathCode = conf.getAsPath("/obrolio/mydoc/code/path");

		Path pathBook = conf.getAsPath("/obrolio/mydoc/bookshelf/path");
		Path pathLuceneCache = conf.getAsPath("/obrolio/mydoc/lucene/path");
		dburl = conf.getDBURL();

		logger.warn("DB url:" + dburl);
		logger.warn("Doc path: " + pathDoc);
		logger.warn("Note path: " + pathNote);
		logger.warn("Bookshelf path: " + pathBook);
		logger.warn("Code path: " + pathCode);
		logger.warn("Lucene cache path: " + pathLuceneCache);
		logger.warn("Trash path: " + pathTrash);
		logger.warn("Temp path: " + pathTemp);

		// Every one of the seven folders must exist and be a directory; the first that fails is
		// logged and the process exits with status -1.
		Path[] paths = new Path[] { pathDoc, pathNote, pathBook, pathCode, pathLuceneCache, pathTrash, pathTemp };
		for (Path p : paths) {
			if (!Files.exists(p) || !Files.isDirectory(p)) {
				logger.error("Path " + p + " invalid.");
				System.exit(-1);
			}
		}
	}

	/**
	 * Start Mydoc.
	 *
	 * @param args
	 */
	public static void main(String[] args) {
		// Exits unless the running JDK meets the version given by the two numbers.
		JDKVersionUtil.versionCheckOrExit(8, 45);
		// Allows only one running process under the name "mydoc"; a second start exits here.
		SingleProcessUtil.acquireOrExit("mydoc");

		// Hands control to JavaFX, which creates the instance and calls start on the FX thread.
		Application.launch(args);
	}

	/**
	 * Adds the changed Doc or Note to the list when one of its tags fits the current tag mode; Tag
	 * changes leave the list alone, and a Note is ignored while notes are hidden by the type
	 * filter.
	 */
	@Override
	public void changed(DayContentChangedEvent event) {
		Object src = event.getSource();

		Tag[] tags = null;
		if (src instanceof Doc) {
			tags = ((Doc) src).getTags();
		} else if (src instanceof Note) {
			if (!listNote)
				return;

			tags = ((Note) src).getTags();
		} else if (src instanceof Tag) {
			// when tag changed, don't refresh list
			return;
		}

		// One matching tag is enough; the loop stops at the first tag for which addWhenTagged says
		// yes.
		boolean toBeAdded = false;
		if (tags != null) {
			for (Tag tag : tags) {
				if (addWhenTagged(tag)) {
					toBeAdded = true;
					break;
				}
			}
		} else {
			// A source with no tags array, or of a type neither Doc nor Note, is tested as
			// untagged.
			toBeAdded = addWhenTagged(null);
		}

		// The source is cast to Entity here, so only entity sources reach this point with a valid
		// add.
		if (toBeAdded)
			entityList.itemAdd((Entity) src);
	}

	/**
	 * Shuts the application down after a confirmation; cancelling the dialog returns and keeps
	 * everything running.
	 */
	private void exit() {
		Alert alert = new Alert(Alert.AlertType.CONFIRMATION, rb.getString("CONFIRM_QUIT"));
		alert.showAndWait();
		// Any result other than OK, including closing the dialog, keeps the application open.
		if (alert.getResult() != ButtonType.OK)
			return;

		// The session factory is closed first, then the hot key provider, the H2 server and the
		// sockets; closing the server socket makes the blocked accept in startServer throw, and
		// that handler returns on a closed socket.
		sf.close();
		provider.reset();
		provider.stop();
		if (serverDB != null) {
			serverDB.stop();
		}
		if (socketClient != null && !socketClient.isClosed()) {
			try {
				socketClient.close();
			} catch (IOException ex) {
				logger.error("", ex);
			}
		}

		if (socketServer != null && !socketServer.isClosed()) {
			try {
				socketServer.close();
			} catch (IOException ex) {
				logger.error("", ex);
			}
		}

		System.exit(0);
	}

	private Splash splash;

	/**
	 * Runs on the FX thread; it only reads the configuration and shows the splash, and posts the
	 * heavy startup to later pulses.
	 */
	@Override
	public void start(Stage stage) {
		// The singleton must be set before anything that calls getInstance or the static helpers.
		mydocMain = this;
		primaryStage = stage;

		productInfo = new ProductInfo("mydoc");

		// Must run before the splash text is read, because rb is loaded inside initConfig.
		initConfig();

		// init license manager
		LicenseManager.initLicenseManager(productInfo);

		splash = new Splash(new Image(MydocMain.class.getResourceAsStream("/splash.png")));
		splash.updateProgress(rb.getString("SPLASH_OPEN_DB"), 0.1);

		// Posting the next step lets the FX thread process the splash update before the database
		// is opened.
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				startApp();
			}
		});
	}

	/**
	 * Opens the session factory according to the configured mode, then posts loadData; any
	 * Hibernate or schema error exits the process with status -1.
	 */
	private void startApp() {
		@SuppressWarnings("unchecked")
		Class<? extends Entity>[] CLASS_ARRAY = new Class[] { Tag.class, Note.class, Doc.class, Code.class, Snippet.class,
			Author.class, Ebook.class, EbookAuthor.class, EbookFileInfo.class, FileObject.class, MyComment.class,
			Producer.class, Publisher.class, Series.class };

		// The mode string is compared against the three constants; no other value is handled by
		// this switch.
		switch (conf.getMode()) {
			case MODE_DEFAULT:
				logger.debug("Starting in default mode");
				try {
					HashMap<String, Object> propertyMap = new HashMap<String, Object>();
					// Full-text mapping and the index folder are passed only in default mode;
					// server and client modes connect without them.
					propertyMap.put("hibernate.search.model_mapping", configSearchMapping());
					propertyMap.put("hibernate.search.default.indexBase",
						conf.getAsPath("/obrolio/mydoc/lucene/path").toAbsolutePath().toString());

					// Creates the database at dburl if it does not exist yet, otherwise opens it,
					// with the listed entity classes mapped.
					sf = HibernateUtil.getExistingOrCreateDBSessionFactory("hbn.mydoc.xml", dburl, CLASS_ARRAY, propertyMap);
				} catch (HibernateException ex) {
					logger.error("default mode HibnerateException", ex);
					System.exit(-1);
				} catch (SchemaUtil.SchemaUnmatchedException ex) {
					logger.error("default mode schema verfication error", ex);
					System.exit(-1);
				}

				logger.warn("Started in default mode");

				break;
			case MODE_SERVER:
				logger.debug("Starting in server mode");

				try {
					// Starts an H2 TCP server that accepts connections from other hosts;
					// "-tcpAllowOthers" lifts H2's default limit to local connections.
					serverDB = Server.createTcpServer("-tcp", "-tcpAllowOthers").start();
				} catch (SQLException ex) {
					logger.error("", ex);
					System.exit(-1);
				}

				// The server instance itself connects through its own TCP server at port 9092, so
				// local and remote users go through the same server.
				String jdbc = "jdbc:h2:tcp://localhost:9092/" + conf.getDBURL();

				try {
					sf = HibernateUtil.connectSessionFactory("hbn.mydoc.xml", jdbc, CLASS_ARRAY);
				} catch (HibernateException ex) {
					logger.error("server mode HibnerateException", ex);
					System.exit(-1);
				} catch (SchemaUtil.SchemaUnmatchedException ex) {
					logger.error("server mode schema verfication error", ex);
					System.exit(-1);
				}

				// create socket
				Thread thSock = new Thread(new Runnable() {
					@Override
					public void run() {
						startServer();
					}
				});
				// The accept loop blocks, so it runs on its own thread instead of the FX thread.
				thSock.start();

				logger.warn("Started in server mode");

				break;
			case MODE_CLIENT:
				// Client mode asks the server for the database name and connects to it; see
				// startClient.
				startClient(CLASS_ARRAY);
				break;
		}

		splash.updateProgress(rb.getString("SPLASH_LOADING_DATA"), 0.5);

		// loadData needs the session factory, so it is posted only after the switch has set sf.
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				loadData();
			}
		});
	}

	/**
	 * Prepares the managers and the widgets that initGUI lays out; must run after sf is set.
	 */
	private void loadData() {
		// A new database is filled by DBInit; an existing one only needs the tag manager loaded,
		// which TagManager.getInstance below relies on.
		if (firstRun)
			DBInit.init(sf);
		else
			TagManager.init(sf);

		// Reloads tags from the database so the tree built below starts from stored data.
		tagMgr = TagManager.getInstance();
		tagMgr.reload();

		docMgr = DocManager.getInstance(sf);
		noteMgr = NoteManager.getInstance(sf);

		configStage = new MydocConfigStage();
		sameFileDialog = SameMD5EntityDialog.getInstance();
		
		// prepare stage title
		if (System.getProperty("fakeversion") != null) {
			// A "fakeversion" system property overrides the window title; otherwise the product
			// title is used.
			primaryStage.setTitle("ME-Mydoc " + System.getProperty("fakeversion"));
		} else {
			primaryStage.setTitle(productInfo.getTitle());
		}

		initMenu();

		statusBarInfo = StatusBarInfo.getInstance();
		// The tree and list report their events back to this object through dispatch.
		tagTree = new Tree<>(tagMgr, this);
		tagTree.enableContextMenu();
		entityList = new EntityList(this, EntityListCell.class);
		entityList.enableContextMenu();

		splash.updateProgress(rb.getString("SPLASH_INIT_UI"), 0.8);

		// Posted once more so the splash text change can show before the layout is built.
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				initGUI();
			}
		});
	}

	/**
	 * Builds the scene, the floating search window and the search worker, loads the first list,
	 * registers global hot keys and finally swaps the splash for the main window.
	 */
	private void initGUI() {
		initLayout();

		Scene scene = new Scene(border, 650, 500);
		scene.setFill(Color.LIGHTGRAY);
		primaryStage.setScene(scene);
		// The close button goes through the exit confirmation, and the event is consumed so a
		// cancelled exit leaves the window open.
		primaryStage.setOnCloseRequest(new EventHandler<WindowEvent>() {
			public void handle(WindowEvent we) {
				exit();
				we.consume();
			}
		});
		primaryStage.getIcons().add(ImageFactory.IMG_STAGE_MAIN);

		// Handles events from the quick-search input: hide closes the floating window, a double
		// action opens the entity, and the default control action opens its property window.
		QueryInput queryInput = new QueryInput(new GUIListener() {
			@Override
			public Object dispatch(GUIEvent e) {
				switch (e.getEventName()) {
					case "QueryInput_hide":
						hideFloatingSearchStage();
						break;
					case "QueryInput_double":
						Entity entity = (Entity) e.getValue();
						actionOpen(entity);
						break;
					case "QueryInput_default_control":
						entity = (Entity) e.getValue();
						launchPropertyStage(entity);
						break;
				}

				return null;
			}
		});

		// floating stage
		floatingSearchStage = new FloatingListStage(this, queryInput.getInputPane());

		queryInput.setOwnerStage(floatingSearchStage);
		floatingSearchStage.getIcons().add(ImageFactory.IMG_STAGE_SEARCH);

		// The search worker must exist before refreshList below, because loadList queues its
		// criteria on it.
		searchThread = new SearchWorkerThread(sf);

		// Loads the starting list; with the Exact mode and no tag selected yet, loadList returns
		// without a query.
		refreshList();

		initGlobalHotKeys();
		// The highlighter is initialised with the same session factory and search worker as the
		// main list.
		if (isIndexEnabled) {
			HighlighterStage.init(sf, searchThread, this);
			HighlighterStage.getInstance();
		}

		splash.hide();
		splash = null;

		primaryStage.show();
		// The floating search window opens together with the main window; its View check item
		// starts selected to match.
		floatingSearchStage.show();

		LicenseManager.confirmExpiredDialogNoLimited();
	}

	private void hideFloatingSearchStage() {
		floatingSearchStage.hide();
	}

	/**
	 * Builds the Hibernate Search mapping for the three indexed types; each uses the full-text
	 * class bridge under its own name, its own interceptor, and getId as the document id field
	 * "id".
	 */
	private SearchMapping configSearchMapping() {
		SearchMapping mapping = new SearchMapping();

		// The same chain is repeated for Note, Ebook and Doc, differing only in the bridge name
		// and interceptor class.
		mapping.entity(Note.class).classBridge(FullTextClassBridge.class).name("_note").indexed()
			.interceptor(NoteInterceptor.class).property("getId", ElementType.METHOD).documentId().name("id");

		mapping.entity(Ebook.class).classBridge(FullTextClassBridge.class).name("_ebook").indexed()
			.interceptor(EbookInterceptor.class).property("getId", ElementType.METHOD).documentId().name("id");

		mapping.entity(Doc.class).classBridge(FullTextClassBridge.class).name("_doc").indexed()
			.interceptor(DocInterceptor.class).property("getId", ElementType.METHOD).documentId().name("id");

		return mapping;
	}

	/**
	 * Init the global hot key, for quick access or new entity creation.
	 * <table border="1">
	 * <tr><td>ctrl + alt + O</td><td>show/hide floating search window</td></tr>
	 * <tr><td>ctrl + alt + N</td><td>create a new note</td></tr>
	 * </table>
	 *
	 */
	private void initGlobalHotKeys() {
		// The provider is stored so exit can reset and stop it.
		provider = Provider.getCurrentProvider(false);

		// Cycles the floating window: hidden shows it, shown but unfocused brings it to front,
		// shown and focused hides it.
		HotKeyListener listenerFloatingWin = new HotKeyListener() {
			@Override
			public void onHotKey(HotKey hotKey) {
				// Hot key callbacks arrive off the FX thread, so the window work is posted to it.
				Platform.runLater(new Runnable() {
					@Override
					public void run() {
						if (floatingSearchStage.isShowing()) {
							if (floatingSearchStage.isFocused()) {
								floatingSearchStage.hide();
							} else {
								floatingSearchStage.toFront();
							}
						} else {
							floatingSearchStage.show();
						}
					}
				});
			}
		};

		HotKeyListener listenerNewNote = new HotKeyListener() {
			@Override
			public void onHotKey(HotKey hotKey) {
				Platform.runLater(new Runnable() {
					@Override
					public void run() {
						addNote();
					}
				});
			}
		};

		// Clears any earlier registrations before the two keys are registered.
		provider.reset();
		provider.register(KeyStroke.getKeyStroke("ctrl alt O"), listenerFloatingWin);
		provider.register(KeyStroke.getKeyStroke("ctrl alt N"), listenerNewNote);
	}

	/**
	 * Indexes notes, docs and ebooks on a background task while a progress window shows progress
	 * and offers cancel; with indexMissing true, docs and ebooks already present in the index are
	 * skipped.
	 */
	private void buildIndex(final boolean indexMissing) {
		final CancelFlagHolder cancelFlag = new CancelFlagHolder();
		final IndexingProgressStage progressStage = new IndexingProgressStage(primaryStage);
		progressStage.setCancelFlagHolder(cancelFlag);

		// Called by the class bridge while a single entity is indexed; the fraction is current
		// over total, so page 3 of 12 shows 0.25.
		final IndexingReporter reporter = new IndexingReporter() {
			@Override
			public void progress(final int current, final int total) {
				Platform.runLater(new Runnable() {
					@Override
					public void run() {
						progressStage.updateProgress(String.format(rb.getString("PROGRESS_PAGE"), current, total),
							(double) current / (double) total);
					}
				});
			}
		};

		// The task returns true once the worker finishes or is cancelled; the progress window is
		// hidden only in the success handler.
		Task<Boolean> task = new Task<Boolean>() {
			@Override
			protected Boolean call() throws Exception {
				// The reporter is stored in a static field of the bridge, so concurrent index
				// builds would share it.
				FullTextClassBridge.reporter = reporter;
				workerBuildIndex(indexMissing, progressStage, cancelFlag);
				return true;
			}
		};
		task.setOnSucceeded(new EventHandler<WorkerStateEvent>() {
			@Override
			public void handle(WorkerStateEvent t) {
				progressStage.hide();
			}
		});
		new Thread(task).start();
	}

	/**
	 * Counts all three types for the progress total, then loads every Note, Doc and Ebook and
	 * indexes them one by one, each in its own transaction, checking the cancel flag before each
	 * entity.
	 */
	private void workerBuildIndex(final boolean indexMissing, final IndexingProgressStage progressStage,
		final CancelFlagHolder cancelFlag) {

		Session s = sf.openSession();

		// The three counts are summed, so 10 ebooks, 5 notes and 3 docs give a total of 18.
		int total = 0;
		String queryStr = "select count(entity) from Ebook entity";
		Query query = s.createQuery(queryStr);
		total += Integer.parseInt(query.list().get(0).toString());

		queryStr = "select count(entity) from Note entity";
		query = s.createQuery(queryStr);
		total += Integer.parseInt(query.list().get(0).toString());

		queryStr = "select count(entity) from Doc entity";
		query = s.createQuery(queryStr);
		total += Integer.parseInt(query.list().get(0).toString());

		// A final copy is needed because the value is captured by the posted runnable.
		final int finalTotal = total;
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				progressStage.setTotalEntities(finalTotal);
			}
		});

		FullTextSession fullTextSession = Search.getFullTextSession(s);
		try {
			// Notes come first, then docs, then ebooks; the order is only what the progress window
			// shows.
			Class<?>[] classes = new Class<?>[] { Note.class, Doc.class, Ebook.class };
			for (Class<?> cls : classes) {
				List<Entity> resultList = fullTextSession.createCriteria(cls).list();
				for (final Entity entity : resultList) {
					// Cancelling returns at the next entity; the finally block still closes the
					// full-text session.
					if (cancelFlag.get()) {
						return;
					}

					boolean indexDatabaseItem = true;

					// Notes are indexed again in both modes; only docs and ebooks are looked up in
					// the index first.
					if (!cls.equals(Note.class) && indexMissing) {
						QueryParser parser = new QueryParser("classtype",
							fullTextSession.getSearchFactory().getAnalyzer(cls));

						org.apache.lucene.search.Query luceneQuery = null;
						try {
							// For a Doc with id 42 the parsed text is "Doc AND id:42", where the
							// bare word searches the default "classtype" field; any hit means the
							// entity is already indexed and is skipped.
							luceneQuery = parser.parse(String.format("%s AND %s:%s", cls.getSimpleName(),
								"id", entity.getId().toString()));

							// wrap Lucene query in a org.hibernate.Query
							FullTextQuery fullTextQuery = fullTextSession.createFullTextQuery(luceneQuery);

							// execute search
							if (!fullTextQuery.list().isEmpty())
								indexDatabaseItem = false;

						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					// A failed index call is logged and rolled back, and the loop goes on with the
					// next entity.
					if (indexDatabaseItem) {
						Transaction tx = fullTextSession.beginTransaction();
						try {
							fullTextSession.index(entity);
							tx.commit();
						} catch (Exception ex) {
							logger.error("", ex);

							tx.rollback();
						}
					}

					// The progress step counts every entity, whether indexed or skipped, so the
					// count reaches the total computed above.
					Platform.runLater(new Runnable() {
						@Override
						public void run() {
							progressStage.updateTotalProgress(entity.toString());
						}
					});
				}
			}
		} finally {
			fullTextSession.close();
		}
	}

	/**
	 * Listens on port 4445 and starts a ServerThread for each accepted client; runs until the
	 * socket is closed or fails.
	 */
	private static void startServer() {
		int portNumber = 4445;
		boolean listening = true;

		try {
			socketServer = new ServerSocket(portNumber);

			// The flag is never cleared here, so the loop ends only through an exception from
			// accept.
			while (listening) {
				serverThread = new ServerThread(socketServer.accept());
				serverThread.start();
			}
		} catch (IOException e) {
			// A closed socket means exit closed it, and the thread simply ends; any other I/O
			// failure exits the process.
			if (socketServer != null && socketServer.isClosed())
				return; // closed by exit()
			logger.error("", e);
			System.err.println("Could not listen on port " + portNumber);
			System.exit(-1);
		}
	}

	/**
	 * Connects to the server on port 4445, reads the database name it sends, opens the session
	 * factory on the server's H2 TCP port and then answers "ok".
	 */
	private static void startClient(Class<? extends Entity>[] CLASS_ARRAY) {
		logger.debug("Starting in client mode");

		String hostName = conf.getClientConfig();
		int portNumber = 4445;

		try {
			socketClient = new Socket(hostName, portNumber);

			DataOutputStream out = new DataOutputStream(socketClient.getOutputStream());
			DataInputStream in = new DataInputStream(socketClient.getInputStream());

			// The server sends the database name first; readUTF blocks until it arrives.
			String dbName = in.readUTF();// read name of H2 database from server
			System.out.println("Server: " + dbName);

			// The database is reached on the same host as the socket, at port 9092.
			String jdbc = "jdbc:h2:tcp://" + hostName + ":9092/" + dbName;
			try {
				sf = HibernateUtil.connectSessionFactory("hbn.mydoc.xml", jdbc, CLASS_ARRAY);
			} catch (HibernateException ex) {
				logger.error("client mode HibnerateException", ex);
				System.exit(-1);
			} catch (SchemaUtil.SchemaUnmatchedException ex) {
				logger.error("client mode schema verfication error", ex);
				System.exit(-1);
			}

			logger.warn("Started in client mode");

			// The reply is sent only after the session factory is open; a Hibernate or schema
			// failure exits before it.
			out.writeUTF("ok");

			// Keeps both streams for later note loading; launchNote hands notes to this thread in
			// client mode.
			clientThread = new ClientThread(out, in, new ClientLoadingNoteRunnable());
		} catch (UnknownHostException e) {
			System.err.println("Don't know about host " + hostName);
			System.exit(1);
		} catch (IOException e) {
			System.err.println("Couldn't get I/O for the connection to " + hostName);
			logger.error("", e);
			System.exit(1);
		}
	}

	/**
	 * Arranges the tag tree on the left and, on the right, the entity list above the property
	 * view; entityList and tagTree must already exist from loadData.
	 */
	private void initLayout() {
		// prepare list & view
		propList = new EntityView();

		// Each builder adds the view layout for its own entity type to the same property view.
		DocSpecBuilder.buildDocViewSpec(propList);
		NoteSpecBuilder.buildNoteViewSpec(propList);
		CodeSpecBuilder.buildCodeViewSpec(propList);
		EbookSpecBuilder.buildEbookSpec(propList);

		propList.setCollapsible(false);
		propList.enableDisplayEntityToString(true);

		splitPaneListAndProp = new SplitPane();
		splitPaneListAndProp.setOrientation(Orientation.VERTICAL);

		propListScrollPane = new ScrollPane();
		propListScrollPane.setFitToWidth(true);
		propListScrollPane.setContent(propList);

		splitPaneListAndProp.getItems().addAll(entityList, propListScrollPane);

		// split pane (tree - list)
		splitPaneTreeWithItems = new SplitPane();
		splitPaneTreeWithItems.setOrientation(Orientation.HORIZONTAL);

		treeBP = new BorderPane();
		treeBP.setCenter(tagTree);
		// The tree pane keeps its width when the window is resized; only the list side grows.
		SplitPane.setResizableWithParent(treeBP, false);
		splitPaneTreeWithItems.setDividerPositions(0.3);

		border = new BorderPane();
		border.setTop(menuBar);
		border.setCenter(splitPaneTreeWithItems);

		// The status label is written by loadList and by the receiver's endLoading.
		lblStatus = new Label("");
		border.setBottom(lblStatus);

		tagTree.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
		splitPaneTreeWithItems.getItems().addAll(treeBP, splitPaneListAndProp);

		// reset the modified split pane
		splitPaneTreeWithItems.setDividerPositions(0.3);

		// switch to a modified central
		border.getChildren().remove(splitPaneListAndProp);
		border.setCenter(splitPaneTreeWithItems);
	}

	/**
	 * Builds the File, View, Action, Edit and Help menus; menuBar must exist before initLayout
	 * places it.
	 */
	private void initMenu() {
		menuBar = new MenuBar();
		Menu menuFile = new Menu(rb.getString("MENU_FILE"));
		menuFile.setMnemonicParsing(true);
		menuView = new Menu(rb.getString("MENU_VIEW"));
		menuView.setMnemonicParsing(true);
		Menu menuEdit = new Menu(rb.getString("MENU_EDIT"));
		menuEdit.setMnemonicParsing(true);

		Menu menuAction = new Menu(rb.getString("MENU_ACTION"));
		menuAction.setMnemonicParsing(true);
		// The Action items depend on the current selection, so they are enabled and disabled each
		// time the menu opens.
		menuAction.setOnShowing(t -> adjustTargetMenu());

		Menu menuHelp = MenuItemFactory.createMenu(productInfo);
		menuHelp.setMnemonicParsing(true);

		menuBar.getMenus().addAll(menuFile, menuView, menuAction, menuEdit, menuHelp);

		addDoc = new MenuItem(rb.getString("MENU_ADD_DOC"));
		addDoc.setMnemonicParsing(true);
		// Ctrl+Alt+N on addNote works inside the window only; the global hot key with the same
		// keys also reaches addNote from outside.
		addDoc.setAccelerator(KeyCombination.keyCombination("Ctrl+Alt+D"));
		addDoc.setOnAction(t -> addDoc());
		addNote = new MenuItem(rb.getString("MENU_ADD_NOTE"));
		addNote.setMnemonicParsing(true);
		addNote.setAccelerator(KeyCombination.keyCombination("Ctrl+Alt+N"));
		addNote.setOnAction(t -> addNote());
		addCode = new MenuItem(rb.getString("MENU_ADD_CODE"));
		addCode.setMnemonicParsing(true);
		addCode.setAccelerator(KeyCombination.keyCombination("Ctrl+Alt+C"));
		addCode.setOnAction(t -> addCode());
		addBook = new MenuItem(rb.getString("MENU_ADD_BOOK"));
		addBook.setMnemonicParsing(true);
		addBook.setAccelerator(KeyCombination.keyCombination("Ctrl+Alt+B"));
		// Shows a file chooser; cancelling it returns null and nothing is added.
		addBook.setOnAction(t -> {
			FileChooser fileChooser = new FileChooser();
			File file = fileChooser.showOpenDialog(primaryStage);
			if (file == null) {
				return;
			}

			addBook(file);
		});

		MenuItem mConfig = new MenuItem(rb.getString("MENU_OPTION"));
		mConfig.setMnemonicParsing(true);
		// display blocks until the options window closes; then each changed setting gets its
		// follow-up: a list reload, a restart notice, or the index prompt.
		mConfig.setOnAction(t -> {
			configStage.display();
			if (configStage.getShowHiddenChanged()) {
				refreshList();
			}
			if (configStage.getLanguageChanged()) {
				// prompt
				Alert alert = new Alert(Alert.AlertType.WARNING, rb.getString("NEED_TO_RESTART"));
				alert.showAndWait();
			}
			if (configStage.getIndexingEnabled()) {
				confirmIndex();
			}
		});

		// mode stage
		MenuItem mMode = new MenuItem(rb.getString("MENU_MODE"));
		mMode.setMnemonicParsing(true);
		// A changed mode needs a restart, so exit is called after the notice; the exit
		// confirmation can still cancel it.
		mMode.setOnAction(t -> {
			ModeConfigStage modeStage = new ModeConfigStage();
			modeStage.display();
			if (modeStage.getIsModified()) {
				Alert alert = new Alert(Alert.AlertType.WARNING, rb.getString("RESTART"));
				alert.showAndWait();
				exit();
			}
		});

		// reindex
		MenuItem mReindex = new MenuItem(rb.getString("MENU_REINDEX"));
		mReindex.setMnemonicParsing(true);
		mReindex.setOnAction(t -> {
			confirmIndex();
		});

		// exit
		MenuItem exit = new MenuItem(rb.getString("MENU_EXIT"));
		exit.setMnemonicParsing(true);
		exit.setAccelerator(KeyCombination.keyCombination("Ctrl+Shift+X"));
		exit.setOnAction(t -> exit());

		// menu view
		ToggleGroup groupCondition = new ToggleGroup();
		radioShowThis = new RadioMenuItem(rb.getString("MENU_SHOW_TAG"));
		radioShowThis.setSelected(true);
		radioShowThis.setOnAction(e -> updateTagMode(TagMode.Exact));
		radioShowThis.setToggleGroup(groupCondition);
		radioShowSub = new RadioMenuItem(rb.getString("MENU_SHOW_SUBS"));
		radioShowSub.setOnAction(e -> updateTagMode(TagMode.Sub));
		radioShowSub.setToggleGroup(groupCondition);
		radioShowFav = new RadioMenuItem(rb.getString("MENU_SHOW_FAV"));
		radioShowFav.setOnAction(e -> updateTagMode(TagMode.FAVOURITE));
		radioShowFav.setToggleGroup(groupCondition);
		radioShowNoTag = new RadioMenuItem(rb.getString("MENU_SHOW_NO_TAG"));
		radioShowNoTag.setOnAction(e -> updateTagMode(TagMode.None));
		radioShowNoTag.setToggleGroup(groupCondition);
		radioShowAll = new RadioMenuItem(rb.getString("MENU_SHOW_ALL"));
		radioShowAll.setOnAction(e -> updateTagMode(TagMode.ALL));
		radioShowAll.setToggleGroup(groupCondition);

		// Each type check item sets its flag and reloads the list, so getPotentialTargets reads
		// the new flag on the next query.
		cmiDoc = new CheckMenuItem(rb.getString("DOC"));
		cmiDoc.setSelected(true);
		cmiDoc.selectedProperty().addListener(new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue ov, Boolean old_val, Boolean new_val) {
				listDoc = new_val;
				refreshList();
			}
		});
		cmiNote = new CheckMenuItem(rb.getString("NOTE"));
		cmiNote.setSelected(true);
		cmiNote.selectedProperty().addListener(new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue ov, Boolean old_val, Boolean new_val) {
				listNote = new_val;
				refreshList();
			}
		});
		cmiBook = new CheckMenuItem(rb.getString("BOOK"));
		cmiBook.setSelected(true);
		cmiBook.selectedProperty().addListener(new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue ov, Boolean old_val, Boolean new_val) {
				listBook = new_val;
				refreshList();
			}
		});
		cmiCode = new CheckMenuItem(rb.getString("CODE"));
		cmiCode.setSelected(true);
		cmiCode.selectedProperty().addListener(new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue ov, Boolean old_val, Boolean new_val) {
				listCode = new_val;
				refreshList();
			}
		});

		// setSelected(true) above ran before the listeners were added, so no listener fired; the
		// flags are set here to match the checked items.
		listNote = true;
		listDoc = true;
		listCode = true;
		listBook = true;

		cmiShowProp = new CheckMenuItem(rb.getString("PROPERTY"));
		cmiShowProp.setMnemonicParsing(true);
		cmiShowProp.setSelected(true);
		// Hiding the property view removes its scroll pane from the split pane; showing adds it
		// back at the end.
		cmiShowProp.selectedProperty().addListener(new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue ov, Boolean old_val, Boolean new_val) {
				if (new_val) {
					splitPaneListAndProp.getItems().add(propListScrollPane);
				} else {
					splitPaneListAndProp.getItems().remove(propListScrollPane);
				}
			}
		});

		cmiShowFloatingStage = new CheckMenuItem(rb.getString("FLOATING_WINDOW"));
		cmiShowFloatingStage.setMnemonicParsing(true);
		cmiShowFloatingStage.setSelected(true);
		cmiShowFloatingStage.selectedProperty().addListener(new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue ov, Boolean old_val, Boolean new_val) {
				if (new_val) {
					floatingSearchStage.show();
				} else {
					floatingSearchStage.hide();
				}
			}
		});

		final CheckMenuItem cmiShowFullTextStage = new CheckMenuItem(rb.getString("MENU_SHOW_FULLTEXT_WINDOW"));
		cmiShowFullTextStage.setMnemonicParsing(true);
		cmiShowFullTextStage.setSelected(true);
		cmiShowFullTextStage.selectedProperty().addListener(new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue ov, Boolean old_val, Boolean new_val) {
				if (new_val) {
					HighlighterStage.getInstance().show();
				} else {
					HighlighterStage.getInstance().hide();
				}
			}
		});

		// Publisher Stage
		MenuItem mPublishers = new MenuItem(rb.getString("PUBLISHERS"));
		mPublishers.setMnemonicParsing(true);
		mPublishers.setOnAction(t -> {
			// The publisher window gets a fresh session, which is not closed here.
			PublisherStage ps = new PublisherStage(sf.openSession());
			ps.showAndWait();
		});

		// Author Stage
		MenuItem mAuthor = new MenuItem(rb.getString("SEARCH_AUTHOR"));
		mAuthor.setMnemonicParsing(true);
		mAuthor.setOnAction(t -> {
			// The author window runs modally, and its session is closed once it closes or throws.
			Session s = sf.openSession();
			try {
				AuthorSelectionStage stage = new AuthorSelectionStage(s);
				stage.showAndWait();
			} catch (Exception ex) {
				logger.error("", ex);
			} finally {
				s.close();
			}
		});

		mOpen = new MenuItem(rb.getString("MENU_OPEN"));
		mOpen.setMnemonicParsing(true);
		mOpen.setOnAction(t -> actionOpen(entityList.getSelectedEntity()));

		mShowProperty = new MenuItem(rb.getString("SHOW_PROP_WINDOW"));
		mShowProperty.setAccelerator(KeyCombination.keyCombination("Ctrl+P"));
		mShowProperty.setMnemonicParsing(true);
		mShowProperty.setOnAction(t -> launchPropertyStage(entityList.getSelectedEntity()));

		mFavourite = new CheckMenuItem(rb.getString("MENU_FAVOURITE"));
		mFavourite.setMnemonicParsing(true);
		mFavourite.setAccelerator(KeyCombination.keyCombination("Ctrl+F"));
		mFavourite.setOnAction(t -> actionFavourite(entityList.getSelectedEntity()));

		mDelete = new MenuItem(rb.getString("MENU_DELETE"));
		mDelete.setMnemonicParsing(true);
		mDelete.setOnAction(t -> actionDelete(entityList.getSelectedEntity()));

		mNoteCopyContent = new MenuItem(rb.getString("COPY_CONTENT"));
		mNoteCopyContent.setMnemonicParsing(true);
		mNoteCopyContent.setOnAction(t -> {
		});

		// compose menu file
		menuFile.getItems().addAll(addDoc, addNote, addBook, addCode);
		menuFile.getItems().addAll(new SeparatorMenuItem());
		// The mode item is added only when the license manager reports a developer build.
		if (LicenseManager.isDev())
			menuFile.getItems().add(mMode);
		menuFile.getItems().addAll(mReindex, mConfig, new SeparatorMenuItem(), exit);

		// compose menu view
		menuView.getItems().addAll(cmiShowProp, cmiShowFloatingStage, cmiShowFullTextStage);
		// The stage check items follow the real window state each time the menu opens, since hot
		// keys or the windows' own close buttons can change it.
		menuView.setOnShowing(new EventHandler() {
			@Override
			public void handle(Event t) {
				cmiShowFloatingStage.setSelected(floatingSearchStage.isShowing());
				cmiShowFullTextStage.setSelected(HighlighterStage.getInstance().isShowing());
			}
		});

		// menu edit
		menuEdit.getItems().addAll(mPublishers, mAuthor);

		// menu item action
		menuAction.getItems().addAll(mOpen, mShowProperty, mFavourite, new SeparatorMenuItem(), mDelete);
		// The copy-content item is added only in developer builds.
		if (LicenseManager.isDev())
			menuAction.getItems().add(mNoteCopyContent);

		// second half of menu view
		SeparatorMenuItem separatorTagModes = new SeparatorMenuItem();
		SeparatorMenuItem separatorTypes = new SeparatorMenuItem();
		menuView.getItems().addAll(separatorTagModes, radioShowThis, radioShowSub, radioShowFav, radioShowNoTag, radioShowAll,
			separatorTypes, cmiDoc, cmiNote, cmiBook, cmiCode);
	}

	/**
	 * With no selection every Action item is disabled; otherwise open, property, delete and
	 * favourite are set by the selected type, and the favourite check shows the entity's own flag.
	 */
	private void adjustTargetMenu() {
		Entity en = entityList.getSelectedEntity();
		if (en == null) {
			mOpen.setDisable(true);
			mShowProperty.setDisable(true);
			mNoteCopyContent.setDisable(true);
			mDelete.setDisable(true);
			mFavourite.setDisable(true);

			return;
		} else {
			mFavourite.setDisable(false);
		}

		// Only a Note enables copy content; other types disable it.
		if (en instanceof Note) {
			mOpen.setDisable(false);
			mShowProperty.setDisable(false);
			mNoteCopyContent.setDisable(false);
			mDelete.setDisable(false);

			mFavourite.setSelected(((Note) en).isFavourite());
		} else if (en instanceof Doc) {
			mOpen.setDisable(false);
			mShowProperty.setDisable(false);
			mNoteCopyContent.setDisable(true);
			mDelete.setDisable(false);
			mFavourite.setSelected(((Doc) en).isFavourite());
		} else if (en instanceof Ebook) {
			mOpen.setDisable(false);
			mShowProperty.setDisable(false);
			mNoteCopyContent.setDisable(true);
			mDelete.setDisable(false);
			mFavourite.setSelected(((Ebook) en).isFavourite());
		} else if (en instanceof Code) {
			// Code has no open action here; its property window is the way in.
			mOpen.setDisable(true);
			mShowProperty.setDisable(false);
			mNoteCopyContent.setDisable(true);
			mDelete.setDisable(false);
			mFavourite.setSelected(((Code) en).isFavourite());
		}
	}

	/**
	 * Check if the {@code entity} has its edit GUI opened. Edit GUI includes
	 * property editing & HTML note editing.
	 *
	 * @param en
	 * @return stage of opened window for the {@code entity}. Null means entity
	 * id is not locked.
	 */
	public Stage isEntityLocked(Entity en) {
		// Keys are entity ids only, so the type is not part of the key.
		return entityIdToStage.get(en.getId());
	}

	/**
	 * Lock the editing for {@code entity}.
	 *
	 * @param en
	 */
	public void lockEntity(Entity en, Stage stage) {
		entityIdToStage.put(en.getId(), stage);
	}

	/**
	 * Release the editing lock for {@code entity}.
	 *
	 * @param en
	 */
	public void releaseEntity(Entity en) {
		entityIdToStage.remove(en.getId());
	}

	/**
	 * Release the specified controller.
	 *
	 * @param controller
	 */
	public void releaseTagGUIController(TagGUIController controller) {
		// Called by a tag form when it closes, so it no longer receives invalidation.
		tagGUISet.remove(controller);
	}

	/**
	 * Asks whether to index all or only missing entries; cancelling starts nothing.
	 */
	private void confirmIndex() {
		ButtonType typeAll = new ButtonType(rb.getString("INDEX_ALL"));
		ButtonType typeMissing = new ButtonType(rb.getString("INDEX_MISSING"));

		Alert alert = new Alert(Alert.AlertType.CONFIRMATION, rb.getString("INDEX_NOW"),
			typeAll, typeMissing, ButtonType.CANCEL);
		alert.showAndWait();

		if (alert.getResult() == typeAll) {
			buildIndex(false);
		} else if (alert.getResult() == typeMissing) {
			buildIndex(true);
		}
	}

	/**
	 * Creates a note with no tag, locks it to a new editor and waits for the editor; the list is
	 * updated only when the editor reports a save.
	 */
	private void addNote() {
		try {
			Tag noteCategory = null;
			Note newNote = noteMgr.createNote(noteCategory);
			NoteHtmlEditorStage htmlEditorStage = new NoteHtmlEditorStage(sf);
			htmlEditorStage.setNote(newNote);

			// The lock is taken before showAndWait, so opening the same note elsewhere brings this
			// editor to front.
			lockEntity(newNote, htmlEditorStage);
			htmlEditorStage.showAndWait();

			if (htmlEditorStage.getIsSaved())
				updateMainList(newNote, ListOperationMode.Add);
		} catch (IOException ex) {
			logger.error("", ex);
		}
	}

	/**
	 * Builds an unsaved Code with one Snippet named "untitled.java" and opens it in a modal
	 * CodeStage; it reaches the list only when saved.
	 */
	private void addCode() {
		Code code = new Code();

		Snippet snippet = new Snippet();
		snippet.setPath("untitled.java");
		// The snippet relation is set as a collection with that single target.
		RelationCollection r = (RelationCollection) code.getRelation("snippet");
		r.setTargets(new Entity[]{snippet});

		CodeStage codeStage = new CodeStage(sf);
		codeStage.setCode(code);
		codeStage.showAndWait();
		if (codeStage.getSaved()) {
			updateMainList(code, ListOperationMode.Add);
		}
	}

	/**
	 * Shows a file chooser and passes the chosen file on; cancelling returns without change.
	 */
	private void addDoc() {
		FileChooser fileChooser = new FileChooser();
		File file = fileChooser.showOpenDialog(primaryStage);
		if (file == null) {
			return;
		}

		addDoc(file);
	}

	/**
	 * Checks the file's MD5 against existing docs, asks before adding a duplicate, creates the Doc
	 * and opens it in a modal window that is also registered for tag invalidation.
	 */
	private void addDoc(File file) {
		// compute MD5 and check for duplication
		String md5 = null;
		// A failed MD5 computation is only logged, and the search below runs with a null MD5.
		try {
			md5 = HashUtil.computeMD5(file);
		} catch (Exception ex) {
			logger.error("", ex);
		}

		// Any existing doc with the same MD5 triggers the duplicate dialog.
		List<Doc> docList = DocManager.searchForMD5(sf.openSession(), md5);
		if (docList.size() > 0) {
			sameFileDialog.setAndShow(docList);

			FxOptionPane.Response r = sameFileDialog.getResponse();
			// Only YES continues; NO or closing the dialog stops before any Doc is created.
			if (r != FxOptionPane.Response.YES) {
				return;
			}
		}

		Doc doc = null;
		try {
			doc = docMgr.createDoc(file.getName(), md5);
		} catch (IOException ex) {
			logger.error("", ex);
			return;
		}

		DocNewStage docStage = new DocNewStage(primaryStage);
		docStage.setDoc(doc, file);

		lockEntity(doc, docStage);
		// The new-doc window is added to the tag form set, so tag tree edits mark it invalid while
		// it is open.
		tagGUISet.add(docStage);
		docStage.showAndWait();
		if (docStage.getSaved()) {
			updateMainList(doc, ListOperationMode.Add);
		}
	}

	/**
	 * Computes the MD5 and looks up duplicates on a background thread, then on the FX thread asks
	 * about duplicates and opens the new-ebook window.
	 */
	private void addBook(File file) {
		final File targetFile = file;

		// compute MD5 and check for duplication
		final Task<String> task = new Task<String>() {
			// Runs off the FX thread; it stores the lookup result in existingEbooks and returns
			// the MD5 for the success handler.
			@Override
			protected String call() throws Exception {
				String md5 = HashUtil.computeMD5(targetFile);

				Session s = sf.openSession();
				try {
					existingEbooks = EbookDAO.searchForMD5(s, md5);
				} catch (Exception ex) {
					logger.error("", ex);
					// A failed lookup finds no duplicates, so no earlier book's list is shown.
					existingEbooks = new ArrayList<>();
					return md5;
				} finally {
					s.close();
				}

				return md5;
			}
		};

		// Runs on the FX thread after the task succeeds; if computing the MD5 throws, the task
		// fails and this handler is not called.
		task.setOnSucceeded(new EventHandler<WorkerStateEvent>() {
			@Override
			public void handle(WorkerStateEvent t) {
				// Any earlier book with the same MD5 opens the duplicate dialog, and only YES goes
				// on.
				if (existingEbooks.size() > 0) {
					sameFileDialog.setAndShow(existingEbooks);

					FxOptionPane.Response r = sameFileDialog.getResponse();
					if (r != FxOptionPane.Response.YES) {
						return;
					}
				}

				// prepare file_info
				EbookFileInfo fileInfo = new EbookFileInfo();
				// The file info holds the absolute path and the MD5 returned by the task.
				fileInfo.setFileName(targetFile.getAbsolutePath());
				fileInfo.setMd5(task.getValue());

				Ebook ebook = new Ebook();
				RelationCollection r = (RelationCollection) ebook.getRelation("file_info");
				r.setTargets(new Entity[]{fileInfo});

				// The new-ebook window gets its own session; it is modal, and the list is updated
				// only if it reports a save.
				EbookNewStage ebookStage = new EbookNewStage(primaryStage, sf.openSession());
				ebookStage.setEbook(ebook, targetFile.getAbsolutePath());
				ebookStage.showAndWait();

				if (ebookStage.isSaved()) {
					updateMainList(ebook, ListOperationMode.Add);
				}
			}
		});

		// The task runs on a plain thread; its handlers run on the FX thread.
		new Thread(task).start();
	}

	/**
	 * Routes events by their source: tree selection and changes, files dropped on the floating
	 * window, list actions, and excerpt hits opening an entity.
	 */
	@Override
	public Object dispatch(GUIEvent e) {
		// The tree is checked first; the floating window and the list are compared only for events
		// from other sources.
		if (tagTree.equals(e.getSource())) {
			switch (e.getEventName()) {
				case "Tree_selected":
					Entity entity = (Entity) e.getValue();

					if (entity instanceof Tag) {
						currTag = (Tag) entity;

						// In ALL and None modes the tag choice has no effect on the list, but
						// currTag is still stored for later modes.
						if (tagMode == TagMode.ALL || tagMode == TagMode.None) {
							// not change list by selecting tag
						} else {
							loadList(currTag);
						}
					}
					break;
				case "Tree_item_changed":
					// only make the form invalid, but not call its refresh()
					for (TagGUIController tagGUI : tagGUISet) {
						// Forms only get marked invalid; each refreshes itself later.
						tagGUI.makeInvalid();
					}
					break;
			}
		} else if (floatingSearchStage.equals(e.getSource())) {
			switch (e.getEventName()) {
				case "FloatingStage_dropped":
					List<File> files = (List<File>) e.getValue();

					// Only one dropped file is accepted; with one, it goes through the same
					// duplicate check as a chosen doc.
					if (files.size() > 1) {
						Alert alert = new Alert(Alert.AlertType.ERROR, rb.getString("SELECT_ONE_FILE"));
						alert.showAndWait();
					} else {
						addDoc(files.get(0));
					}

					break;
			}
		} else if (entityList.equals(e.getSource())) {
			// The value is read once here for all list events; the default control branch reads it
			// again with the same result.
			Entity entity = (Entity) e.getValue();
			switch (e.getEventName()) {
				case "EntityList_selected":
					if (entity == null)
						return null;

					// A Code from the list is detached too, so it is read again like the others.
					Session s = sf.openSession();

					// The entity is read again by type and id, and the property view shows that
					// fresh copy.
					try {
						entity = (Entity) s.get(entity.getClass(), entity.getId());
						propList.setEntity(entity);
					} finally {
						s.close();
					}

					break;
				case "EntityList_default_control":
					entity = (Entity) e.getValue();
					launchPropertyStage(entity);
					break;
				case "EntityList_open":
				case "EntityList_default":
					actionOpen(entity);
					break;
				case "EntityList_delete":
					actionDelete(entity);
					break;
			}
		} else if (e.getSource().getClass().equals(EntityWithExcerpts.class)) {
			// A hit from the full-text excerpts opens its entity like a double click.
			actionOpen((Entity) e.getValue());
		}

		return null;
	}

	/**
	 * Cache the tags of {@code entity} in {@code cachedTags}.
	 * @param entity 
	 */
	private void cacheEntityTags(Entity entity) {
		// Re-attaches the entity to a new session to read its tags; a failure is logged and leaves
		// cachedTags as it was.
		Session s = sf.openSession();
		try {
			// update attaches the detached entity, so its tags relation can be read within this
			// session.
			s.update(entity);

			RelationCollection<Tag> r = (RelationCollection) entity.getRelation("tags");
			cachedTags = r.getTarget();
		} catch (Exception ex) {
			logger.error("", ex);
		} finally {
			s.close();
		}
	}
	
	/**
	 * Update the main list (the EntityList in MydocMain) with the operation mode
	 * (update, add or delete) of {@code entity}.
	 *
	 * @param entity
	 * @param mode
	 */
	public void updateMainList(Entity entity, ListOperationMode mode) {
		// In FAVOURITE mode a non-null "favourite" value means the entity belongs in the list, and
		// the mode decides how; an entity without the flag is removed in every mode.
		if (tagMode == TagMode.FAVOURITE) {
			// actionFavourite stores 1 or null, so null is the only "not favourite" value.
			boolean inList = entity.getPropertyValue("favourite") != null;
			if (inList) {
				switch (mode) {
					case Modify:
						if (!entityList.itemRefresh(entity)) {
							entityList.itemAdd(entity);
						}

						break;
					case Add:
						entityList.itemAdd(entity);
						break;
					case Delete:
						entityList.itemDelete(entity);
						break;
				}
			} else {
				// Removing an item that is not in the list is left to itemDelete.
				entityList.itemDelete(entity);
			}
			
			return;
		}

		// ALL mode shows everything, so the mode is applied without checking tags.
		if (tagMode == TagMode.ALL) {
			switch (mode) {
				case Modify:
					if (!entityList.itemRefresh(entity)) {
						entityList.itemAdd(entity);
					}

					break;
				case Add:
					entityList.itemAdd(entity);
					break;
				case Delete:
					entityList.itemDelete(entity);
					break;
			}
			
			return;
		}

		boolean inList = false;
		Tag[] tags = null;
		
		// The session is opened before the switch, and the finally block below closes it on every
		// path, including the early returns.
		Session s = sf.openSession();
		switch (mode) {
			case Modify:
			case Add:
				// Add and Modify read the live tags by attaching the entity; Delete cannot,
				// because actionDelete has removed it, so it uses cachedTags.
				s.update(entity);
				RelationCollection<Tag> r = (RelationCollection) entity.getRelation("tags");
				tags = r.getTarget();

				break;
			case Delete:
				tags = cachedTags;
				break;
		}
		
		try {
	
			switch (tagMode) {
				case Exact:
					// With no tag selected the list holds nothing in Exact or Sub mode, so the
					// method returns without touching it.
					if (currTag == null) {
						return;
					}

					if (tags != null) {
						for (Tag t : tags)
							if (Objects.equals(t.getId(), currTag.getId())) {
								inList = true;

								break;
							}
					}

					break;

				case Sub:
					if (currTag == null) {
						return;
					}

					if (tags != null) {
						// Each tag is walked up to the root; with tags A > B > C, an entity tagged
						// C and currTag A checks C, then B, then A, and matches at A.
						for (Tag t : tags) {
							Tag parentTag = t;
							while (true) {
								if (parentTag == null) {
									break;
								}

								if (Objects.equals(parentTag.getId(), currTag.getId())) {
									inList = true;
									break;
								}

								// The walk ends when a tag has no parent, so an entity whose tag
								// chains never reach currTag stays out.
								parentTag = parentTag.getParentTag();
							}

							if (inList) {
								break;
							}
						}
					}

					break;

				case None:
					// Only a null tags array counts as untagged here.
					if (tags == null) {
						inList = true;
					}

					break;

				default:
					logger.error("error mode in updateMainList");
			}
		} catch (Exception ex) {
			logger.error("", ex);
		} finally {
			if (s != null) {
				s.close();
			}
		}

		// Modify keeps an entity in the list only while it still fits; Add and Delete act only
		// when it fits.
		switch (mode) {
			// A fitting entity already in the list is refreshed; itemRefresh returning false means
			// it was missing, so it is added.
			case Modify:
				if (inList) {
					if (!entityList.itemRefresh(entity)) {
						entityList.itemAdd(entity);
					}
				} else {
					entityList.itemDelete(entity);
				}
				break;
			case Add:
				if (inList)
					entityList.itemAdd(entity);

				break;
			case Delete:
				if (inList)
					entityList.itemDelete(entity);

				break;
		}
	}

	/**
	 * Opens the entity named by the text after the first "#" of the url: a Note opens in its
	 * editor, anything else in its property window.
	 */
	public static void launchWithURL(String url) {
		String[] urlParts = url.split("#");

		Session s = sf.openSession();
		HBAbstractEntity entity = null;
		try {
			// The id after "#" is parsed as a long, so "x#42" loads entity 42; a parse or lookup
			// failure is logged and entity stays null.
			entity = (HBAbstractEntity) s.get(HBAbstractEntity.class, Long.parseLong(urlParts[1]));
		} catch (Exception ex) {
			logger.error("", ex);
		} finally {
			s.close();
		}

		// Notes open as editors; every other type, including a null entity, goes to the property
		// window.
		if (entity instanceof Note) {
			launchNote((Note) entity);
		} else {
			mydocMain.launchPropertyStage(entity);
		}
	}

	/**
	 * Opens an entity by type: Doc and Ebook with their default apps, Note in the editor, Code in
	 * full mode; other types do nothing.
	 */
	public static void actionOpen(Entity entity) {
		if (entity instanceof Doc) {
			launchDoc((Doc) entity);
		} else if (entity instanceof Note) {
			launchNote((Note) entity);
		} else if (entity instanceof Code) {
			launchCode((Code) entity, true);
		} else if (entity instanceof Ebook) {
			launchEbook((Ebook) entity);
		}
	}

	/**
	 * Opens the stored file itself, passing false so nothing is copied to the temp folder first;
	 * Note and Code have no such file and are logged with a stack trace.
	 */
	public static void actionOpenOrig(Entity entity) {
		if (entity instanceof Doc) {
			launchDoc((Doc) entity, false);
		} else if (entity instanceof Note) {
			// The new Throwable gives the log a stack trace of the caller.
			logger.error("actionOpenOrig Note", new Throwable());
		} else if (entity instanceof Code) {
			logger.error("actionOpenOrig Code", new Throwable());
		} else if (entity instanceof Ebook) {
			launchEbook((Ebook) entity, false);
		}
	}

	/**
	 * Opens the system file browser on the entity's file: the first file of a Doc, a Note's file
	 * or a Code's folder.
	 */
	public static void actionGotoFolder(Entity entity) {
		if (entity instanceof Doc) {
			Doc doc = (Doc) entity;

			Path docPath = Paths.get(pathDoc.toString(), doc.getContentFolder());
			// The first entry of the file list is the one selected in the browser.
			Path leadingFile = Paths.get(docPath.toString(), doc.getFileList().get(0));

			LaunchUtils.exploreFolderAndSelectFile(leadingFile.toString());
		} else if (entity instanceof Note) {
			Note note = (Note) entity;
			String filePath = note.getFilePath();
			// A note without a file path selects the note folder itself.
			if (filePath == null) {
				filePath = "";
			}
			Path file = Paths.get(NoteManager.getInstance().getNoteFolder().toString(), filePath);

			LaunchUtils.exploreFolderAndSelectFile(file.toString());
		} else if (entity instanceof Code) {
			Code code = (Code) entity;
			// The code folder is read from the configuration node directly, and the entity's
			// "filepath" value is appended.
			Path basePath = Paths.get(ConfigMydoc.getInstance().getNodeValue("/obrolio/mydoc/code/path"),
				(String) code.getPropertyValue("filepath"));

			LaunchUtils.exploreFolderAndSelectFile(basePath.toString());
		}
	}

	/**
	 * Toggles the favourite flag between 1 and null on the given entity and stores only that flag;
	 * in FAVOURITE mode the list is then reloaded.
	 */
	public static void actionFavourite(Entity entity) {
		// A null value means not favourite, so it becomes 1; any other value is cleared.
		if (entity.getPropertyValue("favourite") == null) {
			entity.setPropertyValue("favourite", 1);
		} else {
			entity.setPropertyValue("favourite", null);
		}

		Session s = sf.openSession();
		s.beginTransaction();
		try {
			// Only the flag goes onto the stored copy, so older fields of a list's copy are not written back.
			((Entity) s.get(entity.getClass(), entity.getId())).setPropertyValue("favourite", entity.getPropertyValue("favourite"));
			s.getTransaction().commit();
		} finally {
			s.close();
		}

		// Other modes keep the list as is; the flag shows up when the item is next refreshed.
		if (tagMode == TagMode.FAVOURITE) {
			mydocMain.refreshList();
		}
	}

	/**
	 * Deletes the entity through the manager or DAO for its type, then removes it from the list;
	 * the tags are cached first because Delete mode in updateMainList needs them after the entity
	 * is gone.
	 */
	public static void actionDelete(Entity entity) {
		// retrieve current tags for proper refresh; 
		mydocMain.cacheEntityTags(entity);
		
		// I/O errors from any branch land in the catch at the end and show an error alert.
		try {
			if (entity instanceof Doc) {
				// Docs and notes go through their managers, which take the move-to-trash setting.
				docMgr.delete((Doc) entity, conf.getMoveToTrash());

				mydocMain.updateMainList(entity, ListOperationMode.Delete);
			} else if (entity instanceof Note) {
				noteMgr.delete((Note) entity, conf.getMoveToTrash());

				mydocMain.updateMainList(entity, ListOperationMode.Delete);
			} else if (entity instanceof Ebook) {
				Ebook book = (Ebook) entity;

				Session s = sf.openSession();
				try {
					EbookDAO.delete(s, book);

					mydocMain.updateMainList(entity, ListOperationMode.Delete);
				} catch (Exception ex) {
					logger.error("", ex);

					new Alert(Alert.AlertType.ERROR, ex.toString()).showAndWait();
				} finally {
					s.close();
				}
			} else if (entity instanceof Code) {
				Code code = (Code) entity;
				// The code folder is removed from disk before the database row; moving to trash
				// keeps the folder's last name under the trash path.
				Path file = Paths.get(pathCode.toString(), code.getFilepath());
				if (conf.getMoveToTrash()) {
					Files.move(file, pathTrash.resolve(file.getFileName()));
				} else {
					FileUtils.deleteDirectory(file.toFile());
				}

				// If the database delete throws, the folder has already been moved or deleted.
				Session s = sf.openSession();
				try {
					CodeDAO.delete(s, code);

					mydocMain.updateMainList(entity, ListOperationMode.Delete);
				} catch (Exception ex) {
					logger.error("", ex);

					new Alert(Alert.AlertType.ERROR, ex.toString()).showAndWait();
				} finally {
					s.close();
				}
			}
		} catch (IOException ex) {
			logger.error("", ex);

			new Alert(Alert.AlertType.ERROR, ex.toString()).showAndWait();
		}
	}

	/**
	 * Decides if a newly changed item with this tag belongs in the list: Exact wants the current
	 * tag or no current tag, None wants no tag, ALL wants all; Sub and FAVOURITE return false.
	 */
	private boolean addWhenTagged(Tag tag) {
		switch (tagMode) {
			case Exact:
				// With no current tag every item is added in Exact mode.
				if (currTag == null) {
					return true;
				}

				if (tag != null && Objects.equals(tag.getId(), currTag.getId())) {
					return true;
				}

				break;

			case None:
				if (tag == null) {
					return true;
				}

				break;

			case ALL:
				return true;
		}

		// Sub and FAVOURITE reach here, as do non-matching Exact and None cases.
		return false;
	}

	public void refreshList() {
		loadList(currTag);
	}

	/**
	 * The four listable types, regardless of the type filter.
	 */
	public static Class<? extends Entity>[] getAllTargets() {
		return new Class[]{Note.class, Doc.class, Ebook.class, Code.class};
	}

	/**
	 * Returns the types whose check items are selected, in the order Note, Doc, Ebook, Code.
	 */
	public static Class<? extends Entity>[] getPotentialTargets() {
		List<Class<? extends Entity>> ret = new ArrayList<>();
		if (listNote) {
			ret.add(Note.class);
		}
		if (listDoc) {
			ret.add(Doc.class);
		}
		if (listBook) {
			ret.add(Ebook.class);
		}
		if (listCode) {
			ret.add(Code.class);
		}

		// The seed array has one slot: with one type checked it is filled and returned, with more
		// a new array is made, and with none its single slot is set to null by toArray.
		return ret.toArray(new Class[]{Ebook.class});
	}

	/**
	 * Builds criteria for the current tag mode and queues them on the search worker; results flow
	 * back through the receiver field.
	 */
	private void loadList(Tag tag) {
		// The receiver given here gets the results, so produce below is called with null.
		MECriteria criteria = new MECriteria(receiver, getPotentialTargets());

		switch (tagMode) {
			case Exact:
				// Exact and Sub need a tag; without one no search is queued and the list keeps its
				// contents.
				if (tag == null) {
					return;
				}

				lblStatus.setText(String.format(rb.getString("LOADING_TAG"), currTag));
				criteria.addTagCriterion(tag, false);

				break;

			case Sub:
				if (tag == null) {
					return;
				}

				criteria.addTagCriterion(tag, true);
				lblStatus.setText(String.format(rb.getString("LOADING_SUB_TAGS"), currTag));

				break;

			case None:
				criteria.addNoneTagCriterion();
				lblStatus.setText(rb.getString("LOADING_NOT_TAGGED"));

				break;

			// ALL adds no criterion, so the search returns every entity of the checked types.
			case ALL:
				lblStatus.setText(rb.getString("LOADING_ALL"));

				break;
			case FAVOURITE:
				criteria.addFavouriteCriterionForAll();
				lblStatus.setText(rb.getString("LOADING_FAVOURITE"));

				break;
		}

		// The search thread calls the receiver's begin, append and end methods, which post their
		// list updates to the FX thread.
		searchThread.produce(null, criteria);
	}

	/**
	 * Reloads only when the mode really changes, so re-choosing the current radio item does
	 * nothing.
	 */
	private void updateTagMode(TagMode newTagMode) {
		if (!tagMode.equals(newTagMode)) {
			tagMode = newTagMode;

			refreshList();
		}
	}

	/**
	 * Opens the property window for an entity, or brings up the one already open; Code goes to
	 * CodeStage in property mode.
	 */
	public void launchPropertyStage(Entity entity) {
		// if there is already a stage for entity, pop to front
		Stage existingStage = isEntityLocked(entity);
		// A locked entity already has a window, which is shown, restored from the taskbar and
		// raised.
		if (existingStage != null) {
			existingStage.show();
			existingStage.setIconified(false);
			existingStage.toFront();

			return;
		}

		// new property stage, create new
		if (entity instanceof Ebook) {
			// Each new window is locked before show, so a second request finds it through
			// isEntityLocked.
			EbookEditingStage ebookStage = new EbookEditingStage(primaryStage, sf.openSession());
			ebookStage.setEbook(entity.getId());
			lockEntity(entity, ebookStage);
			ebookStage.show();
		} else if (entity instanceof Doc) {
			DocPropertyEditingStage docPropStage = new DocPropertyEditingStage(sf);
			docPropStage.setEntity(entity.getId());
			lockEntity(entity, docPropStage);
			docPropStage.show();
		} else if (entity instanceof Note) {
			NotePropertyEditingStage notePropStage = new NotePropertyEditingStage(sf);
			notePropStage.setEntity(entity.getId());
			lockEntity(entity, notePropStage);
			notePropStage.show();
		} else if (entity instanceof Code) {
			// launchCode does its own locking.
			launchCode((Code) entity, false);
		}
	}

	/**
	 * Uses the configured copy-doc-path setting.
	 */
	public static void launchDoc(Doc doc) {
		launchDoc(doc, ConfigMydoc.getInstance().getCopyDocPathEnabled());
	}

	/**
	 * Opens the first file of the doc with the default app; with copyEnabled the whole content
	 * folder is copied into the temp folder first, and the file is opened from there.
	 */
	public static void launchDoc(Doc doc, boolean copyEnabled) {
		Path docPath = Paths.get(pathDoc.toString(), doc.getContentFolder());

		if (copyEnabled) {
			try {
				// The folder's contents are copied into the temp folder, so a doc with files
				// [a.pdf, b.png] opens temp/a.pdf; a copy failure shows an error and opens
				// nothing.
				FileUtils.copyDirectory(docPath.toFile(), pathTemp.toFile());
			} catch (IOException ex) {
				logger.error("", ex);

				Alert alert = new Alert(Alert.AlertType.ERROR, ex.toString());
				alert.setTitle(rb.getString("CANNOT_LAUNCH_DOC"));
				alert.showAndWait();

				return;
			}

			docPath = pathTemp;
		}

		// The first file name in the list is the one launched.
		Path leadingFile = Paths.get(docPath.toString(), doc.getFileList().get(0));

		LaunchUtils.openFileWithDefaultApp(leadingFile);
	}

	/**
	 * Raises the note's open window if one exists; in client mode hands the note to the client
	 * thread; otherwise opens a new editor and locks the note to it.
	 */
	public static void launchNote(Note note) {
		Stage existingStage = mydocMain.isEntityLocked(note);
		if (existingStage != null) {
			existingStage.show();
			existingStage.setIconified(false);
			existingStage.toFront();
		} else if (MODE_CLIENT.equals(conf.getMode())) {
			// The client thread does the loading for client mode, so no editor is created here.
			clientThread.produce(note);
		} else {
			// The editor loads the note by id, not from the passed object.
			NoteHtmlEditorStage htmlEditorStage = new NoteHtmlEditorStage(sf);
			htmlEditorStage.setNote(note.getId());
			mydocMain.lockEntity(note, htmlEditorStage);
			htmlEditorStage.show();
		}
	}

	/**
	 * Opens in full mode.
	 */
	public static void launchCode(Code code) {
		launchCode(code, true);
	}

	/**
	 * Launch code with full GUI or property GUI.
	 *
	 * @param code
	 * @param fullMode otherwise property mode
	 */
	public static void launchCode(Code code, boolean fullMode) {
		// if there is already a stage for entity, pop to front
		Stage existingStage = mydocMain.isEntityLocked(code);
		// An open window is only raised; unlike launchPropertyStage it is not shown or restored
		// first.
		if (existingStage != null) {
			existingStage.toFront();
		} else {
			CodeStage codeStage = new CodeStage(sf);
			codeStage.setCode(code);
			codeStage.switchToMode(fullMode);
			codeStage.show();

			// The lock is taken after show here.
			mydocMain.lockEntity(code, codeStage);
		}
	}

	/**
	 * Opens an ebook file found at the bookshelf path plus the file's relative path and name,
	 * copying it into the temp folder first when copyEnabled is true.
	 */
	public static void launchEbookFile(EbookFileInfo fileInfo, boolean copyEnabled) {
		Path ebookFile;
		// For relative path "x" and name "b.pdf" the file is bookshelf/x/b.pdf.
		Path orig = Paths.get(conf.getBookShelfPath().toString(), fileInfo.getRelativePath(),
			fileInfo.getFileName());

		if (copyEnabled) {
			// The copy keeps the file name, so b.pdf becomes temp/b.pdf and replaces whatever the
			// copy utility writes over there.
			ebookFile = Paths.get(pathTemp.toString(), orig.getFileName().toString());

			try {
				FileCopyUtil.copy(orig, ebookFile);
			} catch (IOException ex) {
				logger.error("", ex);

				Alert alert = new Alert(Alert.AlertType.ERROR, ex.toString());
				alert.setTitle(rb.getString("CANNOT_LAUNCH_EBOOK_FILE"));
				alert.showAndWait();

				return;
			}
		} else {
			ebookFile = orig;
		}

		LaunchUtils.openFileWithDefaultApp(ebookFile);
	}

	public static void launchEbook(Ebook ebook) {
		launchEbook(ebook, ConfigMydoc.getInstance().getCopyDocPathEnabled());
	}

	/**
	 * Reloads the ebook by id, takes the first target of its "file_info" relation and opens that
	 * file; lookup errors are logged and nothing opens.
	 */
	public static void launchEbook(Ebook ebook, boolean copyEnabled) {
		Session s = sf.openSession();
		EbookFileInfo fileInfo = null;
		try {
			// The passed ebook is swapped for a fresh copy so its relation is read inside this
			// session.
			ebook = (Ebook) s.get(Ebook.class, ebook.getId());
			RelationCollection r = (RelationCollection) ebook.getRelation("file_info");
			Entity[] entities = r.getTarget();
			// The first file info is the one launched.
			fileInfo = (EbookFileInfo) entities[0];
			if (entities == null || entities.length == 0) {
				logger.error("no file for ebook:" + ebook.getId());

				return;
			}
		} catch (Exception ex) {
			logger.error("", ex);

			return;
		} finally {
			s.close();
		}

		launchEbookFile(fileInfo, copyEnabled);
	}

	/**
	 * Selects the tree node named by the path, which raises Tree_selected and so reloads the list.
	 */
	public static void followTag(String tagPath) {
		tagTree.selectNode(tagPath);
	}

	/**
	 * Lets other windows run a search with their own receiver on the shared worker.
	 */
	public static void submitSearch(AsyncListReceiver r, MECriteria c) {
		searchThread.produce(r, c);
	}

	/**
	 * Receives search results for the main list; each callback posts its work to the FX thread, so
	 * the list and label are changed only there.
	 */
	private AsyncListReceiver receiver = new AsyncListReceiver() {
		@Override
		public void beginLoading() {
			// A new load clears the list and the status counts first.
			Platform.runLater(new Runnable() {
				@Override
				public void run() {
					entityList.itemsReset();

					statusBarInfo.reset();
				}
			});
		}

		@Override
		public void endLoading() {
			// The status text after loading follows the tag mode, with the counts gathered during
			// appendList.
			Platform.runLater(new Runnable() {
				@Override
				public void run() {
					// load status bar info
					switch (tagMode) {
						case Exact:
							lblStatus.setText(String.format(rb.getString("LOADED_TAG"), currTag,
								statusBarInfo.toString()));
							break;
						case Sub:
							lblStatus.setText(String.format(rb.getString("LOADED_SUB_TAGS"), currTag,
								statusBarInfo.getTagCount(), statusBarInfo.toString()));
							break;
						case None:
							lblStatus.setText(String.format(rb.getString("LOADED_NO_TAG"), statusBarInfo.toString()));
							break;
						case ALL:
							lblStatus.setText(String.format(rb.getString("LOADED_ALL"), statusBarInfo.toString()));
							break;
						case FAVOURITE:
							lblStatus.setText(String.format(rb.getString("LOADED_FAVOURITE"),
								statusBarInfo.toString()));
							break;
					}
				}
			});
		}

		// Matches entities whose "is_hidden" value is Boolean.TRUE; null or false counts as
		// visible.
		private Predicate<? super Entity> predicateFilterHidden = en -> Boolean.TRUE
			.equals(en.getPropertyValue("is_hidden"));

		@Override
		public void appendList(final List<Entity> lst) {
			Platform.runLater(new Runnable() {
				@Override
				public void run() {
					// When hidden items are not to be shown, they are removed from the received
					// list in place before it is added.
					if (!ConfigMydoc.getInstance().getShowHiddenEnabled()) {
						lst.removeIf(predicateFilterHidden);
					}

					entityList.itemsAdd(lst);

					statusBarInfo.count(lst);
				}
			});
		}
	};

	/**
	 * Tells updateMainList whether an entity was changed, removed or created.
	 */
	public enum ListOperationMode {

		Modify,
		Delete,
		Add;
	}

	/**
	 * How the tag selection filters the list: the exact tag, the tag with its subtags, untagged
	 * items, everything, or favourites.
	 */
	enum TagMode {

		Sub,
		None,
		Exact,
		ALL,
		FAVOURITE;
	}
}
