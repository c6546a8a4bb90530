/*
 * Joins a list of titles into a single line of text.
 */
package obrolio.gui.mydoc.ebook;

import java.util.Iterator;
import java.util.List;

import obrolio.model.common.StringConverter;
import obrolio.model.ebook.TitleI18N;

public class TitleListConverter implements StringConverter<List<TitleI18N>> {
    
    /* (non-Javadoc)
     * @see obrolio.model.common.StringConverter#toString(java.lang.Object)
     */
    @Override
    public String toString(List<TitleI18N> i18nList) {
        // Each title's toString is joined with ", " and nothing follows the last one: [A, B] gives
        // "A, B", a single title gives just its text, and an empty list gives "".
        StringBuilder sb = new StringBuilder("");
        Iterator<TitleI18N> it = i18nList.iterator();
        while (it.hasNext()) {
            TitleI18N ea = it.next();
            sb.append(ea.toString());
            if (it.hasNext()) {
                sb.append(", ");
            }
        }
        return sb.toString();
    }

    /* (non-Javadoc)
     * @see obrolio.model.common.StringConverter#fromString(java.lang.String)
     */
    @Override
    public List<TitleI18N> fromString(String value) throws StringConverter.ConversionException {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
