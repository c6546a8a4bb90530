/*
 * Modal dialog that edits one TitleI18N in place. The constructor copies the title, subtitle,
 * volume and edition description into four text fields, laid out as a label-and-field grid in the
 * inherited border pane. prepareResult writes the four texts back into the same object and returns
 * it. A caller that holds that object therefore sees the edits even if it ignores the return
 * value.
 */
package obrolio.gui.mydoc.ebook;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.stage.Modality;

import obrolio.common.gui.TemplateStage;
import obrolio.gui.mydoc.MydocMain;
import obrolio.model.ebook.TitleI18N;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TitleFieldStage extends TemplateStage { 
    private static final Logger logger = LoggerFactory.getLogger(TitleFieldStage.class);
    private TitleI18N titleI18n;
    private TextField inputTitle;
    private TextField inputSub;
    private TextField inputVolumn;
    private TextField inputEditionDesc;
    
    public TitleFieldStage(TitleI18N title) {
        setTitle(MydocMain.rb.getString("TitleFieldStage.dialog_title"));
        initModality(Modality.APPLICATION_MODAL);
        // Kept rather than copied, because prepareResult changes this instance.
        titleI18n = title;
        
        // Null properties are skipped, so their fields start blank.
        inputTitle = new TextField();
        if (title.getTitle()!=null) {
            inputTitle.setText(title.getTitle());
        }
        inputSub = new TextField();
        if (title.getSubtitle()!=null) {
            inputSub.setText(title.getSubtitle());
        }
        
        inputVolumn = new TextField();
        if (title.getVolumn()!=null) {
            inputVolumn.setText(title.getVolumn());
        }
        
        inputEditionDesc = new TextField();
        if (title.getEditionDecription()!=null) {
            inputEditionDesc.setText(title.getEditionDecription());
        }
        
        GridPane  gridPane = new GridPane();
        gridPane.setHgap(10);
        gridPane.setVgap(10);
        gridPane.setPadding(new Insets(10, 10, 0, 10));
        
        ColumnConstraints column1 = new ColumnConstraints();
        ColumnConstraints column2 = new ColumnConstraints();
        // Only the field column grows, so labels keep their natural width when the window is
        // resized.
        column2.setHgrow(Priority.ALWAYS);
        gridPane.getColumnConstraints().addAll(column1, column2);
        
        Label lblTitle = new Label(MydocMain.rb.getString("TitleFieldStage.title"));
        gridPane.add(lblTitle, 0, 0);
        gridPane.add(inputTitle, 1, 0);
                              
        gridPane.add(new Label(MydocMain.rb.getString("TitleFieldStage.subtitle")), 0, 1);
        gridPane.add(inputSub, 1, 1);
                              
        gridPane.add(new Label(MydocMain.rb.getString("TitleFieldStage.volumn")), 0, 2);
        gridPane.add(inputVolumn, 1, 2);
                              
        gridPane.add(new Label(MydocMain.rb.getString("TitleFieldStage.special_ed")), 0, 3);
        gridPane.add(inputEditionDesc, 1, 3);
                              
        bp.setCenter(gridPane);
    }
    
    /**
     * Every field is written back, blank ones included, so clearing a field stores an empty string
     * instead of keeping the old value.
     */
    protected Object prepareResult() {
        titleI18n.setTitle(inputTitle.getText());
        titleI18n.setSubtitle(inputSub.getText());
        titleI18n.setVolumn(inputVolumn.getText());
        titleI18n.setEditionDecription(inputEditionDesc.getText());
        
        return titleI18n;
    }
}
