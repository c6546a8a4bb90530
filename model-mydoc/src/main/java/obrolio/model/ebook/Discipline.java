/*
 * Fixed book categories, each with a stable integer code from 1 to 9 and a display label. Ebook
 * persists its discipline as an int column by calling toInt to write and fromInt to read. The
 * label mapping runs both ways through fromString and toString.
 */
package obrolio.model.ebook;

/**
 * ebook category information.
 */
public enum Discipline {
	COMPUTER(1), LITERATURE(2), TECHNOLOGY(3), ART(4), SOCIAL(5), NATURE(6), MISC(
			7), HISTORY(8), PHILOSIPHY(9);

	/**
	 * The code is what gets stored, so it must stay unchanged for a constant even when constants
	 * are reordered; changing it remaps existing rows.
	 */
	private int value;

	private Discipline(int value) {
		this.value = value;
	}

	public int toInt() {
		return value;
	}

	public static final String STR_COMPUTER = "Computer";
	public static final String STR_LITERATURE = "Literature";
	public static final String STR_TECHNOLOGY = "Technology";
	public static final String STR_ART = "Art and Recreation";
	public static final String STR_SOCIAL = "Social Science";
	public static final String STR_NATURE = "Nature Science";
	public static final String STR_MISC = "Dictionary and Encyclopedia";
	public static final String STR_HISTORY = "History";
	public static final String STR_PHILOSIPHY = "Philosophy";

	@Deprecated
	public static Discipline fromString(String str) {
		// Matches the exact labels below, so ART needs "Art and Recreation"; any other text
		// returns null, and a null argument throws NullPointerException from the string switch.
		switch (str) {
		case STR_COMPUTER:
			return COMPUTER;
		case STR_LITERATURE:
			return LITERATURE;
		case STR_TECHNOLOGY:
			return TECHNOLOGY;
		case STR_ART:
			return ART;
		case STR_SOCIAL:
			return SOCIAL;
		case STR_NATURE:
			return NATURE;
		case STR_MISC:
			return MISC;
		case STR_HISTORY:
			return HISTORY;
		case STR_PHILOSIPHY:
			return PHILOSIPHY;
		default:
			return null;
		}
	}

	public static Discipline fromInt(int in) {
		// Any code outside 1 to 9, such as 0, returns null instead of throwing.
		switch (in) {
		case 1:
			return COMPUTER;
		case 2:
			return LITERATURE;
		case 3:
			return TECHNOLOGY;
		case 4:
			return ART;
		case 5:
			return SOCIAL;
		case 6:
			return NATURE;
		case 7:
			return MISC;
		case 8:
			return HISTORY;
		case 9:
			return PHILOSIPHY;
		default:
			return null;
		}
	}

	/**
	 * Returns the display label, not the constant name, so ART prints as "Art and Recreation"; use
	 * name() where the identifier is needed.
	 */
	public String toString() {
		switch (this) {
		case COMPUTER:
			return STR_COMPUTER;
		case LITERATURE:
			return STR_LITERATURE;
		case TECHNOLOGY:
			return STR_TECHNOLOGY;
		case ART:
			return STR_ART;
		case SOCIAL:
			return STR_SOCIAL;
		case NATURE:
			return STR_NATURE;
		case MISC:
			return STR_MISC;
		case HISTORY:
			return STR_HISTORY;
		case PHILOSIPHY:
			return STR_PHILOSIPHY;
		default:
			return "";
		}
	}
}
