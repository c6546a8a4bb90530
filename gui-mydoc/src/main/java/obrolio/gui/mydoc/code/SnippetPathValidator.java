package obrolio.gui.mydoc.code;

@Deprecated
public class SnippetPathValidator {
     /**
     * Validate the snippet path entered by user.
     * <br/>Now we allow only relative path, i.e.,
     * path in a "new style". For example:
     * <br/>"org/sample/security/RSA.java" is valid,
     * <br/>but "/home/user/documents/notes.txt" is not valid.
     *
     * @param str path entered by user
     * @return true if snippet path is valid
     */
    public boolean validate(String str) {
        if (str == null) {
            return false;
        }
        // Any "..", even inside a name like "a..b.java", is rejected, as are leading and trailing
        // separators.
        if (str.startsWith("/") || str.startsWith("\\")
                || str.endsWith("/") || str.endsWith("\\")
                || str.contains("..")) {

            return false;
        }
        return true;
    }
}
