/*
 * Converts between Short values and their decimal text in two shared variants. One variant turns
 * blank input into null and the other rejects it. Callers pick a variant through getConverter,
 * since the constructor is private.
 */
package obrolio.common.gui.entity.converter;

import obrolio.model.common.StringConverter;

public class ShortConverter implements StringConverter<Short> {
    private static final ShortConverter theConverter = new ShortConverter(true);
    private static final ShortConverter theConverterNonEmpty = new ShortConverter(false);
    private boolean isEmptyAllowed;

    private ShortConverter(boolean isEmptyAllowed) {
        this.isEmptyAllowed = isEmptyAllowed;
    }

    public static ShortConverter getConverter(boolean allowEmpty) {
        if (allowEmpty == true) {
            return theConverter;
        }
        return theConverterNonEmpty;
    }

    @Override
    public String toString(Short object) {
        if (object == null) {
            return null;
        }
        return object.toString();
    }

    @Override
    public Short fromString(String str) throws StringConverter.ConversionException {
        // Blank means null or whitespace only. When isEmptyAllowed is false, such input reaches
        // parseShort, fails, and is rethrown as a ConversionException.
        if (isEmptyAllowed && (str == null || str.trim().isEmpty())) {
            return null;
        }
        try {
            // parseShort does not trim and accepts only -32768 to 32767, so both " 3" and "40000"
            // end in a ConversionException.
            return Short.parseShort(str);
        } catch (NumberFormatException ex) {
            throw new StringConverter.ConversionException(ex);
        }
    }
}
