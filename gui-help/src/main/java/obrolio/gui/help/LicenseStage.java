/*
 * Modal dialog where the user pastes a licence key; OK saves the text through the licence manager,
 * warns that a restart is needed and closes. LicenseManager must already be initialised, since
 * getLicenseManager ends the process otherwise.
 */
package obrolio.gui.help;

import java.util.ResourceBundle;

import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TextArea;
import javafx.scene.layout.BorderPane;
import javafx.stage.Modality;
import javafx.stage.Stage;

public class LicenseStage extends Stage {
	private Button okBtn;
	private TextArea txtKey;
	public static ResourceBundle rb = ResourceBundle.getBundle("properties.gui-help");

	public LicenseStage() {
		initModality(Modality.APPLICATION_MODAL);
		okBtn = new Button(rb.getString("OK"));
		okBtn.setDefaultButton(true);
		okBtn.setOnAction(event -> {
			// The text is saved exactly as typed, including empty text.
			LicenseManager.getLicenseManager().updateKey(txtKey.getText());
			Alert alert = new Alert(Alert.AlertType.WARNING, rb.getString("LicenseStage.restart"), new ButtonType[0]);
			alert.showAndWait();
			this.hide();
		});
		txtKey = new TextArea("");
		txtKey.setWrapText(true);
		txtKey.setPromptText(rb.getString("LicenseStage.input"));
		BorderPane pane = new BorderPane();
		pane.setBottom(okBtn);
		pane.setCenter(txtKey);
		Scene scene = new Scene(pane);
		setScene(scene);
	}
}
