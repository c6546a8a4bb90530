/*
 * A persisted tag that can point to one parent tag through an HBRelation wrapper and stores a
 * name, a predefined flag and an external id. Name and parent go through base-class accessors
 * keyed by the P_ and R_ constants, while the flag and the external id are read and written as
 * plain fields. Equality and hashing depend only on the inherited id.
 */
package obrolio.model.common.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Transient;

import obrolio.model.hbn.HBAbstractEntity;
import obrolio.model.hbn.HBRelation;
import obrolio.model.hbn.PropertyField;
import obrolio.model.hbn.RelationField;

@Entity
public class Tag extends HBAbstractEntity {
     
    public static final int _version = 3;

    /**
     * These strings are both the names in the PropertyField and RelationField annotations and the
     * keys passed to getPropertyValue, setPropertyValue and getRelation, so renaming one changes
     * both sides.
     */
    public static final String P_NAME = "name";
    public static final String P_EXT_ID = "extid";
    public static final String R_PARENT = "parent";
    public static final String P_IS_PREDEFINED = "predefined";  
  
    /**
     * CascadeType.ALL with orphanRemoval makes every persistence operation on this tag reach its
     * HBRelation row, and a relation that is no longer referenced is deleted.
     */
    @RelationField(name = R_PARENT)
    @OneToOne(cascade = CascadeType.ALL, orphanRemoval = true)
    @JoinColumn    
    protected  HBRelation<Tag> parent;

    @PropertyField(name = P_NAME)
    @Column(name = "name")
    protected String name;
    
    @PropertyField(name = P_IS_PREDEFINED)
    @Column(name = "predefined")    
    protected Boolean is_predefined;
    
    @PropertyField(name = P_EXT_ID)
    @Column(name = "extid")    
    protected Integer ext_id;
    
    /**
     * Transient fields are not persisted. childTagList starts empty, never null.
     */
    @Transient
    public String info;
    
    @Transient
    public List<Tag> childTagList = new ArrayList<>();
    
    public Tag() {
    }
    
    /**
     * Returns null when there is no parent relation. An existing relation may still have a null
     * target.
     */
    public Tag getParentTag() {
        if (parent != null) {
            return this.parent.getTarget();
        }
        else {
            return null;
        }
    }
    
    /**
     * Writes through getRelation(R_PARENT), not through the parent field directly.
     */
    public void setParentTag(Tag parentTag) {
        getRelation(R_PARENT).setTarget(parentTag);
    }    
        
    public void setName(String name) {
        setPropertyValue(P_NAME, name);
    }    
    
    /**
     * Reads through getPropertyValue, while toString reads the name field directly.
     */
    public String getName() {
        return (String) getPropertyValue(P_NAME);
    }
    
    public Boolean getIsPredefined() {
        return is_predefined;
    }

    /**
     * Unlike setName, this assigns the field directly instead of calling setPropertyValue.
     */
    public void setIsPredefined(Boolean isPredefined) {
        this.is_predefined = isPredefined;
    }

    public Integer getExtID() {
        return ext_id;
    }

    public void setExtID(Integer extID) {
        this.ext_id = extID;
    }      
    
    @Override
    public String toString() {
        return name;
    }

    @Override
    public int hashCode() {
        // A null id hashes to 0 through Objects.hashCode, giving 7 * 37 + 0 = 259.
        int hash = 7;
        hash = 37 * hash + Objects.hashCode(this.id);
        return hash;
    }

    //Проверяется только по id !!!
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // Comparing getClass means a subclass instance never equals a Tag, even with the same id.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final Tag other = (Tag) obj;
        // Two tags whose ids are both null compare equal here, because Objects.equals(null, null)
        // is true.
        if (!Objects.equals(this.id, other.id)) {
            return false;
        }
        return true;
    }
    
}
