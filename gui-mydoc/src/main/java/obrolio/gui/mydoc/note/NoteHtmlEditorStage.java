/*
 * A JavaFX window for editing one note as HTML, stored as a file in the note folder with its
 * record kept through a Hibernate session. Plain notes are edited in an HTMLEditor. Once math or
 * code rendering is turned on, the page is shown read-only in a separate WebView, and its text is
 * edited in a CodeEditor source pane. Every page shown is built by setHtmlText from a head and
 * body template with placeholders, and a Java callback object is bridged into each loaded page as
 * "app" so its link clicks reach Java. setMode owns the layout and the three visibility flags,
 * while isMathEnabled and isCodeRenderEnabled decide which view and which body source is used. One
 * of the setNote methods must run before save or cancel, as both use the note it sets.
 */
package obrolio.gui.mydoc.note;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.ToolBar;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.web.HTMLEditor;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import obrolio.common.gui.GUIEvent;
import obrolio.common.gui.GUIListener;
import obrolio.common.gui.LaunchUtils;
import obrolio.common.gui.entity.view.EntityView;
import obrolio.gui.mydoc.ImageFactory;
import obrolio.gui.mydoc.MydocMain;
import obrolio.gui.mydoc.QueryInput;
import obrolio.gui.mydoc.code.CodeEditor;
import obrolio.logic.mydoc.NoteManager;
import obrolio.model.Entity;
import obrolio.model.mydoc.Note;

import netscape.javascript.JSObject;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Note editor stage with HTMLEditor component.
 */
public class NoteHtmlEditorStage extends Stage {

    private Button btnSave;
    private Button btnCancel;
    private Note note;
    private EntityView noteProp;
    private SplitPane spLeftRight;
    private BorderPane borderPane;
    private HBox controlPane;
    private ScrollPane spProp;
    private BorderPane mainPane;
    private SuggestionPopup popup;
    private QueryInput queryInput;
    private Scene scene;
    private CheckBox chkRenderMath;
    private CheckBox chkRenderCode;
    /**
     * Starting size for the font keys when no size has been chosen yet.
     */
    private int DEFAULT_FONT_SIZE = 12;
    /**
     * -1 means no font size has been set, so fillBasePath and save emit no font-size style. F9 and
     * F10 step it by 2 from the default.
     */
    private int fontSize = -1;

    /**
     * Closes both the suggestion popup and the query list inside it, so neither stays open after a
     * choice or a hide event.
     */
    private void hideQueryPopup() {
        popup.hide();
        queryInput.hideList();
    }

    /**
     * Backslashes are doubled before quotes are escaped, so the backslash added for a quote is not
     * doubled again. For example, it's becomes it\'s inside the single-quoted JavaScript literal.
     * Only text is escaped here. The call runs insertRefAtCursor from templateHead on the editor
     * page, which wraps the selection in a mydoc element.
     */
    public void insertRef(String type, String url, String text) {
        text = text.replace("\\", "\\\\").replace("'", "\\'");
        webEngine.executeScript("insertRefAtCursor('" + type + "', '" + url + "','" + text + "');");
    }

    /**
     * Set by setNote(Note) and cleared after a successful save. While it is set, cancel deletes
     * the note.
     */
    private boolean isNew;
    /**
     * Becomes true only after both the file write and the database update in save succeed. Callers
     * read it through getIsSaved.
     */
    private boolean isNewSaved;

    public boolean getIsSaved() {
        return isNewSaved;
    }

    /**
     * Its public methods are called from page scripts through window.app. The template's click
     * handlers send anchors to browse and mydoc elements to launch.
     */
    public class JavaCallback {

        public void browse(String str) {
            LaunchUtils.browsePage(str);
        }

        public void out(String str) {
            System.out.println(str);
        }

        public void launch(String url) {
            MydocMain.launchWithURL(url);
        }
    }

    /**
     * Held here because a page keeps the Java objects it is given only weakly: a callback made for
     * each load is soon collected, and the page's links then do nothing.
     */
    private final JavaCallback javaCallback = new JavaCallback();

    /**
     * Each new document gets a fresh window object, so app is set again after every successful
     * load. The click handlers look up app only when a click happens, so setting it after the
     * ready handlers bind is enough.
     */
    private void bridgeJavaCallback(WebEngine engine) {
        engine.getLoadWorker().stateProperty().addListener(new ChangeListener<Worker.State>() {
            @Override
            public void changed(ObservableValue<? extends Worker.State> ov, Worker.State oldState, Worker.State newState) {
                if (newState == Worker.State.SUCCEEDED) {
                    JSObject win = (JSObject) engine.executeScript("window");
                    win.setMember("app", javaCallback);
                }
            }
        });
    }

    /**
     * The editable view, used only while neither rendering option is on.
     */
    private final HTMLEditor htmlEditor;
    /**
     * Engine of the editor's inner WebView. Every script that edits the page and every read of the
     * plain-mode body goes through it.
     */
    private WebEngine webEngine;
    /**
     * Read-only view for rendered notes. It stays null until setMode first needs it.
     */
    private WebView webView;
    /**
     * Source pane. It is created the first time setMode shows the source, and it is kept
     * afterwards.
     */
    private CodeEditor codeEditor;

    private boolean isPropShown;
    private boolean isSrcShown;
    private boolean isToolbarShown;
    private boolean isMathEnabled = false;
    private boolean isCodeRenderEnabled = false;

    private static final Logger logger = LoggerFactory.getLogger(NoteHtmlEditorStage.class);
    private SessionFactory sf;
    /**
     * Holds the ${fontsize} and ${basepath} placeholders that fillBasePath fills. It also defines
     * the insert functions and click handlers the page needs.
     */
    private String templateHead;
    /**
     * $$truefalse$$ makes the body editable only in plain mode, and $$body$$ takes the note
     * content.
     */
    private String templateBody;
    /**
     * This header and the next one point at local files and are added only to the page shown in
     * the window. The saved file gets the remote headers below instead.
     */
    private String jsMathJax = "<script type=\"text/javascript\" src=\"file:///${basepath}/static/MathJax-2.5.3/MathJax.js?config=AM_HTMLorMML\"></script>";
    private String jsCodeHighlight = "<link rel=\"stylesheet\" href=\"file:///${basepath}/static/highlight-8.6/styles/default.css\">  <script src=\"file:///${basepath}/static/highlight-8.6/highlight.pack.js\"></script><script>hljs.initHighlightingOnLoad();</script>";

    private static final String headerCodeHighlight = "<link rel=\"stylesheet\" href=\"http://cdnjs.cloudflare.com/ajax/libs/highlight.js/8.6/styles/default.min.css\"><script src=\"http://cdnjs.cloudflare.com/ajax/libs/highlight.js/8.6/highlight.min.js\"></script><script>hljs.initHighlightingOnLoad();</script>";
    private static final String headerMathJax = "<script src='https://cdn.mathjax.org/mathjax/latest/MathJax.js?config=AM_HTMLorMML'></script>";
    /**
     * Colours reference elements by class. The class comes from the entity's class name in lower
     * case, so a Note reference gets class note and the d6ddea background.
     */
    private static final String headerMydocCSS = "<style type=\"text/css\"> mydoc{border:1px solid #ccc; background-color:#efefef; color:#00a;}"
            + "mydoc.doc {background-color: #b1f0a5;}"
            + "mydoc.note {background-color: #d6ddea;}"
            + "mydoc.ebook {background-color: #fff7dd;}"
            + "mydoc.code {background-color: #F5A9BC;}"
            + "</style> ";

    /**
     * Builds the whole window, including the query popup, editor keys, extra toolbar buttons,
     * property pane with render checkboxes, and bottom buttons. The note itself arrives later
     * through setNote.
     */
    public NoteHtmlEditorStage(SessionFactory sf) {
        this.sf = sf;
        this.getIcons().add(ImageFactory.IMG_STAGE_NOTE);

        // Handles a chosen query entity by inserting a reference to it at the cursor and closing
        // the popup.
        queryInput = new QueryInput(new GUIListener() {
            @Override
            public Object dispatch(final GUIEvent e) {
                switch (e.getEventName()) {
                    case "QueryInput_hide":
                        hideQueryPopup();
                        break;
                    case "QueryInput_double":
                    case "QueryInput_default_control":
                        Entity entity = (Entity) e.getValue();
                        // For an entity of class Note with id 42, this inserts a mydoc element
                        // with class note, url #42 and the entity's toString as its text.
                        insertRef(entity.getClass().getSimpleName().toLowerCase(),
                                "#" + entity.getId(), entity.toString());
                        hideQueryPopup();
                        break;
                }
                return null;
            }
        });
        queryInput.setOwnerStage(this);

        popup = new SuggestionPopup(queryInput);
        btnSave = new Button(MydocMain.rb.getString("SAVE"));
        btnSave.setOnAction(event -> {
            save();
        });
        btnCancel = new Button(MydocMain.rb.getString("CANCEL"));
        btnCancel.setOnAction(event -> {
            cancel();
        });

        noteProp = new EntityView();
        noteProp.setCollapsible(false);
        noteProp.setEntityValidator(new NoteEntityValidator());
        // Gives the property view the fields it shows for the note.
        NoteSpecBuilder.buildNoteNewSpec(noteProp);

        htmlEditor = new HTMLEditor();

        // Reaches the HTMLEditor's inner WebView to get its engine and lets it grow to fill the
        // editor's grid.
        WebView htmlEditorWebView = (WebView) htmlEditor.lookup("WebView");
        GridPane.setHgrow(htmlEditorWebView, Priority.ALWAYS);
        GridPane.setVgrow(htmlEditorWebView, Priority.ALWAYS);
        webEngine = htmlEditorWebView.getEngine();
        bridgeJavaCallback(webEngine);

        // Scripts are part of the page text itself, so every page built from this template carries
        // the insert functions and the click routing.
        templateHead = "<html dir=\"ltr\"><head><meta http-equiv=\"content-type\" content=\"text/html; charset=utf-8\" />" + "${fontsize}"
                + "<script src=\"file:///${basepath}/static/jquery-1.8.2/jquery.min.js\"></script><script type=\"text/javascript\">function insertLinkAtCursor(url) {  if (window.getSelection) {    var sel = window.getSelection();    if (sel.getRangeAt && sel.rangeCount) {      range = sel.getRangeAt(0);      var newlink = document.createElement(\"a\");      range.surroundContents(newlink);      newlink.setAttribute('href', url);    }  }}</script>"
                + "<script type=\"text/javascript\">function insertImageAtCursor(url) {  if (window.getSelection) {    var sel = window.getSelection();    if (sel.getRangeAt && sel.rangeCount) {      range = sel.getRangeAt(0);      var newImg = document.createElement(\"img\");      range.surroundContents(newImg);      newImg.setAttribute('src', url);    }  }}</script>"
                + "<script type=\"text/javascript\">function insertRefAtCursor(subtype, url, text) {  if (window.getSelection) {    var sel = window.getSelection();    if (sel.getRangeAt && sel.rangeCount) {      range = sel.getRangeAt(0);      var newRef = document.createElement(\"mydoc\");      range.surroundContents(newRef);      newRef.setAttribute('class', subtype);      newRef.setAttribute('url', url);      newRef.innerHTML=text;    }  }}</script>"
                + "<script type=\"text/javascript\">function insertCodeAtCursor() {  if (window.getSelection) {    var sel = window.getSelection();    var text = sel.toString();    if (sel.getRangeAt && sel.rangeCount) {      range = sel.getRangeAt(0);      var newCode = document.createElement(\"code\");      var newPre = document.createElement(\"pre\");      range.deleteContents();      range.insertNode(newPre);      newPre.appendChild(newCode);      var t = document.createTextNode(text);      newCode.appendChild(t);    }  }}</script>"
                + "<script>    $(function(){        $(\"a\").click(function(){            var $this = $(this);            app.browse($this.attr('href'));            return false;        });        $(\"mydoc\").click(function () {             var $this = $(this);             app.launch($this.attr('url'));             return false;        });    });</script>" + headerMydocCSS;

        // The literal string true or false is substituted for $$truefalse$$ by setHtmlText.
        templateBody = "</head><body contenteditable=\"$$truefalse$$\">$$body$$</body></html>";

        // Keys here act only while the HTMLEditor has focus. The source pane has its own handler
        // in setMode.
        htmlEditor.setOnKeyPressed(new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent ke) {
                if (ke.getCode().equals(KeyCode.ESCAPE)) {
                    cancel();
                } else if (ke.getCode().equals(KeyCode.S) && ke.isAltDown()) {
                    save();
                    ke.consume();
                } else if (ke.getCode().equals(KeyCode.F2)) {
                    toggleFullMode();
                } else if (ke.getCode().equals(KeyCode.F5)) {
                    refreshAll();
                } else if (ke.getCode().equals(KeyCode.F6)) {
                    // Converts the editor's position to screen coordinates so the popup opens at
                    // its top-left corner. For example, a window at x 100, scene offset 8 and
                    // editor at 0 within its parent gives 108.
                    Parent parent = htmlEditor.getParent();
                    Bounds childBounds = htmlEditor.getBoundsInParent();
                    Bounds parentBounds = parent.localToScene(parent.getBoundsInLocal());
                    double layoutX = childBounds.getMinX()
                            + parentBounds.getMinX()
                            + parent.getScene().getX()
                            + parent.getScene().getWindow().getX();
                    double layoutY = parentBounds.getMinY()
                            + parent.getScene().getY()
                            + parent.getScene().getWindow().getY();

                    // With the property pane shown above the editor, the popup is moved below that
                    // pane by its height.
                    if (isPropShown) {
                        layoutY += noteProp.getBoundsInParent().getMaxY();
                    }
                    popup.show(NoteHtmlEditorStage.this, layoutX, layoutY);
                } else if (ke.getCode().equals(KeyCode.F9)) {
                    // F9 shrinks the font only while the result stays positive. From the default
                    // 12 it goes 10, 8, 6, 4, 2 and then stops, since 2 - 2 is not above 0.
                    if (fontSize == -1) {
                        fontSize = DEFAULT_FONT_SIZE;
                    }
                    if (fontSize - 2 > 0) {
                        fontSize = fontSize - 2;
                        refreshAll();
                    }
                } else if (ke.getCode().equals(KeyCode.F10)) {
                    // F10 grows the font by 2 with no upper limit. Both keys rebuild the page so
                    // the new style applies.
                    if (fontSize == -1) {
                        fontSize = DEFAULT_FONT_SIZE;
                    }
                    fontSize = fontSize + 2;
                    refreshAll();
                }
            }
        });
        // The extra buttons are added only if the editor's top toolbar is found as a ToolBar.
        Node node = htmlEditor.lookup(".top-toolbar");
        if (node instanceof ToolBar) {
            ToolBar bar = (ToolBar) node;

            Button btnFull = new Button("", new ImageView(ImageFactory.IMG_NOTE_FULL));
            bar.getItems().add(btnFull);
            btnFull.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent event) {
                    toggleFullMode();
                }
            });
            btnFull.setTooltip(new Tooltip(MydocMain.rb.getString("NOTE_EDITOR_STAGE_TOGGLE_MODE")));

            Button btnToggleProp = new Button("", new ImageView(ImageFactory.IMG_NOTE_PROP));
            bar.getItems().add(btnToggleProp);
            btnToggleProp.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent event) {
                    setMode(!isPropShown, isToolbarShown, isSrcShown);
                }
            });
            btnToggleProp.setTooltip(new Tooltip(MydocMain.rb.getString("NOTE_EDITOR_STAGE_TOGGLE_PROPERTY")));

            Button btnToggleSrc = new Button("", new ImageView(ImageFactory.IMG_NOTE_SRC));
            bar.getItems().add(btnToggleSrc);
            btnToggleSrc.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent event) {
                    // reloadSource runs after setMode because setMode creates codeEditor the first
                    // time the pane opens.
                    setMode(isPropShown, isToolbarShown, !isSrcShown);
                    if (isSrcShown) {
                        reloadSource();
                    }
                }
            });
            btnToggleSrc.setTooltip(new Tooltip(MydocMain.rb.getString("NOTE_EDITOR_STAGE_TOGGLE_SOURCE")));

            bar.getItems().add(new Separator());

            Button btnLink = new Button("", new ImageView(ImageFactory.IMG_NOTE_LINK));
            bar.getItems().add(btnLink);
            btnLink.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent event) {
                    // Cancelling the dialog gives an empty Optional, and nothing is inserted.
                    TextInputDialog d = new TextInputDialog("http://");
                    d.setTitle(MydocMain.rb.getString("NOTE_EDITOR_STAGE_URL_TITLE"));
                    d.setContentText(MydocMain.rb.getString("NOTE_EDITOR_STAGE_URL_CONTENT"));
                    Optional<String> result = d.showAndWait();
                    if (result.isPresent()) {
                        String url = result.get();
                        //escape backslashes and single quotes as they would break the function.
                        url = url.replace("\\", "\\\\").replace("'", "\\'");
                        webEngine.executeScript("insertLinkAtCursor('" + url + "')");
                    }
                }
            });
            btnLink.setTooltip(new Tooltip(MydocMain.rb.getString("NOTE_EDITOR_STAGE_URL_TOOLTIP")));

            Button btnImage = new Button("", new ImageView(ImageFactory.IMG_NOTE_IMAGE));
            bar.getItems().add(btnImage);
            btnImage.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent event) {
                    TextInputDialog d = new TextInputDialog("file:///");
                    d.setTitle(MydocMain.rb.getString("NOTE_EDITOR_STAGE_IMG_TITLE"));
                    d.setContentText(MydocMain.rb.getString("NOTE_EDITOR_STAGE_IMG_CONTENT"));
                    Optional<String> result = d.showAndWait();
                    if (result.isPresent()) {
                        String url = result.get();
                        //escape backslashes and single quotes as they would break the function.
                        url = url.replace("\\", "\\\\").replace("'", "\\'");
                        webEngine.executeScript("insertImageAtCursor('" + url + "')");
                    }
                }
            });
            btnImage.setTooltip(new Tooltip(MydocMain.rb.getString("NOTE_EDITOR_STAGE_IMG_TOOLTIP")));

            Button btnCode = new Button("", new ImageView(ImageFactory.IMG_NOTE_CODE));
            bar.getItems().add(btnCode);
            btnCode.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent event) {
                    // insertCodeAtCursor replaces the selection with a pre element holding a code
                    // element with the selected text.
                    webEngine.executeScript("insertCodeAtCursor()");
                }
            });
            btnCode.setTooltip(new Tooltip(MydocMain.rb.getString("NOTE_EDITOR_STAGE_CODE_TOOLTIP")));

            Button btnSyncView = new Button("", new ImageView(ImageFactory.IMG_NOTE_SYNC_VIEW));
            bar.getItems().add(btnSyncView);
            btnSyncView.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent event) {
                    // Pushes the source text into the view without rewriting the source pane; with
                    // the source pane closed there is nothing to push.
                    if (isSrcShown) {
                        setHtmlText(codeEditor.getCodeAndSnapshot(), false);
                    }
                }
            });
            btnSyncView.setTooltip(new Tooltip(MydocMain.rb.getString("NOTE_EDITOR_STAGE_SYNC_HTML_VIEW_TOOLTIP")));

            Button btnRefresh = new Button("", new ImageView(ImageFactory.IMG_NOTE_REFRESH));
            bar.getItems().add(btnRefresh);
            btnRefresh.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent event) {
                    refreshAll();
                }
            });
            btnRefresh.setTooltip(new Tooltip(MydocMain.rb.getString("NOTE_EDITOR_STAGE_REFRESH_TOOLTIP")));

            Button btnSyncSrc = new Button("", new ImageView(ImageFactory.IMG_NOTE_SYNC_SRC));
            bar.getItems().add(btnSyncSrc);
            btnSyncSrc.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent event) {
                    // Only an open source pane is updated, as codeEditor exists only then.
                    if (isSrcShown) {
                        reloadSource();
                    }
                }
            });
            btnSyncSrc.setTooltip(new Tooltip(MydocMain.rb.getString("NOTE_EDITOR_STAGE_SYNC_HTML_SOURCE_TOOLTIP")));
        }

        Button btnOpenFolder = new Button(MydocMain.rb.getString("MENU_CONTAINING_FOLDER"));
        btnOpenFolder.setMnemonicParsing(true);
        btnOpenFolder.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // Uses whichever note setNote last set.
                MydocMain.actionGotoFolder(note);
            }
        });

        // Starting flags match the layout built below: toolbars shown, property pane on top and no
        // source pane. setMode compares against these values.
        isToolbarShown = true;
        isSrcShown = false;
        isPropShown = true;
        spLeftRight = new SplitPane();
        spLeftRight.setOrientation(Orientation.HORIZONTAL);

        spProp = new ScrollPane();
        spProp.setFitToWidth(true);

        //VBox for property pane and render options
        VBox box = new VBox();
        // true selects the math option in switchRenderingMode, false selects the code option.
        chkRenderMath = new CheckBox(MydocMain.rb.getString("NOTE_EDITOR_STAGE_RENDER_MATH"));
        chkRenderMath.setGraphic(new ImageView(ImageFactory.IMG_NOTE_RENDER_MATH));
        chkRenderMath.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                switchRenderingMode(true);
            }
        });

        chkRenderCode = new CheckBox(MydocMain.rb.getString("NOTE_EDITOR_STAGE_RENDER_CODE"));
        chkRenderCode.setGraphic(new ImageView(ImageFactory.IMG_NOTE_RENDER_CODE));
        chkRenderCode.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                switchRenderingMode(false);
            }
        });
        HBox chkBox = new HBox();
        chkBox.setPadding(new Insets(5, 5, 5, 5));
        chkBox.setSpacing(20);

        chkBox.getChildren().addAll(chkRenderCode, chkRenderMath);

        box.getChildren().addAll(noteProp, chkBox);
        spProp.setContent(box);

        //borderPane
        borderPane = new BorderPane();

        //control pane in the bottom of borderPane
        controlPane = new HBox();
        controlPane.getChildren().addAll(btnSave, btnCancel, btnOpenFolder);

        mainPane = new BorderPane();
        mainPane.setCenter(htmlEditor);
        mainPane.setTop(spProp);
        borderPane.setCenter(mainPane);
        borderPane.setBottom(controlPane);

        // Opens at 550 by 450 pixels.
        scene = new Scene(borderPane, 550, 450);
        this.setScene(scene);
        // Alt+S saves from the page and from the source pane; the 's' it also types must reach
        // neither.
        addEventFilter(KeyEvent.KEY_TYPED, ke -> {
            if (ke.isAltDown() && "s".equalsIgnoreCase(ke.getCharacter())) {
                ke.consume();
            }
        });
        // Closing the window goes through cancel, so an unsaved new note is deleted just as with
        // the Cancel button.
        setOnCloseRequest(new EventHandler<WindowEvent>() {
            @Override
            public void handle(WindowEvent we) {
                cancel();
            }
        });
    }

    /**
     * Reads the body before flipping the flag, because getHtmlBody picks its source from the
     * current flags. readonlyMode works out to whether any rendering is on after the flip. For
     * example, turning math on while code is off gives !false || false, which is true.
     */
    private void switchRenderingMode(boolean isMathOrCode) {
        boolean readonlyMode;
        if (isMathOrCode) {
            readonlyMode = !isMathEnabled || isCodeRenderEnabled;
        } else {
            readonlyMode = isMathEnabled || !isCodeRenderEnabled;
        }
        String content = getHtmlBody();

        if (isMathOrCode) {
            isMathEnabled = !isMathEnabled;
        } else {
            isCodeRenderEnabled = !isCodeRenderEnabled;
        }

        // In read-only mode the source pane is forced open, and setHtmlText with true copies the
        // content into it, since that pane becomes the only place to edit. When leaving, the
        // toolbars come back and the source pane keeps its state without being rewritten.
        if (readonlyMode) {
            //show the source editor in readonly mode
            setMode(isPropShown, isToolbarShown, true);
            setHtmlText(content, true);
        } else {
            //switched back to editing mode
            setMode(isPropShown, true, isSrcShown);
            setHtmlText(content, false);
        }
    }

    /**
     * Set modes.
     *
     * @param showProp show/hide property panel
     * @param showToolbar
     * @param showSrc
     */
    public void setMode(boolean showProp, boolean showToolbar, boolean showSrc) {
        //toggle htmlEditor/webView
        if (!isMathEnabled && !isCodeRenderEnabled) {
            //use htmlEditor
            if (!mainPane.getChildren().contains(htmlEditor)) {
                // Back in plain mode, the read-only view is taken out and the editor is put back
                // in the centre.
                mainPane.getChildren().remove(webView);
                mainPane.setCenter(htmlEditor);
            }

        } else {
            //use webView in readonly mode
            if (webView == null) {
                // Created lazily once and then reused for every rendering session. Its pages get
                // the same bridge as the editor's, so their links work too.
                webView = new WebView();
                bridgeJavaCallback(webView.getEngine());
            }
            // Swapping only when the view is missing keeps repeated calls from rebuilding the
            // layout.
            if (!mainPane.getChildren().contains(webView)) {
                mainPane.getChildren().remove(htmlEditor);
                mainPane.setCenter(webView);
            }
        }

        // Each pane changes only when its requested state differs from its flag. Unmanaged
        // toolbars take no space, and hiding them also removes the Save, Cancel and folder row.
        if (isToolbarShown != showToolbar) {
            if (showToolbar) {
                htmlEditor.lookup(".top-toolbar").setManaged(true);
                htmlEditor.lookup(".top-toolbar").setVisible(true);
                htmlEditor.lookup(".bottom-toolbar").setManaged(true);
                htmlEditor.lookup(".bottom-toolbar").setVisible(true);
                borderPane.setBottom(controlPane);
            } else {
                htmlEditor.lookup(".top-toolbar").setManaged(false);
                htmlEditor.lookup(".top-toolbar").setVisible(false);
                htmlEditor.lookup(".bottom-toolbar").setManaged(false);
                htmlEditor.lookup(".bottom-toolbar").setVisible(false);
                borderPane.getChildren().remove(controlPane);
            }
        }
        if (isPropShown != showProp) {
            if (showProp) {
                mainPane.setTop(spProp);
            } else {
                mainPane.getChildren().remove(spProp);
            }
        }
        // Showing the source moves mainPane into the split pane on the left, with the code editor
        // on the right. Hiding it reverses this.
        if (isSrcShown != showSrc) {
            if (showSrc) {
                if (codeEditor == null) {
                    codeEditor = new CodeEditor();
                    // Alt+S in the source pane first pushes its text into the view, so save reads
                    // the same text. F5 only pushes it.
                    codeEditor.setOnKeyPressed(new EventHandler<KeyEvent>() {
                        @Override
                        public void handle(KeyEvent ke) {
                            if (ke.getCode().equals(KeyCode.S) && ke.isAltDown()) {
                                setHtmlText(codeEditor.getCodeAndSnapshot(), false);
                                save();

                            } else if (ke.getCode().equals(KeyCode.F5)) {
                                setHtmlText(codeEditor.getCodeAndSnapshot(), false);
                            }
                        }
                    });
                }
                // A node can have only one parent, so mainPane is removed from borderPane before
                // it enters the split pane.
                borderPane.getChildren().remove(mainPane);
                spLeftRight.getItems().addAll(mainPane, codeEditor);
                borderPane.setCenter(spLeftRight);
            } else {
                borderPane.getChildren().remove(spLeftRight);
                spLeftRight.getItems().remove(codeEditor);
                spLeftRight.getItems().remove(mainPane);
                borderPane.setCenter(mainPane);
            }
        }

        // The flags are updated last because every branch above compares against their old values.
        isPropShown = showProp;
        isToolbarShown = showToolbar;
        isSrcShown = showSrc;
    }

    /**
     * In plain mode the live body is read from the editable page. With rendering on, the source
     * pane holds the text.
     */
    private String getHtmlBody() {
        //try to get content
        if (!isCodeRenderEnabled && !isMathEnabled) {
            return (String) webEngine.executeScript("document.body.innerHTML");
        } else {
            return codeEditor.getCodeAndSnapshot();
        }
    }

    /**
     * Rebuilds the page from its current body. This also reapplies the font size and rendering
     * scripts and rewrites an open source pane.
     */
    public void refreshAll() {
        setHtmlText(getHtmlBody(), true);
    }

    private void reloadSource() {
        codeEditor.setCode(getHtmlBody());
    }

    /**
     * Example in plain mode: content <p>x</p> ends up as the filled head followed by </head><body
     * contenteditable="true"><p>x</p></body></html>. With rendering on, the local MathJax or
     * highlight headers are put between the head and the body.
     */
    private void setHtmlText(String content, boolean reloadSource) {
        //build the full page from the templates
        String html = fillBasePath(templateHead);
        html += isMathEnabled ? fillBasePath(jsMathJax) : "";
        html += isCodeRenderEnabled ? fillBasePath(jsCodeHighlight) : "";
        String body = templateBody.replace("$$body$$", content);
        body = body.replace("$$truefalse$$", String.valueOf(!isMathEnabled && !isCodeRenderEnabled));
        html += body;

        if (!isMathEnabled && !isCodeRenderEnabled) {
            // reloadSource false is used when the content came from the source pane itself, so the
            // user's text there is not replaced.
            htmlEditor.setHtmlText(html);
            if (isSrcShown && reloadSource) {
                codeEditor.setCode(content);
            }
        } else {
            // Relies on setMode having created webView, which the rendering paths call before this
            // method.
            webView.getEngine().loadContent(html);
            if (isSrcShown && reloadSource) {
                codeEditor.setCode(content);
            }
        }
    }

    /**
     * Toggle full mode and property panel mode(show/hide).
     *
     */
    public void toggleFullMode() {
        // The toolbar flag decides the direction. Full mode hides the property pane, toolbars and
        // source, and the normal mode brings back the property pane and toolbars.
        if (isToolbarShown) {
            setMode(false, false, false);
        } else {
            setMode(true, true, false);
        }

        if (isSrcShown) {
            reloadSource();
        }
    }

    public void toggleToolbarMode() {
        setMode(isPropShown, !isToolbarShown, isSrcShown);
    }

    /**
     * An invalid property form stops the save before anything is written.
     */
    public void save() {
        if (!noteProp.validateEntity()) {
            return;
        }
        String filePath = note.getFilePath();
        // The note's file path is resolved inside the note folder.
        Path file = Paths.get(NoteManager.getInstance().getNoteFolder().toString(), filePath);
        String htmlTxt = null;
        //read from htmlEditor or codeEditor

        if (!isCodeRenderEnabled && !isMathEnabled) {
            htmlTxt = (String) webEngine.executeScript("document.body.innerHTML");
        } else {
            htmlTxt = codeEditor.getCodeAndSnapshot();
        }
        // The saved file is a standalone page. It carries the remote MathJax and highlight
        // headers, the same font-size style and the mydoc colours, and Files.write puts each entry
        // on its own line.
        List<String> lines = new ArrayList<>();
        lines.add("<html><head>");
        if (isMathEnabled) {
            lines.add(headerMathJax);
        }
        if (isCodeRenderEnabled) {
            lines.add(headerCodeHighlight);
        }
        if (fontSize != -1) {
            lines.add("<style>html * { font-size: " + fontSize + "px;}</style>");
        }
        lines.add(headerMydocCSS);
        lines.add("</head><body>");
        lines.add(htmlTxt);
        lines.add("</body></html>");

        try {
            // A failed write shows an alert and returns before the database update, so isNewSaved
            // stays false.
            Files.write(file, lines);
        } catch (IOException ex) {
            logger.error("", ex);
            new Alert(Alert.AlertType.ERROR, ex.toString()).showAndWait();
            return;
        }
        // The record is updated in its own short session and rolled back if the update or commit
        // throws.
        note.setModified(true);

        Session s = sf.openSession();
        s.beginTransaction();
        try {
            s.update(note);
            s.getTransaction().commit();
        } catch (Exception ex) {
            s.getTransaction().rollback();
            logger.error("", ex);
            new Alert(Alert.AlertType.ERROR, ex.toString()).showAndWait();
            return;
        } finally {
            s.close();
        }
        // Once both steps succeed the note no longer counts as new, so a later cancel keeps it.
        isNewSaved = true;
        isNew = false;
    }

    /**
     * Releases the note in the main window, deletes a new note that was never saved, and always
     * hides the window. A failure while deleting is only logged.
     */
    public void cancel() {
        MydocMain.getInstance().releaseEntity(note);
        if (isNew) {
            try {
                NoteManager.getInstance().delete(note, false);
            } catch (Exception ex) {
                logger.error("", ex);
            }
        }
        this.hide();
    }

    /**
     * Set note and show it in empty mode.
     *
     * @param note Note to operate.
     */
    public void setNote(Note note) {
        // Starts a new note in plain editing mode with the property pane and toolbars shown and a
        // body of two line breaks.
        this.note = note;
        isNew = true;
        isNewSaved = false;

        // The flags are reset before setMode and setHtmlText, which choose the view and page from
        // them.
        isMathEnabled = false;
        isCodeRenderEnabled = false;
        chkRenderMath.setSelected(isMathEnabled);
        chkRenderCode.setSelected(isCodeRenderEnabled);
        setTitle(note.toString());
        fontSize = -1;
        setMode(true, true, false);
        setHtmlText("<br/><br/>", true);
        noteProp.setEntity(note);
    }

    /**
     * Set note and load from file if possible. The note must already been saved
     * in DB, or data cannot be loaded from DB and updated back.
     *
     * @param id Note object id.
     */
    public void setNote(Long id) {
        // The session is closed in the finally block.
        Session s = sf.openSession();
        try {
            // Loads the record in this session. The same object is later updated by save in a new
            // session.
            note = (Note) s.get(Note.class, id);
            isNew = false;
            isNewSaved = false;
            setTitle(note.toString());
            noteProp.setEntity(note);

            //get file path
            String filePath = note.getFilePath();
            //assume that is always in noteFolder
            Path file = Paths.get(NoteManager.getInstance().getNoteFolder().toString(), filePath);

            String result = null;
            try {
                // The parser supplies the body and the font size and rendering flags found in the
                // file. These are set before setMode and setHtmlText use them.
                ContentParser parser = new ContentParser();
                result = parser.parse(file);
                fontSize = parser.fontSize;
                isMathEnabled = parser.isMathEnabled;
                isCodeRenderEnabled = parser.isCodeHighlightEnabled;
            } catch (Exception ex) {
                logger.error("", ex);
                // An unreadable file opens as an empty plain note, so nothing of a note shown
                // before stays on screen or goes into this note's file on saving.
                result = "";
                fontSize = -1;
                isMathEnabled = isCodeRenderEnabled = false;
            }
            // A plain note opens with the property pane and toolbars hidden. A rendered note opens
            // with all panes, including the source, which the read-only view needs for editing.
            if (result != null) {
                chkRenderMath.setSelected(isMathEnabled);
                chkRenderCode.setSelected(isCodeRenderEnabled);
                if (!isMathEnabled && !isCodeRenderEnabled) {
                    setMode(false, false, false);
                } else {
                    setMode(true, true, true);
                }
                setHtmlText(result, true);
            }
        } finally {
            s.close();
        }
    }

    /**
     * Fills the font placeholder and replaces ${basepath} with the absolute path of the process
     * working directory. The static assets must therefore sit under its static folder. For
     * fontSize 14 the placeholder becomes <style>html * { font-size: 14px;}</style>.
     */
    private String fillBasePath(String input) {
        input = input.replace("${fontsize}", fontSize == -1 ? "" : "<style>html * { font-size: " + fontSize + "px;}</style>");
        Path current = Paths.get(".");
        return input.replace("${basepath}", current.toAbsolutePath().toString());
    }
}
