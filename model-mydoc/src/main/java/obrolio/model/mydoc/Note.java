/*
 * Maps a note as a JPA entity that Hibernate Search also indexes, with its title analyzed and
 * stored in the full-text index. Besides the persisted title, path, flags, visit count and
 * creation date, it carries two fields that are not persisted: the isModified flag and the info
 * text. Tags come from a one-to-one HBRelationCollection, and equality and hashing depend only on
 * the inherited id.
 */
package obrolio.model.mydoc;

import java.util.List;
import java.util.Objects;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Transient;

import obrolio.model.common.DateMarker;
import obrolio.model.common.entity.Tag;
import obrolio.model.common.entity.Taggable;
import obrolio.model.hbn.HBAbstractEntity;
import obrolio.model.hbn.HBRelationCollection;
import obrolio.model.hbn.PropertyField;
import obrolio.model.hbn.RelationField;

import org.hibernate.annotations.Type;
import org.hibernate.search.annotations.Analyze;
import org.hibernate.search.annotations.Field;
import org.hibernate.search.annotations.Index;
import org.hibernate.search.annotations.Indexed;
import org.hibernate.search.annotations.Store;

@Indexed
@Entity
public class Note extends HBAbstractEntity implements Taggable {

    public static final int _version = 1;

    public static final String P_TITLE = "title";
    public static final String P_FILEPATH = "filepath";
    public static final String P_IS_HIDDEN = "is_hidden";
    public static final String P_FAVOURITE = "favourite";
    public static final String P_VISITEDNUM = "visited_num";
    public static final String P_DATE = "datemarker";
    public static final String R_TAGS = "tags";

    /**
     * Transient, so it starts false on every loaded note; within this class it changes only
     * through setModified.
     */
    @Transient
    private boolean isModified;

    @RelationField(name = R_TAGS)
    @OneToOne(cascade = CascadeType.ALL, orphanRemoval = true)
    @JoinColumn(name = "RC_Tags")
    protected HBRelationCollection<Tag> tags;

    /**
     * Index.YES with Analyze.YES lets full-text queries match words inside the title, and
     * Store.YES keeps the original text in the index.
     */
    @PropertyField(name = P_TITLE)
    @Field(index = Index.YES, analyze = Analyze.YES, store = Store.YES)
    @Column(name = P_TITLE)
    protected String title;

    @PropertyField(name = P_FILEPATH)
    @Column(name = P_FILEPATH)
    protected String path;

    @PropertyField(name = P_IS_HIDDEN)
    @Column(name = P_IS_HIDDEN)
    protected Boolean is_hidden;

    @PropertyField(name = P_FAVOURITE)
    @Column(name = P_FAVOURITE)
    protected Integer is_favourite;

    @PropertyField(name = P_VISITEDNUM)
    @Column(name = P_VISITEDNUM)
    protected Integer visited_num;

    @PropertyField(name = P_DATE)
    @Column(name = P_DATE)
    @Type(type = "obrolio.model.common.usertype.DateMarkerUserType")
    protected DateMarker creation_date;

    @Transient
    public String info;

    public Note() {

    }

    public boolean isModified() {
        return this.isModified;
    }

    public void setModified(boolean isModified) {
        this.isModified = isModified;
    }

    public String getTitle() {
        return title;
    }

    public HBRelationCollection getTagContainer() {
        return tags;
    }

    public void setTagList(List<Tag> tagList) {
    }

    public DateMarker getDateMarker() {
        return creation_date;
    }

    public void setHidden(boolean hidden) {
        this.is_hidden = hidden;
    }

    /**
     * A null flag counts as not hidden.
     */
    public boolean isHidden() {
        return Boolean.TRUE.equals(this.is_hidden);
    }

    /**
     * Any non-null value, 0 included, counts as favourite.
     */
    public boolean isFavourite() {
        return this.is_favourite != null;
    }

    public String getFilePath() {
        return path;
    }

    public void incrementVisitedNumber() {
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    @Override
    public String toString() {
        return title;
    }

    @Override
    public Tag[] getTags() {
        // With no tag collection the shared empty array is returned; otherwise each target is cast
        // into a new Tag array.
        if (tags == null) {
            return Taggable.EMPTY_TAGS;
        }
        obrolio.model.Entity[] entities = tags.getTarget();
        Tag[] ret = new Tag[entities.length];
        for (int i = 0; i < entities.length; i++) {
            ret[i] = (Tag) entities[i];
        }
        return ret;
    }

    @Override
    public int hashCode() {
        // The hash is 37 * 7 plus the hash of the id, so a null id gives 259.
        int hash = 7;
        hash = 37 * hash + Objects.hashCode(this.id);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // Comparing exact classes means an instance of a subclass never equals a Note.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final Note other = (Note) obj;
        // Only the id decides equality, and since Objects.equals treats two nulls as equal, two
        // notes whose ids are both null compare equal.
        if (!Objects.equals(this.id, other.id)) {
            return false;
        }
        return true;
    }

}
