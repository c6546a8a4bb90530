/*
 * Maps a book series to the "series" table as a JPA entity. Its per-language names are embedded
 * SeriesI18N values kept in the "series_i18n" collection table, and its books are reached through
 * one HBRelationCollection joined on the "books" column. The P_ and R_ constants feed the
 * annotation names, and P_COMMENT also names the comment column, so changing a constant changes
 * the mapping.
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
import javax.persistence.Table;

import obrolio.model.hbn.HBAbstractEntity;
import obrolio.model.hbn.HBRelationCollection;
import obrolio.model.hbn.PropertyField;
import obrolio.model.hbn.RelationField;

@Entity
@Table(name = "series")
public class Series extends HBAbstractEntity implements Serializable {

    public final static int _version = 1;
    
    public final static String P_COMMENT = "comment";
    public final static String P_SERIESI18N = "seriesI18n";
    
    public final static String R_EBOOKS = "books";
    
    /**
     * With cascade ALL and orphanRemoval, the collection row is saved and removed along with the
     * series, and a row replaced on this field is deleted.
     */
    @RelationField(name = Series.R_EBOOKS)
    @OneToOne(cascade = CascadeType.ALL, orphanRemoval = true)
    @JoinColumn(name = Series.R_EBOOKS)
    protected HBRelationCollection relBooks;

    /**
     * Every translation is loaded eagerly with its Series, and each row points back to its series
     * through series_i18n_id.
     */
    @PropertyField(name = Series.P_SERIESI18N)
    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "series_i18n", joinColumns = @JoinColumn(name = "series_i18n_id"))
    protected List<SeriesI18N> seriesI18nList;

    @PropertyField(name = Series.P_COMMENT)
    @Column(name = P_COMMENT, nullable = true)
    private String comment;

}
