/*
 * Checks a note's title: a null or blank title, such as "   ", adds one error on the "title"
 * field. Returns null, not an empty list, when nothing fails.
 */
package obrolio.gui.mydoc.note;

import java.util.LinkedList;
import java.util.List;

import obrolio.common.gui.entity.EntityValidator;
import obrolio.model.mydoc.Note;

public class NoteEntityValidator implements EntityValidator<Note> {
    
    @Override
    public List<ValidationError> validate(Note entity) {
        List<ValidationError> ret = new LinkedList<>();
        if (entity.getTitle()==null || entity.getTitle().trim().isEmpty()) {
            ret.add(new ValidationError(entity, "title", "Need to specify title"));
        } 
        return ret.isEmpty()?null:ret;
    }
}
