/*
 * Keeps an in-memory tree of one entity type, where each entity points to its parent through a
 * named relation, and keeps that tree in step with the database. reload fills three caches from
 * one full query: every entity, the roots whose relation target is null, and a map from parent to
 * its children. The caches start null, so reload must run before the getters, delete, create or
 * move. Those mutators and rename each open their own session and transaction, bump version on
 * commit, and patch the caches only after the commit succeeds. Subclasses supply preCreate,
 * preRename and isValid, and may override the other pre and post hooks.
 */
package obrolio.hibernate.common;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import obrolio.model.Entity;
import obrolio.model.Relation;
import obrolio.model.hbn.RelationField;

import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Restrictions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ParentChildrenManager<T extends Entity> {

    /**
     * The caches filled by reload: all entities, roots only, and children grouped under their
     * parent.
     */
    protected List<T> listAll;
    protected List<T> listTop;
    protected Map<T, List<T>> mapChildren;
    protected String parentRelationName;
    /**
     * Bean property name of the field annotated with the parent relation's name; stays null if no
     * declared field matches.
     */
    protected String parentFieldName;
    protected Class cls;
    /**
     * Zero-length array of the entity class, passed to toArray so results have the runtime type
     * cls[] instead of Object[].
     */
    protected T[] EMPTY_ARRAY;
    protected SessionFactory sf;
    /**
     * Counts committed creates, deletes, renames and moves; reload does not reset it.
     */
    protected int version = 0;

    private static final Logger logger = LoggerFactory.getLogger(ParentChildrenManager.class);

    protected ParentChildrenManager(Class<? extends Entity> cls, String parentRelationName, SessionFactory factory) {
        sf = factory;
        EMPTY_ARRAY = (T[]) Array.newInstance(cls, 0);
        this.cls = cls;
        this.parentRelationName = parentRelationName;

        //init field, both parent relation and field refer the parent object
        for (Field f : cls.getDeclaredFields()) {
            // getDeclaredFields sees only fields declared on cls itself, not on its superclasses.
            RelationField field = f.getDeclaredAnnotation(RelationField.class);
            if (field != null && parentRelationName.equals(field.name())) {
                this.parentFieldName = f.getName();
                break;
            }
        }
    }

    public int getVersion() {
        return version;
    }

    public synchronized void reload() {
        Session s = sf.openSession();
        try {
            // Loads every row of cls; the three caches are rebuilt from scratch from this list.
            List<T> list = s.createCriteria(cls).list();
            listAll = new LinkedList<>();
            listTop = new LinkedList<>();
            mapChildren = new HashMap<>();
            for (T entity : list) {
                listAll.add(entity);
                Relation parentR = entity.getRelation(parentRelationName);
                // An entity whose relation has no target is a root; every other entity is filed
                // under its target, so a parent with no children never gets a map key.
                if (parentR.getTarget() == null) {
                    listTop.add(entity);

                } else {
                    T parent = (T) parentR.getTarget();
                    List<T> children = mapChildren.get(parent);
                    if (children == null) {
                        children = new LinkedList<>();
                        mapChildren.put(parent, children);
                    }
                    children.add(entity);
                }
            }
        } catch (Exception ex) {
            // Exceptions are logged and not rethrown, so the caches keep only what was added
            // before the failure.
            logger.error("", ex);
        } finally {
            s.close();
        }
    }

    public synchronized int getSize() {
        return listAll.size();
    }

    public synchronized T[] getAll() {
        return listAll.toArray(EMPTY_ARRAY);
    }

    public synchronized T[] getTop() {
        return listTop.toArray(EMPTY_ARRAY);
    }

    /**
     * @param parent
     * @return list of children, empty array if no children
     */
    public T[] getChildren(T parent) {
        // An entity with no entry in the map, including a leaf or an unknown object, yields the
        // shared empty array.
        List<T> children = mapChildren.get(parent);
        if (children == null) {
            return EMPTY_ARRAY;
        }
        return children.toArray(EMPTY_ARRAY);
    }


    protected void addChild(T parent, T child) {
        // The child list is created on first use, matching how reload builds the map.
        List<T> children = mapChildren.get(parent);
        if (children == null) {
            children = new LinkedList<>();
            mapChildren.put(parent, children);
        }
        children.add(child);
    }

    protected void deleteChild(T parent, T child) {
        List<T> children = mapChildren.get(parent);
        if (children != null) {
            children.remove(child);
        }
    }

    //for fetch from DB
    public List<T> loadTopList(Session session) {
        //top elements are those whose parent field is null
        Criteria criteria = session.createCriteria(cls);
        // Roots are rows whose parent property is null in the database, mirroring the null-target
        // test in reload.
        criteria.add(Restrictions.isNull(parentFieldName));
        return criteria.list();
    }

    public List<T> loadChildrenFor(Session session, Entity parent) {
        if (parent == null) {
            // A null parent means the caller wants the roots.
            return loadTopList(session);
        }
        //HQL, only fetch children of the parent
        String queryStr = new StringBuilder()
                .append("select entity from ").append(cls.getSimpleName()).append(" as entity\n")
                .append("  left join entity.").append(parentFieldName).append(" as r\n")
                .append("left join r.targetEntity as p\n")
                .append("where p = :parent").toString();
        // The query follows the relation field to its targetEntity; for simple name Folder and
        // field parent it reads "select entity from Folder as entity left join entity.parent as r
        // left join r.targetEntity as p where p = :parent".
        Query query = session.createQuery(queryStr);
        query.setParameter("parent", parent);
        return query.list();

    }

    protected void preDelete(T t) throws OperationException {}
    protected T postDelete(T t) {return t;}

    public void delete(T element) throws OperationException {
        if (element == null) {
            throw new OperationException("Element is null in delete()");
        }
        // Checks the cached children, so a parent is refused while the cache still lists any
        // child.
        if (getChildren(element).length != 0) { //children exist
            throw new OperationException("Element contains subs");
        }
        // The hook can veto by throwing before any database work starts.
        preDelete(element);

        Session s = sf.openSession();
        s.beginTransaction();
        try {
            // update attaches the element to this new session so that delete can act on it.
            s.update(element);
            s.delete(element);
            s.getTransaction().commit();
            version++;
        } catch (Exception ex) {
            logger.error("", ex);
            // On failure the transaction is rolled back and the caches are left as they were.
            s.getTransaction().rollback();
            throw new OperationException("Element " + element + " is not deleted: " + ex);
        } finally {
            s.close();
        }

        // The caches change only once the row is gone.
        T parentElement = (T)element.getRelation(parentRelationName).getTarget();
        if (parentElement == null) {
            listTop.remove(element);
        } else {
            deleteChild(parentElement, element);
        }
        listAll.remove(element);
        postDelete(element);
    }

    protected abstract T preCreate(String name, T parent) throws OperationException ;
    protected void postCreate(T t){}

    public T create(T parentElement, String name) throws OperationException {
        // The subclass builds the unsaved entity; a null result ends create quietly with null.
        T t = preCreate(name, parentElement);
        if (t == null) {
            return null;
        }
        // A new element has nothing to ignore, so the second argument is null.
        if (!isValid(parentElement, null, t)) {
            throw new OperationException ("Element name " + name + " exists for " + parentElement);
        }
        Session s = sf.openSession();
        s.beginTransaction();
        try {
            if (t == null) {
                return null;
            }

            if (parentElement != null) {
                // Only a non-root gets its relation target set here; a root keeps whatever
                // preCreate gave it.
                t.getRelation(parentRelationName).setTarget(parentElement);

            }

            s.save(t);
            s.getTransaction().commit();
            version++;
            // The caches take the element only once it is stored.
            if (parentElement == null) {
                listTop.add(t);
            } else {
                addChild(parentElement, t);
            }
            listAll.add(t);
        } catch (Exception ex) {
            logger.error("", ex);
            s.getTransaction().rollback();
            // A failed save is logged and reported by returning null instead of throwing.
            t = null;
        } finally {
            s.close();
        }

        // Runs on both paths, so postCreate may receive null after a failed save.
        postCreate(t);
        return t;
    }

    protected abstract void preRename(T element, String newName) throws OperationException;

    public void rename(T element, String newName) throws OperationException {
        if (element == null) {
            throw new OperationException("Element is null in rename()");
        }
        // preRename runs before the check; isValid then gets the element as both the one to ignore
        // and the candidate, under its current parent.
        preRename(element, newName);
        if (!isValid((T)element.getRelation(parentRelationName).getTarget(), element, element)) {
            throw new OperationException ("Element name " + newName + " exists ");
        }
        Session s = sf.openSession();
        s.beginTransaction();
        try {
            // Saves whatever state the element now has; the caches need no change because its
            // position in the tree is unchanged.
            s.update(element);
            s.getTransaction().commit();
            version++;
        } catch (Exception ex) {
            logger.error("", ex);
            s.getTransaction().rollback();
            throw new OperationException("Element " + element + " is not renamed: " + ex);
        } finally {
            s.close();
        }
    }

    protected void preMove(T t, T newParent) throws OperationException {}
    protected T postMove(T t) {return t;}

    public void move(T newParent, T element) throws OperationException {
        if (element == null) {
            throw new OperationException("Element is null in move()");
        }
        preMove(element, newParent);
        // The element is checked as a newcomer under newParent, with nothing ignored.
        if (!isValid(newParent, null, element)) {
            throw new OperationException("Element name exists ");
        }
        T oldParent = (T)element.getRelation(parentRelationName).getTarget();
        // The new parent is set in memory before the transaction and is restored from oldParent if
        // the commit fails.
        element.getRelation(parentRelationName).setTarget(newParent);

        Session s = sf.openSession();
        try {
            s.beginTransaction();
            s.update(element);
            s.getTransaction().commit();
            version++;
        } catch (Exception ex) {
            logger.error("", ex);
            s.getTransaction().rollback();
            element.getRelation(parentRelationName).setTarget(oldParent);
            throw new OperationException("Element " + element + " is not moved: " + ex);
        } finally {
            s.close();
        }

        // The caches change only once the new parent is stored.
        if (oldParent == null) {
            listTop.remove(element);
        } else {
            deleteChild(oldParent, element);
        }
        if (newParent == null) {
            listTop.add(element);
        } else {
            addChild(newParent, element);
        }
        postMove(element);
    }


    /**
     * Decides whether element may sit under parent (null for roots), skipping ignore when
     * comparing against existing entries.
     */
    public abstract boolean isValid(T parent, T ignore, T element);
}
