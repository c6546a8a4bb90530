/*
 * Checks an ebook before it is saved. It needs a discipline, at least one title, a tags target and
 * a file_info target. Each failed check adds an error keyed by field name. The result is null when
 * all checks pass, otherwise the full error list.
 */
package obrolio.gui.mydoc.ebook;

import java.util.LinkedList;
import java.util.List;

import obrolio.common.gui.entity.EntityValidator;
import obrolio.model.RelationCollection;
import obrolio.model.ebook.Ebook;
import obrolio.model.ebook.TitleI18N;

public class EbookEntityValidator implements EntityValidator<Ebook>{

    @Override
    public List<ValidationError> validate(Ebook entity) {
        List<ValidationError> ret = new LinkedList<ValidationError>();

        //discipline cant be null
        if (entity.getDiscipline()==null){
            ret.add(new ValidationError(entity, "discipline", "Discipline should not be null"));
        }
        
        //need at least one title
        List<TitleI18N> titles = entity.getTitleI18nList();
        if (titles==null || titles.isEmpty()){
            ret.add(new ValidationError(entity, "titlei18n", "At least one Title"));
        }
        
        //need at least one tag
        RelationCollection r = (RelationCollection) entity.getRelation("tags");
        // Only a null target fails this check; a non-null empty collection passes.
        if (r.getTarget()==null){
            ret.add(new ValidationError(entity, "tags", "At least one category"));
        }
        
        //need at least one electronic file
        r = (RelationCollection) entity.getRelation("file_info");
        if (r.getTarget()==null){
            ret.add(new ValidationError(entity, "file_info", "At least one file"));
        }
        
        // Callers must treat null, not an empty list, as valid.
        return ret.isEmpty()?null:ret;            
        
    }
    
}
