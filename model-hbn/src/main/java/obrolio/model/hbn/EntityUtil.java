/*
 * Collects @PropertyField and @RelationField metadata for an entity class. It scans the declared
 * fields of the class and then of each superclass, stopping before HBAbstractEntity. The public
 * methods walk the hierarchy, and each private Impl method scans one class. Property info maps the
 * annotation name to the field's declared type. Relation info maps the annotation name to whether
 * the field is exactly HBRelationCollection. The deprecated variants return the annotation objects
 * themselves as lists.
 */
package obrolio.model.hbn;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EntityUtil {
    
    public static HashMap<String,Class> getClassPropertyInfo(Class<? extends HBAbstractEntity> cls)
    {
        HashMap<String,Class> ret=new HashMap<>();
        // The subclass is scanned first, so a superclass field with the same annotation name
        // overwrites the subclass entry in the map.
        getClassPropertyInfoImpl(cls, ret);
        Class<? extends HBAbstractEntity> klass=cls;
        // The test looks one level up before stepping, so for a direct subclass of
        // HBAbstractEntity the body never runs. For C extends B extends HBAbstractEntity, C is
        // scanned, then B, and the loop stops.
        while(!HBAbstractEntity.class.equals(klass.getSuperclass()))
        {
            klass=(Class<? extends HBAbstractEntity>) klass.getSuperclass();
            getClassPropertyInfoImpl(klass, ret);
        }
        return ret;
    }
    
    @Deprecated
    public static List<PropertyField> getClassProperties(Class<? extends HBAbstractEntity> cls)
    {
        // The lists are concatenated, subclass entries first, so a name used at two levels appears
        // twice.
        List<PropertyField> ret=getClassPropertiesImpl(cls);
        Class<? extends HBAbstractEntity> klass=cls;
        while(!HBAbstractEntity.class.equals(klass.getSuperclass()))
        {
            klass=(Class<? extends HBAbstractEntity>) klass.getSuperclass();
            ret.addAll(getClassPropertiesImpl(klass));
        }
        
        
        return ret;
    }
    
    public static HashMap<String,Boolean> getClassRelationInfo(Class<? extends HBAbstractEntity> cls)
    {
        HashMap<String,Boolean> ret=new HashMap<>();
        getClassRelationInfoImpl(cls, ret);
        Class<? extends HBAbstractEntity> klass=cls;
        while(!HBAbstractEntity.class.equals(klass.getSuperclass()))
        {
            klass=(Class<? extends HBAbstractEntity>) klass.getSuperclass();
            getClassRelationInfoImpl(klass, ret);
        }
        return ret;
    }
    
    @Deprecated
    public static List<RelationField> getClassRelations(Class<? extends HBAbstractEntity> cls)
    {
        List<RelationField> ret=getClassRelationsImpl(cls);
        Class<? extends HBAbstractEntity> klass=cls;
        while(!HBAbstractEntity.class.equals(klass.getSuperclass()))
        {
            klass=(Class<? extends HBAbstractEntity>) klass.getSuperclass();
            ret.addAll(getClassRelationsImpl(klass));
        }
        return ret;
    }
    
    
    private static void getClassPropertyInfoImpl(Class<? extends HBAbstractEntity> cls,HashMap<String,Class> map)
    {
        for (Field f : cls.getDeclaredFields()) {
            PropertyField pf=f.getDeclaredAnnotation(PropertyField.class);
            if(pf!=null)
            {
                // The declared field type is stored as is, so an int field maps to int.class
                // rather than Integer.class.
                Class valueClass=f.getType();
                
                map.put(pf.name(), valueClass);
            }
        }
    }
    
    private static void getClassRelationInfoImpl(Class<? extends HBAbstractEntity> cls,HashMap<String,Boolean> map)
    {
        for (Field f : cls.getDeclaredFields()) {
          RelationField rf=f.getDeclaredAnnotation(RelationField.class);
            if(rf!=null)
            {
                // Only the exact HBRelationCollection type counts as a collection; HBRelation or
                // any other relation type maps to false.
                boolean isRelationCollection=f.getType().equals(HBRelationCollection.class);
                map.put(rf.name(), isRelationCollection);
            }
        }
    }
    
    private static List<PropertyField> getClassPropertiesImpl(Class<? extends HBAbstractEntity> cls)
    {
        List<PropertyField> ret=new ArrayList<>();
        for (Field f : cls.getDeclaredFields()) {
            PropertyField pf=f.getDeclaredAnnotation(PropertyField.class);
            if(pf!=null)
            {
                ret.add(pf);
            }
        }
        return ret;
    }
    
    private static List<RelationField> getClassRelationsImpl(Class<? extends HBAbstractEntity> cls)
    {
        List<RelationField> ret=new ArrayList<>();
        for (Field f : cls.getDeclaredFields()) {
            RelationField rf=f.getDeclaredAnnotation(RelationField.class);
            if(rf!=null)
            {
                ret.add(rf);
            }
        }
        return ret;
    }
}
