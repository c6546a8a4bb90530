/*
 * Walks a folder one entry per step and, for each file, computes its MD5 and looks for an ebook
 * already in the database with that MD5. The TraverseDir callback stores the outcome in
 * deleteFilesResult, which both the start and finish step events carry. Preparation fails on a
 * folder with no files, which also keeps the progress division off zero. The session passed in is
 * closed in doCleanUp.
 */
package obrolio.logic.ebook.progress;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import obrolio.common.progress.Logic;
import obrolio.common.progress.LogicEvent;
import obrolio.common.utils.HashUtil;
import obrolio.common.utils.TraverseDir;
import obrolio.logic.ebook.EbookDAO;
import obrolio.model.ebook.Ebook;
import obrolio.model.ebook.EbookFileInfo;

import org.hibernate.Query;
import org.hibernate.Session;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DetectSameMD5Logic extends Logic {

	private final File folder;

	private final Session session;

	private long totalNumber;

	private long fileExamined;

	private TraverseDir.CallBack callback;

	private TraverseDir traverseDir;

	private DetectSameMD5Result deleteFilesResult;

	private boolean hasNext;

	public DetectSameMD5Logic(File folder, Session session) {
		this.folder = folder;
		this.session = session;
	}

	@Override
	public boolean doPrepare() {
		totalNumber = TraverseDir.getFileExcludingDirNumberInFolder(folder);
		// Counting excludes directories, so a folder with only subfolders also ends here.
		if (totalNumber == 0l) {
			return false;
		}
		fileExamined = 0l;
		callback = new TraverseDir.CallBack() {

			@Override
			public void visitFile(File file) {
				// Directories are reported as not matched, with no ebook.
				if (file.isDirectory()) {
					deleteFilesResult = new DetectSameMD5Result(true, file, null);
					return;
				}

				// If hashing throws, md5 stays null and the file ends up reported as not matched.
				String md5 = null;
				try {
					md5 = HashUtil.computeMD5(file);
				} catch (IOException ex) {
					logger.error("", ex);
				} catch (NoSuchAlgorithmException ex) {
					logger.error("", ex);
				}
				Ebook ebook = getIdenticalEbook(md5);
				if (ebook == null) {
					// The flag is true when no ebook shares the MD5 and false when a duplicate
					// ebook was found.
					deleteFilesResult = new DetectSameMD5Result(true, file, null);
				} else {
					deleteFilesResult = new DetectSameMD5Result(false, file, ebook);
				}
			}

		};
		traverseDir = new TraverseDir(folder, callback);
		hasNext = true;
		return true;
	}

	@Override
	public void doStep() {
		// Each traversal step runs the callback, which replaces deleteFilesResult.
		hasNext = traverseDir.oneStep();
		fileExamined++;
	}

	@Override
	public boolean hasNextStep() {
		return hasNext;
	}

	@Override
	public void doCleanUp() {
		session.close();
	}

	@Override
	public boolean isSuccess() {
		return true;
	}

	@Override
	public int getProgressPercent() {
		// For example, 5 entries examined out of 20 files gives 0.25, reported as 25.
		float perc = (float) fileExamined / totalNumber;
		return (int) (perc * 100);
	}

	@Override
	public boolean isProgressSupported() {
		return true;
	}

	@Override
	public LogicEvent constructStartOneStepEvent() {
		return new LogicEvent("StartOneStep", deleteFilesResult);
	}

	@Override
	public LogicEvent constructFinishOneStepEvent() {
		return new LogicEvent("FinishOneStep", deleteFilesResult);
	}

	// The first ebook having a file with this md5, or null.
	private Ebook getIdenticalEbook(String md5) {
		if (md5 == null) {
			return null;
		}
		String queryStr = "from EbookFileInfo ebookFileInfo "
				+ "where ebookFileInfo.md5=:md5";
		Query q = session.createQuery(queryStr);
		q.setString("md5", md5);
		List<EbookFileInfo> fileList = q.list();
		Ebook ebookWithSameMD5 = null;
		// The second lookup runs only when some file record has this MD5; if it returns no books,
		// the result is still null.
		if (!fileList.isEmpty()) {
			List<Ebook> books = EbookDAO.searchForMD5(session, md5);
			ebookWithSameMD5 = books.isEmpty() ? null : books.get(0);
		}
		return ebookWithSameMD5;
	}

	@Override
	public boolean onException(Exception ex) {
		logger.error("", ex);
		return true;
	}

	private static final Logger logger = LoggerFactory.getLogger(DetectSameMD5Result.class);
}
