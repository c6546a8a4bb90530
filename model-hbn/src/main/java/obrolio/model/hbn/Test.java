/*
 * Builds a Hibernate configuration from the default config file and exports the schema; main only
 * prints a message.
 */
package obrolio.model.hbn;

import org.hibernate.cfg.AnnotationConfiguration;
import org.hibernate.tool.hbm2ddl.SchemaExport;

public class Test {
	public static void schema() {
		final AnnotationConfiguration config = new AnnotationConfiguration();  
		config.configure();
		SchemaExport schemaExport = new SchemaExport(config);  
		// Prints the script and runs it against the database, dropping and then recreating the
		// tables.
		schemaExport.execute(true, true, false, false);
	}
	
	public static void main(final String[] args) {
		System.out.println("it's in test");
	}
}
