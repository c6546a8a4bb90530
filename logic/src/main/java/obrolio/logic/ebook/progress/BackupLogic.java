/*
 * Backs up each ebook listed in the database by copying its default file from the bookshelf folder
 * into the same relative path under a backup folder. The base class drives the per-book loop, and
 * doExtraPrepare first requires the bookshelf to be a valid ebook folder whose file count equals
 * the database's ebook count. For each book, processEbook checks the source and then the target,
 * sending "Additional" events for intermediate findings, and copies only when the target is
 * absent. A missing or wrong-sized source sets stopProcess, which ends the loop after that book.
 */
package obrolio.logic.ebook.progress;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import obrolio.common.progress.LogicEvent;
import obrolio.common.utils.FileCopyUtil;
import obrolio.common.utils.TraverseDir;
import obrolio.logic.ebook.utils.EbookUtils;
import obrolio.logic.ebook.utils.IsEbookDirectory;
import obrolio.logic.mydoc.ConfigMydoc;
import obrolio.model.ebook.Ebook;
import obrolio.model.ebook.EbookFileInfo;

import org.hibernate.SessionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
public class BackupLogic extends EbookIterationLogic {

	/**
	 * Set only by checkSourceFile; once true, hasNextStep returns false so no further books are
	 * processed.
	 */
	private boolean stopProcess = false;

	/**
	 * Built by doExtraPrepare and returned unchanged as the finish-preparing event; its payload is
	 * null on success.
	 */
	private LogicEvent prepareFinishedEvent;

	/**
	 * Written by checkTargetFile and read by processEbook within the same step; it is set on every
	 * path where checkTargetFile returns null.
	 */
	private boolean needCopying = false;

	private static final Logger logger = LoggerFactory.getLogger(BackupLogic.class);

	/** Folder the books are copied to, in the bookshelf's layout. */
	private final File backupFolder;

	public BackupLogic(SessionFactory sessionFactory, File backupFolder) {
		super(sessionFactory);
		this.backupFolder = backupFolder;
	}

	@Override
	public boolean hasNextStep() {
		// Overrides the base check so that a source failure halts the whole backup instead of only
		// skipping the book.
		if (stopProcess == true) {
			return false;
		} else {
			return bookExamed < books.size();
		}
	}

	@Override
	public boolean doExtraPrepare() {
		String ebookFolder = ConfigMydoc.getInstance().getBookShelfPath().toString();
		File folder = new File(ebookFolder);
		if (!IsEbookDirectory.validate(folder)) {
			prepareFinishedEvent = new LogicEvent(
					"FinishPreparing",
					new EbookIterationFinishStepResult(0l, false, ebookFolder + "not a valid ebook folder"));
			return false;
		}
		// The file count excludes directories, so a bookshelf with 120 files and 120 ebook rows
		// passes, while 121 files against 120 rows fails preparation.
		long numberInFolder = TraverseDir.getFileExcludingDirNumberInFolder(folder);
		long numberInDB = EbookUtils.getEbookNumberInDB(sessionFactory);
		if (numberInFolder != numberInDB) {
			String msg = "Folder " + ebookFolder + " has " + numberInFolder + " books, ";
			msg += "but DB has " + numberInDB + " records";
			prepareFinishedEvent = new LogicEvent(
					"FinishPreparing",
					new EbookIterationFinishStepResult(0l, false, msg));
			return false;
		}
		prepareFinishedEvent = new LogicEvent("FinishPreparing",  null);
		return true;
	}

	@Override
	protected LogicEvent constructFinishPreparingEvent() {
		return prepareFinishedEvent;
	}

	@Override
	public EbookIterationFinishStepResult processEbook(Ebook book) {
		EbookFileInfo fileInfo = book.getDefaultEbookFileInfo();
		// The source and target paths share the relative path and file name, so the backup mirrors
		// the bookshelf layout, e.g. shelf/a/b.pdf becomes backup/a/b.pdf.
		String fromFilePath = ConfigMydoc.getInstance().getBookShelfPath() + File.separator
				+ fileInfo.getRelativePath() + File.separator + fileInfo.getFileName();
		File fromFile = new File(fromFilePath);
		String toFilePath = backupFolder + File.separator
				+ fileInfo.getRelativePath() + File.separator + fileInfo.getFileName();
		File toFile = new File(toFilePath);

		// A non-null result from either check ends this book's step with that result.
		EbookIterationFinishStepResult result = checkSourceFile(book, fromFile);
		if (result != null) {
			return result;
		}

		result = checkTargetFile(book, toFile);
		if (result != null) {
			return result;
		}

		if (needCopying) {
			try {
				// Creates any missing parent folders so that the copy can write into a new
				// relative path.
				Files.createDirectories(toFile.toPath().getParent());
				FileCopyUtil.copy(fromFile.toPath(), toFile.toPath());
				return new EbookIterationFinishStepResult(fileInfo.getId(), true, "copied");

			} catch (IOException ex) {
				logger.error("", ex);
				return new EbookIterationFinishStepResult(fileInfo.getId(), false, "Error while copying");
			}

		}
		// Reached when the target already exists with the recorded size, so nothing is copied.
		return new EbookIterationFinishStepResult(fileInfo.getId(), true, "ignored");
	}

	/**
	 * Returns null when the source exists and its length equals the recorded file size; otherwise
	 * it returns a failure result and stops the whole run.
	 */
	public EbookIterationFinishStepResult checkSourceFile(Ebook book, File srcFile) {
		EbookFileInfo fileInfo = book.getDefaultEbookFileInfo();
		if (!srcFile.exists()) {
			stopProcess = true;
			return new EbookIterationFinishStepResult(fileInfo.getId(), false, "source file not found!");
		}
		long length = srcFile.length();
		boolean result = book.getDefaultEbookFileInfo().getFileSize().equals(length);
		if (result) {
			LogicEvent event = new LogicEvent("Additional",
					new EbookIterationFinishStepResult(fileInfo.getId(), true, "source file md5 matched"));
			this.dispatchEvent(event);
			return null;
		} else {
			stopProcess = true;
			return new EbookIterationFinishStepResult(fileInfo.getId(), false, "source file md5 mismatched!");
		}
	}

	/**
	 * Returns null when the target is missing (copy needed) or already has the recorded size (no
	 * copy); a target whose length differs yields a failure result without stopping the run, and
	 * that file is left unchanged.
	 */
	public EbookIterationFinishStepResult checkTargetFile(Ebook book, File targetFile) {
		EbookFileInfo fileInfo = book.getDefaultEbookFileInfo();
		if (!targetFile.exists()) {
			LogicEvent event = new LogicEvent("Additional",
					new EbookIterationFinishStepResult(fileInfo.getId(), true, "destination file not found!"));
			this.dispatchEvent(event);
			needCopying = true;
			return null;
		}

		boolean result = book.getDefaultEbookFileInfo().getFileSize().equals(targetFile.length());
		if (result) {
			LogicEvent event = new LogicEvent("Additional",
					new EbookIterationFinishStepResult(fileInfo.getId(), true, "destination file md5 matched"));
			this.dispatchEvent(event);
			needCopying = false;
			return null;
		} else {
			return new EbookIterationFinishStepResult(fileInfo.getId(), false, "destination file md5 mismatched!");
		}
	}

	@Override
	public boolean onException(Exception ex) {
		logger.error("", ex);
		// Returning true after logging is this class's answer to every exception.
		return true;
	}

}
