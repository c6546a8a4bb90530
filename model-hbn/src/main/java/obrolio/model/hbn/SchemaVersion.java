/*
 * Stores a class's canonical name with its recorded version under a generated id; SchemaUtil reads
 * and writes these rows.
 */
package obrolio.model.hbn;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

/**
 * Store dynamic version of a class
 * 
 */

@Entity
public class SchemaVersion implements Serializable {
	@Id @GeneratedValue
	public Integer id;
	public String name;
	public Integer version;
}
