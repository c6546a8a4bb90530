/*
 * Describes the ebook screens to an EntityView. Each of the three static builders makes a fresh
 * Spec over Ebook, lists its elements with setEmdeded and display names from MydocMain.rb, and
 * binds string converters for the date, edition, pages, title, ISBN and authors fields. It then
 * registers the spec on the view and attaches editors and renderers to single elements. The new
 * and editing builders query publishers through the given Session and build an
 * AuthorEditorRenderer around it, while the display builder takes no session. In all three,
 * addSpec is called before any editor or renderer is attached.
 */
package obrolio.gui.mydoc.ebook;

import obrolio.common.gui.entity.Spec;
import obrolio.common.gui.entity.SpecElement;
import obrolio.common.gui.entity.converter.ByteConverter;
import obrolio.common.gui.entity.converter.IntegerConverter;
import obrolio.common.gui.entity.view.EntityView;
import obrolio.common.gui.entity.view.predefined.DefaultMultiValueStage;
import obrolio.common.gui.entity.view.predefined.EnumComboBox;
import obrolio.common.utils.Tuple;
import obrolio.gui.mydoc.ImageFactory;
import obrolio.gui.mydoc.MydocMain;
import obrolio.gui.mydoc.TagStage;
import obrolio.gui.mydoc.TagsRenderer;
import obrolio.hibernate.crud.QueryUtil;
import obrolio.logic.ebook.EbookTagManager;
import obrolio.logic.mydoc.tag.TagManager;
import obrolio.model.common.YearMonthDayConverter;
import obrolio.model.ebook.Discipline;
import obrolio.model.ebook.Ebook;
import obrolio.model.ebook.EbookFileInfo;
import obrolio.model.ebook.Publisher;

import org.hibernate.Session;

/**
 * Wires Spec elements, string converters and editors onto an EntityView for three ebook screens:
 * new, editing and display. Every spec is registered on the view that is passed in.
 */
public class EbookSpecBuilder {
	/**
	 * Form for a new ebook, with every listed field modifiable. The author renderer is returned as
	 * well, because EbookNewStage reads the authors created in it when saving.
	 */
	static public Tuple<Spec, AuthorEditorRenderer> buildEbookNewSpecs(EntityView view, Session s){
		// The spec is created anew on each call. The elements that EbookNewStage later compares,
		// such as tags, must therefore come from this returned spec and not from one built by
		// another call.
		Spec specEbook = new Spec(Ebook.class);
		specEbook.setDisplayName(MydocMain.rb.getString("SPEC_BOOK"));
	
		// Each call creates its own converters. The setStringFactory chain below binds this one to
		// published_date, the byte converter to edition and the integer converter to pages.
		YearMonthDayConverter ymdConverter = new YearMonthDayConverter();
		IntegerConverter intConverter = IntegerConverter.getConverter(true);
		ByteConverter byteConverter = ByteConverter.getConverter(true);
		
		// Publishers are edited through a multi-value stage, so one ebook can carry several of
		// them.
		DefaultMultiValueStage publisherEditor = new DefaultMultiValueStage(MydocMain.rb.getString("EBOOK_SELECT_PUBLISHERS"));
		publisherEditor.getIcons().add(ImageFactory.IMG_STAGE_PUBLISHER);
		// Publisher choices are loaded once, through s, when the form is built. Publishers stored
		// later appear only in a form built afterwards.
		publisherEditor.populateItems(QueryUtil.loadAll(s, Publisher.class));
		// The tag editor gets the ebook tag manager and the localized name looked up under
		// ROOT_EBOOK.
		TagStage catTagStage = new TagStage(EbookTagManager.getInstance(), TagManager.getPredefinedLocalizedName("ROOT_EBOOK"));
		// The renderer holds s, the session EbookNewStage closes when it is hidden, so author
		// lookups in it work only while that stage is open.
		AuthorEditorRenderer authorEditorRenderer = new AuthorEditorRenderer(s);
		//Spec
		specEbook
		.setEmdeded(new SpecElement[]{
				specEbook
				.get("titlei18n")
				.setDisplayName(MydocMain.rb.getString("SPEC_BOOK_TITLE"))
				.setModifiable(),
				specEbook
				.get("tags")
				.setDisplayName(MydocMain.rb.getString("SPEC_TAGS"))
				.setModifiable(),
				specEbook
				.get("discipline")
				.setDisplayName(MydocMain.rb.getString("SPEC_BOOK_DISCIPLINE"))
				.setModifiable(),
				specEbook
				.get("authors")
				.setDisplayName(MydocMain.rb.getString("SPEC_BOOK_AUTHORS"))
				.setModifiable(),
				specEbook
				.get("edition")
				.setDisplayName(MydocMain.rb.getString("SPEC_BOOK_EDITION"))
				.setModifiable(),
				specEbook
				.get("isbn")
				.setDisplayName(MydocMain.rb.getString("SPEC_BOOK_ISBN"))
				.setModifiable(),
				specEbook
				.get("pages")
				.setDisplayName(MydocMain.rb.getString("SPEC_BOOK_PAGES"))
				.setModifiable(),
				specEbook
				.get("published_date")
				.setDisplayName(MydocMain.rb.getString("SPEC_BOOK_PUB_DATE"))
				.setModifiable(),
				specEbook
				.get("is_translated")
				.setDisplayName(MydocMain.rb.getString("SPEC_BOOK_IS_TRANSLATED"))
				.setModifiable(),
				specEbook
				.get("publishers")
				.setDisplayName(MydocMain.rb.getString("SPEC_BOOK_PUBLISHERS"))
				.setModifiable(),
				specEbook
				.get("is_hidden")
				.setDisplayName(MydocMain.rb.getString("SPEC_HIDDEN"))
				.setModifiable(),
		});
		
		// tags is also a standalone element. EbookNewStage.dispatch compares the committed element
		// against specEbook.get("tags") of the returned spec to fill in the discipline.
		specEbook.addStandalone(specEbook
				.get("tags"));
		
		// file_info shows its children using specFileInfo below. New entries come from the
		// EntityView_add event that EbookNewStage handles.
		specEbook.addStandalone(specEbook
				.get("file_info")
				.setDisplayName(MydocMain.rb.getString("SPEC_BOOK_FILES"))
				.setDislayChildren());
		
		
		// setStringFactory returns the spec, so each call in the chain binds one converter to one
		// element of this same spec.
		specEbook
		.setStringFactory(specEbook.get("published_date"), ymdConverter)
		.setStringFactory(specEbook.get("edition"), byteConverter)
		.setStringFactory(specEbook.get("pages"), intConverter)
		.setStringFactory(specEbook.get("titlei18n"), new TitleConverter())
		.setStringFactory(specEbook.get("isbn"), new ISBNConverter())
		.setStringFactory(specEbook.get("authors"), new AuthorConverter());
		
		
		//EntityView
		view.addSpec(new Spec[]{specEbook});
		// The authors editor is the same instance that is returned, so the stage saves exactly the
		// authors gathered in this form.
		view.setEditorRenderer(specEbook.get("discipline"), new EnumComboBox(Discipline.class))
		.setEditorRenderer(specEbook.get("titlei18n"), new TitleListViewEditorRenderer())
		.setEditorRenderer(specEbook.get("authors"), authorEditorRenderer)
		.setEditor(specEbook.get("tags"), catTagStage)
		.setEditor(specEbook.get("publishers"), publisherEditor);

		
		// In the file rows only comment is modifiable, while name, relative path and MD5 are
		// display only.
		Spec specFileInfo = new Spec(EbookFileInfo.class);
		// A second spec is needed because file_info displays its children, which are EbookFileInfo
		// objects, not Ebook fields.
		specFileInfo.setDisplayName(MydocMain.rb.getString("SPEC_BOOK_FILE"));
		// The embedded order sets the order of the child fields: comment, name, relative path,
		// then MD5.
		specFileInfo.setEmdeded(new SpecElement[]{
				specFileInfo.get("comment")
				.setDisplayName(MydocMain.rb.getString("SPEC_BOOK_FILE_COMMENT"))
				.setModifiable(),
				specFileInfo.get("name")
				.setDisplayName(MydocMain.rb.getString("SPEC_BOOK_FILE_NAME")),
				specFileInfo.get("relative_path")
				.setDisplayName(MydocMain.rb.getString("SPEC_BOOK_FILE_PATH")),
				specFileInfo.get("hash_md5")
				.setDisplayName(MydocMain.rb.getString("SPEC_BOOK_FILE_MD5"))});
		// This spec is registered on the same view as specEbook, so the view has a description for
		// the file rows that file_info shows.
		view.addSpec(new Spec[]{specFileInfo});
		
		// x is the spec the stage keeps for its element checks, and y is the author renderer it
		// reads when saving.
		return new Tuple<Spec, AuthorEditorRenderer>(specEbook, authorEditorRenderer);
	}
	
	/**
	 * Form for editing an existing ebook. Title, authors and file_info are listed without
	 * setModifiable, so they are shown but cannot be edited here. Tags use TagsRenderer(false),
	 * and files are listed with FilesListRenderer, which opens a file on double click.
	 */
	static public Tuple<Spec, AuthorEditorRenderer> buildEbookEditingSpecs(EntityView view, Session s){
		// Unlike the new form, no element is added standalone here. file_info is embedded and
		// drawn by FilesListRenderer.
		Spec specEbook = new Spec(Ebook.class);
		specEbook.setDisplayName(MydocMain.rb.getString("SPEC_BOOK"));
	
		// The converters match those of the new form, so shared fields convert the same way in
		// both screens.
		YearMonthDayConverter ymdConverter = new YearMonthDayConverter();
		IntegerConverter intConverter = IntegerConverter.getConverter(true);
		ByteConverter byteConverter = ByteConverter.getConverter(true);
		
		DefaultMultiValueStage publisherEditor = new DefaultMultiValueStage(MydocMain.rb.getString("EBOOK_SELECT_PUBLISHERS"));
		// As in the new form, the publisher list is read through s once, when the form is built.
		publisherEditor.populateItems(QueryUtil.loadAll(s, Publisher.class));
		// Tags stay modifiable here, edited through this TagStage and shown through TagsRenderer.
		TagStage catTagStage = new TagStage(EbookTagManager.getInstance(), TagManager.getPredefinedLocalizedName("ROOT_EBOOK"));
		AuthorEditorRenderer authorEditorRenderer = new AuthorEditorRenderer(s);
		//Spec
		specEbook
		.setEmdeded(new SpecElement[]{
				specEbook
				.get("titlei18n")
				.setDisplayName(MydocMain.rb.getString("SPEC_BOOK_TITLE")),
				specEbook
				.get("tags")
				.setDisplayName(MydocMain.rb.getString("SPEC_TAGS"))
				.setModifiable(),
				specEbook
				.get("discipline")
				.setDisplayName(MydocMain.rb.getString("SPEC_BOOK_DISCIPLINE"))
				.setModifiable(),
				specEbook
				.get("authors")
				.setDisplayName(MydocMain.rb.getString("SPEC_BOOK_AUTHORS")),
				specEbook
				.get("edition")
				.setDisplayName(MydocMain.rb.getString("SPEC_BOOK_EDITION"))
				.setModifiable(),
				specEbook
				.get("isbn")
				.setDisplayName(MydocMain.rb.getString("SPEC_BOOK_ISBN"))
				.setModifiable(),
				specEbook
				.get("pages")
				.setDisplayName(MydocMain.rb.getString("SPEC_BOOK_PAGES"))
				.setModifiable(),
				specEbook
				.get("published_date")
				.setDisplayName(MydocMain.rb.getString("SPEC_BOOK_PUB_DATE"))
				.setModifiable(),
				specEbook
				.get("is_translated")
				.setDisplayName(MydocMain.rb.getString("SPEC_BOOK_IS_TRANSLATED"))
				.setModifiable(),
				specEbook
				.get("publishers")
				.setDisplayName(MydocMain.rb.getString("SPEC_BOOK_PUBLISHERS"))
				.setModifiable(),
				specEbook
				.get("is_hidden")
				.setDisplayName(MydocMain.rb.getString("SPEC_HIDDEN"))
				.setModifiable(),
				specEbook
				.get("file_info")
				.setDisplayName(MydocMain.rb.getString("SPEC_BOOK_FILES")),
		});
		
		
		specEbook
		.setStringFactory(specEbook.get("published_date"), ymdConverter)
		.setStringFactory(specEbook.get("edition"), byteConverter)
		.setStringFactory(specEbook.get("pages"), intConverter)
		.setStringFactory(specEbook.get("titlei18n"), new TitleConverter())
		.setStringFactory(specEbook.get("isbn"), new ISBNConverter())
		.setStringFactory(specEbook.get("authors"), new AuthorConverter());
		
		//EntityView
		view.addSpec(new Spec[]{specEbook});
		
		// discipline is picked from the values of the Discipline enum. tags get both a renderer
		// and an editor, and file_info gets only a renderer.
		view.setEditorRenderer(specEbook.get("discipline"), new EnumComboBox(Discipline.class))
		.setRenderer(specEbook.get("tags"), new TagsRenderer(false))
		.setEditor(specEbook.get("tags"), catTagStage)
		.setEditor(specEbook.get("publishers"), publisherEditor)
		.setRenderer(specEbook.get("file_info"), new FilesListRenderer());
		
		// Returns the same tuple shape as buildEbookNewSpecs, so callers can use either builder's
		// result in the same way.
		return new Tuple<Spec, AuthorEditorRenderer>(specEbook, authorEditorRenderer);
	}
	
	/**
	 * Display-only spec: no element is set modifiable. Tags use TagsRenderer(true) and files use
	 * FilesListRenderer.
	 */
	static public void buildEbookSpec(EntityView view){
		// No session is needed here, because nothing is modifiable and no publisher, tag or author
		// editor is built. is_hidden is not listed on this screen.
		Spec specEbook = new Spec(Ebook.class);
		specEbook.setDisplayName(MydocMain.rb.getString("SPEC_BOOK"));
	
		// The same converters as in the two forms give the same text for dates, edition and pages.
		YearMonthDayConverter ymdConverter = new YearMonthDayConverter();
		IntegerConverter intConverter = IntegerConverter.getConverter(true);
		ByteConverter byteConverter = ByteConverter.getConverter(true);
		
		//Spec
		specEbook
		.setEmdeded(new SpecElement[]{
				specEbook
				.get("titlei18n")
				.setDisplayName(MydocMain.rb.getString("SPEC_BOOK_TITLE")),
				specEbook
				.get("discipline")
				.setDisplayName(MydocMain.rb.getString("SPEC_BOOK_DISCIPLINE")),
				specEbook
				.get("tags")
				.setDisplayName(MydocMain.rb.getString("SPEC_TAGS")),
				specEbook
				.get("authors")
				.setDisplayName(MydocMain.rb.getString("SPEC_BOOK_AUTHORS")),
				specEbook
				.get("edition")
				.setDisplayName(MydocMain.rb.getString("SPEC_BOOK_EDITION")),
				specEbook
				.get("isbn")
				.setDisplayName(MydocMain.rb.getString("SPEC_BOOK_ISBN")),
				specEbook
				.get("pages")
				.setDisplayName(MydocMain.rb.getString("SPEC_BOOK_PAGES")),
				specEbook
				.get("published_date")
				.setDisplayName(MydocMain.rb.getString("SPEC_BOOK_PUB_DATE")),
				specEbook
				.get("is_translated")
				.setDisplayName(MydocMain.rb.getString("SPEC_BOOK_IS_TRANSLATED")),
				specEbook
				.get("publishers")
				.setDisplayName(MydocMain.rb.getString("SPEC_BOOK_PUBLISHERS")),
				specEbook
				.get("file_info")
				.setDisplayName(MydocMain.rb.getString("SPEC_BOOK_FILES")),
		});
		
		
		// The converter bindings repeat those of the two forms, element for element.
		specEbook
		.setStringFactory(specEbook.get("published_date"), ymdConverter)
		.setStringFactory(specEbook.get("edition"), byteConverter)
		.setStringFactory(specEbook.get("pages"), intConverter)
		.setStringFactory(specEbook.get("titlei18n"), new TitleConverter())
		.setStringFactory(specEbook.get("isbn"), new ISBNConverter())
		.setStringFactory(specEbook.get("authors"), new AuthorConverter());
		
		// As in the other builders, the spec is registered before renderers are attached to its
		// elements.
		view.addSpec(new Spec[]{specEbook});
		
		//EntityView


		view.setEditorRenderer(specEbook.get("discipline"), new EnumComboBox(Discipline.class))
		.setRenderer(specEbook.get("tags"), new TagsRenderer(true))
		.setRenderer(specEbook.get("file_info"), new FilesListRenderer());
	}
}
