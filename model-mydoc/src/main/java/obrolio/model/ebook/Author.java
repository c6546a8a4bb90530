/*
 * A persistence entity for one author: a flag that marks a non-person author, a free comment, and
 * an ordered list of localized name entries. The name entries are loaded eagerly from the
 * authori18n collection table, keyed by author_id and kept in list order. Each P_ constant
 * supplies both the column or table name and the @PropertyField key. The one-argument constructor
 * seeds the list with a single entry, while the no-argument constructor leaves it null, which
 * toString allows for.
 */
package obrolio.model.ebook;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.OrderColumn;
import javax.persistence.Table;

import obrolio.model.hbn.HBAbstractEntity;
import obrolio.model.hbn.PropertyField;

import org.hibernate.annotations.Type;

/**
 * Author entity for EBook.
 */
@Entity
@Table(name = "author")
public class Author extends HBAbstractEntity implements Serializable {
	public final static String P_AUTHOR_I18N = "authori18n";
	public final static String P_COMENT = "comment";
	public final static String P_NOT_PERSON = "not_person";

	/**
	 * Stored through Hibernate's true_false type as a T/F character; the column is non-null, so a
	 * new author defaults to false.
	 */
	@PropertyField(name = P_NOT_PERSON)
	@Column(name = P_NOT_PERSON, nullable = false)
	@Type(type = "true_false")
	private boolean notPerson = false;

	@PropertyField(name = P_COMENT)
	@Column(name = P_COMENT)
	private String comment;

	@PropertyField(name = P_AUTHOR_I18N)
	@ElementCollection(fetch = FetchType.EAGER)
	@CollectionTable(name = "authori18n", joinColumns = @JoinColumn(name = "author_id"))
	@OrderColumn
	protected List<AuthorI18N> authorI18nList;

	//
	// Constructors
	//

	public Author(AuthorI18N authorI18n) {
		// Creates a fresh list so the given entry becomes index 0, which toString treats as the
		// name to show.
		this.authorI18nList = new ArrayList<AuthorI18N>();
		authorI18nList.add(authorI18n);
	}

	public Author() {
	}

	//
	// Getters and setters
	//
	public boolean isNotPerson() {
		return notPerson;
	}

	public void setNotPerson(boolean notPerson) {
		this.notPerson = notPerson;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public List<AuthorI18N> getAuthorI18nList() {
		return authorI18nList;
	}

	public void setAuthorI18nList(List<AuthorI18N> authorI18nList) {
		this.authorI18nList = authorI18nList;
	}

	public String toString() {
		// A null or empty name list gives a null string, not an empty one.
		if (this.authorI18nList == null || this.authorI18nList.isEmpty())
			return null;
		AuthorI18N i18n = this.authorI18nList.get(0);
		// Missing name parts become empty strings but the separators stay; for example, first name
		// "Ann" and last name "Lee" with no middle name give "Ann |  | Lee".
		return (i18n.getFirstName() == null ? "" : i18n.getFirstName())
				+ " | "
				+ (i18n.getMiddleName() == null ? "" : i18n.getMiddleName())
				+ " | "
				+ (i18n.getLastName() == null ? "" : i18n.getLastName());
	}
}
