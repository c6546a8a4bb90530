/*
 * Immutable result for one visited folder entry: the entry, a flag, and the ebook that shares its
 * MD5.
 */
package obrolio.logic.ebook.progress;

import java.io.File;

import obrolio.model.ebook.Ebook;

public class DetectSameMD5Result {

	/**
	 * True when no ebook with the same MD5 was found, and also for directories.
	 */
	private final boolean isMatched;

	private final File file;

	private final Ebook ebook;

	public DetectSameMD5Result(boolean matched, File file, Ebook ebook) {
		this.isMatched = matched;
		this.file = file;
		this.ebook = ebook;
	}

	public boolean isMatched() {
		return isMatched;
	}

	public File getFile() {
		return file;
	}

	public Ebook getEbook() {
		return ebook;
	}
}
