/*
 * Holds the portal address and fixed product and resource name strings. Maps message-category
 * labels and product names to small integer ids, returning -1 for anything unmatched. Also packs a
 * version into one int and formats it back as text.
 */
package obrolio.gui.help;

public class WebConsts {
    // portal
    public static final String ME_PORTAL = "http://portal.example/";
    // product
    public static final String DATUM = "datum";
    public static final String MYDOC = "mydoc";
    // backup
    public static final String BACKUP = "backup";
    // extra resources
    public static final String DICT = "dict";
    public static final String BUG = "bug";
    public static final String EBOOK = "ebook";
    // datum
    public static final String INTERNAL_DATUM = "files";

    // category string
    public static final String MESSAGE_CATEGORY_GENERAL = "General";
    public static final String MESSAGE_CATEGORY_BUG = "Report Bug";
    public static final String MESSAGE_CATEGORY_SUGGESTION = "Your suggestion";

    // get category id
    public static int getMessageCategoryId(String categoryStr) {
        // Switching on a String throws NullPointerException when categoryStr is null, instead of
        // returning -1.
        switch (categoryStr) {
            case MESSAGE_CATEGORY_GENERAL:
                return 1;
            case MESSAGE_CATEGORY_BUG:
                return 2;
            case MESSAGE_CATEGORY_SUGGESTION:
                return 3;
        }

        return -1;
    }

    // software id of the product
    public static int getSoftwareId(ProductInfo productInfo) {
        // Matching is exact and case-sensitive, and a null product name throws
        // NullPointerException.
        switch (productInfo.getProductName()) {
            case DATUM:
                return 1;
            case MYDOC:
                return 2;
        }

        return -1;
    }

    // main * 10000 + minor * 100 + [ajustment]
    public static int convertVersion(ProductInfo productInfo) {
        // For example, 2.5.3 gives 20000 + 500 + 3 = 20503; a minor or adjustment part of 100 or
        // more spills into the next field.
        return productInfo.getMajorVersion() * 10000 + productInfo.getMinorVersion() * 100 + productInfo.getAjustmentVersion();
    }

    // the version int -> display
    public static String getVersionStr(int cvtedVersion) {
        // For 20503, major is 2 and minor is 503 / 100 = 5, giving "2.5"; the adjustment part is
        // dropped.
        String major = String.valueOf(cvtedVersion / 10000);
        String minor = String.valueOf(cvtedVersion % 10000 / 100);
        return major + "." + minor;
    }
}
