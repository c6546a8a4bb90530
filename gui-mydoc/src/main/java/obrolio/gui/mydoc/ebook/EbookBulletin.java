/*
 * Table of ebooks that shows title, edition and publication date, with titles rendered by
 * TitleListConverter. setEbookList replaces all rows with a given result; AuthorSelectionStage
 * uses it to list an author's books.
 */
package obrolio.gui.mydoc.ebook;

import java.util.List;

import obrolio.common.gui.GUIListener;
import obrolio.common.gui.entity.Spec;
import obrolio.common.gui.entity.SpecElement;
import obrolio.common.gui.entity.table.EntityTable;
import obrolio.gui.mydoc.MydocMain;
import obrolio.model.ebook.Ebook;

public class EbookBulletin extends EntityTable {
    public EbookBulletin(GUIListener cb) {
        super(cb);
        Spec specEbook = new Spec(Ebook.class);
        specEbook.setEmdeded(new SpecElement[]{
            specEbook.get("titlei18n").setDisplayName(MydocMain.rb.getString("SPEC_BOOK_TITLE")),
            specEbook.get("edition").setDisplayName(MydocMain.rb.getString("SPEC_BOOK_EDITION")),
            specEbook.get("published_date").setDisplayName(MydocMain.rb.getString("SPEC_BOOK_PUB_DATE")),
        });
        specEbook.setStringFactory(specEbook.get("titlei18n"), new TitleListConverter());
        this.addSpec(specEbook);
        bind(Ebook.class);
    }

    public void setEbookList(List<Ebook> result) {
        // The table is reset first, so it shows only the new result.
        itemsReset();
        itemsAddAll(result);
    }

}
