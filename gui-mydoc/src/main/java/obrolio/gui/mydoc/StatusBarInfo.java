/*
 * Sums entity counts per category for the status bar from lists of tagged entities and turns them
 * into a localized summary. Callers reset, call count once for each tag's list, then read toString
 * or getTagCount. Each non-empty list adds one to the tag count and its size to one category.
 * Categories whose count is zero are left out of the text.
 */
package obrolio.gui.mydoc;

import java.util.List;

import obrolio.model.ebook.Ebook;
import obrolio.model.mydoc.Code;
import obrolio.model.mydoc.Doc;
import obrolio.model.mydoc.Note;

/**
 * Status Bar Information.<br>
 */
public class StatusBarInfo {
	
	private int countBook = 0;
	
	private int countDoc = 0;
	
	private int countNote = 0;
	
	private int countCode = 0;
	
	private int countTag = 0;
	
	private StatusBarInfo() {
	}
	
	/**
	 * Each call returns a new instance with every count at zero, so no counts are shared between
	 * callers.
	 */
	public static StatusBarInfo getInstance() {
		return new StatusBarInfo();
	}
	
	/**
	 * Counts Entities for a Tag.  The categories must be re-counted after
	 * a Tag is selected.
	 * @param list
	 */
	public void count(List list) {
		// A null or empty list changes no counter, so a tag with no entities is not counted.
		if (list == null || list.isEmpty())
			return;
		else {
			// The tag is counted before its category is checked, so a list whose first element
			// matches none of the four types adds only to countTag.
			countTag++;
		}
		
		Object first = list.get(0);
		
		// the type of the first element decides the category of the whole list
		if (first instanceof Doc) {
			// Example: a list of three Docs adds 3 here and 1 to countTag.
			countDoc += list.size();
		} else if (first instanceof Note) {
			countNote += list.size();
		} else if (first instanceof Ebook) {
			countBook += list.size();
		} else if (first instanceof Code) {
			countCode += list.size();
		}
	}
	
	public int getTagCount() {
		return countTag;
	}
	
	/**
	 * Call this before re-counting for a new Tag selection, or counts from earlier lists carry
	 * over.
	 */
	public void reset() {
		countDoc = 0;
		countNote = 0;
		countBook = 0;
		countCode = 0;
		countTag = 0;
	}
	
	@Override
	public String toString() {
		// Each localized pattern is filled with its count by String.format and appended directly,
		// in the order notes, docs, books, codes; when every count is zero the result is empty.
		StringBuilder b = new StringBuilder("");
		
		if (countNote != 0) {
			b.append(String.format(MydocMain.rb.getString("StatusBarInfo.note"), countNote));
		}
		
		if (countDoc != 0) {
			b.append(String.format(MydocMain.rb.getString("StatusBarInfo.doc"), countDoc));
		}
		
		if (countBook != 0) {
			b.append(String.format(MydocMain.rb.getString("StatusBarInfo.book"), countBook));
		}
		
		if (countCode != 0) {
			b.append(String.format(MydocMain.rb.getString("StatusBarInfo.code"), countCode));
		}
		
		return b.toString();
	}
}
