/*
 * Converts between Integer values and their decimal text in two shared variants. One variant turns
 * blank input into null and the other rejects it. Callers pick a variant through getConverter,
 * since the constructor is private.
 */
package obrolio.common.gui.entity.converter;

import obrolio.model.common.StringConverter;

public class IntegerConverter implements StringConverter<Integer> {
    private static final IntegerConverter theConverter = new IntegerConverter(true);
    private static final IntegerConverter theConverterNonEmpty = new IntegerConverter(false);
    private boolean isEmptyAllowed;

    private IntegerConverter(boolean isEmptyAllowed) {
        this.isEmptyAllowed = isEmptyAllowed;
    }

    public static IntegerConverter getConverter(boolean allowEmpty) {
        if (allowEmpty == true) {
            return theConverter;
        }
        return theConverterNonEmpty;
    }

    @Override
    public String toString(Integer object) {
        if (object == null) {
            return null;
        }
        return object.toString();
    }

    @Override
    public Integer fromString(String str) throws StringConverter.ConversionException {
        // Blank means null or whitespace only. When isEmptyAllowed is false, such input reaches
        // parseInt, fails, and is rethrown as a ConversionException.
        if (isEmptyAllowed && (str == null || str.trim().isEmpty())) {
            return null;
        }
        try {
            // parseInt does not trim and accepts only -2147483648 to 2147483647, so both " 7" and
            // "2147483648" end in a ConversionException.
            return Integer.parseInt(str);
        } catch (NumberFormatException ex) {
            throw new StringConverter.ConversionException(ex);
        }
    }
}
