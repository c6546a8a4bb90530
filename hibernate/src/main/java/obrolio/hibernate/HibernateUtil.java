/*
 * Builds Hibernate session factories from an XML configuration file plus annotated entity classes,
 * with a schema mode chosen by each public entry point. Every public method goes through
 * buildSessionFactory, which assembles the configuration, builds the factory and then runs a
 * SchemaUtil version update or verification for the update and validate modes. The variants that
 * take a path turn it into an H2 file JDBC URL, and the create-from-path variant also persists a
 * schema version once the factory exists.
 */
package obrolio.hibernate;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import obrolio.model.hbn.SchemaUtil;

import org.hibernate.HibernateException;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.AnnotationConfiguration;
import org.hibernate.cfg.Configuration;

public class HibernateUtil {
    private static final String MODE_CREATE = "create";
    private static final String MODE_UPDATE = "update";
    private static final String MODE_VALIDATE = "validate";

    private static Configuration createConfiguration(String type, String xmlFile, String dbURL, Class[] clsArray) {
        return createConfiguration(type, xmlFile, dbURL, clsArray, null);
    }

    private static Configuration createConfiguration(String type, String xmlFile, String dbURL, Class[] clsArray, Map<String, Object> propertyMap) {
        // SchemaUtil.CORE_CLASSES are always registered first, and the caller's classes are added
        // after them; a null clsArray adds nothing extra.
        AnnotationConfiguration config = new AnnotationConfiguration();

        for (Class cls: SchemaUtil.CORE_CLASSES) {
            config.addAnnotatedClass(cls);
        }
        if (clsArray != null) {
            for (Class cls : clsArray) {
                config.addAnnotatedClass(cls);
            }
        }

        // A null type leaves hibernate.hbm2ddl.auto unset here, so only the XML file can choose a
        // schema mode.
        if (type != null) {
            config.setProperty("hibernate.hbm2ddl.auto", type);
        }

        config.configure(xmlFile);

        // Set after configure(xmlFile), so a non-null URL replaces any connection URL read from
        // the file.
        if (dbURL != null) {
            config.setProperty("hibernate.connection.url", dbURL);
        }
        // Entries go straight into the configuration's Properties after the XML is read, so they
        // win over file values with the same key.
        if (propertyMap != null) {
            for (Map.Entry<String, Object> e : propertyMap.entrySet()) {
                config.getProperties().put(e.getKey(), e.getValue());
            }
        }

        return config;
    }

    private static SessionFactory buildSessionFactory(String type, String xmlFile, String dbURL, Class[] clsArray, Map<String, Object> propertyMap) throws HibernateException, SchemaUtil.SchemaUnmatchedException {
        Configuration config = createConfiguration(type, xmlFile, dbURL, clsArray, propertyMap);

        SessionFactory sf = config.buildSessionFactory();

        // The schema step runs only after the factory is built, because SchemaUtil works through
        // it; create mode and a null type skip this step.
        if (MODE_UPDATE.equals(type)) {
            SchemaUtil.updateVersion(clsArray, sf);
        } else if (MODE_VALIDATE.equals(type)) {
            SchemaUtil.verifyDB(clsArray, sf);
        }

        return sf;
    }

    public static SessionFactory getSessionFactory(String xmlFile, Class[] classArray) throws HibernateException, SchemaUtil.SchemaUnmatchedException {
        // Create mode makes Hibernate build the schema from the mapped classes, using the
        // connection URL from the XML file.
        return buildSessionFactory(MODE_CREATE, xmlFile, null, classArray, null);
    }

    public static SessionFactory getExistingDBSessionFactory(String xmlFile, Class[] classArray) throws HibernateException, SchemaUtil.SchemaUnmatchedException {
        return buildSessionFactory(MODE_VALIDATE, xmlFile, null, classArray, null);
    }

    public static SessionFactory connectSessionFactory(String xmlFile, String jdbc, Class[] classArray) throws HibernateException, SchemaUtil.SchemaUnmatchedException {
        // With no mode, Hibernate neither creates nor checks the schema and no SchemaUtil step
        // runs.
        return buildSessionFactory(null, xmlFile, jdbc, classArray, null);
    }

    public static SessionFactory getSessionFactory(String xmlFile, String dbURL, Class[] classArray, Map<String, Object> propertyMap) throws HibernateException, SchemaUtil.SchemaUnmatchedException {
        // For example dbURL "data/app" becomes "jdbc:h2:file:data/app".
        SessionFactory sessionFactory = buildSessionFactory(MODE_CREATE, xmlFile, "jdbc:h2:file:" + dbURL, classArray, propertyMap);
        // Records the schema version only after the create-mode factory has built the tables.
        SchemaUtil.persistVersion(classArray, sessionFactory);
        return sessionFactory;
    }

    public static SessionFactory getExistingOrCreateDBSessionFactory(String xmlFile, String dbURL, Class[] classArray, Map<String, Object> propertyMap) throws HibernateException, SchemaUtil.SchemaUnmatchedException {
        // Checks for the H2 file that "jdbc:h2:file:" + dbURL uses, e.g. "data/app" looks for
        // "data/app.mv.db"; if it is absent the database is created and versioned, otherwise it is
        // opened in validate mode.
        Path realDBFile = Paths.get(dbURL + ".mv.db");
        if (!Files.exists(realDBFile)) {
            return getSessionFactory(xmlFile, dbURL, classArray, propertyMap);
        }

        return buildSessionFactory(MODE_VALIDATE, xmlFile, "jdbc:h2:file:" + dbURL, classArray, propertyMap);
    }

    public static SessionFactory getExistingDBSessionFactory(String xmlFile, String dbURL, Class[] classArray) throws HibernateException, SchemaUtil.SchemaUnmatchedException {
        return buildSessionFactory(MODE_VALIDATE, xmlFile, "jdbc:h2:file:" + dbURL, classArray, null);
    }

    public static SessionFactory getUpdatedDBSessionFactory(String xmlFile, String dbURL, Class[] classArray, Map<String, Object> propertyMap) throws HibernateException, SchemaUtil.SchemaUnmatchedException {
        System.out.println("Update DB ! " + dbURL);
        return buildSessionFactory(MODE_UPDATE, xmlFile, "jdbc:h2:file:" + dbURL, classArray, propertyMap);
    }

}
