package obrolio.gui.mydoc;

import java.util.Objects;

import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Separator;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import obrolio.logic.mydoc.ConfigMydoc;

/**
 * Modal dialog for choosing default, server or client mode. On OK, a changed mode or client
 * setting is written to the config file.
 */
public class ModeConfigStage extends Stage {

	private Button btnOK, btnCancel;
	private RadioButton radioDefault, radioServer, radioClient;
	private String mode;
	private ConfigMydoc config;
	private TextField clientConf;
	private boolean isModified;

	public ModeConfigStage() {
		initModality(Modality.APPLICATION_MODAL);
		this.config = ConfigMydoc.getInstance();
		btnOK = new Button("OK");
		btnOK.setDefaultButton(true);
		btnOK.setOnAction(event -> {
			this.saveAndClose();
		});
		btnCancel = new Button("Cancel");
		btnCancel.setOnAction(event -> this.hide());
		btnCancel.setCancelButton(true);

		this.radioDefault = new RadioButton("Default");
		this.radioServer = new RadioButton("Server");
		this.radioClient = new RadioButton("Client");

		// one Toggle Group for all mode buttons
		ToggleGroup groupMode = new ToggleGroup();

		this.radioDefault.setToggleGroup(groupMode);
		this.radioClient.setToggleGroup(groupMode);
		this.radioServer.setToggleGroup(groupMode);
		
		this.clientConf = new TextField();

		HBox buttonPane = new HBox();
		buttonPane.getChildren().addAll(btnOK, btnCancel);

		VBox vbox = new VBox();
		vbox.setPadding(new Insets(10, 5, 10, 5));
		vbox.setSpacing(10);
		vbox.getChildren().addAll(radioDefault, new Separator(), radioServer, new Separator(), radioClient, clientConf, new Separator(), buttonPane);

		Scene scene = new Scene(vbox);

		this.setScene(scene);
		this.setWidth(500);
		this.setTitle("Mode");
	}

	public void display() {

		// getMode must not return null, because a switch on a null String throws. A value outside
		// these three selects no button and leaves mode unchanged.
		switch (config.getMode()) {
			case "default":
				mode = "default";
				radioDefault.setSelected(true);
				break;
			case "server":
				mode = "server";
				radioServer.setSelected(true);
				break;
			case "client":
				mode = "client";
				radioClient.setSelected(true);
				break;

		}

		this.clientConf.setText(config.getClientConfig());
		// Blocks until OK or Cancel hides the window, so getIsModified is only meaningful after
		// display returns.
		this.showAndWait();
	}

	private void saveAndClose() {

		String newMode = "";
		// update config
		if (radioDefault.isSelected()) {
			newMode = "default";
		} else if (radioServer.isSelected()) {
			newMode = "server";
		} else if (radioClient.isSelected()) {
			newMode = "client";
		}
		// A changed mode or a changed client field is written; the client field goes with it.
		if (!newMode.equals(mode) || !Objects.equals(this.clientConf.getText(), config.getClientConfig())) {
			config.setNodeValue("/obrolio/mydoc/option/mode", newMode);
			config.setNodeValue("/obrolio/mydoc/option/client", this.clientConf.getText());
			config.writeToFile();
			// Stays true once set, so it reports whether any display of this stage changed the
			// mode or the client setting.
			isModified = true;
		}
		this.hide();

	}

	public boolean getIsModified() {
		return isModified;
	}
}
