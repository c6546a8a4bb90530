/*
 * Passes strings through unchanged in both directions. The one exception is fromString, which
 * refuses null or whitespace-only text with a ConversionException carrying an empty message.
 */
package obrolio.common.gui.entity.converter;

import obrolio.model.common.StringConverter;

public class NonEmptyStringConverter implements StringConverter<String> {
    @Override
    public String toString(String object) {
        return object;
    }

    @Override
    public String fromString(String str) throws StringConverter.ConversionException {
        if (str == null || str.trim().isEmpty()) {
            throw new StringConverter.ConversionException("");
        }
        return str;
    }
}
