/*
 * Provides a modal options dialog that reads the Mydoc settings from the shared ConfigMydoc
 * instance, lets the user change four checkbox options and the language, and writes back only the
 * values that differ. The caller first calls display(), which takes a snapshot of the stored
 * values into the option fields, fills the controls and blocks in showAndWait. The Save button
 * runs saveAndClose, which compares the controls against that snapshot, persists changes and hides
 * the stage. That ends showAndWait, after which the caller reads the three get methods to decide
 * what to refresh.
 */
package obrolio.gui.mydoc;

import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import obrolio.logic.mydoc.ConfigMydoc;

/**
 * a stage used to set options for Mydoc application
 *
 */
public class MydocConfigStage extends Stage {

    private Button okBtn;
    /**
     * Snapshot of the stored settings taken in display(); saveAndClose compares the checkboxes
     * against these to detect changes, then overwrites them with the saved values.
     */
    private boolean optionCopyDoc, optionShowHidden, optionMoveToTrash, optionIndex;
    private String optionLang;
    private CheckBox chkFullTextSearch, chkCopyDoc, chkShowHidden, chkMoveToTrash;
    private ComboBox comboLang;
    private ConfigMydoc config;
    /**
     * True only when full-text search went from off to on during this showing; turning it off
     * leaves this false.
     */
    private boolean isFullTextSearchEnabled;
    private boolean isLangChanged;
    private boolean isShowHiddenChanged;

    /**
     * Builds the controls once; values are loaded later by display(), so the same stage can be
     * shown again with fresh settings.
     */
    public MydocConfigStage() {
        initModality(Modality.APPLICATION_MODAL);
        config = ConfigMydoc.getInstance();
        okBtn = new Button(MydocMain.rb.getString("SAVE"));
        okBtn.setDefaultButton(true);
        okBtn.setOnAction(event -> {
            saveAndClose();
        });
        this.setOnCloseRequest(new EventHandler<WindowEvent>() {
            @Override
            public void handle(WindowEvent event) {
            }
        });
        GridPane gridPane = new GridPane();
        gridPane.setHgap(10);
        gridPane.setVgap(10);
        gridPane.setPadding(new Insets(10, 10, 0, 10));

        chkFullTextSearch = new CheckBox(MydocMain.rb.getString("OPTION_FULL_TEXT_SEARCH"));
        chkCopyDoc = new CheckBox(MydocMain.rb.getString("OPTION_COPY_BEFORE_OPEN"));
        chkShowHidden = new CheckBox(MydocMain.rb.getString("OPTION_SHOW_HIDDEN"));
        chkMoveToTrash = new CheckBox(MydocMain.rb.getString("OPTION_MOVE_TO_TRASH"));
        comboLang = new ComboBox();
        // These two display strings are the values the switch in saveAndClose matches on, so they
        // must stay identical in both places.
        comboLang.getItems().addAll("English", "中文");

        Label lblLang = new Label(MydocMain.rb.getString("OPTION_LABLE_LANG"));
        HBox lang = new HBox(lblLang, comboLang);

        gridPane.add(chkFullTextSearch, 0, 0);
        gridPane.add(chkCopyDoc, 0, 1);
        gridPane.add(chkShowHidden, 0, 2);
        gridPane.add(chkMoveToTrash, 0, 3);
        gridPane.add(lang, 0, 4);
        gridPane.add(okBtn, 0, 5);

        Scene scene = new Scene(gridPane);
        this.setScene(scene);
        this.setTitle(MydocMain.rb.getString("OPTION"));
    }

    /**
     * Must be called to show the dialog, because it loads the current settings and resets all
     * three change flags before blocking until the stage is hidden.
     */
    public void display() {
        optionCopyDoc = config.getCopyDocPathEnabled();
        optionShowHidden = config.getShowHiddenEnabled();
        optionMoveToTrash = config.getMoveToTrash();
        optionIndex = config.getIndexEnabled();

        chkCopyDoc.setSelected(optionCopyDoc);
        chkShowHidden.setSelected(optionShowHidden);
        chkMoveToTrash.setSelected(optionMoveToTrash);
        chkFullTextSearch.setSelected(optionIndex);
        isFullTextSearchEnabled = false;
        isLangChanged = false;
        isShowHiddenChanged = false;

        optionLang = config.getLanguage();
        // Only zh_CN selects the Chinese entry; any other stored code, for example fr_FR, is shown
        // as English.
        if ("zh_CN".equals(optionLang)) {
            this.comboLang.setValue("中文");
        } else {
            this.comboLang.setValue("English");
        }

        this.showAndWait();
    }

    /**
     * Runs on the Save button, which is also the default button, so Enter triggers it.
     */
    private void saveAndClose() {
        // Example: index stored false and the box checked gives true; index stored true and the
        // box unchecked leaves the flag false.
        if (chkFullTextSearch.isSelected() && !optionIndex) {
            isFullTextSearchEnabled = true;
        }
        // Computed before optionShowHidden is overwritten at the assignment below, otherwise it
        // would always compare equal and report no change.
        isShowHiddenChanged = (chkShowHidden.isSelected() != optionShowHidden);

        // The file is written only if at least one checkbox differs from the snapshot; all four
        // values are then written together.
        if (chkCopyDoc.isSelected() != optionCopyDoc
                || chkShowHidden.isSelected() != optionShowHidden
                || chkMoveToTrash.isSelected() != optionMoveToTrash
                || chkFullTextSearch.isSelected() != optionIndex) {
            optionShowHidden = chkShowHidden.isSelected();
            optionCopyDoc = chkCopyDoc.isSelected();
            optionMoveToTrash = chkMoveToTrash.isSelected();
            optionIndex = chkFullTextSearch.isSelected();

            config.setNodeValue("/obrolio/mydoc/option/copydoc", Boolean.toString(optionCopyDoc));
            config.setNodeValue("/obrolio/mydoc/option/showhidden", Boolean.toString(optionShowHidden));
            config.setNodeValue("/obrolio/mydoc/option/move_to_trash", Boolean.toString(optionMoveToTrash));
            config.setNodeValue("/obrolio/mydoc/option/index", Boolean.toString(optionIndex));
            config.writeToFile();
        }

        // The language is saved separately, so writeToFile can run twice in one save when both
        // options and language changed.
        String langValue = (String) comboLang.getValue();
        isLangChanged = false;
        // zh_CN to English and any other stored language (shown as English) to Chinese count as
        // changes.
        switch (langValue) {
            case "English":
                if ("zh_CN".equals(optionLang)) {
                    isLangChanged = true;
                    // A stored code other than zh_CN with English selected is left as it is and
                    // not counted as a change.
                    optionLang = "en_US";
                }
                break;
            case "中文":
                if (!"zh_CN".equals(optionLang)) {
                    isLangChanged = true;
                    optionLang = "zh_CN";
                }
                break;
        }

        if (isLangChanged) {
            config.setNodeValue("/obrolio/mydoc/option/language", optionLang);
            config.writeToFile();
        }
        // Hiding the stage returns control to the showAndWait call in display().
        this.hide();
    }

    /**
     * Read after display() returns; reports whether full-text search was newly turned on.
     */
    public boolean getIndexingEnabled() {
        return isFullTextSearchEnabled;
    }

    public boolean getLanguageChanged() {
        return isLangChanged;
    }

    public boolean getShowHiddenChanged() {
        return isShowHiddenChanged;
    }

}
