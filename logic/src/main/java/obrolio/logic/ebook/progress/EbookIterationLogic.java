/*
 * Runs one step per Ebook row in the database, calling the subclass's processEbook for each and
 * keeping its result for the finish step event. doPrepare opens a session, loads every ebook into
 * books and then calls doExtraPrepare, and doCleanUp calls doExtraCleanUp before closing that
 * session. Preparation fails if the subclass hook returns false or no ebooks exist.
 */
package obrolio.logic.ebook.progress;

import java.util.List;

import obrolio.common.progress.Logic;
import obrolio.common.progress.LogicEvent;
import obrolio.logic.ebook.utils.EbookUtils;
import obrolio.model.ebook.Ebook;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.AnnotationConfiguration;
import org.hibernate.tool.hbm2ddl.SchemaValidator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class EbookIterationLogic extends Logic {

	private Session session;

	protected SessionFactory sessionFactory;

	protected int totalNumber;

	protected int bookExamed;

	protected List<Ebook> books;

	protected EbookIterationFinishStepResult result;

	public EbookIterationLogic(SessionFactory sessionFactory) {
		this.sessionFactory = sessionFactory;
	}

	@Override
	public boolean doPrepare() {
		session = sessionFactory.openSession();
		// Progress is measured against this count, while the loop runs over books.size().
		totalNumber = EbookUtils.getTotalNumber(session);
		String HibernateQuery = "from Ebook e";
		Query query = session.createQuery(HibernateQuery);
		books = query.list();
		bookExamed = 0;
		// The hook runs after books is loaded, so a subclass may use it and the session-factory
		// count.
		if (!this.doExtraPrepare()) {
			return false;
		}
		return !books.isEmpty();
	}

	public boolean doExtraPrepare() {
		return true;
	}

	public void doExtraCleanUp() {
	};

	@Override
	public boolean isSuccess() {
		return true;
	}

	@Override
	public boolean hasNextStep() {
		return bookExamed < books.size();
	}

	@Override
	public void doStep() {
		// bookExamed is the index of the book currently being processed and is advanced only after
		// processEbook returns.
		Ebook ebookInProcess = books.get(bookExamed);
		result = processEbook(ebookInProcess);
		bookExamed++;
	}

	@Override
	public void doCleanUp() {
		doExtraCleanUp();
		session.close();
	}

	abstract protected EbookIterationFinishStepResult processEbook(Ebook book);

	@Override
	protected LogicEvent constructStartOneStepEvent() {
		// Uses books.get(bookExamed) before the step increments it, so the event names the book
		// about to be processed.
		return new LogicEvent("StartOneStep",
				new EbookIterationFinishStepResult(books.get(bookExamed).getDefaultEbookFileInfo().getId(), true,
						"Start processing"));
	}

	@Override
	protected LogicEvent constructFinishOneStepEvent() {
		return new LogicEvent("FinishOneStep", result);
	}

	@Override
	public boolean isProgressSupported() {
		return true;
	}

	@Override
	public int getProgressPercent() {
		// For example, 3 books examined out of a total of 12 gives 0.25, reported as 25.
		float perc = (float) bookExamed / totalNumber;
		return (int) (perc * 100);
	}

	public static void main(String[] args) {
		SessionFactory sessionFactory;
		// Loads the MySQL configuration, validates the schema against it and exits with -1 on any
		// validation error before building the session factory.
		AnnotationConfiguration config = new AnnotationConfiguration();
		config.configure("hibernate.ebook.mysql.xml");
		try {
			SchemaValidator validator = new SchemaValidator(config);
			validator.validate();
		} catch (Exception ex) {
			logger.error("", ex);
			System.exit(-1);
		}
		sessionFactory = config.buildSessionFactory();
	}

	private static final Logger logger =
			LoggerFactory.getLogger(EbookIterationLogic.class);
}
