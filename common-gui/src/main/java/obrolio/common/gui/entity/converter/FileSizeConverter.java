/*
 * Renders a Long as display text through DataSizeConverter.getSize. A null value stays null.
 */
package obrolio.common.gui.entity.converter;

import obrolio.common.utils.DataSizeConverter;
import obrolio.model.common.StringConverter;

public class FileSizeConverter implements StringConverter<Long> {
    @Override
    public String toString(Long object) {
        if (object == null) {
            return null;
        }
        return DataSizeConverter.getSize(object);
    }

    @Override
    public Long fromString(String str) {
        throw new UnsupportedOperationException("Not implemented in FileSizeConverter.convertToObject");
    }
}
