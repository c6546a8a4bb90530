/*
 * Converts Long values to text and back in two shared modes chosen by getConverter: one reads null
 * or blank text as null, the other rejects it.
 */
package obrolio.common.gui.entity.converter;

import obrolio.model.common.StringConverter;

public class LongConverter implements StringConverter<Long> {
    /**
     * The private constructor makes these two the only instances.
     */
    private static final LongConverter theConverter = new LongConverter(true);
    private static final LongConverter theConverterNonEmpty = new LongConverter(false);
    private boolean isEmptyAllowed;

    private LongConverter(boolean isEmptyAllowed) {
        this.isEmptyAllowed = isEmptyAllowed;
    }

    public static LongConverter getConverter(boolean allowEmpty) {
        if (allowEmpty == true) {
            return theConverter;
        }
        return theConverterNonEmpty;
    }

    @Override
    public String toString(Long object) {
        if (object == null) {
            return null;
        }
        // Prints plain digits with a leading minus for negatives, which parseLong reads back
        // exactly.
        return object.toString();
    }

    @Override
    public Long fromString(String str) throws StringConverter.ConversionException {
        // Null or blank input becomes null only in the empty-allowed mode. Otherwise parseLong
        // rejects it. Input is not trimmed, so " 5" fails, and so does "3.5".
        if (isEmptyAllowed && (str == null || str.trim().isEmpty())) {
            return null;
        }
        try {
            // parseLong reports null input and overflow, e.g. "9223372036854775808", as
            // NumberFormatException, so this one catch covers every failure.
            long b = Long.parseLong(str);
            return b;
        } catch (NumberFormatException ex) {
            throw new StringConverter.ConversionException(ex);
        }
    }
}
