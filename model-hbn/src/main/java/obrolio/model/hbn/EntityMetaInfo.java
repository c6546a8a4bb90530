/*
 * Holds metadata for one entity class as a map from property name to property, plus a separate
 * list of names. Lookups by name read the map, and name listing returns the list itself.
 */
package obrolio.model.hbn;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EntityMetaInfo {
    private Map<String,EntityMetaProperty> propMap=new HashMap<>();
    private List<String> propNameList=new ArrayList<>();
    
    public void addProperty(EntityMetaProperty p)
    {
        
    }
    
    public List<String> getPropertyNames()
    {
        return propNameList;
    }
    
    public EntityMetaProperty getProperty(String name)
    {
        return propMap.get(name);
    }
    
    
}
