/*
 * Test helper that runs the mydoc program, or only its database, from test code and reaches its
 * windows on the JavaFX thread. firstStart removes any saved configuration, launches
 * MydocMain.main on a daemon thread, fills the first-start configuration dialog with the data
 * folder, and waits until the main window shows. openDatabase instead sets MydocMain's static conf
 * and rb itself and builds a session factory, so single windows can be tested without the program.
 * Every scene access goes through fx, which queues the job on the FX thread and blocks the caller;
 * waitFor repeats such a job until it yields a result. The lookup helpers throw AssertionError
 * when nothing matches, except window and dialog, which return null so that waitFor keeps polling.
 */
package obrolio.gui.mydoc;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.stage.Window;

import obrolio.common.gui.ConfigStage;
import obrolio.hibernate.HibernateUtil;
import obrolio.logic.mydoc.ConfigMydoc;
import obrolio.logic.mydoc.DBInit;
import obrolio.logic.mydoc.tag.TagManager;
import obrolio.model.common.entity.FileObject;
import obrolio.model.common.entity.Tag;
import obrolio.model.ebook.*;
import obrolio.model.mydoc.Code;
import obrolio.model.mydoc.Doc;
import obrolio.model.mydoc.Note;
import obrolio.model.mydoc.Snippet;

import org.hibernate.SessionFactory;

/**
 * Starts the program as a user does, MydocMain.main in the tests' working folder (target/) with no
 * ConfigMydoc.xml yet, answers the first start's configuration dialog with a data folder, and
 * finds and works its windows. Needs a display.
 */
public final class ProgramDriver {

    /**
     * Resolved against the working folder; firstStart and stop delete it so that the next start
     * finds no configuration and shows the first-start dialog again.
     */
    static final Path CONFIG = Paths.get(ConfigMydoc.CONFIG_MYDOC);

    static void firstStart(Path data) throws Exception {
        Files.deleteIfExists(CONFIG);
        // the trial check keeps its stamp there
        Files.createDirectories(Paths.get("obrolio"));
        // The program runs off the test thread so the test can keep polling while it runs; as a
        // daemon thread it does not keep the JVM alive once the tests end.
        Thread main = new Thread(() -> MydocMain.main(new String[0]));
        main.setDaemon(true);
        main.start();
        // Until the toolkit is up, Platform.runLater throws IllegalStateException, which waitFor
        // swallows; the loop ends once a ConfigStage window is showing.
        ConfigStage<?> dialog = waitFor(() -> window(ConfigStage.class));
        fx(() -> {
            for (Node n : dialog.getScene().getRoot().lookupAll(".text-field")) {
                // Only the first editable field gets the folder; read-only fields are skipped, and
                // the break leaves any later editable field untouched.
                if (((TextField) n).isEditable()) {
                    ((TextField) n).setText(data.toString());
                    break;
                }
            }
            // The OK button is matched by its label from the properties.config-mydoc bundle; if no
            // button carries it, the AssertionError reaches the caller wrapped in an
            // ExecutionException from fx.
            button(dialog.getScene().getRoot(), ResourceBundle.getBundle("properties.config-mydoc").getString("OK")).fire();
        });
        // The check gives false while the main stage is missing or hidden, so polling continues
        // until the program has opened it.
        waitFor(() -> MydocMain.primaryStage != null && MydocMain.primaryStage.isShowing());
    }

    /**
     * Points the configuration at a data folder (indexing off) and opens its database with the
     * predefined tags, without starting the program; the caller sets the folder its job needs.
     */
    public static SessionFactory openDatabase(Path root) throws Exception {
        // The configuration is created only once per JVM, so test classes run in the same JVM
        // share it and each one overwrites the folder it needs.
        if (MydocMain.conf == null) {
            MydocMain.conf = ConfigMydoc.initInstance();
        }
        MydocMain.conf.setNodeValue(ConfigMydoc.FOLDER, root.toString());
        MydocMain.conf.setNodeValue(ConfigMydoc.OPTION_INDEX, "false");
        MydocMain.rb = ResourceBundle.getBundle("properties.gui-mydoc");
        // The Lucene index is placed under the given root, so each temporary data folder has its
        // own index next to its database.
        SessionFactory sf = HibernateUtil.getExistingOrCreateDBSessionFactory("hbn.mydoc.xml", MydocMain.conf.getDBURL(),
                new Class[]{Tag.class, Note.class, Doc.class, Code.class, Snippet.class, Author.class, Ebook.class,
                    EbookAuthor.class, EbookFileInfo.class, FileObject.class, MyComment.class, Producer.class,
                    Publisher.class, Series.class},
                Map.of("hibernate.search.default.indexBase", root.resolve("lucene").toString()));
        // DBInit.init runs before the reload, so the TagManager reads the tags as they stand after
        // initialisation.
        DBInit.init(sf);
        TagManager.getInstance().reload();
        return sf;
    }

    /**
     * Needs MydocMain.sf, which is only set once the program itself has started, as after
     * firstStart.
     */
    static void stop() throws Exception {
        MydocMain.sf.close();
        Files.deleteIfExists(CONFIG);
    }

    /**
     * MydocMain.rb stays null until openDatabase or the running program sets it, so key lookups
     * need one of them first.
     */
    static String rb(String key) {
        return MydocMain.rb.getString(key);
    }

    /** The item of the main window's menus with the text of that key. */
    static MenuItem item(String key) {
        return menuItem(MydocMain.primaryStage.getScene().getRoot(), key);
    }

    /**
     * Searches only the top-level items of each menu in the first .menu-bar, not submenus, and
     * compares them with the bundle text for the key, not with the key itself.
     */
    static MenuItem menuItem(Parent root, String key) {
        for (Menu menu : ((MenuBar) root.lookup(".menu-bar")).getMenus()) {
            for (MenuItem item : menu.getItems()) {
                if (rb(key).equals(item.getText())) {
                    return item;
                }
            }
        }
        throw new AssertionError(key);
    }

    /**
     * Matches the literal label, so callers pass already translated text; the first matching
     * Button found under root wins.
     */
    static Button button(Parent root, String text) {
        for (Node n : root.lookupAll(".button")) {
            if (n instanceof Button b && text.equals(b.getText())) {
                return b;
            }
        }
        throw new AssertionError(text);
    }

    /**
     * Returns the first showing window of the class, or null so that waitFor keeps waiting.
     */
    static <W extends Window> W window(Class<W> cls) {
        for (Window w : Window.getWindows()) {
            if (cls.isInstance(w) && w.isShowing()) {
                return cls.cast(w);
            }
        }
        return null;
    }

    /**
     * Takes the first showing window whose scene holds a DialogPane, whatever kind of window it
     * is.
     */
    static DialogPane dialog() {
        for (Window w : Window.getWindows()) {
            if (w.isShowing() && w.getScene().getRoot().lookup(".dialog-pane") instanceof DialogPane pane) {
                return pane;
            }
        }
        return null;
    }

    /**
     * Blocks the calling thread for up to 30 seconds, then throws TimeoutException; an exception
     * from the job arrives wrapped in ExecutionException. Called on the FX thread itself, it waits
     * out the timeout, because the queued task cannot run until the current event returns.
     */
    public static <T> T fx(Callable<T> job) throws Exception {
        FutureTask<T> task = new FutureTask<>(job);
        Platform.runLater(task);
        return task.get(30, TimeUnit.SECONDS);
    }

    static void fx(Runnable job) throws Exception {
        fx(() -> {
            job.run();
            return null;
        });
    }

    /** Polls on the FX thread until the job gives something other than null or false. */
    static <T> T waitFor(Callable<T> job) throws Exception {
        // 600 rounds with a 100 ms sleep each make about a minute of waiting, plus the time the
        // jobs themselves take.
        for (int i = 0; i < 600; i++) {
            try {
                T value = fx(job);
                if (value != null && !Boolean.FALSE.equals(value)) {
                    return value;
                }
            } catch (IllegalStateException toolkitNotStartedYet) {
            }
            Thread.sleep(100);
        }
        throw new AssertionError("timed out");
    }
}
