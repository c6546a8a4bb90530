/*
 * Holds one condition used by MECriteria: an entity class, a field name, a value and negate and
 * exact-match flags, all set through constructors or setters. The three-argument constructor
 * stores a String value, while setValue takes any Object, such as the Integer 1 for favourites.
 */
package obrolio.logic.query;

import obrolio.model.Entity;

/**
 * One condition on a field of an entity class; the value goes into the query as a bind parameter.
 */
public class MECriterion {
    private Class<? extends Entity> cls;
    private boolean isNegate;
    private String field;
    private Object value;
    private boolean isExactMatch;
    /**
     * Field and value stay null until the setters run, and both flags start false.
     */
    public MECriterion(Class<? extends Entity> cls){
        this.cls = cls;
    }
    public MECriterion(Class<? extends Entity> cls, String fieldName, String value){
        this.cls = cls;
        field = fieldName;
        this.value = value;
    }
    public void setIsNegate(boolean isNegate){
        this.isNegate = isNegate;
    }
    public void setField(String field){
        this.field = field;
    }
    public void setValue(Object value){
        this.value = value;
    }
    public void setIsExactMatch(boolean isExactMatch){
        this.isExactMatch = isExactMatch;
    }
    /**
     * MECriteria compares this class with Tag.class to decide whether the criterion fixes the
     * target class.
     */
    public Class getEntityClass(){
        return cls;
    }
    public boolean isNegate(){
        return isNegate;
    }
    /**
     * A null value gives false.
     */
    public boolean isString(){
        return value instanceof String;
    }
    public String getField(){
        return field;
    }
    public Object getValue(){
        return value;
    }
    public boolean isExactMatch(){
        return isExactMatch;
    }
}
