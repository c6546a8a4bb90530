/*
 * Converts between Byte values and their decimal text in two shared variants. One variant turns
 * blank input into null and the other rejects it. Callers pick a variant through getConverter,
 * since the constructor is private.
 */
package obrolio.common.gui.entity.converter;

import obrolio.model.common.StringConverter;

public class ByteConverter implements StringConverter<Byte> {
    private static final ByteConverter theConverter = new ByteConverter(true);
    private static final ByteConverter theConverterNonEmpty = new ByteConverter(false);
    private boolean isEmptyAllowed;

    private ByteConverter(boolean isEmptyAllowed) {
        this.isEmptyAllowed = isEmptyAllowed;
    }

    public static ByteConverter getConverter(boolean allowEmpty) {
        if (allowEmpty == true) {
            return theConverter;
        }
        return theConverterNonEmpty;
    }

    @Override
    public String toString(Byte object) {
        if (object == null) {
            return null;
        }
        return object.toString();
    }

    @Override
    public Byte fromString(String str) throws StringConverter.ConversionException {
        // Blank means null or whitespace only. When isEmptyAllowed is false, such input goes on to
        // parseByte, which fails, and the failure is rethrown as a ConversionException.
        if (isEmptyAllowed && (str == null || str.trim().isEmpty())) {
            return null;
        }
        try {
            // parseByte does not trim and accepts only -128 to 127, so both " 5" and "200" end in
            // a ConversionException.
            return Byte.parseByte(str);
        } catch (NumberFormatException ex) {
            throw new StringConverter.ConversionException(ex);
        }
    }
}
