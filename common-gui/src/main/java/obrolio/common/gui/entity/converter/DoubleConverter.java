/*
 * Converts Double values to text and back in two shared modes chosen by getConverter: one reads
 * null or blank text as null, the other rejects it.
 */
package obrolio.common.gui.entity.converter;

import obrolio.model.common.StringConverter;

public class DoubleConverter implements StringConverter<Double> {
    /**
     * The private constructor and the flag that never changes make these two the only instances.
     */
    private static final DoubleConverter theConverter = new DoubleConverter(true);
    private static final DoubleConverter theConverterNonEmpty = new DoubleConverter(false);
    private boolean isEmptyAllowed;

    private DoubleConverter(boolean isEmptyAllowed) {
        this.isEmptyAllowed = isEmptyAllowed;
    }

    public static DoubleConverter getConverter(boolean allowEmpty) {
        if (allowEmpty == true) {
            return theConverter;
        }
        return theConverterNonEmpty;
    }

    @Override
    public String toString(Double object) {
        if (object == null) {
            return null;
        }
        // Ten billion prints as 1.0E10, a form fromString reads back.
        return object.toString();
    }

    @Override
    public Double fromString(String str) throws StringConverter.ConversionException {
        // Null or blank input becomes null only in the empty-allowed mode. Otherwise parseDouble
        // rejects it (null too); it ignores surrounding blanks but refuses "1,5".
        if (isEmptyAllowed && (str == null || str.trim().isEmpty())) {
            return null;
        }
        try {
            // Text beyond the double range, such as "1e400", parses to Infinity instead of
            // failing.
            double b = Double.parseDouble(str);
            return b;
        } catch (NumberFormatException | NullPointerException ex) {
            throw new StringConverter.ConversionException(ex);
        }
    }
}
