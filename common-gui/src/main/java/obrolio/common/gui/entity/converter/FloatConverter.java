/*
 * Converts Float values to text and back in two shared modes chosen by getConverter: one reads
 * null or blank text as null, the other rejects it.
 */
package obrolio.common.gui.entity.converter;

import obrolio.model.common.StringConverter;

public class FloatConverter implements StringConverter<Float> {
    /**
     * The private constructor makes these two the only instances.
     */
    private static final FloatConverter theConverter = new FloatConverter(true);
    private static final FloatConverter theConverterNonEmpty = new FloatConverter(false);
    private boolean isEmptyAllowed;

    private FloatConverter(boolean isEmptyAllowed) {
        this.isEmptyAllowed = isEmptyAllowed;
    }

    public static FloatConverter getConverter(boolean allowEmpty) {
        if (allowEmpty == true) {
            return theConverter;
        }
        return theConverterNonEmpty;
    }

    @Override
    public String toString(Float object) {
        if (object == null) {
            return null;
        }
        // Float.toString gives the shortest text that reads back to the same float, e.g. 0.1f
        // prints as 0.1.
        return object.toString();
    }

    @Override
    public Float fromString(String str) throws StringConverter.ConversionException {
        // Null or blank input becomes null only in the empty-allowed mode. Otherwise parseFloat
        // rejects it (null too); it ignores surrounding blanks but refuses "1,5".
        if (isEmptyAllowed && (str == null || str.trim().isEmpty())) {
            return null;
        }
        try {
            // Text beyond the float range, such as "1e40", parses to Infinity instead of failing.
            float b = Float.parseFloat(str);
            return b;
        } catch (NumberFormatException | NullPointerException ex) {
            throw new StringConverter.ConversionException(ex);
        }
    }
}
