/*
 * Checks each entity class's static _version field against the versions stored as SchemaVersion
 * rows, and writes those rows for a new or changed database. Each public method builds the same
 * list, with CORE_CLASSES first and then the caller's classes. Each skips SchemaVersion itself,
 * reads _version by reflection and uses its own Session from the given factory. verifyDB only
 * reads and reports any differences through SchemaUnmatchedException. persistVersion inserts one
 * row per class, and updateVersion inserts a row or overwrites it, matched by canonical name.
 */
package obrolio.model.hbn;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Restrictions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SchemaUtil {
	final static Logger logger = LoggerFactory.getLogger(SchemaUtil.class);
	
	/**
	 * These are checked before the caller's classes; SchemaVersion is listed, but every loop skips
	 * it.
	 */
	public static final Class[] CORE_CLASSES = new Class[] {
		HBAbstractEntity.class,
		HBRelationCollection.class,
		HBRelation.class,
		SchemaVersion.class
	};
	
	/**
	 * Holds every mismatch found, or, when reading the stored versions fails, only those collected
	 * before the failure, possibly none.
	 */
	public static class SchemaUnmatchedException extends Exception {
		public Unmatched[] unmatched;
		
		public SchemaUnmatchedException(Unmatched[] theUnmatched) {
			this.unmatched = theUnmatched;
		}
	}
	
	public static class Unmatched {
		public Class cls;
		/**
		 * verDB stays null when no stored row has the class's canonical name.
		 */
		public Integer verCurrent, verDB;
		
		public Unmatched(final Class cls, final Integer verCurrent, final Integer verDB) {
			this.cls = cls;
			this.verCurrent = verCurrent;
			this.verDB = verDB;
		}
	
		@Override
		public String toString() {
			return cls.getCanonicalName() + ":" + "current_ver=" + verCurrent + " db_ver=" + verDB;
		}
	}
	
	/**
	 * verify passed in when connected to db
	 * @param classes
	 * @param sf
	 * @throws SchemaUnmatchedException
	 */
	public static void verifyDB(final Class[] classes, final SessionFactory sf) throws SchemaUnmatchedException {
		// Duplicates are not removed, so a class that is also passed in classes is checked twice.
		List<Class> clses = new ArrayList<Class>();
		clses.addAll(Arrays.asList(CORE_CLASSES));
		clses.addAll(Arrays.asList(classes));
		
		List<Unmatched> unmatchedList = new ArrayList<Unmatched>();
		Session s = sf.openSession();
		try {
			// All stored rows are loaded in one query and then searched in memory for each class.
			Criteria c = s.createCriteria(SchemaVersion.class);
			List<SchemaVersion> lst = c.list();
			
			for(Class cls : clses) {
				if(cls.equals(SchemaVersion.class)) continue;
				Unmatched unmatched = verifyClass(cls, lst);
				if(unmatched != null) {
					unmatchedList.add(unmatched);
				}
			}
		} catch(Exception ex) {
			// Versions that cannot be read are not verified.
			logger.error("", ex);
			throw new SchemaUnmatchedException(unmatchedList.toArray(new Unmatched[0]));
		} finally {
			s.close();
		}
		
		if(!unmatchedList.isEmpty()) {
			for(Unmatched unmatched : unmatchedList) {
				logger.error(unmatched.toString());
			}
			throw new SchemaUnmatchedException(unmatchedList.toArray(new Unmatched[0]));
		}
	}
	
	/**
	 * Uses the first row whose name equals the class's canonical name: a class _version of 3 with
	 * stored 3 gives null, with stored 2 gives Unmatched(cls, 3, 2), and no row gives
	 * Unmatched(cls, 3, null); a class with no public static int-readable _version ends the
	 * process.
	 */
	private static Unmatched verifyClass(final Class cls, final List<SchemaVersion> lst) {
		Integer verCls = null;
		try {
			Field field = cls.getField("_version");
			verCls = field.getInt(null);
		} catch(Exception ex) {
			logger.error("", ex);
			System.exit(-1);
		}
		for(SchemaVersion sv : lst) {
			if(sv.name.equals(cls.getCanonicalName())) {
				// Integer.equals compares values, not references, so equal versions match at any
				// size.
				if(sv.version.equals(verCls))
					return null;
				else
					return new Unmatched(cls, verCls, sv.version);
			}
		}
		return new Unmatched(cls, verCls, null);
	}
	
	/**
	 * to persist _version when new db created
	 * @param classes
	 * @param sf
	 */
	public static void persistVersion(final Class[] classes, final SessionFactory sf) {
		List<Class> clses = new ArrayList<Class>();
		clses.addAll(Arrays.asList(CORE_CLASSES));
		clses.addAll(Arrays.asList(classes));
		
		Session s = sf.openSession();
		// Commit happens only after every class is saved; any exception ends the process before
		// the commit and before close.
		s.beginTransaction();
		try {
			for(Class cls : clses) {
				if(cls.equals(SchemaVersion.class)) continue;
				Integer verCls = null;
				try {
					Field field = cls.getField("_version");
					verCls = field.getInt(null);
				} catch(Exception ex) {
					logger.error("", ex);
					System.exit(-1);
				}
				
				// No existing rows are looked up, so running this on a database that already holds
				// versions adds a second row per name, which updateVersion then rejects.
				SchemaVersion sv = new SchemaVersion();
				sv.name = cls.getCanonicalName();
				sv.version = verCls;
				s.save(sv);
			}
			
			s.getTransaction().commit();
		} catch(Exception ex) {
			logger.error("", ex);
			System.exit(-1);
		} finally {
			s.close();
		}
	}
	
	/**
	 * update version if duplicate otherwise persist
	 * @param classes
	 * @param sf
	 */
	public static void updateVersion(final Class[] classes, final SessionFactory sf) {
		List<Class> clses = new ArrayList<Class>();
		clses.addAll(Arrays.asList(CORE_CLASSES));
		clses.addAll(Arrays.asList(classes));
		
		Session s = sf.openSession();
		s.beginTransaction();
		try {
			for(Class cls : clses) {
				if(cls.equals(SchemaVersion.class)) continue;
				Integer verCls = null;
				try {
					Field field = cls.getField("_version");
					verCls = field.getInt(null);
				} catch(Exception ex) {
					logger.error("", ex);
					System.exit(-1);
				}
				
				List<SchemaVersion> queryList = s.createCriteria(SchemaVersion.class)
				.add(Restrictions.eq("name", cls.getCanonicalName()))
				.list();
				
				// More than one row for a name ends the process instead of picking one.
				if(queryList.size() > 1) {
					logger.error("Multiple(" + queryList.size() + ") SchemaVersion found:" + cls);
					System.exit(-1);
				}
				
				SchemaVersion sv = null;
				if(queryList.isEmpty()) {
					sv = new SchemaVersion();
					sv.name = cls.getCanonicalName();
					sv.version = verCls;
					s.save(sv);
					System.out.println("Created " + sv.name + ":" + sv.version);
				} else {
					// The row was loaded in this session, so the changed version is written when
					// the transaction commits.
					sv = queryList.get(0);
					sv.version = verCls;
					s.saveOrUpdate(sv);
					System.out.println("Updated " + sv.name + ":" + sv.version);
				}
			}
			
			s.getTransaction().commit();
		} catch(Exception ex) {
			logger.error("", ex);
			System.exit(-1);
		} finally {
			s.close();
		}
	}
}
