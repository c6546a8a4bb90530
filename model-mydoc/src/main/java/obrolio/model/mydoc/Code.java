/*
 * Maps a stored code item as a JPA entity with a required title, an abstract, a language,
 * keywords, source, file path, favourite marker and creation date, plus one-to-one links to
 * collections of Snippet and Tag entities. Each persisted field carries a PropertyField or
 * RelationField name taken from the constants, which also name most columns. The accessors read
 * and write the fields directly, and the "abstract" column is held in brief and exposed through
 * getTheAbstract and setTheAbstract.
 */
package obrolio.model.mydoc;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;

import obrolio.model.common.DateMarker;
import obrolio.model.common.entity.Tag;
import obrolio.model.common.entity.Taggable;
import obrolio.model.hbn.HBAbstractEntity;
import obrolio.model.hbn.HBRelationCollection;
import obrolio.model.hbn.PropertyField;
import obrolio.model.hbn.RelationField;

import org.hibernate.annotations.Type;

@Entity
public class Code extends HBAbstractEntity implements Taggable {

    public static final int _version = 2;
    public static final String P_TITLE = "title";
    public static final String P_KEYWORDS = "keywords";
    public static final String P_SOURCE = "source";
    public static final String P_FILEPATH = "filepath";
    public static final String P_FAVOURITE = "favourite";
    public static final String P_LANG = "language";
    public static final String R_TAGS = "tags";
    public static final String P_DATE = "datemarker";
    public static final String P_ABSTRACT = "abstract";
    public static final String R_SNIPPET = "snippet";

    @PropertyField(name = P_TITLE)
    @Column(name = P_TITLE, nullable = false)
    protected String title;
    
    /**
     * The column caps the abstract at 1024 characters, and setTheAbstract neither trims nor checks
     * the value.
     */
    @PropertyField(name = P_ABSTRACT)
    @Column(name = P_ABSTRACT, nullable = true,  length = 1024)
    protected String brief;
    
    /**
     * The language is limited to 16 characters and may be null.
     */
    @PropertyField(name = P_LANG)
    @Column(name = P_LANG, nullable = true, length = 16)
    protected String lang;

    @PropertyField(name = P_KEYWORDS)
    @Column(name = P_KEYWORDS)
    protected String keywords;
    @PropertyField(name = P_SOURCE)
    @Column(name = P_SOURCE, nullable = true)
    protected String source;
    
    /**
     * isFavourite looks only at whether this is null, so any stored number, 0 included, marks the
     * item as favourite.
     */
    @PropertyField(name = P_FAVOURITE)
    @Column(name = "favourite")
    protected Integer is_favourite;   

    @PropertyField(name = P_FILEPATH)
    @Column(name = P_FILEPATH)   
    protected String path;

    @PropertyField(name = P_DATE)
    @Column(name = P_DATE)
    @Type(type = "obrolio.model.common.usertype.DateMarkerUserType")
    protected DateMarker creation_date;

    /**
     * Snippets and tags each sit in their own HBRelationCollection row, joined through RC_Snippets
     * and RC_Tags. Cascade ALL with orphanRemoval saves and deletes that row together with the
     * code item.
     */
    @RelationField(name = R_SNIPPET)
    @OneToOne(cascade = CascadeType.ALL, orphanRemoval = true)
    @JoinColumn(name = "RC_Snippets")
    protected HBRelationCollection<Snippet> snippets;

    @RelationField(name = R_TAGS)
    @OneToOne(cascade = CascadeType.ALL, orphanRemoval = true)
    @JoinColumn(name = "RC_Tags")
    protected HBRelationCollection<Tag> tags;

    public Code() {
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTheAbstract() {
        return this.brief;
    }

    public void setTheAbstract(String theAbstract) {
        this.brief = theAbstract;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public String getKeywords() {
        return keywords;
    }

    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getFilepath() {
        return path;
    }

    public void setFilepath(String filepath) {
        this.path = filepath;
    }  

    public boolean isFavourite() {
        return this.is_favourite != null;
    }

    
    @Override
    public Tag[] getTags() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String toString() {
        // Returns the title alone, so an item with no title yet returns null.
        return title;
    }

}
