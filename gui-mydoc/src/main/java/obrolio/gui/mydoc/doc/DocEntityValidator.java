/*
 * Validates a Doc for the entity view: a missing or blank title yields one error on the title
 * field.
 */
package obrolio.gui.mydoc.doc;

import java.util.LinkedList;
import java.util.List;

import obrolio.common.gui.entity.EntityValidator;
import obrolio.model.mydoc.Doc;

/**
 * 检查属性是否完整
 * 
 *
 */
public class DocEntityValidator implements EntityValidator<Doc> {
    
    @Override
    public List<ValidationError> validate(Doc entity) {
        List<ValidationError> ret = new LinkedList<>();
        if(entity.getTitle()==null || entity.getTitle().trim().isEmpty()){
            ret.add(new ValidationError(entity, "title", "Need to specify title"));
        }
        // When there are no errors, null is returned rather than an empty list.
        return ret.isEmpty() ? null : ret;
    }
}
