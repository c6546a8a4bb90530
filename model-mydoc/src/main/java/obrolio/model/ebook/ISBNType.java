/*
 * ISBN formats with hyphenated display labels; ISBN stores them by ordinal.
 */
package obrolio.model.ebook;

public enum ISBNType {
	ISBN_10, ISBN_13;
	public String toString() {
		switch (this) {
		case ISBN_10:
			return "ISBN-10";
		case ISBN_13:
			return "ISBN-13";
		default:
			return "";
		}
	}
}
