/*
 * A persistence entity for the main record of a book. Scalar properties live in the ebook table,
 * while titles, ISBNs and languages are ordered element collections loaded eagerly from side
 * tables. File infos, authors, images, attachments, series, tags, publishers and a personal
 * comment hang off one-to-one relation holders that are cascaded with the book and removed when
 * orphaned. Discipline, currency and languages are stored as integers through custom Hibernate
 * user types. getDefaultTitleI18n, toString and toFullInfo all read titles at index 0, so they
 * need a book with at least one title.
 */
package obrolio.model.ebook;

import java.io.Serializable;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.OrderColumn;
import javax.persistence.Table;

import obrolio.model.common.Currency;
import obrolio.model.common.Language;
import obrolio.model.common.YearMonthDay;
import obrolio.model.common.entity.Tag;
import obrolio.model.common.entity.Taggable;
import obrolio.model.hbn.HBAbstractEntity;
import obrolio.model.hbn.HBRelation;
import obrolio.model.hbn.HBRelationCollection;
import obrolio.model.hbn.PropertyField;
import obrolio.model.hbn.RelationField;

import org.hibernate.annotations.Parameter;
import org.hibernate.annotations.Type;

/**
 * Ebook. java entity for the main ebook information.
 *
 */
@Entity
@Table (name = "ebook")
public class Ebook extends HBAbstractEntity implements Serializable, Taggable{
	// The P_ constants serve both as @PropertyField keys and as column or table names, so renaming
	// one also changes the schema.
	public static final String P_EDITION = "edition";
	public static final String P_PAGES = "pages";
	public static final String P_IS_TRANSLATED = "is_translated";
	public static final String P_DESCRIPTION = "description";
	public static final String P_DISCIPLINE= "discipline";
	public static final String P_PRICE = "price";
	public static final String P_PUBLISH_DATE = "published_date";
	public static final String P_CURRENCY = "currency";
	public static final String P_TITLE_I18N = "titlei18n";
	public static final String P_LANGUAGES = "languages";
	public static final String P_ISBN = "isbn";
	public static final String P_FAVOURITE = "favourite";
	public static final String P_IS_HIDDEN = "is_hidden";
	public static final String P_FILE_EXT_INFO = "extinfo";
	
	// The R_ constants name the relation fields and most join columns; tags is the exception and
	// joins on "RC_Tags".
	public static final String R_MY_COMENT = "mycomment";
	public static final String R_AUTHORS = "authors";
	public static final String R_ATTACHMENTS = "attachments";
	public static final String R_IMAGES = "images";
	public static final String R_FILE_INFO = "file_info";
	public static final String R_SERIES = "series";
	public static final String R_PUBLISHERS = "publishers";
	
	public static final String R_TAGS = "tags";

	//
	// Ebook property section
	//
	@PropertyField(name = P_EDITION)
	@Column(name = P_EDITION, nullable = true)
	private Byte edition;

	@PropertyField(name = P_PAGES)
	@Column(name = P_PAGES, nullable = true)
	private Integer pages;

	@PropertyField(name = P_IS_TRANSLATED)
	@Column(name = P_IS_TRANSLATED, nullable = true)
	@Type(type = "true_false")
	private Boolean is_translated;

	@PropertyField(name = P_DESCRIPTION)
	@Column(name = P_DESCRIPTION, nullable = false)
	private String description;
	
	// The int column is written with Discipline.toInt and read back with Discipline.fromInt, which
	// gives null for any code outside 1 to 9.
	@PropertyField(name=P_DISCIPLINE)
	@Column (name=P_DISCIPLINE, columnDefinition="int", nullable=false)
	@Type(type = "obrolio.model.common.usertype.GenericEnumUserType",
		    parameters = {
		    		@Parameter(name = "enumClass", value = "obrolio.model.ebook.Discipline"),
		            @Parameter(name = "identifierMethod", value = "toInt"),
		            @Parameter(name = "valueOfMethod", value = "fromInt")
		    })
	private Discipline discipline;
	
	@PropertyField(name = P_PUBLISH_DATE)
	@Column(name = P_PUBLISH_DATE)
	@Type(type = "obrolio.model.common.usertype.YearMonthDayUserType")
	private YearMonthDay published_date;
	
	// isFavourite tests only for non-null, so any stored number, including 0, counts as a
	// favourite.
	@PropertyField(name = P_FAVOURITE)
	@Column(name = P_FAVOURITE)
	protected Integer is_favourite;
	
	@PropertyField(name = P_IS_HIDDEN)
	@Column(name = P_IS_HIDDEN)
	protected Boolean is_hidden;
	
	@PropertyField(name = P_FILE_EXT_INFO)
	@Column (name = P_FILE_EXT_INFO)
	protected String extentions;

	@PropertyField(name = P_CURRENCY)
	@Column(name = P_CURRENCY)
	@Type(type = "obrolio.model.common.usertype.IntegerUserType",
		    parameters = {@Parameter(name = "cls", value = "obrolio.model.common.Currency")})
	private Currency currency;

	// Rows are ordered by titlei18nlist_order; index 0 is the default title that every display
	// method reads.
	@PropertyField(name = P_TITLE_I18N)
	@ElementCollection(fetch = FetchType.EAGER)
	@CollectionTable(name = "titlei18n", joinColumns = @JoinColumn(name = "titlei18n_id"))
	@OrderColumn(name = "titlei18nlist_order")
	protected List<TitleI18N> titles;
	
	@PropertyField(name = P_ISBN)
	@ElementCollection(fetch = FetchType.EAGER)
	@CollectionTable(name = "isbn", joinColumns = @JoinColumn(name = "isbn_id"))
	@OrderColumn(name = "isbnlist_order")
	protected List<ISBN> isbns;

	// Each language is stored as an integer through IntegerUserType for the Language class, and
	// the list order is kept.
	@PropertyField(name=P_LANGUAGES)
	@ElementCollection(fetch = FetchType.EAGER)
	@Column (name=P_LANGUAGES)
	@Type(type = "obrolio.model.common.usertype.IntegerUserType",
		    parameters = {@Parameter(name = "cls", value = "obrolio.model.common.Language")})
	@OrderColumn
	protected List<Language> languages;

	//
	// Other relations
	//

	// Myencycpedia relation
	@RelationField (name=R_FILE_INFO)
	@OneToOne(cascade = CascadeType.ALL, orphanRemoval=true)
	@JoinColumn (name=R_FILE_INFO)
	protected HBRelationCollection<EbookFileInfo> fileinfos;
	
	@RelationField (name=R_AUTHORS)
	@OneToOne(cascade = CascadeType.ALL, orphanRemoval=true)
	@JoinColumn (name=R_AUTHORS)
	protected HBRelationCollection<EbookAuthor> authors;
	
	@RelationField (name=R_IMAGES)
	@OneToOne(cascade = CascadeType.ALL, orphanRemoval=true)
	@JoinColumn (name=R_IMAGES)
	protected HBRelationCollection images;
	
	@RelationField (name=R_ATTACHMENTS)
	@OneToOne(cascade = CascadeType.ALL, orphanRemoval=true)
	@JoinColumn (name=R_ATTACHMENTS)
	protected HBRelationCollection attachments;
	
	@RelationField (name=R_SERIES)
	@OneToOne(cascade = CascadeType.ALL, orphanRemoval=true)
	@JoinColumn (name=R_SERIES)
	protected HBRelationCollection<Series> series;
	
	// The join column is the literal "RC_Tags", not the value of R_TAGS.
	@RelationField (name=R_TAGS)
	@OneToOne(cascade = CascadeType.ALL, orphanRemoval=true)
	@JoinColumn(name="RC_Tags")
	protected HBRelationCollection<Tag> tags;
	
	@RelationField (name=R_PUBLISHERS)
	@OneToOne(cascade = CascadeType.ALL, orphanRemoval=true)
	@JoinColumn (name=R_PUBLISHERS)
	protected HBRelationCollection<Publisher> publishers;
	
	@RelationField (name=R_MY_COMENT)
	@OneToOne(cascade = CascadeType.ALL, orphanRemoval=true)
	@JoinColumn (name=R_MY_COMENT)
	protected HBRelation<MyComment> mycomments;
	
	// Returns the first file in the relation's target array, or null when that array is null or
	// empty; the fileinfos holder itself must be non-null or a NullPointerException follows.
	public EbookFileInfo getDefaultEbookFileInfo() {
		if (fileinfos.getTarget() == null || fileinfos.getTarget().length == 0)
			return null;
		else
			return fileinfos.getTarget()[0];
	}
	
	// Throws IndexOutOfBoundsException when the book has no titles, and NullPointerException when
	// the list is not loaded.
	public TitleI18N getDefaultTitleI18n() {
		return titles.get(0);
	}
	
	//
	// Getters and setters
	//
	public List<TitleI18N> getTitleI18nList() {
		return titles;
	}
	
	public Byte getEdition() {
		return edition;
	}

	public void setEdition(Byte edition) {
		this.edition = edition;
	}

	public Integer getPages() {
		return pages;
	}

	public void setPages(Integer pages) {
		this.pages = pages;
	}

	public Boolean isIsTranslated() {
		return is_translated;
	}

	public void setIsTranslated(Boolean isTranslated) {
		this.is_translated = isTranslated;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Discipline getDiscipline() {
		return discipline;
	}

	public void setDiscipline(Discipline discipline) {
		this.discipline = discipline;
	}

	public Currency getCurrency() {
		return currency;
	}

	public void setCurrency(Currency currency) {
		this.currency = currency;
	}
	
	public String getFileExtInfo() {
		return this.extentions;
	}
	
	public void setFileExtInfo(String fileExtInfo) {
		this.extentions = fileExtInfo;
	}

	// Derived from the nullable integer column, not from a stored boolean.
	public boolean isFavourite() {
		return this.is_favourite != null;
	}
	
	public List<ISBN> getIsbnList() {
		return this.isbns;
	}

	public void setIsbnList(List<ISBN> isbnList) {
		this.isbns = isbnList;
	}
	
	public List<Language> getLanguages() {
		return languages;
	}

	public void setLanguages(List<Language> languages) {
		this.languages = languages;
	}
	
	public String toString() {
		return titles.get(0).getTitle();
	}
	
	// Appends only the parts that are present; title "Java", subtitle "Basics", edition 2 and
	// volume "1" give "Java -- Basics [ed: 2] [vol:1]", and an edition of null or 0 is left out.
	public String toFullInfo() {
		TitleI18N i18n = titles.get(0);
		return  i18n.getTitle()	+ (i18n.getSubtitle() == null || i18n.getSubtitle().isEmpty() 
						? "" 
						: " -- " + i18n.getSubtitle())
				+ (edition == null || edition == 0 
						? "" 
						: " [ed: " + edition + "]")
				+ (i18n.getVolumn() == null || i18n.getVolumn().isEmpty() 
						? "" 
						: " [vol:" + i18n.getVolumn() + "]");
	}
	
	// A null relation returns the shared EMPTY_TAGS array; otherwise each target entity is cast to
	// Tag into a new array, so a non-Tag target would throw ClassCastException.
	public Tag[] getTags() {
		if (tags == null)
			return Taggable.EMPTY_TAGS;
		obrolio.model.Entity[] entities = tags.getTarget();
		Tag[] ret = new Tag[entities.length];
		for (int i = 0; i < entities.length; i++) 
			ret[i] = (Tag)entities[i]; 
		return ret;
	}
}
