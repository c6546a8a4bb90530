/*
 * Shows a modal feedback form with a subject field, a category box and a message area, plus links
 * to the feedback and donation pages. OK checks the message length and builds a form body from the
 * software id, version, category id, registered user name, subject and content. It then calls the
 * post directly from the button handler, with no background task. The dialog closes only after the
 * post returns without an exception.
 */
package obrolio.gui.help;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import obrolio.common.gui.LaunchUtils;

public class SendMessageUtil {
	public static ResourceBundle rb = ResourceBundle.getBundle("properties.gui-help");

	public static void showStage(ProductInfo productInfo) {
		Stage stg = new Stage();
		stg.initModality(Modality.APPLICATION_MODAL);

		Button btnOK = new Button(rb.getString("OK"));
		btnOK.setDefaultButton(true);

		TextField field = new TextField();
		TextArea area = new TextArea();
		ComboBox comboBox = new ComboBox();
		// The selected string is passed as-is to getMessageCategoryId when sending.
		comboBox.getItems().addAll("General", "Report Bug", "Your suggestion");
		comboBox.setValue("General");

		Label lblFeedback = new Label(rb.getString("SendMessageUtil.visit"));

		Hyperlink linkFeedback = new Hyperlink();
		linkFeedback.setText("http://reference-app.example/" + productInfo.getProductName() + "/feedback");
		linkFeedback.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {
				LaunchUtils.browsePage("http://reference-app.example/" + productInfo.getProductName() + "/feedback");
			}
		});

		Label lblDonate = new Label(rb.getString("SendMessageUtil.donate"));
		Hyperlink linkDonate = new Hyperlink();
		linkDonate.setText("http://reference-app.example/" + productInfo.getProductName() + "/donate");
		linkDonate.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {
				LaunchUtils.browsePage("http://reference-app.example/" + productInfo.getProductName() + "/donate");
			}
		});

		VBox box = new VBox();
		box.getChildren().addAll(field, comboBox, area, lblFeedback, linkFeedback, lblDonate, linkDonate, btnOK);
		// Only the message area grows when the window is resized.
		VBox.setVgrow(area, Priority.ALWAYS);
		Scene scene = new Scene(box);
		stg.setScene(scene);

		stg.setTitle(String.format(rb.getString("SendMessageUtil.title"), productInfo.getProductName()));
		
        btnOK.setOnAction(event -> {
			// A trimmed length under 10 is rejected, e.g. "  hello  " trims to 5. The dialog stays
			// open so the text can be extended.
			if (area.getText().trim().length() < 10) {
				Alert alert = new Alert(Alert.AlertType.ERROR,rb.getString("SendMessageUtil.invalid_msg"));
				alert.showAndWait();
				return;
			}
			final String param;
			// Subject, content and user name are URL-encoded. A null user is sent empty.
			String user = productInfo.getRegisterInfo().user;
			param = "software=" + WebConsts.getSoftwareId(productInfo) + "&version="
					+ WebConsts.convertVersion(productInfo) + "&category="
					+ WebConsts.getMessageCategoryId((String) comboBox.valueProperty().getValue()) + "&username="
					+ URLEncoder.encode(user == null ? "" : user, StandardCharsets.UTF_8) + "&subject="
					+ URLEncoder.encode(field.getText(), StandardCharsets.UTF_8) + "&content="
					+ URLEncoder.encode(area.getText(), StandardCharsets.UTF_8);
				// A failed send is shown and the dialog stays open, so the message is not lost.
				try {
					HttpPostUtil.post("http://reference-app.example/send_msg", param);
				} catch (Exception e) {
					Alert alert = new Alert(Alert.AlertType.ERROR, e.toString());
					alert.showAndWait();
					return;
				}
				stg.hide();
		});
		stg.showAndWait();

	}
}
