/*
 * Shows a centered, undecorated, application-modal window with two progress bars, one for the
 * whole run over all entities and one for the current step, plus a cancel button. The constructor
 * shows the window at once. setCancelFlagHolder must then supply the flag before the user can
 * cancel or close it, because the cancel button and hiding the window both set that shared flag.
 */
package obrolio.gui.mydoc;

import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.effect.DropShadow;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.WindowEvent;

import obrolio.common.gui.StageUtils;
import obrolio.common.utils.CancelFlagHolder;

public class IndexingProgressStage extends Stage{
	
	private Pane splashLayout;
	private ProgressBar singleProgress;
	private Label singleText;
	
	private Label currentEntityText;
	private ProgressBar totalProgress;
	/**
	 * The total and the processed count feed the overall bar; the processed count only grows and
	 * is never reset.
	 */
	private int totalEntities;
	private int entitiesProcessed;
	
	private Button cancelBtn;
	
	private CancelFlagHolder cancelFlag;
	
	public IndexingProgressStage(Stage owner) {
		
		double width = 550;
		double height = 300;
		
		// buttons		
		cancelBtn = new Button(MydocMain.rb.getString("CANCEL"));
		cancelBtn.setOnAction(event ->{
			cancelFlag.setCancelled();
		});
		// progress bar
		singleProgress = new ProgressBar();
		singleProgress.setPrefWidth(width);
        singleText = new Label("");
        
        totalProgress = new ProgressBar();
        totalProgress.setPrefWidth(width);
		currentEntityText = new Label("");
        
		splashLayout = new VBox();
				
		if (owner != null) {
			this.initOwner(owner);
		}
		this.initModality(Modality.APPLICATION_MODAL);

		// layout
		splashLayout.getChildren().addAll(totalProgress, currentEntityText, singleProgress, singleText,
				cancelBtn);
		singleText.setAlignment(Pos.CENTER);
		splashLayout.setStyle("-fx-padding: 5; -fx-background-color: cornsilk; -fx-border-width:5; -fx-border-color: "
				+ "linear-gradient(to bottom, chocolate, derive(chocolate, 50%));");
		splashLayout.setEffect(new DropShadow());

		Scene splashScene = new Scene(splashLayout);
		
		// initStyle must be called before the stage is first shown, which happens at the end of
		// this constructor.
		this.initStyle(StageStyle.UNDECORATED);
		Rectangle2D bounds = Screen.getPrimary().getBounds();
		this.setScene(splashScene);
		// Centers on the fixed width and height rather than the measured scene size; on a
		// 1920x1080 screen at the origin this gives x = 960 - 275 = 685 and y = 540 - 150 = 390.
		this.setX(bounds.getMinX() + bounds.getWidth() / 2 - width / 2);
		this.setY(bounds.getMinY() + bounds.getHeight() / 2 - height / 2);
		
		this.setOnHidden(new EventHandler<WindowEvent>() {

			@Override
			public void handle(WindowEvent event) {
				if(!cancelFlag.get()) {
					cancelFlag.setCancelled();
				}
			}
			
		});
		
		// An undecorated stage has no title bar, so drag listeners let the user move the window.
		StageUtils.addDragListeners(this);
		
		this.show();
	}


	public void setCancelFlagHolder(CancelFlagHolder cancelFlag) {
		this.cancelFlag = cancelFlag;
	}

	/**
	 * percentage goes straight to ProgressBar, which expects 0 to 1; a negative value shows the
	 * indeterminate animation.
	 */
	public void updateProgress(String msg, double percentage) {
		singleText.setText(msg);
		singleProgress.setProgress(percentage);
	}
	
	public void setTotalEntities(int number) {
		totalEntities = number;
		currentEntityText.setText(MydocMain.rb.getString("IndexingProgressStage.Total") + totalEntities);
	}
	
	public void updateTotalProgress(String entityString) {
		entitiesProcessed ++;
		currentEntityText.setText(entityString);
		// With 12 total entities the third call gives 3 / 12 = 0.25; with a total of zero, the
		// double division yields Infinity.
		totalProgress.setProgress((double)entitiesProcessed / totalEntities);
	}
	
}
