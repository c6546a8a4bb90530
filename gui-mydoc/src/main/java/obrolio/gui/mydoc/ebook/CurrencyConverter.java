/*
 * Renders a currency as its integer value and name joined by a colon, for example value 5 and name
 * X give "5:X"; parsing back is not supported.
 */
package obrolio.gui.mydoc.ebook;

import obrolio.model.common.Currency;
import obrolio.model.common.StringConverter;

public class CurrencyConverter implements StringConverter<Currency>{

    @Override
    public String toString(Currency entity) {
        return entity.getIntValue() + ":" + entity.getName();
    }

    @Override
    public Currency fromString(String str) {
        throw new UnsupportedOperationException("Not supported yet."); 
    }
}
