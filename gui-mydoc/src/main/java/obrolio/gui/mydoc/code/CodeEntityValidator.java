package obrolio.gui.mydoc.code;

import java.util.LinkedList;
import java.util.List;

import obrolio.common.gui.entity.EntityValidator;
import obrolio.model.mydoc.Code;

/**
 * A code needs a title. Returns null when valid, like the other validators.
 */
public class CodeEntityValidator implements EntityValidator<Code> {

    @Override
    public List<ValidationError> validate(Code entity) {
        List<ValidationError> ret = new LinkedList<>();
        if (entity.getTitle() == null || entity.getTitle().trim().isEmpty()) {
            ret.add(new ValidationError(entity, "title", "Need to specify title"));
        }
        return ret.isEmpty() ? null : ret;
    }
}
