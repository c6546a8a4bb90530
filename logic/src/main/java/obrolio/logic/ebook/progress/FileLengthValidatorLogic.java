/*
 * Checks each ebook's default file on disk against the database: the file must exist and its
 * length must equal the recorded size. Each book yields a success or failure result with a short
 * message, and the loop over all books comes from the base class.
 */
package obrolio.logic.ebook.progress;

import java.io.File;

import obrolio.logic.ebook.utils.EbookUtils;
import obrolio.model.ebook.Ebook;
import obrolio.model.ebook.EbookFileInfo;

import org.hibernate.SessionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileLengthValidatorLogic extends EbookIterationLogic {

	public FileLengthValidatorLogic(SessionFactory sessionFactory) {
		super(sessionFactory);
	}

	@Override
	public EbookIterationFinishStepResult processEbook(Ebook book) {
		EbookFileInfo fileInfo = book.getDefaultEbookFileInfo();
		File bookFile = new File(EbookUtils.getFileFullPath(book));
		if (!bookFile.exists()) {
			return new EbookIterationFinishStepResult(fileInfo.getId(), false, "file doesn't exist");
		}
		// getFileSize is unboxed with longValue, so a null recorded size throws here and is
		// handled by onException.
		if (fileInfo.getFileSize().longValue() != bookFile.length()) {
			return new EbookIterationFinishStepResult(fileInfo.getId(), false,
					"size not equal");
		}
		return new EbookIterationFinishStepResult(fileInfo.getId(), true, "file length matched");
	}

	@Override
	public boolean onException(Exception ex) {
		// Logging and returning true is the whole response to every exception.
		logger.error("", ex);
		return true;
	}
	private static final Logger logger =
			LoggerFactory.getLogger(FileLengthValidatorLogic.class);
}
