/*
 * Builds Spec descriptions of a Note for an EntityView and registers each one with the given view
 * before returning it. buildNoteNewSpec lists title, date, tags, file path and the hidden flag.
 * Title, tags and the hidden flag are marked modifiable, and tags are edited through a TagStage.
 * buildNoteViewSpec lists the same fields without the hidden flag, marks none modifiable and sets
 * no tag editor.
 */
package obrolio.gui.mydoc.note;

import obrolio.common.gui.entity.Spec;
import obrolio.common.gui.entity.converter.NonEmptyStringConverter;
import obrolio.common.gui.entity.view.EntityView;
import obrolio.gui.mydoc.MydocMain;
import obrolio.gui.mydoc.TagStage;
import obrolio.gui.mydoc.TagsRenderer;
import obrolio.model.mydoc.Note;

public class NoteSpecBuilder {
    
    public static Spec buildNoteNewSpec(EntityView view) {
        Spec spec = new Spec(Note.class);
        spec.setDisplayName(MydocMain.rb.getString("SPEC_NOTE"));
        spec.setEmdeded(
            spec.get("title").setDisplayName(MydocMain.rb.getString("SPEC_NOTE_TITLE")).setModifiable(),
            spec.get("datemarker").setDisplayName(MydocMain.rb.getString("SPEC_NOTE_DATE")),
            spec.get("tags").setDisplayName(MydocMain.rb.getString("SPEC_TAGS")).setModifiable(),
            spec.get("filepath").setDisplayName(MydocMain.rb.getString("SPEC_NOTE_PATH")),
            spec.get("is_hidden").setDisplayName(MydocMain.rb.getString("SPEC_HIDDEN")).setModifiable()
        );
        view.addSpec(spec);
        // Tags are drawn by a default TagsRenderer and edited in a TagStage.
        view.setRenderer(spec.get("tags"), new TagsRenderer()).
             setEditor(spec.get("tags"), new TagStage());
        // In both specs, title text goes through NonEmptyStringConverter.
        spec.setStringFactory(spec.get("title"), new NonEmptyStringConverter());
        
        return spec;
    }
    
    public static Spec buildNoteViewSpec(EntityView view) {
        Spec spec = new Spec(Note.class);
        spec.setDisplayName(MydocMain.rb.getString("SPEC_NOTE"));
        spec.setEmdeded(
            spec.get("title").setDisplayName(MydocMain.rb.getString("SPEC_NOTE_TITLE")),
            spec.get("datemarker").setDisplayName(MydocMain.rb.getString("SPEC_NOTE_DATE")),
            spec.get("tags").setDisplayName(MydocMain.rb.getString("SPEC_TAGS")),
            spec.get("filepath").setDisplayName(MydocMain.rb.getString("SPEC_NOTE_PATH"))
        );
        view.addSpec(spec);
        // This spec uses TagsRenderer(true) instead of the default-constructed renderer and
        // attaches no tag editor.
        view.setRenderer(spec.get("tags"), new TagsRenderer(true));
        spec.setStringFactory(spec.get("title"), new NonEmptyStringConverter());
        
        return spec;
    }
}
