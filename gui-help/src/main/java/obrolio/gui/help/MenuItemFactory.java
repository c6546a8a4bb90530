/*
 * Builds the Help menu from a ProductInfo, with each item opening its own dialog or page. The
 * items are the manual, the update check and the contact form, then an optional register entry,
 * then the version dialog. The register entry and its separators appear only while the licence
 * manager reports no registered user, so the manager must be initialised before createMenu runs.
 */
package obrolio.gui.help;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ResourceBundle;

import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;

import obrolio.common.gui.LaunchUtils;
import obrolio.common.utils.LocaleUtil;

public class MenuItemFactory {
	public static ResourceBundle rb = ResourceBundle.getBundle("properties.gui-help");

	public static Menu createMenu(ProductInfo productInfo) {
		Menu menuHelp = new Menu(rb.getString("MENU_HELP"));
		menuHelp.setMnemonicParsing(true);
		MenuItem mVersion = createVersionMenuItem(productInfo);
		MenuItem mRegister = createRegisterMenuItem(productInfo);
		MenuItem mManual = createManualMenuItem(productInfo);
		MenuItem mContactme = createContactMeMenuItem(productInfo);
		MenuItem mAutoUpdate = createAutoUpdateMenuItem(productInfo);
		menuHelp.getItems().addAll(mManual, mAutoUpdate, mContactme);
		if (!LicenseManager.getLicenseManager().isRegistered())
			menuHelp.getItems().addAll(new SeparatorMenuItem(), mRegister, new SeparatorMenuItem());
		menuHelp.getItems().add(mVersion);
		return menuHelp;
	}

	public static MenuItem createVersionMenuItem(ProductInfo productInfo) {
		// The version stage is built once, when the item is created, and reused on every click.
		VersionStage versionStage = new VersionStage(productInfo);
		MenuItem mVersion = new MenuItem(rb.getString("MENU_VERSION"));
		mVersion.setMnemonicParsing(true);
		mVersion.setOnAction(event -> {
			versionStage.showAndWait();
		});
		return mVersion;
	}

	public static MenuItem createManualMenuItem(ProductInfo productInfo) {
		MenuItem mManual = new MenuItem(rb.getString("MENU_MANUAL"));
		mManual.setOnAction(event -> {
			// The path is relative to the working directory: manual/<product>/<locale
			// string>/index.html.
			Path manualHtml = Paths.get("manual", productInfo.getProductName(), LocaleUtil.getStringValue(),
					"index.html");
			LaunchUtils.openFileWithDefaultApp(manualHtml);
		});

		return mManual;
	}

	public static MenuItem createContactMeMenuItem(ProductInfo productInfo) {
		MenuItem mContact = new MenuItem(rb.getString("MENU_CONTACT"));
		mContact.setOnAction(event -> {
			SendMessageUtil.showStage(productInfo);
		});
		return mContact;
	}

	public static MenuItem createAutoUpdateMenuItem(ProductInfo productInfo) {
		MenuItem mAutoUpdate = new MenuItem(rb.getString("MENU_CHECK_UPDATE"));
		mAutoUpdate.setOnAction(event -> {
			AutoUpdateUtil.showStage(productInfo);
		});
		return mAutoUpdate;
	}

	public static MenuItem createRegisterMenuItem(ProductInfo productInfo) {
		MenuItem mRegister = new MenuItem(rb.getString("MENU_REGISTER"));
		mRegister.setOnAction(event -> {
			// A new stage is made on each click, so the key text area always starts empty.
			LicenseStage licenseStage = new LicenseStage();
			licenseStage.showAndWait();
		});
		return mRegister;
	}
}
