/*
 * Maps a stored document as a JPA entity: bibliographic text, an MD5 hash, a content folder path,
 * boolean flags, a favourite marker, a visit count, publish and creation dates, and a tag
 * collection. The attached file names are kept in one column as a colon-joined string, which
 * getFileList splits and setFileList rebuilds. info is transient and never written to the
 * database, and getTags copies the targets of the tag collection into a Tag array.
 */
package obrolio.model.mydoc;

import java.util.Arrays;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Transient;

import obrolio.model.common.DateMarker;
import obrolio.model.common.YearMonthDay;
import obrolio.model.common.entity.Tag;
import obrolio.model.common.entity.Taggable;
import obrolio.model.hbn.HBAbstractEntity;
import obrolio.model.hbn.HBRelationCollection;
import obrolio.model.hbn.PropertyField;
import obrolio.model.hbn.RelationField;

import org.hibernate.annotations.Type;

@Entity
public class Doc extends HBAbstractEntity implements Taggable {

    public final static int _version = 1;
    public final static String P_TITLE = "title";
    public final static String P_SUBTITLE = "subtitle";
    public final static String P_AUTHORS = "authors";
    public final static String P_SOURCE = "source";
    public final static String P_FILEPATH = "filepath";
    public final static String P_IS_HIDDEN = "is_hidden";
    public final static String P_FAVOURITE = "favourite";
    public final static String P_IS_SCAN = "is_scan";
    public final static String P_IS_THESIS = "is_thesis";
    public final static String P_IS_SLIDE = "is_slide";
    public final static String P_PUBLISH_DATE = "published_date";
    public final static String P_VISITEDNUM = "visited_num";
    public final static String P_DATE = "datemarker";
    public final static String P_FILELIST = "filelist";
    public final static String P_MINE = "mine";
    public final static String P_MD5 = "hash_md5";
    public final static String R_TAGS = "tags";

    @RelationField(name = Doc.R_TAGS)
    @OneToOne(cascade = CascadeType.ALL, orphanRemoval = true)
    @JoinColumn(name = "RC_Tags")
    protected HBRelationCollection<Tag> tags;

    @PropertyField(name = Doc.P_TITLE)
    @Column(name = Doc.P_TITLE)
    protected String title;

    @PropertyField(name = Doc.P_SUBTITLE)
    @Column(name = Doc.P_SUBTITLE)
    protected String subtitle;

    @PropertyField(name = Doc.P_AUTHORS)
    @Column(name = Doc.P_AUTHORS)
    protected String authors;

    @PropertyField(name = Doc.P_MD5)
    @Column(name = Doc.P_MD5)
    private String md5;

    @PropertyField(name = Doc.P_SOURCE)
    @Column(name = Doc.P_SOURCE)
    protected String source;

    @PropertyField(name = Doc.P_FILEPATH)
    @Column(name = Doc.P_FILEPATH)
    protected String path;

    @PropertyField(name = Doc.P_IS_HIDDEN)
    @Column(name = Doc.P_IS_HIDDEN)
    protected Boolean is_hidden;

    @PropertyField(name = Doc.P_FAVOURITE)
    @Column(name = Doc.P_FAVOURITE)
    protected Integer is_favourite;

    @PropertyField(name = Doc.P_IS_SCAN)
    @Column(name = Doc.P_IS_SCAN)
    protected Boolean is_scan;

    @PropertyField(name = Doc.P_IS_THESIS)
    @Column(name = Doc.P_IS_THESIS)
    protected Boolean is_thesis;

    @PropertyField(name = Doc.P_IS_SLIDE)
    @Column(name = Doc.P_IS_SLIDE)
    protected Boolean is_slide;

    /**
     * The publish date is a YearMonthDay written through YearMonthDayUserType, separate from the
     * DateMarker creation date.
     */
    @PropertyField(name = Doc.P_PUBLISH_DATE)
    @Column(name = Doc.P_PUBLISH_DATE)
    @Type(type = "obrolio.model.common.usertype.YearMonthDayUserType")
    private YearMonthDay published_date;

    @PropertyField(name = Doc.P_VISITEDNUM)
    @Column(name = Doc.P_VISITEDNUM)
    protected Integer visited_num;

    @PropertyField(name = Doc.P_DATE)
    @Column(name = Doc.P_DATE)
    @Type(type = "obrolio.model.common.usertype.DateMarkerUserType")
    protected DateMarker creation_date;

    /**
     * Holds the file names joined by ':', up to 1024 characters in total.
     */
    @PropertyField(name = Doc.P_FILELIST)
    @Column(name = Doc.P_FILELIST, length = 1024)
    protected String file_list;

    @PropertyField(name = Doc.P_MINE)
    @Column(name = Doc.P_MINE)
    protected Boolean is_mine;

    /**
     * Transient, so it lives only in memory and is null on a freshly loaded Doc.
     */
    @Transient
    public String info;

    public Doc() {
    }

    public String getTitle() {
        return title;
    }

    /**
     * Returns the relation collection itself rather than a copy, unlike getTags.
     */
    public HBRelationCollection getTagContainer() {
        return tags;
    }

    public DateMarker getDateMarker() {
        return creation_date;
    }

    public String getContentFolder() {
        return this.path;
    }

    /**
     * Splitting "a.pdf:b.pdf" gives [a.pdf, b.pdf]. Trailing empty parts are dropped, and a name
     * that contains ':' comes back as two entries. The returned list is fixed-size, and a null
     * file_list throws NullPointerException.
     */
    public List<String> getFileList() {
        return Arrays.asList(file_list.split(":"));
    }

    /**
     * Needs at least one entry, because get(0) runs before the loop; for example, ["a","b","c"]
     * becomes "a:b:c". The result is stored through setPropertyValue under P_FILELIST instead of
     * being assigned to file_list.
     */
    public void setFileList(List<String> fileList) {
        StringBuilder sb = new StringBuilder(fileList.get(0));
        for (int i = 1; i < fileList.size(); i++) {
            sb.append(":").append(fileList.get(i));
        }
        setPropertyValue(Doc.P_FILELIST, sb.toString());
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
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

    @Override
    public String toString() {
        return title;
    }

    @Override
    public Tag[] getTags() {
        // A document with no tag collection yet returns the shared empty array rather than null.
        if (tags == null) {
            return Taggable.EMPTY_TAGS;
        }
        // Each target is cast to Tag and placed in a new array, so callers get their own array. A
        // target that is not a Tag throws ClassCastException.
        obrolio.model.Entity[] entities = tags.getTarget();
        Tag[] ret = new Tag[entities.length];
        for (int i = 0; i < entities.length; i++) {
            ret[i] = (Tag) entities[i];
        }
        return ret;
    }

}
