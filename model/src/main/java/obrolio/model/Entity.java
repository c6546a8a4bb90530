/*
 * Declares a serializable model object with a Long id that exposes named properties and relations,
 * each readable by name, as a name list or as an array.
 */
package obrolio.model;

import java.io.Serializable;

public interface Entity extends Serializable{

    public Long getId();

    public Relation[] getRelations();

    public Relation[] getEffectiveRelations();

    public Relation getRelation(String property);

    public String[] getRelationNames();

    public String[] getPropertyNames();

    public Property[] getProperties();

    public Property getProperty(String property);

    public void setPropertyValue(String property, Object value);

    public Object getPropertyValue(String property);
}
