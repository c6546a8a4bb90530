/*
 * A link entity joining a book to one author. It records whether that author translated the book
 * and holds the author through a one-to-one HBRelation that is cascaded and removed when orphaned.
 * Ebook's authors relation collects these links.
 */
package obrolio.model.ebook;

import java.io.Serializable;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import obrolio.model.hbn.HBAbstractEntity;
import obrolio.model.hbn.HBRelation;
import obrolio.model.hbn.PropertyField;
import obrolio.model.hbn.RelationField;

import org.hibernate.annotations.Type;

@Entity
@Table (name = "ebook_author")
public class EbookAuthor extends HBAbstractEntity implements Serializable {
	public static final String P_IS_TRANSLATOR = "is_translator";

	public static final String R_AUTHOR = "author";
	
	// Stored as a T/F character; null means the role is not recorded.
	@PropertyField (name = P_IS_TRANSLATOR)
	@Column (name = P_IS_TRANSLATOR)
	@Type(type = "true_false")
	private Boolean is_translator;
	
	@RelationField (name=R_AUTHOR)
	@OneToOne(cascade = CascadeType.ALL, orphanRemoval=true)
	@JoinColumn (name=R_AUTHOR)
	protected HBRelation<Author> relAuthor;
}
