/*
 * Describes one product: its names, parsed version numbers, dev flag, build time and RegisterInfo.
 * The constructor fills in the names. LicenseManager later sets the build time and dev flag, and
 * sets the full version only for release builds, so the version numbers stay 0 on dev builds.
 * getTitle and matchRegInfo read these values.
 */
package obrolio.gui.help;

public class ProductInfo {
	// product name, lowercase
	private String productName;
	// product name to be display
	private String displayName;
	// product internal name, used for license and version info
	private String internalName;
	private int majorVersion, minorVersion, ajustmentVersion;
	private String fullVersion;
	private boolean isDev;
	private RegisterInfo regInfo;
	private String buildtime;

	public ProductInfo(String productName) {
		this.productName = productName;
		// Capitalises the first letter, e.g. "datum" gives "ME-Datum"; an empty name throws here.
		this.displayName = "ME-" + productName.toUpperCase().substring(0, 1) + productName.substring(1);
		this.internalName = productName;
		// "datum" uses internal name "files" for its licence and version resources.
		if (productName.equals("datum"))
			this.internalName = "files";
		regInfo = new RegisterInfo();
	}

	void setFullVersion(String fullVersion) {
		this.fullVersion = fullVersion;
		// Splits on dots: "2.5" gives major 2, minor 5 and adjustment 0, while "2.5.1" sets
		// adjustment 1. Fewer than two parts, or a non-integer part, prints an error and exits.
		// Parts after the third are ignored.
		String[] strs = fullVersion.split("\\.");
		if (strs.length < 2) {
			System.err.println("Error parsing fullVersion for product [" + productName + "," + fullVersion + "]");
			System.exit(-1);
		}
		try {
			majorVersion = Integer.parseInt(strs[0]);
		} catch (NumberFormatException nfe) {
			System.err.println("Error parsing fullVersion for product [" + productName + "," + fullVersion + "]");
			System.exit(-1);
		}
		try {
			minorVersion = Integer.parseInt(strs[1]);
		} catch (NumberFormatException nfe) {
			System.err.println("Error parsing fullVersion for product [" + productName + "," + fullVersion + "]");
			System.exit(-1);
		}
		if (strs.length >= 3) {
			try {
				ajustmentVersion = Integer.parseInt(strs[2]);
			} catch (NumberFormatException nfe) {
				System.err.println("Error parsing fullVersion for product [" + productName + "," + fullVersion + "]");
				System.exit(-1);
			}
		}
	}

	void setBuildtime(String buildtime) {
		this.buildtime = buildtime;
	}

	public String getBuildtime() {
		return buildtime;
	}

	public boolean matchRegInfo() {
		// A key version of 2.0 matches major version 2 but not major version 3.
		if (majorVersion > regInfo.version)
			return false;
		return true;
	}

	RegisterInfo getRegisterInfo() {
		return regInfo;
	}

	public String getInternalName() {
		return internalName;
	}

	public String getProductName() {
		return productName;
	}

	public String getDisplayName() {
		return displayName;

	}

	public int getMajorVersion() {
		return majorVersion;
	}

	public int getMinorVersion() {
		return minorVersion;
	}

	public int getAjustmentVersion() {
		return ajustmentVersion;
	}

	public String getFullVersion() {
		return fullVersion;
	}

	/**
	 * Gives e.g. "ME-Datum 2.5.1" for a release, or "ME-Datum dev build <buildtime>" for a
	 * development build.
	 */
	public String getTitle() {
		String title = displayName;
		if (isDev) {
			title += " dev build " + buildtime;
		} else {
			title += " " + fullVersion;
		}
		return title;
	}

	public boolean isDev() {
		return isDev;
	}

	public void setIsDev(boolean isDev) {
		this.isDev = isDev;
	}
}
