/*
 * Holds the process-wide licence state: whether this is a development build, whether the trial
 * period has run out, and which user the installed key registers. initLicenseManager must run once
 * at startup. Its constructor reads the version and build-time resources. For release builds it
 * then reads the key file, decrypts it with the bundled certificate and fills the product's
 * RegisterInfo. When there is no usable key, expiry comes from a timestamp zip kept under
 * ./obrolio. The state lives in static fields, so the instance methods and the static dialogs read
 * the values the single instance set.
 */
package obrolio.gui.help;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;

import obrolio.common.utils.CertUtil;
import obrolio.common.utils.ZipUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseManager {
	private static LicenseManager mgr;
	/**
	 * Stays null unless the key decrypts, names this product and covers its major version;
	 * isRegistered and getRegisteredUser read it.
	 */
	private static String user;
	/**
	 * Stays null on development builds, because the constructor returns before assigning it.
	 */
	private static Path keyfile;
	private static boolean hasExpired = false;
	private static final Logger logger = LoggerFactory.getLogger(LicenseManager.class);
	private static boolean isDev = true;
	public static ResourceBundle rb = ResourceBundle.getBundle("properties.gui-help");

	private LicenseManager(ProductInfo productInfo) {
		String componentName = "me-" + productInfo.getInternalName();
		String fullVersion = tryGetVersion(componentName);
		// tryGetVersion returns null for a missing version resource or an unfiltered placeholder,
		// and either case marks a development build.
		if (fullVersion == null) {
			fullVersion = "10000.0";
			isDev = true;
		} else
			isDev = false;
		// Build time is read for dev and release builds alike, because dev titles show it.
		String buildtime = getBuildtime(componentName);
		productInfo.setBuildtime(buildtime);
		logger.info("isDev: " + isDev);
		productInfo.setIsDev(isDev);
		if (isDev)
			return;

		productInfo.setFullVersion(fullVersion);
		// The key file sits in the working directory and is named after the product, e.g.
		// ".datum.key" for product "datum".
		String res = "." + productInfo.getProductName() + ".key";
		RegisterInfo regInfo = productInfo.getRegisterInfo();
		keyfile = Paths.get(res);

		String key = readEncripted(productInfo.getProductName());
		// No key line means an unregistered release build. Expiry then depends on the component's
		// timestamp zip, e.g. "me-files.jar" for internal name "files".
		if (key == null) {
			if (!isDev)
				hasExpired = creationTimeCheck(componentName + ".jar");
			return;
		}

		// The stored line is Base64 of data that CertUtil.decrypt turns back into
		// "key:value;key:value" text. Text that is not Base64, or a product mismatch, throws into the
		// catch below.
		InputStream certInputStream = CertUtil.class.getResourceAsStream("/me.cer");

		String origKey = null;
		byte[] demagic;
		try {
			byte[] magic = Base64.getDecoder().decode(key);
			demagic = CertUtil.decrypt(magic, certInputStream);
			origKey = new String(demagic);
			String[] values = origKey.split(";");
			for (String keyValue : values) {
				// Pairs without exactly one colon are skipped and unknown keys are ignored. A
				// product value different from the internal name throws, which ends parsing.
				String[] pair = keyValue.split(":");
				if (pair.length == 2) {
					if (pair[0].equals("product")) {
						if (!productInfo.getInternalName().equals(pair[1]))
							throw new Exception("product key mismatch:" + pair[1]);
						regInfo.product = pair[1];
					} else if (pair[0].equals("version")) {
						regInfo.version = Float.parseFloat(pair[1]);
					} else if (pair[0].equals("user")) {
						regInfo.user = pair[1];
					}
				}
			}
			// Registration needs the key's version to be at least the product's major version.
			// Otherwise user stays null, but regInfo keeps the parsed values.
			if (productInfo.matchRegInfo())
				// registered
				user = regInfo.user;
		} catch (Exception ex) {
			// Any decoding, decryption or parse failure leaves user null and falls back to the
			// trial check, just as when there is no key.
			logger.error(ex.toString());
			if (!isDev)
				hasExpired = creationTimeCheck(componentName + ".jar");
		}
	}

	/**
	 * Reads "info/<component>.properties" from the class path and returns its version value. It
	 * returns null when the resource is absent, still holds the unfiltered placeholder, or fails
	 * to load.
	 */
	private static String tryGetVersion(String componentName) {
		Properties configProp = new Properties();
		InputStream in = LicenseManager.class.getClassLoader()
				.getResourceAsStream("info/" + componentName + ".properties");
		if (in == null) {
			return null;
		}

		try {
			configProp.load(in);
			if (configProp.getProperty("version").equals("${project.version}"))
				return null;
			else
				return configProp.getProperty("version");
		} catch (IOException e) {
			logger.error("", e);
			return null;
		}
	}

	/**
	 * Reads the buildtime value from "info/<component>-build.properties". Unlike the version, this
	 * resource is required: its absence or a load error ends the process with exit code -1.
	 */
	private static String getBuildtime(String componentName) {
		String propFilename = componentName + "-build.properties";
		Properties configProp = new Properties();
		InputStream in = LicenseManager.class.getClassLoader().getResourceAsStream("info/" + propFilename);
		if (in == null) {
			logger.error("no buildtime property file:" + propFilename);
			System.exit(-1);
		}

		try {
			configProp.load(in);
			return configProp.getProperty("buildtime");
		} catch (IOException e) {
			logger.error("", e);
			System.exit(-1);
			return null;
		}
	}

	public static boolean isDev() {
		return isDev;
	}

	private static boolean creationTimeCheck(String fileToCompare) {
		File fileToCheck = Paths.get("./obrolio/" + fileToCompare).toFile();

		if (!fileToCheck.exists()) {
			try {
				File tempPath = Files.createTempDirectory("meapp").toFile();
				// The marker file is named with the current epoch milliseconds and zipped into the
				// checked path; later reads expect the first entry's name to be this number.
				String current = String.valueOf(new Date().getTime());
				File timestampFile = new File(tempPath, current);
				timestampFile.createNewFile();
				ZipUtil.zipFile(timestampFile, fileToCheck);
			} catch (IOException ex) {
				logger.error("Error in creationTimeCheck", ex);
				System.exit(-1);
			}
			return false;
		}
		ZipFile zipFile = null;
		try {
			zipFile = new ZipFile(fileToCheck);
			Enumeration<? extends ZipEntry> e = zipFile.entries();
			while (e.hasMoreElements()) {
				ZipEntry entry = (ZipEntry) e.nextElement();
				String entryName = entry.getName();
				// Only the first entry is read.
				Long ts = Long.parseLong(entryName);
				// Returns time expressed in milliseconds
				long currentTime = System.currentTimeMillis();
				// expired once more than 30 days have passed since the timestamp
				if (currentTime - ts > 2592000000L)
					return true;
				else {
					return false;
				}
			}
			// A zip with no entries, one that cannot be read, or a name that is not a number
			// counts as expired.
			return true;
		} catch (IOException | NumberFormatException ioe) {
			logger.error("Error reading file:" + zipFile, ioe);
			return true;
		} finally {
			try {
				if (zipFile != null) {
					zipFile.close();
				}
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Only the first call builds the instance; later calls return it and ignore their argument.
	 */
	public static LicenseManager initLicenseManager(ProductInfo productInfo) {
		if (mgr == null) {
			mgr = new LicenseManager(productInfo);
			logger.info("hasExpired:" + hasExpired);
		}
		return mgr;
	}

	/**
	 * Ends the process if called before initLicenseManager.
	 */
	public static LicenseManager getLicenseManager() {
		if (mgr == null) {
			System.err.println("Must init LicenseManager first");
			System.exit(-1);
		}
		return mgr;
	}

	public boolean isRegistered() {
		return user != null;
	}

	public boolean hasExpired() {
		return hasExpired;
	}

	/**
	 * The warning shows only when the trial check found expiry; this dialog and the next differ
	 * only in their message key.
	 */
	public static void confirmExpiredDialog() {
		if (hasExpired) {
			Alert alert = new Alert(Alert.AlertType.WARNING, rb.getString("LicenseManager.limited"), new ButtonType[0]);
			alert.setTitle(rb.getString("LicenseManager.warning_title"));
			alert.showAndWait();
		}
	}

	public static void confirmExpiredDialogNoLimited() {
		if (hasExpired) {
			Alert alert = new Alert(Alert.AlertType.WARNING, rb.getString("LicenseManager.nolimited"),
					new ButtonType[0]);
			alert.setTitle(rb.getString("LicenseManager.warning_title"));
			alert.showAndWait();
		}
	}

	public String getRegisteredUser() {
		return user;
	}

	/**
	 * Writes the key as the file's only line, replacing earlier content. It takes effect at the
	 * next start, because only the constructor reads the file.
	 */
	public void updateKey(String key) {
		List<String> strs = new ArrayList<String>();
		strs.add(key);
		try {
			Files.write(keyfile, strs);
		} catch (IOException ex) {
			logger.error("", ex);
		}
	}

	/**
	 * Returns the first line of the key file, or null when the file is absent, not a regular file,
	 * or unreadable.
	 */
	private static String readEncripted(String product) {
		if (Files.exists(keyfile) && Files.isRegularFile(keyfile)) {
			BufferedReader reader = null;
			try {
				reader = Files.newBufferedReader(keyfile);
			} catch (IOException ex) {
				logger.error("", ex);
				return null;
			}
			try {
				String line = reader.readLine();
				return line;
			} catch (IOException ex) {
				logger.error("", ex);
			} finally {
				try {
					reader.close();
				} catch (IOException ex) {
					logger.error("", ex);
				}
			}
		}
		return null;
	}
}
