/*
 * Keeps a static map from class to metadata, which init must create before anything uses it. A
 * private process step rejects classes not derived from HBAbstractEntity, then walks the class's
 * own declared fields through one shared method-handle lookup. Any reflection failure there is
 * logged rather than thrown.
 */
package obrolio.model.hbn;

import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EntityMetaInfoManager {

    private static Map<Class, EntityMetaInfo> map;
    private static MethodHandles.Lookup lookup = MethodHandles.lookup();
    private final static Logger logger = LoggerFactory.getLogger(EntityMetaInfoManager.class);

    public static void init() {
        map = new HashMap<>();
    }

    private static EntityMetaInfo process(Class cls) {
        // A class outside the HBAbstractEntity hierarchy yields null before any field is touched.
        if (!HBAbstractEntity.class.isAssignableFrom(cls)) {
            return null;
        }
        EntityMetaInfo metaInfo = new EntityMetaInfo();

        try {
            for (Field f : cls.getDeclaredFields()) {
                PropertyField pField = f.getDeclaredAnnotation(PropertyField.class);
                lookup.findGetter(cls, f.getName(), Integer.class);
            }

        } catch (Exception ex) {
            logger.error("", ex);

        }

        return null;
    }

}
