/*
 * Builds a window for entering a new ebook: a form generated from a spec, plus Save and Cancel
 * buttons. Picking a file hashes it and, when another ebook with the same MD5 exists, asks before
 * attaching it; committing tags may fill in the discipline. Save runs on a background thread,
 * linking authors and storing the ebook through the session passed in, while a progress window
 * follows per-page indexing. setEbook must be called before the buttons are used, and hiding the
 * window closes the session and releases the ebook.
 */
package obrolio.gui.mydoc.ebook;

import java.io.File;
import java.util.List;
import java.util.Objects;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.EventHandler;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import obrolio.common.gui.FxOptionPane;
import obrolio.common.gui.GUIEvent;
import obrolio.common.gui.GUIListener;
import obrolio.common.gui.entity.EntityValidator;
import obrolio.common.gui.entity.Spec;
import obrolio.common.gui.entity.SpecElement;
import obrolio.common.gui.entity.view.EntityView;
import obrolio.common.gui.progress.SimpleProgressStage;
import obrolio.common.utils.HashUtil;
import obrolio.common.utils.Tuple;
import obrolio.gui.mydoc.ImageFactory;
import obrolio.gui.mydoc.MydocMain;
import obrolio.logic.ebook.EbookDAO;
import obrolio.logic.mydoc.tag.TagManager;
import obrolio.model.RelationCollection;
import obrolio.model.common.entity.Tag;
import obrolio.model.ebook.Author;
import obrolio.model.ebook.Ebook;
import obrolio.model.ebook.EbookAuthor;
import obrolio.model.ebook.EbookFileInfo;
import obrolio.search.mydoc.FullTextClassBridge;
import obrolio.search.mydoc.parser.IndexingReporter;

import org.hibernate.Session;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EbookNewStage extends  Stage implements GUIListener{
	private Button btnSave;
	private Button btnCancel;

	private EntityView entityView;
	private Ebook ebook;
	private EntityValidator validator;
	private List<Ebook> existingEbooks;
	private EbookBulletin ebookBulletin;
	private static final Logger logger = LoggerFactory.getLogger(EbookNewStage.class);

	//closed in cleanUp() when this stage is hidden
	private Session s;
	
	private Spec specEbook;
	private boolean isSaved = false;
	private AuthorEditorRenderer authorComp;
	
	public EbookNewStage(Stage owner, Session s){
		this.getIcons().add(ImageFactory.IMG_STAGE_BOOK);
		
		this.s = s;
		entityView = new EntityView();
		entityView.setGUIListener(this);
		// The spec builder returns both the form spec and the author editor; the editor is kept so
		// save() can read the authors entered in it.
		Tuple<Spec, AuthorEditorRenderer> ret = EbookSpecBuilder.buildEbookNewSpecs(entityView, s);
		specEbook = ret.x;
		authorComp = ret.y;
		
		validator = new EbookEntityValidator();
		entityView.setEntityValidator(validator);
		entityView.setGUIListener(this);
		ebookBulletin = new EbookBulletin(this);
		
		btnSave = new Button(MydocMain.rb.getString("SAVE"));
		btnSave.setOnAction(e -> {
			// A null file_info target means no file has been attached through the add branch of
			// dispatch, so saving is refused until one is.
			RelationCollection r = (RelationCollection) ebook.getRelation("file_info");
			if(r.getTarget()==null){
				Alert alert = new Alert(Alert.AlertType.ERROR,MydocMain.rb.getString("EBOOK_AT_LEAST_ONE_FILE"));
				alert.showAndWait();
				return;
			}
			if(!entityView.validateEntity())
				return;
			
			save();
		});

		btnCancel = new Button(MydocMain.rb.getString("CANCEL"));
		btnCancel.setOnAction(e -> {
			hide();
		});
		
		// Cancel, a finished save and closing the window all hide the stage, so every way out
		// closes the session and releases the ebook.
		setOnHidden(new EventHandler<WindowEvent>() {
			@Override
			public void handle(WindowEvent event) {
				cleanUp();
			}
		});
		
		FlowPane controlFlowPane = new FlowPane();
		controlFlowPane.getChildren().add(btnSave);
		controlFlowPane.getChildren().add(btnCancel);
		
		BorderPane border = new BorderPane();
		ScrollPane sp = new ScrollPane(entityView);
		sp.setFitToWidth(true);
		border.setCenter(sp);
		border.setBottom(controlFlowPane);
		
		Scene scene = new Scene(border,600,700);
		setScene(scene);
	}
	

	public boolean isSaved() {
		return isSaved;
	}


	public void setEbook(Ebook ebook, String title) {
		this.ebook = ebook;
		// Resetting the flag makes isSaved report only on the ebook set here.
		isSaved = false;
		entityView.setEntity(ebook);
		setTitle(MydocMain.rb.getString("EBOOK_TITLE_NEW_EBOOK")+title);
	}

	private void cleanUp(){
		s.close();
		MydocMain.getInstance().releaseEntity(this.ebook);
	}
	
	public Ebook getEbook(){
		return ebook;
	}
	
	private void save(){
		final SimpleProgressStage progressStage = new SimpleProgressStage(this,null);
		// Callbacks arrive on the worker thread, so each update is posted to the FX thread; the
		// fraction is current/total, e.g. page 3 of 12 gives 0.25.
		IndexingReporter reporter = new IndexingReporter(){
			public void progress(int current, int total){
				Platform.runLater(new Runnable(){
					@Override
					public void run() {
						progressStage.updateProgress(String.format(MydocMain.rb.getString("PROGRESS_PAGE"), current, total), (double)current/total);
					}});
			}
		};
		
		final Task<Boolean> task = new Task<Boolean>(){
			@Override
			protected Boolean call() throws Exception {
				// The reporter goes into a static field of the bridge, so indexing done inside
				// newEbook reports to this window's progress stage.
				FullTextClassBridge.reporter = reporter; 
				try{
					// Each author from the editor gets a new EbookAuthor link, saved in the
					// session and added to the ebook's authors before the ebook itself is stored.
					List<Author> authors = authorComp.getSavedAuthors();
					if(!authors.isEmpty()){
						RelationCollection authorR = (RelationCollection) ebook.getRelation("authors");
						for(Author au: authors){
							EbookAuthor ebookAuthor = new EbookAuthor();
							ebookAuthor.getRelation("author").setTarget(au);
							s.save(ebookAuthor);
							authorR.addTarget(ebookAuthor);
						}
					}
					
					EbookDAO.newEbook(s,ebook);
	
					return true;
				}catch(Exception ex){
					logger.error("", ex);
					//dialogs must be shown on the FX application thread
					Platform.runLater(() -> {
						Alert alert = new Alert(Alert.AlertType.ERROR, ex.toString());
						alert.setTitle(MydocMain.rb.getString("EBOOK_ERROR_ADDING"));
						alert.showAndWait();
					});
					// Returning false instead of throwing keeps the task in the succeeded state,
					// so the handler below still hides both windows and records isSaved as false.
					return false;
				}	
			}
		};
		task.setOnSucceeded(new EventHandler<WorkerStateEvent>(){
			public void handle(WorkerStateEvent t) {
				isSaved = task.getValue();
				progressStage.hide();
				EbookNewStage.this.hide();
			}
		});
		
		Thread threadTask = new Thread(task);
		threadTask.start();
	}
	
	@Override
	public Object dispatch(GUIEvent e) {
		if("EntityView_committed".equals(e.getEventName())){
			//find out if the tag is discipline. if so, set Discipline automatically
			
			SpecElement specE = (SpecElement)e.getValue();

			// Only a commit of the tags field acts here, and only while no discipline is set, so a
			// discipline already chosen is never overwritten.
			if((specEbook.get("tags").equals(specE)) && (ebook.getDiscipline()==null)){
				RelationCollection<Tag> rc = (RelationCollection)ebook.getRelation("tags");
				Tag category = null;
				
				// Each tag's ancestors are walked upward and the first one whose parent has ext ID
				// 1 becomes the discipline; e.g. Algebra under Mathematics under the ID-1 root
				// yields Mathematics. A null target array is treated as empty.
				for(Tag t: Objects.requireNonNullElse(rc.getTarget(), new Tag[0])){
					do{
						Tag parentTag = t.getParentTag();
						if(parentTag == null) //t is already root
							break;
						if(parentTag.getExtID().equals(1)){//parentTag is disciplines' parent, thus t is discipline, break from this loop
							category = t;
							break;
						}
						
						t = parentTag;
					}while(true);
					
					if(category!=null) //otherwise, t is already root, in which case, go to the next tag in rc
						break;
				}
				
				if(category!=null){
					ebook.setDiscipline(TagManager.getInstance().getDiscipline(category));
					// Only the discipline field is redrawn, leaving the rest of the form as
					// entered.
					entityView.refresh(ebook, specEbook.get("discipline"));					
				}
				return null;
			}
			return null;
		}
		else if("EntityView_add".equals(e.getEventName())){
			//spec is file_info
			FileChooser fileChooser = new FileChooser();
			// An add event is answered by choosing a file; cancelling the dialog returns null so
			// nothing is attached.
			File file = fileChooser.showOpenDialog(EbookNewStage.this);
			if(file==null)
				return null;
			
			String md5 = null;
			// A hashing failure is logged and leaves md5 null, which skips the duplicate check and
			// attaches the file without a checksum.
			try {
				md5 = HashUtil.computeMD5(file);
			} catch (Exception ex) {
				logger.error("", ex);
			}
			
			if(md5!=null){
				existingEbooks = EbookDAO.searchForMD5(s,md5);
				// Matching ebooks are listed in the bulletin inside the dialog; any answer other
				// than YES abandons the file.
				if(existingEbooks.size()>0){
					ebookBulletin.setEbookList(existingEbooks);
					FxOptionPane.Response r = FxOptionPane.showConfirmDialog(EbookNewStage.this, 
							MydocMain.rb.getString("EBOOK_SAME_MD5"), 
							MydocMain.rb.getString("EBOOK_SAME_MD5"), 
							ebookBulletin);
					if(r!=FxOptionPane.Response.YES)
						return null;
				}
			}
		
			EbookFileInfo fileInfo = new EbookFileInfo();
			fileInfo.setFileName(file.getAbsolutePath());
			fileInfo.setMd5(md5);
			RelationCollection r = (RelationCollection)getEbook().getRelation("file_info");
			r.addTarget(fileInfo);
			// The relation is updated before returning, and the returned info lets the view show
			// the new entry.
			return fileInfo;
		}
		return null;
	}



}
