package obrolio.gui.mydoc.code;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import obrolio.common.gui.GUIEvent;
import obrolio.common.gui.GUIListener;
import obrolio.common.gui.entity.Spec;
import obrolio.common.gui.entity.view.EntityView;
import obrolio.gui.mydoc.ImageFactory;
import obrolio.gui.mydoc.MydocMain;
import obrolio.logic.mydoc.CodeDAO;
import obrolio.logic.mydoc.ConfigMydoc;
import obrolio.logic.mydoc.tag.TagManager;
import obrolio.model.Entity;
import obrolio.model.RelationCollection;
import obrolio.model.mydoc.Code;
import obrolio.model.mydoc.Snippet;

import org.apache.commons.io.FileUtils;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stage of code editing.
 */
public class CodeStage extends Stage implements GUIListener {

    /**
     * Ids are never read here; only the views, the map and the menus are.
     */
    private EntityView codeEntityView;
    private EntityView snippetEntityView;
    private Code code;
    private Button btnSave;
    private boolean isSaved;
    private boolean isNewCode;
    private BorderPane border;
    private SnippetEditorRenderer snippetEditorRenderer;
    private CodeEditor codeEditor;
    /**
     * Editor text per snippet. A snippet's entry is refreshed only when its radio is deselected,
     * so the selected snippet's entry can be stale until save() copies the editor text in.
     */
    private Map<Snippet, String> mapSnippetToCode;
    private SessionFactory sf;
    private SplitPane splitPane;
    private VBox leftPane;
    private Spec specCode;
    private Spec specSnippet;
    private static final Logger logger = LoggerFactory.getLogger(CodeStage.class);
//menu items
    private ToggleGroup groupSnippet; // toggle group of snippet list
    private MenuItem mFav;
    private MenuItem mSave;
    private MenuItem mCancel;
    private CheckMenuItem cmiShowProp;
    private MenuItem mDelete;
    private MenuItem mContaining;
    private Menu menuSnippet;
    private RadioMenuItem radioKeymapDefault;
    private RadioMenuItem radioKeymapVim;

    public CodeStage(SessionFactory sf) {
        this.sf = sf;
        getIcons().add(ImageFactory.IMG_STAGE_CODE);

        codeEntityView = new EntityView();
        specCode = CodeSpecBuilder.buildCodeNewSpec(codeEntityView);
        snippetEditorRenderer = new SnippetEditorRenderer(this);
        // The code's snippet relation is edited through the renderer, whose add, remove and select
        // events come back to dispatch() here.
        codeEntityView.setEditorRenderer(specCode.get("snippet"), snippetEditorRenderer);
        codeEntityView.setCollapsible(false);
        codeEntityView.setGUIListener(this);
        codeEntityView.setEntityValidator(new CodeEntityValidator());

        snippetEntityView = new EntityView();
        specSnippet = CodeSpecBuilder.buildSnippetSpec(snippetEntityView);
        snippetEntityView.setGUIListener(this);
        snippetEntityView.setCollapsible(false);

        MenuBar bar = new MenuBar();
        Menu menuAction = new Menu(MydocMain.rb.getString("MENU_ACTION"));
        menuAction.setMnemonicParsing(true);
        menuSnippet = new Menu(MydocMain.rb.getString("CODE_STAGE_SNIPPETS"));
        menuSnippet.setMnemonicParsing(true);
        Menu menuConfig = new Menu(MydocMain.rb.getString("CODE_STAGE_CONFIG"));
        menuConfig.setMnemonicParsing(true);

        mDelete = new MenuItem(MydocMain.rb.getString("MENU_DELETE"));
        mDelete.setMnemonicParsing(true);
        mDelete.setOnAction(e -> {
            // Hidden first, so the hidden handler's list refresh comes before the deletion takes
            // the code out of the list.
            hide();
            MydocMain.actionDelete(code);
        });
        mFav = new MenuItem(MydocMain.rb.getString("MENU_FAVOURITE"));
        mFav.setMnemonicParsing(true);
        mFav.setOnAction(e -> MydocMain.actionFavourite(code));
        mContaining = new MenuItem(MydocMain.rb.getString("MENU_CONTAINING_FOLDER"));
        mContaining.setMnemonicParsing(true);
        mContaining.setOnAction(e -> MydocMain.actionGotoFolder(code));
        mSave = new MenuItem(MydocMain.rb.getString("MENU_SAVE_QUIT"));
        mSave.setMnemonicParsing(true);
        mSave.setOnAction(e -> {
            try {
                save();
            } catch (Exception ex) {
                logger.error("", ex);
                new Alert(Alert.AlertType.ERROR, ex.toString()).showAndWait();
            }
            // Only a saved code closes; after a failed save the edits stay open.
            if (isSaved) {
                hide();
            }
        });
        mCancel = new MenuItem(MydocMain.rb.getString("MENU_QUIT_NO_SAVE"));
        mCancel.setMnemonicParsing(true);
        mCancel.setOnAction(e -> {
            hide();
        });
        menuAction.getItems().addAll(mFav, mDelete, mContaining, new SeparatorMenuItem(), mSave, mCancel);
        ToggleGroup groupKeymap = new ToggleGroup();
        radioKeymapDefault = new RadioMenuItem(MydocMain.rb.getString("CODE_STAGE_DEFAULT_KEYMAP"));
        radioKeymapDefault.setSelected(true);
        radioKeymapDefault.setOnAction(e -> {
            codeEditor.setKeyMap("default");
        });
        radioKeymapDefault.setToggleGroup(groupKeymap);
        radioKeymapVim = new RadioMenuItem(MydocMain.rb.getString("CODE_STAGE_VIM_KEYMAP"));
        radioKeymapVim.setOnAction(e -> {
            codeEditor.setKeyMap("vim");
        });
        radioKeymapVim.setToggleGroup(groupKeymap);
        cmiShowProp = new CheckMenuItem(MydocMain.rb.getString("CODE_STAGE_SHOW_PROPERTY"));
        cmiShowProp.setMnemonicParsing(true);
        cmiShowProp.setSelected(true);
        // Flips relative to the current layout, not the check state, and switchToMode() then
        // resyncs the check.
        cmiShowProp.setOnAction(e -> switchToMode(!getIsFullMode()));
        menuConfig.getItems().addAll(cmiShowProp,
                new SeparatorMenuItem(), radioKeymapDefault, radioKeymapVim);
        groupSnippet = new ToggleGroup();
        bar.getMenus().addAll(menuAction, menuSnippet, menuConfig);

        btnSave = new Button(MydocMain.rb.getString("SAVE"));
        btnSave.setOnAction(e -> {
            try {
                save();
            } catch (Exception ex) {
                logger.error("", ex);
                new Alert(Alert.AlertType.ERROR, ex.toString()).showAndWait();
            }
        });

        codeEditor = new CodeEditor();
        leftPane = new VBox();
        leftPane.getChildren().addAll(codeEntityView, snippetEntityView);
        border = new BorderPane();
        splitPane = new SplitPane();
        splitPane.setOrientation(Orientation.HORIZONTAL);
        splitPane.getItems().addAll(leftPane, codeEditor);
        // The left pane keeps its width when the window is resized; only the editor grows.
        SplitPane.setResizableWithParent(leftPane, Boolean.FALSE);
        border.setTop(bar);
        border.setCenter(splitPane);
        border.setBottom(btnSave);
        Scene scene = new Scene(border);
        setScene(scene);
        // Runs on every hide, including the one save() triggers itself, so isSaved and isNewCode
        // must be set before hiding.
        setOnHidden(new EventHandler<WindowEvent>() {
            @Override
            public void handle(WindowEvent event) {
                // this code does three things:
                // 1. if code is new and saved, add it to main list
                // 2. if editing existing code, modify that row in main list
                // 3. if code is new and not saved, do nothing, including not release
                //    this code from edit list
                if (isNewCode && isSaved) {
                    // this code is new and saved,
                    // simply add this code to main list
                    MydocMain.getInstance().updateMainList(code, MydocMain.ListOperationMode.Add);
                } else if (!isNewCode) {
                    // this code isnt new, should be modified
                    // release this code
                    MydocMain.getInstance().releaseEntity(code);
                    // refresh code in main list
                    MydocMain.getInstance().updateMainList(code, MydocMain.ListOperationMode.Modify);
                }
            }
        });
    }

    /**
     * Check if current mode is full mode.
     *
     * @return true if full mode
     */
    public boolean getIsFullMode() {
        // Full mode means the split pane has been taken out of the border and the editor sits
        // there alone.
        return !border.getChildren().contains(splitPane);
    }

    /**
     * Switch this code stage to specified mode.
     *
     * @param isFullMode true for full screen mode
     */
    public void switchToMode(boolean isFullMode) {
        // Calling with the current mode is a no-op.
        if (getIsFullMode() == isFullMode) {
            return;
        }
        if (isFullMode) {
            border.getChildren().remove(splitPane);
            border.setCenter(codeEditor);
        } else {
            border.getChildren().remove(codeEditor);
            // The editor was moved into the border's center, and a node has one parent, so the
            // items are rebuilt to put it back right of the left pane.
            splitPane.getItems().clear();
            splitPane.getItems().addAll(leftPane, codeEditor);
            border.setCenter(splitPane);
        }
        // Keeps the menu check in step when this is called from outside the menu.
        cmiShowProp.setSelected(!isFullMode);
    }

    /**
     * Load and edit a code.
     *
     * @param c the code to load
     */
    public void setCode(Code c) {
        // Drops the toggles, menu items and cached texts of a previously loaded code.
        groupSnippet.getToggles().clear();
        menuSnippet.getItems().clear();
        mapSnippetToCode = new HashMap<>();
        Session s = null;
        if (c.getId() != null) {
            // if c is an existing save code in database
            // retrieve it here
            s = sf.openSession();
            // The stage edits the instance loaded by this session, not the argument c.
            code = (Code) s.get(Code.class, c.getId());
        } else {
            // if code is a new code (ie. not saved in database yet)
            // just load it, and add "Java" tag to it.
            code = c;
        }

        // Reads of code's relations below happen before the finally closes the session.
        if (code.getId() != null) {
            // c is an existing code
            isNewCode = false;
            // so every file attached to code is on disk

            try {
                RelationCollection r = (RelationCollection) code.getRelation("snippet");
                // E.g. config path "/data/code" and filepath "p1" give "/data/code/p1"; a snippet
                // path "org/A.java" then gives "/data/code/p1/org/A.java".
                Path basePath = Paths.get(
                        ConfigMydoc.getInstance().getAsPath("/obrolio/mydoc/code/path").toString(),
                        (String) code.getPropertyValue("filepath")
                );
                for (Entity en : r.getTarget()) {
                    Snippet snippet = (Snippet)en;
                    createSnippetRadio(snippet);
                    // assemble the full path of file on disk
                    String relativePath = (String) snippet.getPropertyValue("filepath");
                    Path fullPath = Paths.get(basePath.toString(), relativePath);
                    // A missing file loads as empty text; an unreadable one stops the loading.
                    String strCode = loadSnippet(fullPath).toString();
                    mapSnippetToCode.put(snippet, strCode);
                }

                codeEntityView.setEntity(code);
            } catch (IOException ex) {
                // The code is not opened, so no save can overwrite the file that could not be read.
                logger.error("", ex);
                new Alert(Alert.AlertType.ERROR, ex.toString()).showAndWait();
                throw new UncheckedIOException(ex);
            } finally {
                s.close();
            }
            // Needs at least one snippet; selecting it fires the radio listener, which loads its
            // text into the editor.
            groupSnippet.getToggles().get(0).setSelected(true);
            setTitle(code.getTitle());
        } else {
            // c is a new code
            isNewCode = true;

            ((RelationCollection) code.getRelation("tags")).addTarget(TagManager.TAG_JAVA);
            RelationCollection r = (RelationCollection) code.getRelation("snippet");
            for (Entity en : r.getTarget()) {
                Snippet snippet = (Snippet)en;
                // New snippets start tagged Java, like the code itself.
                snippet.getRelation("tags").setTarget(TagManager.TAG_JAVA);
                createSnippetRadio(snippet);
                mapSnippetToCode.put(snippet, "");
            }
            codeEntityView.setEntity(code);
            groupSnippet.getToggles().get(0).setSelected(true);
            setTitle(MydocMain.rb.getString("CODE_STAGE_TITLE"));
        }
        // Reset on every load, so a stage reused for another code starts unsaved.
        isSaved = false;
    }

    /**
     * Save data in this stage. Including:
     * <br>
     * <br>1. save code properties to persistence database
     * <br>2. save code file to disk
     * <br>
     * <br>
     * if errors occured during the saving, only part of all data can be saved.
     * <br>
     * <br>Also, set the isSaved field true once the database save succeeded; on its failure the
     * user is told and the stage stays open.
     *
     * @throws IOException
     */
    public void save() throws IOException {
        // On validation failure nothing is written and isSaved stays false.
        if (!codeEntityView.validateEntity()) {
            return;
        }

        String str = codeEditor.getCodeAndSnapshot();
        // Needs a selected snippet. The selected one's text lives only in the editor until
        // deselected, so it is stored before the files are written.
        mapSnippetToCode.put(getSelectedSnippet(), str);

        Path basePath = null;
        if (isNewCode) {
            // New code gets its base folder from CodeDAO.initCode; existing code rebuilds it from
            // the configured root plus its filepath.
            basePath = CodeDAO.initCode(code);
        } else {
            basePath = Paths.get(
                    MydocMain.conf.getNodeValue("/obrolio/mydoc/code/path"),
                    code.getFilepath());
        }
        RelationCollection r = (RelationCollection) code.getRelation("snippet");
        for (Entity en : r.getTarget()) {
            Snippet snippet = (Snippet) en;
            // assemble the full path
            String relativePath = (String) snippet.getPropertyValue("filepath");
            Path fullPath = Paths.get(basePath.toString(), relativePath);
            // create all parent folders of this file if not exists
            Path parentPath = fullPath.getParent();
            // createDirectories also creates every missing ancestor.
            if (!Files.exists(parentPath)) {
                Files.createDirectories(parentPath);
            }

            // write file
            String content = mapSnippetToCode.get(snippet);

            List<String> lst = new ArrayList<>();
            lst.add(content);
            // Overwrites any existing file and writes the content followed by the platform line
            // separator.
            Files.write(fullPath, lst);
        }

        // Files are written before the database. For new code a database failure removes the whole
        // folder; for existing code the files stay rewritten.
        if (isNewCode) {
            // save new record
            Session s = sf.openSession();
            s.beginTransaction();

            CodeDAO.figureOutLang(code, s);
            try {
                // save snippets and code

                r = (RelationCollection) code.getRelation("snippet");
                for (Entity en : r.getTarget()) {
                    // Snippets are saved first, then the code holding the relation to them.
                    s.save(en);
                }

                s.save(code);
                s.getTransaction().commit();
            } catch (Exception ex) {
                logger.error("", ex);
                s.getTransaction().rollback();
                // if code cannot be saved into database,
                // the whole code is failure.
                FileUtils.deleteDirectory(basePath.toFile());
                new Alert(Alert.AlertType.ERROR, ex.toString()).showAndWait();
                return;
            } finally {
                s.close();
            }
        } else {
            // save existed record

            Session s = sf.openSession();
            s.beginTransaction();
            CodeDAO.figureOutLang(code, s);
            try {
                r = (RelationCollection) code.getRelation("snippet");
                for (Entity en : r.getTarget()) {
                    // saveOrUpdate, because snippets added while editing are new while the others
                    // already exist.
                    s.saveOrUpdate(en);
                }
                s.update(code);
                s.getTransaction().commit();

            } catch (Exception ex) {
                logger.error("", ex);
                s.getTransaction().rollback();
                new Alert(Alert.AlertType.ERROR, ex.toString()).showAndWait();
                return;
            } finally {
                s.close();
            }
        }

        // Set before hiding so the hidden handler adds a new code to the main list.
        isSaved = true;
        hide();
    }

    /**
     * Get is this code saved by user to disk and database.
     *
     * @return true if the new code is saved
     */
    public boolean getSaved() {
        return isSaved;
    }

    @Override
    public Object dispatch(GUIEvent e) {
        if (e.getSource().equals(codeEntityView)) {
            // entityView for code
            if (e.getEventName().equals("EntityView_add")) {
                // The new snippet is attached to the code and returned to the view that asked for
                // it.
                Snippet newSnippet = new Snippet();
                RelationCollection r = (RelationCollection) code.getRelation("snippet");
                r.addTarget(newSnippet);
                return newSnippet;
            }
        } else if (e.getSource().equals(snippetEditorRenderer)) {
            // snippetEditorRenderer
            Snippet snippet = null;
            if (null != e.getEventName())
            switch (e.getEventName()) {
            case SnippetEditorRenderer.EVENT_ITEM_ADDED:
                snippet = (Snippet) e.getValue();
                createSnippetRadio(snippet);
                // A new snippet starts with empty text.
                mapSnippetToCode.put(snippet, "");
                break;
            case SnippetEditorRenderer.EVENT_ITEM_REMOVED:
                snippet = (Snippet) e.getValue();
                // Removes only the first toggle whose user data is this exact instance.
                removeSnippetMenu(snippet);
                mapSnippetToCode.remove(snippet);
                // When the removed snippet was in the editor, the first one left takes its place.
                if (groupSnippet.getSelectedToggle() == null && !groupSnippet.getToggles().isEmpty()) {
                    groupSnippet.getToggles().get(0).setSelected(true);
                }
                break;
            case SnippetEditorRenderer.EVENT_SELECTED:
                // refresh snippetEntityView
                snippet = (Snippet) e.getValue();
                if (snippet != null)
                    snippetEntityView.setEntity(snippet);
                break;
                default:
                    break;
            }
        } else if (e.getSource().equals(snippetEntityView)) {
            if ("EntityView_committed".equals(e.getEventName())) {
                // A path change renames both the code view's snippet list and the radio items.
                if (specSnippet.get("filepath").equals(e.getValue())) {
                    // refresh codeEntityView
                    codeEntityView.refresh(code, specCode.get("snippet"));
                    refreshSnippetMenu();
                } else if (specSnippet.get("tags").equals(e.getValue())) {
                    // refresh codeEditor
                    if (getSelectedSnippet() == snippetEntityView.getEntity()) {
                        codeEditor.setLanguage(getSelectedSnippet().getTag().getName());
                    }
                    // refresh codeEntityView
                    CodeDAO.updateCodeTags(code);
                    codeEntityView.refresh(code, specCode.get("tags"));
                }
            }
        }
        // Null for every event this stage does not answer.
        return null;
    }

    /**
     * Load a snippet from hard disk and return its content.
     *
     * @param file path of snippet to load
     * @return content of snippet, empty if the file is missing
     * @throws IOException if the file exists but cannot be read, e.g. is not UTF-8
     */
    public StringBuffer loadSnippet(Path file) throws IOException {
        List<String> lines = null;
        try {
            // Read as UTF-8; a malformed file throws an IOException to the caller.
            lines = Files.readAllLines(file);
        } catch (NoSuchFileException ex) {
            logger.error("", ex);
        }
        StringBuffer sb = new StringBuffer();
        if (lines == null) {
            return sb;
        }
        // Lines are joined by "\n" with none after the last, as save() adds the line end that
        // closes the file.
        sb.append(String.join("\n", lines));
        return sb;
    }

    /**
     * Create and add to menu a radio button for specified snippet.
     *
     * @param snippet snippet to process
     * @return RadioMenuItem created
     */
    private RadioMenuItem createSnippetRadio(Snippet snippet) {
        RadioMenuItem radio = new RadioMenuItem(snippet.getPath());

        radio.setUserData(snippet);
        // On select, the stored text is loaded; on deselect, the editor text is stored. The
        // deselect must run before the next snippet loads, or that text would be stored under the
        // old snippet.
        radio.selectedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue ov, Boolean old_val, Boolean new_val) {
                if (Boolean.TRUE.equals(new_val)) {
                    Snippet snippet = (Snippet) radio.getUserData();
                    String str = mapSnippetToCode.get(snippet);
                    // A snippet without a tag passes a null language.
                    codeEditor.setCode(str, snippet.getTag() == null ? null : snippet.getTag().getName());
                }
                if (Boolean.FALSE.equals(new_val)) {
                    String str = codeEditor.getCodeAndSnapshot();
                    mapSnippetToCode.put(snippet, str);
                }
            }
        });

        radio.setToggleGroup(groupSnippet);
        menuSnippet.getItems().add(radio);
        return radio;
    }

    private void removeSnippetMenu(Snippet snippet) {
        for (Toggle t : groupSnippet.getToggles()) {
            // Matched by identity, not equals.
            if (t.getUserData() == snippet) {
                groupSnippet.getToggles().remove(t);
                menuSnippet.getItems().remove(t);
                // the toggle list was modified, so stop iterating it
                break;
            }
        }
    }

    private void refreshSnippetMenu() {
        for (Toggle t : groupSnippet.getToggles()) {
            Snippet snippet =  (Snippet)t.getUserData();
            ((RadioMenuItem)t).setText(snippet.getPath());
        }
    }

    /**
     * Return current selected snippet item.
     *
     * @return snippet item
     */
    private Snippet getSelectedSnippet() {
        // Requires a selected toggle; with none this throws.
        return (Snippet)groupSnippet.getSelectedToggle().getUserData();
    }
}
