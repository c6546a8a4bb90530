/*
 * Modal chooser that lists the authors passed in. The EntityList selection at close becomes the
 * stage's result through prepareResult. AuthorEditorRenderer opens it when a name search finds
 * matches.
 */
package obrolio.gui.mydoc.ebook;

import java.util.List;

import javafx.stage.Modality;

import obrolio.common.gui.GUIEvent;
import obrolio.common.gui.GUIListener;
import obrolio.common.gui.TemplateStage;
import obrolio.common.gui.entity.EntityList;
import obrolio.gui.mydoc.ImageFactory;
import obrolio.gui.mydoc.MydocMain;
import obrolio.model.ebook.Author;

public class AuthorListStage extends TemplateStage implements GUIListener {
    private EntityList authorList;

    public AuthorListStage(List<Author> authors) {
        initModality(Modality.APPLICATION_MODAL);
        setTitle(MydocMain.rb.getString("EBOOK_AUTHOR_SELECT_ONE"));
        this.getIcons().add(ImageFactory.IMG_STAGE_AUTHOR);

        authorList  = new EntityList(this);
        // The list is reset before adding, so only the given authors appear.
        authorList.itemsReset();
        authorList.itemsAdd(authors);
        bp.setCenter(authorList);
    }

    @Override
    public Object dispatch(GUIEvent e) {
        return null;
    }

    @Override
    protected Object prepareResult() {
        return authorList.getSelectedEntity();
    }
}
