/*
 * Turns a TitleI18N into text with its own toString, and parses text back by splitting the title
 * from the subtitle at the first colon.
 */
package obrolio.gui.mydoc.ebook;

import obrolio.model.common.StringConverter;
import obrolio.model.ebook.TitleI18N;

public class TitleConverter implements StringConverter<TitleI18N> {
    
    /* (non-Javadoc)
     * @see obrolio.model.common.StringConverter#toString(java.lang.Object)
     */
    @Override
    public String toString(TitleI18N i18n) {
        return i18n.toString();
    }

    /* (non-Javadoc)
     * @see obrolio.model.common.StringConverter#fromString(java.lang.String)
     */
    @Override
    public TitleI18N fromString(String value) {
        TitleI18N title = new TitleI18N();
        // "Main:Sub" gives title "Main" and subtitle "Sub", and "A:B:C" gives subtitle "B:C"; with
        // no colon, the whole trimmed text becomes the title.
        int sep = value.indexOf(":");
        if (sep==-1) {
            title.setTitle(value.trim());
        } else {
            title.setTitle(value.substring(0, sep));
            // A colon as the last character leaves the subtitle unset rather than empty.
            if (sep < value.length()-1) {
                title.setSubtitle(value.substring(sep+1, value.length()).trim());
            }
        }
        return title;
    }
}
