package obrolio.logic.query;

import obrolio.model.Entity;

/**
 * One condition on a field of an entity class; String values set through setValue have single
 * quotes doubled.
 */
public class MECriterion {
    private Class<? extends Entity> cls;
    private boolean isNegate;
    private String field;
    private Object value;
    private boolean isExactMatch;
    public MECriterion(Class<? extends Entity> cls){
        this.cls = cls;
        this.isNegate = isNegate;
    }
    /**
     * Stores value directly, so it is not escaped.
     */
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
    /**
     * Only Strings are escaped: "O'Neil" becomes "O''Neil". Other values are kept as given.
     */
    public void setValue(Object value){
        if(value instanceof String)
            this.value = ((String)value).replace("'", "''");
        else
            this.value = value;
    }
    public void setIsExactMatch(boolean isExactMatch){
        this.isExactMatch = isExactMatch;
    }
    public Class getEntityClass(){
        return cls;
    }
    public boolean isNegate(){
        return isNegate;
    }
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
