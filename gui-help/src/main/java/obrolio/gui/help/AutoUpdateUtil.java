/*
 * Shows a modal dialog that checks whether a newer release of the product exists. The dialog opens
 * with a connecting label, a download link and an OK button. A background task posts the product's
 * software id and version to the update endpoint. Every label change the task makes is handed back
 * to the JavaFX thread through Platform.runLater.
 */
package obrolio.gui.help;

import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import obrolio.common.gui.LaunchUtils;

public class AutoUpdateUtil {
	public static ResourceBundle rb = ResourceBundle.getBundle("properties.gui-help");

	public static void showStage(ProductInfo productInfo) {
		Stage stg = new Stage();
		stg.initModality(Modality.APPLICATION_MODAL);
		Button btnOk = new Button(rb.getString("OK"));
		btnOk.setDefaultButton(true);
		btnOk.setOnAction(event -> {
			stg.hide();
		});
		Label lbl = new Label(rb.getString("AutoUpdateUtil.connect"));

		Hyperlink link = new Hyperlink();
		link.setText("http://reference-app.example/" + productInfo.getProductName() + "/download");
		link.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {
				LaunchUtils.browsePage("http://reference-app.example/" + productInfo.getProductName() + "/download");
			}
		});

		VBox box = new VBox();
		box.getChildren().addAll(lbl, link, btnOk);
		Scene scene = new Scene(box);
		stg.setScene(scene);
		stg.setTitle(String.format(rb.getString("AutoUpdateUtil.title"), productInfo.getProductName()));
		// The task is started before showAndWait, so the check runs while the dialog is on screen;
		// showAndWait blocks the caller until OK hides the stage.
		Task<Void> task = new Task<Void>() {
			@Override
			public Void call() {
				final String param = "software=" + WebConsts.getSoftwareId(productInfo) + "&version="
						+ WebConsts.convertVersion(productInfo);

				try {
					String response = HttpPostUtil.post("http://reference-app.example/updateinfo", param);
					// The reply is read as ';'-separated "key:value" pairs, and only pairs
					// starting with "version" are used. Each such pair sets the label, so the last
					// one wins. For "os:x;version:7" the value is 7, which is shown as a new
					// version only if it exceeds the local converted version.
					String[] pairs = response.split(";");
					for (String pair : pairs) {
						if (pair.startsWith("version")) {
							String[] keyValue = pair.split(":");
							Integer version = Integer.parseInt(keyValue[1]);
							Platform.runLater(new Runnable() {
								@Override
								public void run() {
									if (version > WebConsts.convertVersion(productInfo))
										lbl.setText(rb.getString("AutoUpdateUtil.new_version")
												+ WebConsts.getVersionStr(version));
									else
										lbl.setText(rb.getString("AutoUpdateUtil.latest"));

								}
							});
						}
					}
				} catch (Exception ex) {
					// Any failure lands here and shows the fail text followed by the exception
					// message. This includes a "version" pair with no colon or with a non-numeric
					// value.
					Platform.runLater(new Runnable() {
						@Override
						public void run() {
							lbl.setText(rb.getString("AutoUpdateUtil.fail") + ex.getMessage());
						}
					});
				}
				return null;
			}
		};

		new Thread(task).start();

		stg.showAndWait();
	}
}
