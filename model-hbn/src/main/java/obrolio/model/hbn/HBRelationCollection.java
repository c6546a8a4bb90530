/*
 * A persistent multi-target relation, stored as an entity with an ordered many-to-many join table
 * to HBAbstractEntity targets. Owner, name and the owner-field setter are transient and are bound
 * by HBAbstractEntity.init. Each mutator edits or replaces the target list and then calls
 * setOwnerField. That call writes this collection into the owner's field when it holds at least
 * one target, and null when it is empty.
 */
package obrolio.model.hbn;

import java.lang.invoke.MethodHandle;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.OrderColumn;
import javax.persistence.Table;
import javax.persistence.Transient;

import obrolio.model.RelationCollection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Entity
@Table(name = "relation_collection")
@Inheritance(strategy = InheritanceType.JOINED)
public class HBRelationCollection<T extends obrolio.model.Entity> extends HBAbstractEntity implements RelationCollection<T> {

    private final static Logger logger = LoggerFactory.getLogger(HBAbstractEntity.class);
    public final static int _version = 1;
    @ManyToMany(targetEntity = HBAbstractEntity.class)
    @JoinTable(name = "RelationCollection_Entity",
            joinColumns = @JoinColumn(name = "r_id"),
            inverseJoinColumns = @JoinColumn(name = "target_id"))
    @OrderColumn
    protected List<T> targetEntity;
    @Transient
    protected HBAbstractEntity owner;
    @Transient
    protected String name;
    @Transient
    MethodHandle setter;

    public HBRelationCollection() {
    }

    public HBRelationCollection(HBAbstractEntity owner, String name, MethodHandle setter) {
        this.owner = owner;
        this.name = name;
        this.setter = setter;
    }

    public String getRelationName() {
        return name;
    }

    public void setRelationName(String name) {
        this.name = name;
    }

    @Override
    public HBAbstractEntity getOwner() {
        return owner;
    }

    public void setOwner(obrolio.model.Entity owner) {
        this.owner = (HBAbstractEntity) owner;
    }

    @Override
    public T[] getTarget() {
        // A null list and an empty list both return null, not an empty array.
        if (targetEntity == null || targetEntity.isEmpty()) {
            return null;
        }
        // The component type is the runtime class of the first target, so [Doc, Doc] gives a
        // Doc[]. Every later target must be an instance of that class, or the array store throws
        // ArrayStoreException.
        T[] targets = (T[]) Array.newInstance(targetEntity.get(0).getClass(), targetEntity.size());

        for (int i = 0; i < targetEntity.size(); i++) {
            targets[i] = targetEntity.get(i);
        }
        return targets;
    }

    @Override
    public void setTarget(T[] t) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    private void setOwnerField() {
        try {
            setter.invoke(getOwner(), targetEntity == null || targetEntity.isEmpty() ? null : this);
        } catch (Throwable ex) {
            logger.error("", ex);

        }
    }

    /**
     * Always installs a new ArrayList, so later changes to the caller's array are not seen. Null
     * or empty input clears the relation.
     */
    public void setTargets(T... entities) {
        targetEntity = new ArrayList<>();
        if (entities != null && entities.length > 0) {
            targetEntity.addAll(Arrays.asList(entities));
        }
        setOwnerField();
    }

    public void setTargets(List<T> entities) {
        targetEntity = new ArrayList<>();
        if (entities != null && entities.size() > 0) {
            targetEntity.addAll(entities);
        }
        setOwnerField();
    }

    public void removeTarget(T entity) {
        if (targetEntity == null) {
            return;
        }
        Iterator<T> it = targetEntity.iterator();
        while (it.hasNext()) {
            T t = it.next();
            // Matches by identity first, otherwise by an equal non-null id, and removes only the
            // first match. A detached copy with id 5 removes the stored target with id 5.
            if (t == entity || (t.getId() != null && t.getId().equals(entity.getId()))) {
                it.remove();
                break;
            }
        }
        // Runs even when nothing matched, re-syncing the owner's field with the current list.
        setOwnerField();
    }

    /**
     * Duplicates are kept, so adding the same entity twice stores it twice.
     */
    public void addTarget(T entity) {
        if (targetEntity == null) {
            targetEntity = new ArrayList<>();
        }
        targetEntity.add(entity);
        setOwnerField();
    }

}
