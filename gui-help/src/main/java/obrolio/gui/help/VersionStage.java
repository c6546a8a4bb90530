/*
 * Builds a modal about window for a product, showing its display name, full version and build
 * time, followed by either the registered user or an unregistered note, in a read-only text area.
 * Labels come from the shared bundle. Unregistered users also get a hyperlink whose text and
 * target both end in the product name plus "/register". The default OK button only hides the
 * stage.
 */
package obrolio.gui.help;

import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.TextArea;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import obrolio.common.gui.LaunchUtils;

public class VersionStage extends Stage {
    private Button okBtn;
    private TextArea versionArea;
    /**
     * Loaded once, when the class is initialised, and shared by every instance; getBundle throws
     * MissingResourceException if the bundle cannot be found.
     */
    public static ResourceBundle rb = ResourceBundle.getBundle("properties.gui-help");

    public VersionStage(ProductInfo productInfo) {
        this.initModality(Modality.APPLICATION_MODAL);
        okBtn = new Button(rb.getString("OK"));
        okBtn.setDefaultButton(true);
        okBtn.setOnAction((e) -> {
            this.hide();
        });
        // No space separates "[build" from the build time, so the bundle strings appended next
        // must supply any spacing they need.
        String licenseInfo = productInfo.getDisplayName() + " " + productInfo.getFullVersion() + " [build" + productInfo.getBuildtime() + "]";
        String regUser = LicenseManager.getLicenseManager().getRegisteredUser();
        // Whether getRegisteredUser returns null is the only registration test, and the same value
        // later decides whether the link is added.
        if (regUser != null) {
            licenseInfo += rb.getString("VersionStage.licensed") + regUser;
        } else {
            licenseInfo += rb.getString("VersionStage.unreg");
        }
        versionArea = new TextArea(licenseInfo);
        versionArea.setEditable(false);

        VBox box = new VBox();
        box.getChildren().addAll(versionArea);
        // unregistered users get a link to the registration page
        if (regUser == null) {
            Hyperlink link = new Hyperlink();
            // The visible text and the browsed address are built separately from the same parts,
            // so changing one does not change the other.
            link.setText(rb.getString("VersionStage.reg") + WebConsts.ME_PORTAL + productInfo.getProductName() + "/register");
            link.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent e) {
                    LaunchUtils.browsePage(WebConsts.ME_PORTAL + productInfo.getProductName() + "/register");
                }
            });
            box.getChildren().add(link);
        }
        // The button is added last, so it sits below the text area and below the link when the
        // link is present.
        box.getChildren().addAll(okBtn);
        Scene scene = new Scene(box);
        this.setScene(scene);

        this.setTitle(rb.getString("VersionStage.about") + productInfo.getDisplayName());
    }
}
