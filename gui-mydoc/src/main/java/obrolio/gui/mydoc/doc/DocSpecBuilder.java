/*
 * Builds the field specs that tell an EntityView which Doc properties to show, their display names
 * from the resource bundle, and how tags are rendered or edited. The new/edit spec marks every
 * listed field except filelist modifiable, includes is_hidden, and sets both a tag renderer and
 * the TagStage editor. The view spec marks nothing modifiable, leaves out is_hidden, and sets only
 * a read-only tag renderer. Both of these register the spec on the given view and set the same
 * converters for the date and title. The bulletin spec holds only the title and touches no view.
 */
package obrolio.gui.mydoc.doc;

import obrolio.common.gui.entity.Spec;
import obrolio.common.gui.entity.SpecElement;
import obrolio.common.gui.entity.converter.NonEmptyStringConverter;
import obrolio.common.gui.entity.view.EntityView;
import obrolio.gui.mydoc.MydocMain;
import obrolio.gui.mydoc.TagStage;
import obrolio.gui.mydoc.TagsRenderer;
import obrolio.model.common.YearMonthDayConverter;
import obrolio.model.mydoc.Doc;

public class DocSpecBuilder {

    /**
     * 生产Doc.class的Spec（创建，或编辑模式）
     * @param view 在这个&quot;View&quot;上生产
     * @return 生成的Spec
     */
    public static Spec buildDocNewSpec(EntityView view) {
        // note that this will not add Doc.class as domain entity
        Spec spec = new Spec(Doc.class);
        spec.setDisplayName(MydocMain.rb.getString("SPEC_DOC"));
        // setDisplayName and setModifiable each return the element, so every entry is built in one
        // chain; here every entry except filelist is marked modifiable.
        spec.setEmdeded(new SpecElement[]{spec.get("title").setDisplayName(MydocMain.rb.getString("SPEC_DOC_TITLE")).setModifiable(),
                spec.get("subtitle").setDisplayName(MydocMain.rb.getString("SPEC_DOC_SUBTITLE")).setModifiable(),
                spec.get("tags").setDisplayName(MydocMain.rb.getString("SPEC_TAGS")).setModifiable(),
                spec.get("source").setDisplayName(MydocMain.rb.getString("SPEC_DOC_SOURCE")).setModifiable(),
                spec.get("mine").setDisplayName(MydocMain.rb.getString("SPEC_DOC_MINE")).setModifiable(),
                spec.get("is_thesis").setDisplayName(MydocMain.rb.getString("SPEC_DOC_THESIS")).setModifiable(),
                spec.get("is_slide").setDisplayName(MydocMain.rb.getString("SPEC_DOC_SLIDE")).setModifiable(),
                spec.get("is_hidden").setDisplayName(MydocMain.rb.getString("SPEC_HIDDEN")).setModifiable(),
                spec.get("published_date").setDisplayName(MydocMain.rb.getString("SPEC_DOC_PUB_TIME")).setModifiable(),
                spec.get("filelist").setDisplayName(MydocMain.rb.getString("SPEC_DOC_FILE_LIST"))
        });
        // buildDocViewSpec sets the same two converters, so the editing and read-only views turn
        // the date and the title into text the same way.
        spec.setStringFactory(spec.get("published_date"), new YearMonthDayConverter());
        spec.setStringFactory(spec.get("title"), new NonEmptyStringConverter());
        view.addSpec(new Spec[]{spec});

        // setRenderer returns an object with setEditor, so the renderer and the TagStage editor
        // are set in one statement; the view spec sets no editor.
        view.setRenderer(spec.get("tags"), new TagsRenderer()).setEditor(spec.get("tags"), new TagStage());

        return spec;
    }
    
    /**
     * 生产Doc.class的Spec（只读模式）
     * @param view 在这个&quot;View&quot;上生产
     * @return 生成的Spec
     */
    public static Spec buildDocViewSpec(EntityView view){

        // note that this will not add Doc.class as domain entity
        Spec spec = new Spec(Doc.class);
        spec.setDisplayName(MydocMain.rb.getString("SPEC_DOC"));
        // These are the same fields as the new spec minus is_hidden, and none of them is marked
        // modifiable.
        spec.setEmdeded(new SpecElement[]{spec.get("title").setDisplayName(MydocMain.rb.getString("SPEC_DOC_TITLE")),
                spec.get("subtitle").setDisplayName(MydocMain.rb.getString("SPEC_DOC_SUBTITLE")),
                spec.get("tags").setDisplayName(MydocMain.rb.getString("SPEC_TAGS")),
                spec.get("source").setDisplayName(MydocMain.rb.getString("SPEC_DOC_SOURCE")),
                spec.get("mine").setDisplayName(MydocMain.rb.getString("SPEC_DOC_MINE")),
                spec.get("is_thesis").setDisplayName(MydocMain.rb.getString("SPEC_DOC_THESIS")),
                spec.get("is_slide").setDisplayName(MydocMain.rb.getString("SPEC_DOC_SLIDE")),
                spec.get("published_date").setDisplayName(MydocMain.rb.getString("SPEC_DOC_PUB_TIME")),
                spec.get("filelist").setDisplayName(MydocMain.rb.getString("SPEC_DOC_FILE_LIST"))
        });
        spec.setStringFactory(spec.get("published_date"), new YearMonthDayConverter());
        spec.setStringFactory(spec.get("title"), new NonEmptyStringConverter());
        view.addSpec(new Spec[]{spec});
        // not able to modify attribute, so just use a renderer make it not editable
        view.setRenderer(spec.get("tags"), new TagsRenderer(true));
        
        return spec;
    }
    
    /**
     * 只执行重要的属性，包括：
     * <ul>
     *     <li>标题</li>
     * </ul>
     * @return 生成的Spec
     */
    public static Spec buildDocBulletinSpec(){
        // No view is given; callers use the returned spec directly.
        Spec spec = new Spec(Doc.class);
        // Only the title is embedded, with no display name or converter set.
        spec.setEmdeded(new SpecElement[]{spec.get("title")});
        return spec;
    }
}
