/*
 * Loads every persisted instance of a class through a Hibernate Criteria query, either on a
 * caller's session or on a session of its own.
 */
package obrolio.hibernate.crud;

import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.SessionFactory;

public class QueryUtil {
    
    public static <T> List<T> loadAll(Session s, Class<T> cls) {
            // DISTINCT_ROOT_ENTITY drops repeated root objects that joined rows would otherwise
            // return once per row; the session stays open.
            Criteria c = s.createCriteria(cls).setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
            return c.list();  
    }

    public static <T> List<T> loadAll(SessionFactory sf, Class<T> cls) {
        // Opens its own session and closes it in finally, so the entities come back detached.
        Session s = sf.openSession();
        try {
            Criteria c = s.createCriteria(cls).setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
            return c.list();  
        } finally {
            s.close();
        }
    }

    
}
