/*
 * Converts between an ISBN and its text: toString returns the stored value, or null for a null
 * ISBN, and fromString builds a new ISBN from the trimmed text.
 */
package obrolio.gui.mydoc.ebook;

import obrolio.model.common.StringConverter;
import obrolio.model.ebook.ISBN;

public class ISBNConverter implements StringConverter<ISBN> {
    
    /* (non-Javadoc)
     * @see obrolio.model.common.StringConverter#toString(java.lang.Object)
     */
    @Override
    public String toString(ISBN object) {
        if (object==null) {
            return null;
        }
        
        return object.getIsbnValue();
    }

    /* (non-Javadoc)
     * @see obrolio.model.common.StringConverter#fromString(java.lang.String)
     */
    @Override
    public ISBN fromString(String value) {
        // Null and empty text give null, but whitespace-only text is not empty, so "  " yields an
        // ISBN whose value is "".
        if (value==null || value.isEmpty()) {
            return null;
        }
        ISBN isbn = new ISBN();
        isbn.setIsbnValue(value.trim());
        return isbn;
    }
}
