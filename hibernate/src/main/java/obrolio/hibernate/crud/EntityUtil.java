/*
 * Static helpers that each run one Hibernate write in its own transaction on the session passed
 * in. Every method begins a transaction and commits on success. On any exception it rolls back and
 * logs the error instead of throwing, so callers learn of failure only through create's null
 * result or the log. Every method except deleteNoclose closes the session in its finally block, so
 * a session passed to one of them cannot be used again.
 */
package obrolio.hibernate.crud;

import obrolio.model.Entity;
import obrolio.model.Relation;
import obrolio.model.RelationCollection;

import org.hibernate.Session;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EntityUtil {
 
    final static Logger logger = LoggerFactory.getLogger(EntityUtil.class);
    
    /**
     * Saves the entity and returns the id assigned during save, read after commit. On failure the
     * transaction is rolled back and null is returned, which is the caller's only sign that
     * nothing was stored.
     */
    public static Long create(Session s, Entity entity) {
        s.beginTransaction();
        try {
            s.save(entity);
            s.getTransaction().commit();
            return entity.getId();
        }
        catch(Exception ex) {
            s.getTransaction().rollback();
            logger.error("", ex);
            return null;
        }
        finally {
            s.close();
        }
    } 
    
    /**
     * Saves every target of the entity's effective relations before the entity itself, all in one
     * transaction. This gives the related rows identifiers before the owner that refers to them is
     * inserted. A failure at any step rolls back every save made so far.
     */
    public static void createEntityWithRelated(Session s, Entity entity) {
        s.beginTransaction();
        try {
            Relation[] relations = entity.getEffectiveRelations();
            for (Relation r: relations) {
                // A collection relation contributes each entity it holds; any other relation has a
                // single target, which is cast to Entity.
                if (r instanceof RelationCollection) {
                        RelationCollection rc = (RelationCollection) r;
                        for (Entity en: rc.getTarget()) {
                            s.save(en);
                        }
                }
                else if (r instanceof Relation) {
                    Entity en = (Entity) r.getTarget();
                    s.save(en);
                }                
            }
            s.save(entity);
            s.getTransaction().commit();
        }
        catch(Exception ex) {
            s.getTransaction().rollback();
            logger.error("", ex);
        }
        finally {
            s.close();
        }        
    }
    
    /**
     * Deletes every related entity and then the owner, all in one transaction. A failure at any
     * step rolls back the whole delete.
     */
    public static void deleteEntityWithRelated(Session s, Entity entity) {
        s.beginTransaction();
        try {
            // Reattaches the owner to this session before its relations are read.
            s.update(entity);

            Relation[] relations = entity.getEffectiveRelations();
            for (Relation r: relations) {
                if (r instanceof RelationCollection) {
                        RelationCollection rc = (RelationCollection) r;
                        for (Entity en: rc.getTarget()) {
                            // Each related entity is reattached before it is deleted, the same way
                            // as the owner.
                            s.update(en);
                            s.delete(en);
                        }
                }
                else if (r instanceof Relation) {
                    Entity en = (Entity) r.getTarget();
                    s.update(en);
                    s.delete(en);
                }                
            }
            // The owner is deleted only after all its related entities.
            s.delete(entity);
            s.getTransaction().commit();
        }
        catch(Exception ex) {
            s.getTransaction().rollback();
            logger.error("", ex);
        }
        finally {
            s.close();
        }        
    }
    public static void delete(Session s, Entity entity) {
        s.beginTransaction();
        try {
            s.update(entity);
            s.delete(entity);
            s.getTransaction().commit();
        }
        catch(Exception ex) {
            s.getTransaction().rollback();
            logger.error("", ex);
        }
        finally {
            s.close();
        }        
    }    
    /**
     * Works like delete but leaves the session open so the caller can keep using it; the caller
     * then has to close it.
     */
    public static void deleteNoclose(Session s, Entity entity) {
        s.beginTransaction();
        try {
            s.update(entity);
            s.delete(entity);
            s.getTransaction().commit();
        }
        catch(Exception ex) {
            s.getTransaction().rollback();
            logger.error("", ex);
        }
    }
    /**
     * Reattaches the changed entity so that its state is written when the transaction commits.
     */
    public static void update(Session s, Entity entity) {
        s.beginTransaction();
        try {
            s.update(entity);
            s.getTransaction().commit();
        }
        catch(Exception ex) {
            s.getTransaction().rollback();
            logger.error("", ex);
        }
        finally {
            s.close();
        }   
    }
    
    
}
