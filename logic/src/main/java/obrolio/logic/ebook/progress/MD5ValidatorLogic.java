/*
 * Recomputes the MD5 of each ebook's default file and compares it with the MD5 stored in the
 * database. The base class loops over all books, and each one yields a result: missing file, no
 * stored MD5, match, or mismatch. A hashing failure is logged and leaves the computed value null.
 */
package obrolio.logic.ebook.progress;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import obrolio.common.utils.HashUtil;
import obrolio.logic.ebook.utils.EbookUtils;
import obrolio.model.ebook.Ebook;
import obrolio.model.ebook.EbookFileInfo;

import org.hibernate.SessionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MD5ValidatorLogic extends EbookIterationLogic {

	public MD5ValidatorLogic(SessionFactory sessionFactory) {
		super(sessionFactory);
	}

	@Override
	public EbookIterationFinishStepResult processEbook(Ebook book) {
		File bookFile = new File(EbookUtils.getFileFullPath(book));
		EbookFileInfo fileInfo = book.getDefaultEbookFileInfo();
		if (!bookFile.exists()) {
			return new EbookIterationFinishStepResult(fileInfo.getId(), false, "file doesn't exist");
		}
		// Stays null if hashing throws.
		String actualMD5 = null;
		try {
			actualMD5 = HashUtil.computeMD5(bookFile);
		} catch (IOException ex) {
			logger.error("", ex);
		} catch (NoSuchAlgorithmException ex) {
			logger.error("", ex);
		}
		// The missing-database-value check comes first, so a book with no stored MD5 is reported
		// that way even when hashing failed.
		if (fileInfo.getMd5() == null) {
			return new EbookIterationFinishStepResult(fileInfo.getId(), false, "no md5 value in DB");
		} else if (fileInfo.getMd5().equals(actualMD5)) {
			return new EbookIterationFinishStepResult(fileInfo.getId(), true, "MD5 matched");
		} else {
			return new EbookIterationFinishStepResult(fileInfo.getId(), false, "MD5 not matched");
		}
	}

	@Override
	public boolean onException(Exception ex) {
		logger.error("", ex);
		// Logging and returning true is the whole response to every exception.
		return true;
	}

	private static final Logger logger =
			LoggerFactory.getLogger(MD5ValidatorLogic.class);
}
