/*
 * A window for entering a new Doc's properties and its files, then saving them off the FX thread
 * while a progress window shows page progress. setDoc has to run before the file buttons are used,
 * because it creates docFiles and binds the doc to the property view. Choose appends to the shown
 * list and to docFiles together. Save validates through the view, then runs DocManager.firstSave
 * on a background thread and closes the window on success. Any hide releases the doc through
 * MydocMain, and makeInvalid locks the file list and Save.
 */
package obrolio.gui.mydoc.doc;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.EventHandler;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import obrolio.common.gui.LaunchUtils;
import obrolio.common.gui.entity.view.EntityView;
import obrolio.common.gui.progress.SimpleProgressStage;
import obrolio.gui.mydoc.ImageFactory;
import obrolio.gui.mydoc.MydocMain;
import obrolio.gui.mydoc.TagGUIController;
import obrolio.logic.mydoc.DocManager;
import obrolio.model.mydoc.Doc;
import obrolio.search.mydoc.FullTextClassBridge;
import obrolio.search.mydoc.parser.IndexingReporter;

public class DocNewStage extends Stage implements TagGUIController {

    private EntityView docProp;
    private Doc doc;
    private Button btnSave;
    private Button btnCancel;
    private Button btnChoose;
    private Button btnOpen;
    private Button btnOpenFolder;
    private ListView<String> fileList;
    /**
     * The files to attach, in the same order as the entries of fileList; it is created by setDoc,
     * so it is null until then.
     */
    private List<File> docFiles;

    private DocManager docManager;

    public DocNewStage(Stage owner) {
        getIcons().add(ImageFactory.IMG_STAGE_DOC);
        docManager = DocManager.getInstance();

        // property table
        docProp = new EntityView();
        DocSpecBuilder.buildDocNewSpec(docProp);
        docProp.setEntityValidator(new DocEntityValidator());
        docProp.setCollapsible(false);

        // some buttons
        btnOpen = new Button(MydocMain.rb.getString("OPEN"));
        btnOpen.setOnAction(event -> {
            // Only the first file, the one passed to setDoc, is opened.
            LaunchUtils.openFileWithDefaultApp(docFiles.get(0).toPath());
        });

        btnOpenFolder = new Button(MydocMain.rb.getString("OPEN_FOLDER"));
        btnOpenFolder.setOnAction(event -> {
            LaunchUtils.exploreFolderAndSelectFile(docFiles.get(0).getAbsolutePath());
        });

        btnSave = new Button(MydocMain.rb.getString("SAVE"));
        btnSave.setOnAction(event -> {
            save();
        });
        btnCancel = new Button(MydocMain.rb.getString("CANCEL"));
        btnCancel.setOnAction(event -> {
            hide();
        });
        btnChoose = new Button(MydocMain.rb.getString("CHOOSE"));
        btnChoose.setOnAction(event -> {

            FileChooser fileChooser = new FileChooser();

            File file = fileChooser.showOpenDialog(this);
            // A null result means the chooser was closed without a choice.
            if (file == null) { //cancel
                return;
            }

            // The display string and the File are appended together, so index i of fileList
            // matches index i of docFiles.
            fileList.getItems().add(file.toString());
            docFiles.add(file);

        });

        VBox vbox = new VBox();
        fileList = new ListView<>();
        fileList.setMaxHeight(100.0);

        FlowPane btnFlowPane = new FlowPane();
        btnFlowPane.getChildren().addAll(btnChoose, btnOpen, btnOpenFolder);

        vbox.getChildren().addAll(fileList, btnFlowPane);

        FlowPane controlFlowPane = new FlowPane();
        controlFlowPane.getChildren().add(btnSave);
        controlFlowPane.getChildren().add(btnCancel);

        // prepare content *********************************************************

        BorderPane border = new BorderPane();
        border.setTop(vbox);

        ScrollPane sp = new ScrollPane();
        sp.setFitToWidth(true);
        sp.setContent(docProp);
        border.setCenter(sp);

        border.setBottom(controlFlowPane);

        Scene scene = new Scene(border, 550, 400);

        setScene(scene);
        
        // when stage disappear, release entity from session
        setOnHidden(new EventHandler<WindowEvent>(){
            @Override
            public void handle(WindowEvent event) {
                // This runs on every hide: after a successful save, after Cancel, or when the
                // window is closed.
                MydocMain.getInstance().releaseEntity(doc);
            }       
        });
        
    }

    public void setDoc(Doc doc, File file) {
        this.doc = doc;
        docProp.setEntity(doc);

        // Clearing first lets the same stage be reused for another file without keeping the
        // earlier entries.
        fileList.getItems().clear();
        fileList.getItems().add(file.toString());

        // A fresh list replaces any files chosen for a previous doc.
        docFiles = new ArrayList<>();
        docFiles.add(file);

        // The NEW_DOC_TITLE resource is a format pattern that is filled with the file path.
        setTitle(String.format(MydocMain.rb.getString("NEW_DOC_TITLE"), file.toString()));
    }

    public void save() {

    	// A failed validation stops here, so nothing is saved and no progress window opens.
    	if (!docProp.validateEntity()) {
    		return;
    	}
        
        SimpleProgressStage progressStage = new SimpleProgressStage(this, null);
        
        IndexingReporter reporter = new IndexingReporter(){
            @Override
            public void progress(int current, int total) {
                // Use runLater, so the execution will be run later 
                // in event handler thread.
               Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        // For example, page 3 of 12 shows the PROGRESS_PAGE text with 3 and 12 and
                        // sets the bar to 0.25.
                        progressStage.updateProgress(String.format(MydocMain.rb.getString("PROGRESS_PAGE"), current, total), (double) current / total);
                    }
                });
            }
        };
        
        Task<Boolean> task = new Task() {
        	@Override
        	protected Boolean call() throws Exception {
        	    // The reporter is set on the static bridge field just before firstSave, so that
        	    // this save's progress goes to this window's progress stage.
        	    FullTextClassBridge.reporter = reporter;
        		// This runs on the background thread; any exception fails the task and hands
        		// control to the onFailed handler.
        		docManager.firstSave(doc, docFiles);
        	    return true;
        	}
        };
       
        task.setOnSucceeded(new EventHandler<WorkerStateEvent>() {
            @Override
            public void handle(WorkerStateEvent t) {
            	// JavaFX calls the succeeded and failed handlers on the FX thread, so these UI
            	// calls need no runLater.
            	progressStage.hide();
                hide();
            }
        });
        // A failed save closes only the progress window and tells the user; this window stays
        // open.
        task.setOnFailed(new EventHandler<WorkerStateEvent>() {
            @Override
            public void handle(WorkerStateEvent t) {
                progressStage.hide();
                new Alert(Alert.AlertType.ERROR, task.getException().toString()).showAndWait();
            }
        });
        
        // The save and indexing run on a separate thread, which leaves the FX thread free to
        // repaint the progress window.
        Thread th = new Thread(task);
        th.start();
    }
    
    public boolean getSaved(){
        // The doc counts as saved once it carries an id; a doc with no id counts as unsaved.
        return doc.getId() != null;
    }

    
    @Override
    public void makeInvalid() {
        // Only the file list and Save are disabled; Cancel, Choose and the open buttons stay
        // usable.
        fileList.setDisable(true);
        btnSave.setDisable(true);

    }

}
