/*
 * A persistent single-target relation, itself an entity in joined inheritance, that points to one
 * target through a one-to-one join column. Owner, name and the owner-field setter are transient
 * and are bound by HBAbstractEntity.init. setTarget stores the target and then writes this
 * relation, or null for a null target, into the owner's field.
 */
package obrolio.model.hbn;

import java.lang.invoke.MethodHandle;

import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Transient;

import obrolio.model.Relation;

import org.hibernate.annotations.Type;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Entity
@Table(name = "relation_base")
@Inheritance(strategy = InheritanceType.JOINED)

public class HBRelation<T extends HBAbstractEntity> extends HBAbstractEntity implements Relation<T> {

    private final static Logger logger = LoggerFactory.getLogger(HBRelation.class);

    public final static int _version = 1;
    @OneToOne
    @Type(type = "obrolio.model.hbn.HBAbstractEntity")
    @JoinColumn(name = "en_id")
    protected T targetEntity;
    @Transient
    protected HBAbstractEntity owner;
    @Transient
    protected String name;
    @Transient
    MethodHandle setter;

    /**
     * Leaves owner, name and setter null. Until init binds them, setTarget stores the target, but
     * the write to the owner is caught and only logged.
     */
    public HBRelation() {
    }
    public HBRelation(HBAbstractEntity owner, String name, MethodHandle setter) {
        this.owner = owner;
        this.name = name;
        this.setter = setter;
    }

    @Override
    public void setTarget(T t) {
        targetEntity = t;
        try {
            // A null target puts null in the owner's field rather than leaving it pointing at an
            // empty relation.
            setter.invoke(getOwner(), ((t == null) ? null : this));
        } catch (Throwable ex) {
            logger.error("", ex);

        }
    }

    @Override
    public T getTarget() {
        return targetEntity;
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

    @Override
    public void setOwner(obrolio.model.Entity owner) {
        this.owner = (HBAbstractEntity) owner;
    }

}
