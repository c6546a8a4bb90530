/*
 * An embeddable ISBN value stored as one row of Ebook's isbn collection table. The value must be
 * non-null, while the type may be null.
 */
package obrolio.model.ebook;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Table;

/**
 * The ISBN entity.
 */
@Embeddable
@Table (name="isbn")
public class ISBN implements Serializable {
	
	// Stored by ordinal, so ISBN_10 is saved as 0 and ISBN_13 as 1; reordering ISBNType changes
	// what existing rows mean.
	@Column(nullable = true)
	@Enumerated (EnumType.ORDINAL)
	private ISBNType type;
	
	@Column(name="isbn", nullable = false)
	private String value;

	public ISBNType getType() {
		return type;
	}

	public void setType(ISBNType type) {
		this.type = type;
	}

	public String getIsbnValue() {
		return value;
	}

	public void setIsbnValue(String isbnValue) {
		this.value = isbnValue;
	}
}
