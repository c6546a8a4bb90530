/*
 * A JPA base entity with joined inheritance that exposes the annotated fields of concrete
 * subclasses as named Property and Relation objects. The constructor eagerly wraps each
 * @PropertyField in an HBPropertyImpl built on that field's getter and setter handles. Relations
 * are built lazily by init, the first time a relation accessor finds the relation map null. Both
 * scans start at the runtime class and climb through superclasses, stopping before
 * HBAbstractEntity, so fields declared here are never exposed. Property reads and writes go
 * through the wrappers, which invoke the handles against this instance.
 */
package obrolio.model.hbn;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.Table;
import javax.persistence.Transient;

import obrolio.model.Property;
import obrolio.model.Relation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Entity
@Table(name = "entity")
@Inheritance(strategy = InheritanceType.JOINED)
abstract public class HBAbstractEntity implements obrolio.model.Entity {

    private final static Logger logger = LoggerFactory.getLogger(HBAbstractEntity.class);

    public final static int _version = 1;
    @Transient
    protected Map<String, Property> mapProp = new HashMap<>();
    /**
     * Both relation maps stay null until init runs, and each relation accessor uses that null as
     * its cue to call init.
     */
    @Transient
    protected Map<String, MethodHandle> mapRelNameToSetter = null;
    @Transient
    protected Map<String, Relation> mapRelNameToRel = null;
    @Transient
    protected MethodHandles.Lookup lookup = MethodHandles.lookup();

    @Id
    @GeneratedValue()
    protected Long id;

    public HBAbstractEntity() {
        try {

            Class klass = getClass();
            // Because this is a do-while, the runtime class is scanned before the stop test. For C
            // extends B extends HBAbstractEntity, C and B are scanned.
            do {
                for (Field f : klass.getDeclaredFields()) {
                    PropertyField pf = f.getDeclaredAnnotation(PropertyField.class);
                    if (pf != null) {
                        Class valueClass = f.getType();
                        // setAccessible lets unreflectGetter and unreflectSetter produce handles
                        // for private fields declared in subclasses.
                        f.setAccessible(true);
                        MethodHandle mhGetter = lookup.unreflectGetter(f);
                        MethodHandle mhSetter = lookup.unreflectSetter(f);

                        Property p = new HBPropertyImpl(this, pf.name(), valueClass, mhGetter, mhSetter);

                        // A superclass field with the same annotation name replaces the subclass
                        // entry, because superclasses are scanned later.
                        mapProp.put(pf.name(), p);
                    }
                }

                klass = klass.getSuperclass();

            } while (!HBAbstractEntity.class.equals(klass));
        } catch (Exception ex) {

            // A failure is only logged, so the entity keeps just the properties added before the
            // failure.
            logger.error("", ex);
        }
    }

    /**
     * Rebuilds both relation maps from scratch each time it is called. A relation that lived only
     * in the map, with its field still null, is replaced by a new empty one.
     */
    protected void init() {
        mapRelNameToSetter = new HashMap<>();
        mapRelNameToRel = new HashMap<>();
        try {
            Class klass = getClass();
            do {
                for (Field f : klass.getDeclaredFields()) {
                    // Any field whose type is Relation or a subtype is picked up, annotated or
                    // not. The map key is the @RelationField name when present, otherwise the Java
                    // field name.
                    if (Relation.class.isAssignableFrom(f.getType())) {
                        Class type = f.getType();
                        RelationField rf = f.getDeclaredAnnotation(RelationField.class);
                        String name = f.getName();
                        if (rf != null) {
                            name = rf.name();
                        }
                        f.setAccessible(true);
                        // The setter handle is kept so that relation objects can later write
                        // themselves back into this field.
                        MethodHandle mhSetter = lookup.unreflectSetter(f);
                        mapRelNameToSetter.put(name, mhSetter);

                        //set value for relation field
                        Relation<?> existing = (Relation<?>) f.get(this);
                        Relation<?> rel = null;

                        HBAbstractEntity owner = this;  //已知的owner
                        // A fresh relation lives only in the map. The field itself stays null
                        // until setTarget or addTarget writes it through the setter. Relation
                        // types other than these two leave rel null and get no entry in the map.
                        if (existing == null) {
                            //构造
                            if (type.equals(HBRelationCollection.class)) {
                                rel = new HBRelationCollection(owner, name, mhSetter);
                            } else if (type.equals(HBRelation.class)) {
                                rel = new HBRelation(owner, name, mhSetter);
                            }
                        } else {
                            // A relation already held in the field is reused. It is rebound to
                            // this owner, the resolved name and the fresh setter handle.
                            rel = existing;

                            //update
                            existing.setOwner(this);
                            if (type.equals(HBRelationCollection.class)) {
                                ((HBRelationCollection) rel).setRelationName(name);
                                ((HBRelationCollection) rel).setter = mhSetter;
                            } else if (type.equals(HBRelation.class)) {
                                ((HBRelation) rel).setRelationName(name);
                                ((HBRelation) rel).setter = mhSetter;

                            }
                        }
                        if (rel != null) {
                            mapRelNameToRel.put(name, rel);
                        }
                    }

                }

                klass = klass.getSuperclass();
            } while (!HBAbstractEntity.class.equals(klass));
        } catch (Exception ex) {
            logger.error("", ex);
        }
    }

    @Override
    public Long getId() {
        return id;
    }

    public void setId(Long theid) {
        id = theid;

    }

    /**
     * The order follows HashMap iteration, not field declaration order.
     */
    public String[] getPropertyNames() {
        return mapProp.keySet().toArray(new String[0]);
    }

    public Property[] getProperties() {
        return mapProp.values().toArray(new Property[0]);
    }

    public Property getProperty(String name) {
        return mapProp.get(name);
    }

    /**
     * An unknown name is ignored without any error.
     */
    public void setPropertyValue(String name, Object newValue) {
        Property p = mapProp.get(name);
        if (p != null) {
            p.setValue(newValue);
        }
    }

    /**
     * Returns null both for an unknown name and for a property whose value is null.
     */
    public Object getPropertyValue(String name) {
        Property p = mapProp.get(name);
        if (p == null) {
            return null;
        } else {
            return p.getValue();
        }
    }

    /**
     * With lazy init, relation objects reflect the field values as they stood at the first
     * relation call.
     */
    public Relation[] getRelations() {
        if (mapRelNameToRel == null) {
            init();
        }
        return mapRelNameToRel.values().toArray(new Relation[0]);
    }

    /**
     * Keeps only relations whose getTarget is non-null. For a collection that means at least one
     * target, since an empty collection reports null.
     */
    public Relation[] getEffectiveRelations() {
        if (mapRelNameToRel == null) {
            init();
        }
        List<Relation> ret = new ArrayList<>();
        for (Relation r : mapRelNameToRel.values()) {
            if (r.getTarget() != null) {
                ret.add(r);
            }
        }

        return ret.toArray(new Relation[0]);
    }

    public Relation getRelation(String name) {
        if (mapRelNameToRel == null) {
            init();
        }

        return mapRelNameToRel.get(name);
    }

    public String[] getRelationNames() {
        if (mapRelNameToRel == null) {
            init();
        }
        return mapRelNameToRel.keySet().toArray(new String[0]);
    }

}
