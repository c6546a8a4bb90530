/*
 * Renders one Entity per list row as a label whose graphic is an icon from ImageFactory, picked by
 * the entity's subtype and, for documents, books and code, by file extension or language; each
 * subtype also sets its own background color. The ListView reuses cells, so each cell keeps one
 * Label and ImageView, rebuilds their content on every updateItem call, and clears graphic and
 * style when the row becomes empty.
 */
package obrolio.gui.mydoc;

import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;

import obrolio.common.utils.FileNameUtils;
import obrolio.model.Entity;
import obrolio.model.ebook.Ebook;
import obrolio.model.mydoc.Code;
import obrolio.model.mydoc.Doc;
import obrolio.model.mydoc.Note;

public class EntityListCell extends ListCell<Entity> {

	/**
	 * Hex RGB values without the leading hash; updateItem prefixes '#' when it builds the
	 * -fx-control-inner-background style.
	 */
	public static final String BG_COLOR_CODE = "F5A9BC";
	public static final String BG_COLOR_NOTE = "d6ddea";
	public static final String BG_COLOR_DOC = "b1f0a5";
	public static final String BG_COLOR_BOOK = "fff7dd";

	/**
	 * Created once per cell and reused for every item the cell shows as the ListView recycles it.
	 */
	Label lbl = new Label();
	ImageView imgView = new ImageView();

	public EntityListCell() {
		super();
		lbl.setAlignment(Pos.BASELINE_LEFT);
	}

	@Override
	public void updateItem(Entity item, boolean empty) {
		// Runs first so that the cell's item and empty state match the arguments before the
		// graphic is rebuilt.
		super.updateItem(item, empty);

		if (!empty && item != null) {

			if (item instanceof Entity) {
				if (item instanceof Note) {

					imgView.setImage(ImageFactory.IMG_Note);
					this.setStyle("-fx-control-inner-background: #"+BG_COLOR_NOTE);
				} else if (item instanceof Doc) {

					Doc doc = (Doc) item;
					// Only the first file in the list decides the icon, and an empty list makes
					// get(0) throw IndexOutOfBoundsException. The switch compares exact strings,
					// so a suffix in another letter case falls to the unknown icon.
					String ext = FileNameUtils.getSuffixPart(doc.getFileList().get(0));
					switch (ext) {
					case "pdf":
						imgView.setImage(ImageFactory.IMG_DOC_PDF);
						break;
					case "doc":
						imgView.setImage(ImageFactory.IMG_DOC_WORD);
						break;
					case "txt":
						imgView.setImage(ImageFactory.IMG_DOC_TXT);
						break;
					case "html":
						imgView.setImage(ImageFactory.IMG_DOC_HTML);
						break;
					default:
						imgView.setImage(ImageFactory.IMG_DOC_UNKNOWN);
						break;
					}

					this.setStyle("-fx-control-inner-background: #" + BG_COLOR_DOC);

				} else if (item instanceof Ebook) {

					Ebook book = (Ebook) item;
					// The extension info is a comma-separated list: 'pdf' gives one entry and a
					// per-format icon, and 'pdf,epub' gives two and the multi-book icon. An empty
					// string still splits to one empty entry and takes the default icon; zero
					// entries come only from a string made of commas alone, such as ',,'.
					String[] exts = book.getFileExtInfo().split(",");
					if (exts.length == 0) {
						// no extension: image is left unchanged
					} else if (exts.length == 1) {

						String ext = exts[0];
						switch (ext) {
						case "pdf":
							imgView.setImage(ImageFactory.IMG_BOOK_PDF);
							break;
						case "doc":
							imgView.setImage(ImageFactory.IMG_DOC_WORD);
							break;
						case "txt":
							imgView.setImage(ImageFactory.IMG_DOC_TXT);
							break;
						case "html":
							imgView.setImage(ImageFactory.IMG_DOC_HTML);
							break;
						case "epub":
							imgView.setImage(ImageFactory.IMG_BOOK_EPUB);
							break;
						default:
							imgView.setImage(ImageFactory.IMG_BOOK_UNKNOWN);
							break;
						}
					} else {
						imgView.setImage(ImageFactory.IMG_BOOKS);
					}

					this.setStyle("-fx-control-inner-background: #" + BG_COLOR_BOOK);
				} else if (item instanceof Code) {

					this.setStyle("-fx-control-inner-background: #" + BG_COLOR_CODE);

					String lang = ((Code) item).getLang();
					// A missing language becomes the empty string, so the switch, which would
					// throw on null, falls through to the generic code icon.
					if (lang == null) {
						lang = "";
					}
					switch (lang) {
					case "java":
						imgView.setImage(ImageFactory.IMG_CODE_JAVA);
						break;
					case "html":
						imgView.setImage(ImageFactory.IMG_CODE_HTML);
						break;
					case "c":
						imgView.setImage(ImageFactory.IMG_CODE_C);
						break;
					case "csharp":
						imgView.setImage(ImageFactory.IMG_CODE_CSHARP);
						break;
					case "cpp":
						imgView.setImage(ImageFactory.IMG_CODE_CPP);
						break;
					case "bash":
						imgView.setImage(ImageFactory.IMG_CODE_BASH);
						break;
					case "css":
						imgView.setImage(ImageFactory.IMG_CODE_CSS);
						break;
					case "groovy":
						imgView.setImage(ImageFactory.IMG_CODE_GROOVY);
						break;
					case "js":
						imgView.setImage(ImageFactory.IMG_CODE_JS);
						break;
					case "lisp":
						imgView.setImage(ImageFactory.IMG_CODE_LISP);
						break;
					case "perl":
						imgView.setImage(ImageFactory.IMG_CODE_PERL);
						break;
					case "python":
						imgView.setImage(ImageFactory.IMG_CODE_PYTHON);
						break;
					case "ruby":
						imgView.setImage(ImageFactory.IMG_CODE_RUBY);
						break;
					case "sql":
						imgView.setImage(ImageFactory.IMG_CODE_SQL);
						break;
					case "xml":
						imgView.setImage(ImageFactory.IMG_CODE_XML);
						break;
					default:
						imgView.setImage(ImageFactory.IMG_Code);
						break;
					}
				} // end else if : Code

				this.lbl.setText(item.toString());

				lbl.setGraphic(imgView);

				// Books get a fuller tooltip from toFullInfo; every other type repeats the label
				// text.
				if (item instanceof Ebook) {
					lbl.setTooltip(new Tooltip(((Ebook) item).toFullInfo()));
				} else {
					lbl.setTooltip(new Tooltip(item.toString()));
				}

				this.setGraphic(lbl);
			}
		} else {
			// A recycled cell can still hold a previous item's label and colored style, so an
			// empty row clears both and goes back to white.
			this.setText(null);
			this.setGraphic(null);
			this.setStyle("-fx-control-inner-background: white");
		}
	}
}
