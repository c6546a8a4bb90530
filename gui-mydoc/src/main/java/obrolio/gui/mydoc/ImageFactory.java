/*
 * Loads each icon the GUI uses exactly once, as public static Image fields read from classpath
 * resources when the class is first initialized. List cells share these instances across rows, and
 * stages put the window icons in their title bars, so one Image backs many views. A path with a
 * leading slash is resolved from the classpath root. If a resource is missing, getResourceAsStream
 * returns null, the Image constructor rejects it and class initialization fails, so the first
 * access to any field throws.
 */
package obrolio.gui.mydoc;

import javafx.scene.image.Image;

/**
 * All members are static fields, so the icons are reached by class name without an instance.
 */
public class ImageFactory {
	// basic thing
	public static Image IMG_Note = new Image(ImageFactory.class.getResourceAsStream("/note_pencil.png"));
	/**
	 * Fallback icon for a Doc whose first file suffix matches none of pdf, doc, txt or html.
	 */
	public static Image IMG_DOC_UNKNOWN = new Image(ImageFactory.class.getResourceAsStream("/doc_unknown.png"));
	/**
	 * Generic code icon, used when a Code item's language is null or not one that EntityListCell
	 * lists.
	 */
	public static Image IMG_Code = new Image(ImageFactory.class.getResourceAsStream("/code.png"));
	/**
	 * Shared by Doc items and by single-extension Ebook items with an html extension; Code items
	 * with language html use IMG_CODE_HTML instead.
	 */
	public static Image IMG_DOC_HTML = new Image(ImageFactory.class.getResourceAsStream("/doc_html.png"));

	// doc
	public static Image IMG_DOC_PDF = new Image(ImageFactory.class.getResourceAsStream("/doc_pdf.png"));
	public static Image IMG_DOC_TXT = new Image(ImageFactory.class.getResourceAsStream("/doc_txt.png"));
	/**
	 * Also the icon for an Ebook whose only extension is doc, as IMG_DOC_TXT is for txt.
	 */
	public static Image IMG_DOC_WORD = new Image(ImageFactory.class.getResourceAsStream("/doc_word.png"));

	// book: ebook
	public static Image IMG_BOOK_UNKNOWN = new Image(ImageFactory.class.getResourceAsStream("/book_16.png"));
	/**
	 * Shown for an Ebook whose extension info lists more than one format.
	 */
	public static Image IMG_BOOKS = new Image(ImageFactory.class.getResourceAsStream("/books_16.png"));
	public static Image IMG_BOOK_PDF = new Image(ImageFactory.class.getResourceAsStream("/book_pdf_16.png"));
	/**
	 * Only Ebook items use the epub icon; Doc items have no epub case and get IMG_DOC_UNKNOWN.
	 */
	public static Image IMG_BOOK_EPUB = new Image(ImageFactory.class.getResourceAsStream("/book_epub_16.png"));

	//////////////////////////
	// WINDOW title bar
	//////////////////////////
	public static Image IMG_STAGE_MAIN = new Image(ImageFactory.class.getResourceAsStream("/mydoc_64.png"));
	/**
	 * Window icons for stage title bars; ClientLoadingNoteRunnable adds IMG_STAGE_NOTE to the note
	 * viewer's icon list.
	 */
	public static Image IMG_STAGE_TAG = new Image(ImageFactory.class.getResourceAsStream("/window_tag.png"));
	public static Image IMG_STAGE_PUBLISHER = new Image(ImageFactory.class.getResourceAsStream("/window-publishers.png"));
	public static Image IMG_STAGE_AUTHOR = new Image(ImageFactory.class.getResourceAsStream("/window_author.png"));
	public static Image IMG_STAGE_CODE = new Image(ImageFactory.class.getResourceAsStream("/window-code_32.png"));
	public static Image IMG_STAGE_SEARCH = new Image(ImageFactory.class.getResourceAsStream("/window-find.png"));
	public static Image IMG_STAGE_BOOK = new Image(ImageFactory.class.getResourceAsStream("/window-book.png"));
	public static Image IMG_STAGE_NOTE = new Image(ImageFactory.class.getResourceAsStream("/window-note.png"));
	public static Image IMG_STAGE_NOTE_PROP = new Image(ImageFactory.class.getResourceAsStream("/window-note-property.png"));
	public static Image IMG_STAGE_DOC = new Image(ImageFactory.class.getResourceAsStream("/window-doc.png"));

	//////////////////////////
	// Code: icon per language
	//////////////////////////
	public static Image IMG_CODE_JAVA = new Image(ImageFactory.class.getResourceAsStream("/code/source_java_16.png"));
	/**
	 * EntityListCell picks a per-language icon by the exact language string, so 'cpp' gives
	 * IMG_CODE_CPP but 'C++' gives the generic IMG_Code.
	 */
	public static Image IMG_CODE_C = new Image(ImageFactory.class.getResourceAsStream("/code/source_c_16.png"));
	public static Image IMG_CODE_CPP = new Image(ImageFactory.class.getResourceAsStream("/code/source_cpp_16.png"));
	public static Image IMG_CODE_BASH = new Image(ImageFactory.class.getResourceAsStream("/code/source_bash_16.png"));
	public static Image IMG_CODE_CSHARP = new Image(ImageFactory.class.getResourceAsStream("/code/source_csharp_16.png"));
	public static Image IMG_CODE_CSS = new Image(ImageFactory.class.getResourceAsStream("/code/source_css_16.png"));
	public static Image IMG_CODE_GROOVY = new Image(ImageFactory.class.getResourceAsStream("/code/source_groovy_16.png"));
	public static Image IMG_CODE_HTML = new Image(ImageFactory.class.getResourceAsStream("/code/source_html_16.png"));
	public static Image IMG_CODE_JS = new Image(ImageFactory.class.getResourceAsStream("/code/source_js_16.png"));
	public static Image IMG_CODE_LISP = new Image(ImageFactory.class.getResourceAsStream("/code/source_lisp_16.png"));
	public static Image IMG_CODE_PERL = new Image(ImageFactory.class.getResourceAsStream("/code/source_perl_16.png"));
	public static Image IMG_CODE_PYTHON = new Image(ImageFactory.class.getResourceAsStream("/code/source_python_16.png"));
	public static Image IMG_CODE_RUBY = new Image(ImageFactory.class.getResourceAsStream("/code/source_ruby_16.png"));
	public static Image IMG_CODE_SQL = new Image(ImageFactory.class.getResourceAsStream("/code/source_sql_16.png"));

	/**
	 * Matched, like the other language icons, only by the exact string 'xml'.
	 */
	public static Image IMG_CODE_XML = new Image(ImageFactory.class.getResourceAsStream("/code/source_xml_16.png"));

	//////////////////////////
	// NOTE toolbar
	//////////////////////////
	public static Image IMG_NOTE_LINK  = new Image(ImageFactory.class.getResourceAsStream("/note_link_16.png"));
	/**
	 * These toolbar icons load with the rest during class initialization, so each costs a resource
	 * read even if its button is never shown.
	 */
	public static Image IMG_NOTE_FULL  = new Image(ImageFactory.class.getResourceAsStream("/note_full_16.png"));
	public static Image IMG_NOTE_SRC  = new Image(ImageFactory.class.getResourceAsStream("/note_src_16.png"));
	public static Image IMG_NOTE_PROP  = new Image(ImageFactory.class.getResourceAsStream("/note_prop_16.png"));
	public static Image IMG_NOTE_CODE  = new Image(ImageFactory.class.getResourceAsStream("/note_code_16.png"));
	public static Image IMG_NOTE_REFRESH  = new Image(ImageFactory.class.getResourceAsStream("/note_refresh_16.png"));
	public static Image IMG_NOTE_IMAGE  = new Image(ImageFactory.class.getResourceAsStream("/note_image_16.png"));
	public static Image IMG_NOTE_RENDER_MATH  = new Image(ImageFactory.class.getResourceAsStream("/note_math_16.png"));
	public static Image IMG_NOTE_RENDER_CODE  = new Image(ImageFactory.class.getResourceAsStream("/note_render_code.png"));
	public static Image IMG_NOTE_SYNC_SRC  = new Image(ImageFactory.class.getResourceAsStream("/note_sync_src_16.png"));
	public static Image IMG_NOTE_SYNC_VIEW  = new Image(ImageFactory.class.getResourceAsStream("/note_sync_view_16.png"));
}
