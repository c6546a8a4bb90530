package obrolio.gui.mydoc.code;

import obrolio.common.gui.entity.Spec;
import obrolio.common.gui.entity.converter.NonEmptyStringConverter;
import obrolio.common.gui.entity.view.EntityView;
import obrolio.common.gui.entity.view.predefined.TreeStage;
import obrolio.gui.mydoc.MydocMain;
import obrolio.gui.mydoc.TagsRenderer;
import obrolio.logic.ebook.CodeTagManager;
import obrolio.model.mydoc.Code;
import obrolio.model.mydoc.Snippet;

public class CodeSpecBuilder {

    /**
     * Editing spec of a code. Title, abstract, keywords, source and the snippet list can be
     * modified. The tags follow the snippets' languages (CodeDAO.updateCodeTags), so they are
     * shown only; CodeStage puts its own renderer on "snippet".
     */
    public static Spec buildCodeNewSpec(EntityView view) {
        Spec spec = new Spec(Code.class);
        spec.setDisplayName(MydocMain.rb.getString("SPEC_CODE"));
        spec.setEmdeded(
            spec.get("title").setDisplayName(MydocMain.rb.getString("SPEC_CODE_TITLE")).setModifiable(),
            spec.get("tags").setDisplayName(MydocMain.rb.getString("SPEC_TAGS")),
            spec.get("abstract").setDisplayName(MydocMain.rb.getString("SPEC_CODE_ABSTRACT")).setModifiable(),
            spec.get("keywords").setDisplayName(MydocMain.rb.getString("SPEC_CODE_KEYWORDS")).setModifiable(),
            spec.get("source").setDisplayName(MydocMain.rb.getString("SPEC_CODE_SOURCE")).setModifiable(),
            spec.get("snippet").setDisplayName(MydocMain.rb.getString("SPEC_CODE_SNIPPETS")).setModifiable()
        );
        view.addSpec(spec);
        view.setRenderer(spec.get("tags"), new TagsRenderer(true));
        spec.setStringFactory(spec.get("title"), new NonEmptyStringConverter());

        return spec;
    }

    /**
     * Editing spec of the selected snippet: its path in the code's folder, its language tag
     * (picked from the programming language tags) and a comment.
     */
    public static Spec buildSnippetSpec(EntityView view) {
        Spec spec = new Spec(Snippet.class);
        spec.setDisplayName(MydocMain.rb.getString("SPEC_SNIPPET"));
        spec.setEmdeded(
            spec.get("filepath").setDisplayName(MydocMain.rb.getString("SPEC_SNIPPET_PATH")).setModifiable(),
            spec.get("tags").setDisplayName(MydocMain.rb.getString("SPEC_SNIPPET_LANG")).setModifiable(),
            spec.get("comment").setDisplayName(MydocMain.rb.getString("SPEC_SNIPPET_COMMENT")).setModifiable()
        );
        view.addSpec(spec);
        // Opened from the renderer's Edit link: a renderer that opens it on focus would open it again
        // each time the modal picker closes and gives the focus back.
        view.setRenderer(spec.get("tags"), new TagsRenderer())
            .setEditor(spec.get("tags"), new TreeStage(CodeTagManager.getInstance()));
        spec.setStringFactory(spec.get("filepath"), new NonEmptyStringConverter());

        return spec;
    }

    /**
     * Read-only spec for the main window's property pane.
     */
    public static Spec buildCodeViewSpec(EntityView view) {
        Spec spec = new Spec(Code.class);
        spec.setDisplayName(MydocMain.rb.getString("SPEC_CODE"));
        spec.setEmdeded(
            spec.get("title").setDisplayName(MydocMain.rb.getString("SPEC_CODE_TITLE")),
            spec.get("datemarker").setDisplayName(MydocMain.rb.getString("SPEC_CODE_DATE")),
            spec.get("tags").setDisplayName(MydocMain.rb.getString("SPEC_TAGS")),
            spec.get("abstract").setDisplayName(MydocMain.rb.getString("SPEC_CODE_ABSTRACT")),
            spec.get("keywords").setDisplayName(MydocMain.rb.getString("SPEC_CODE_KEYWORDS")),
            spec.get("source").setDisplayName(MydocMain.rb.getString("SPEC_CODE_SOURCE")),
            spec.get("snippet").setDisplayName(MydocMain.rb.getString("SPEC_CODE_SNIPPETS")),
            spec.get("filepath").setDisplayName(MydocMain.rb.getString("SPEC_CODE_PATH"))
        );
        view.addSpec(spec);
        view.setRenderer(spec.get("tags"), new TagsRenderer(true));
        spec.setStringFactory(spec.get("title"), new NonEmptyStringConverter());

        return spec;
    }
}
