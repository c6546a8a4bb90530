/*
 * Maps a code snippet as a JPA entity with a required file path, an optional comment of up to 1024
 * characters, and one Tag reached through a one-to-one HBRelation held in relLang. getTag asks
 * getRelation for the R_TAG name, which matches the RelationField name on relLang, and casts the
 * target to Tag.
 */
package obrolio.model.mydoc;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;

import obrolio.model.common.entity.Tag;
import obrolio.model.hbn.HBAbstractEntity;
import obrolio.model.hbn.HBRelation;
import obrolio.model.hbn.PropertyField;
import obrolio.model.hbn.RelationField;

@Entity
public class Snippet extends HBAbstractEntity {

    public final static int _version = 1;
 
    public final static String P_FILE_PATH = "filepath";
    public final static String P_COMMENT = "comment";

    public final static String R_TAG = "tags";

    @PropertyField(name = P_COMMENT)
    @Column(name = P_COMMENT, nullable = true, length = 1024)
    protected String comment;

    @PropertyField(name = P_FILE_PATH)
    @Column(name = P_FILE_PATH, nullable = false)
    protected String path;

    @RelationField(name = R_TAG)
    @OneToOne(cascade = CascadeType.ALL, orphanRemoval = true)
    @JoinColumn(name = "tags")
    protected HBRelation<Tag> relLang;

    public Snippet() {
    }

    /**
     * The cast expects the target of the relation to be a Tag; any other target throws
     * ClassCastException.
     */
    public Tag getTag() {
        return (Tag) getRelation(R_TAG).getTarget();
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    @Override
    public String toString() {
        // Prints the file path, which the column requires to be non-null.
        return this.path;
    }
}
