/*
 * Describes an entity class for the GUI. The constructor builds one SpecProperty for each property
 * and one SpecRelation for each relation that EntityUtil reports for the class. Callers then
 * choose which elements are embedded and which standalone, attach a StringConverter to each
 * element and set a display name. Each setter returns this, so calls can be chained after
 * construction. Two Specs are equal when they describe the same class, whatever their elements or
 * settings.
 */
package obrolio.common.gui.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import obrolio.model.Entity;
import obrolio.model.common.StringConverter;
import obrolio.model.hbn.EntityUtil;
import obrolio.model.hbn.HBAbstractEntity;

public class Spec<T extends Entity> {

    private List<SpecProperty> propertyList;
    private List<SpecRelation> relationList;
    private SpecElement[] embededElements;
    private List<SpecElement> standaloneElements;
    private Map<SpecElement, StringConverter> mapStringFactory;
    private Class cls;
    private String displayText;

    public Spec(Class<? extends HBAbstractEntity> cls) {
        this.cls = cls;
        mapStringFactory = new HashMap<>();
        standaloneElements = new ArrayList<>();
        propertyList = new ArrayList<>();
        //Initialize property list
        for (Map.Entry<String, Class> entry : EntityUtil.getClassPropertyInfo(cls).entrySet()) {
            propertyList.add(new SpecProperty(entry.getKey(), entry.getValue(), this));
        }
        //Initialize relation list
        relationList = new ArrayList<>();
        for (Map.Entry<String, Boolean> entry : EntityUtil.getClassRelationInfo(cls).entrySet()) {
            relationList.add(new SpecRelation(entry.getKey(), entry.getValue(), this));
        }
    }

    public Spec buildDefaultEmbedded() {
        // Fills only when nothing is embedded yet, so elements chosen earlier by setEmdeded are
        // kept. The fill uses properties only, in propertyList order.
        if (embededElements == null) {
            embededElements = new SpecElement[propertyList.size()];
            for (int i = 0; i < propertyList.size(); i++) {
                embededElements[i] = propertyList.get(i);
            }
        }
        return this;
    }

    /**
     * Properties are searched before relations, so a property wins over a relation of the same
     * name; returns null when neither matches.
     */
    public SpecElement get(String str) {
        for (SpecProperty p : propertyList) {
            if (p.getName().equals(str)) {
                return p;
            }
        }
        for (SpecRelation r : relationList) {
            if (r.getName().equals(str)) {
                return r;
            }
        }
        return null;
    }

    /**
     * Replaces any earlier embedded elements with the given array as passed.
     */
    public Spec setEmdeded(SpecElement... elements) {
        embededElements = elements;
        return this;
    }

    public Spec addStandalone(SpecElement element) {
        standaloneElements.add(element);
        return this;
    }
    
    public Spec setStringFactory(SpecElement specEle, StringConverter f) {
        mapStringFactory.put(specEle, f);
        return this;
    }

    public StringConverter getStringFactoryFor(SpecElement specEle) {
        // Null when no converter was set; keys match by SpecElement equality, that is, by name and
        // by Spec class.
        return mapStringFactory.get(specEle);
    }

    public SpecElement[] getEmbedded() {
        return embededElements;
    }

    public SpecRelation[] getStandAlone() {
        // A new array on each call, in the order the elements were added.
        return standaloneElements.toArray(new SpecRelation[0]);
    }

    public Class getEntityClass(){
        return cls;
    }
    
    public Spec setDisplayName(String string){
        displayText = string;
        return this;
    }
    
    public String getDisplayName(){
        // Falls back to the class's canonical name.
        return displayText == null ? cls.getCanonicalName() : displayText;
    }
    /**
     * Compares only the described class, consistent with hashCode.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final Spec<?> other = (Spec<?>) obj;
        if (!Objects.equals(this.cls, other.cls)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(cls);
    }

    @Override
    public String toString() {
        return cls.getCanonicalName();
    }

}
