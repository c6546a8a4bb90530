/*
 * Holds one language's title data for a book as an embeddable value: language, volume, title,
 * subtitle and an edition note, of which only the title is required at the column level. toString
 * joins the non-empty parts into one display line.
 */
package obrolio.model.ebook;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.Table;

import obrolio.model.common.Language;

import org.hibernate.annotations.Parameter;
import org.hibernate.annotations.Type;

@Embeddable
@Table(name = "title_i18n")
public class TitleI18N implements Serializable {

    @Column(name = "lang")
    @Type(type = "obrolio.model.common.usertype.IntegerUserType", parameters = {@Parameter(name = "cls", value = "obrolio.model.common.Language")})
    private Language language;

    private String volumn;

    @Column(nullable = false)
    private String title;

    private String subtitle;

    //extra description
    @Column(name = "edition_desc")
    private String edition_description;

    public TitleI18N() {
    }

    public String getVolumn() {
        return volumn;
    }

    public void setVolumn(String volumn) {
        this.volumn = volumn;
    }

    /**
     * Reads and writes edition_description, which is stored in the edition_desc column.
     */
    public String getEditionDecription() {
        return edition_description;
    }

    public void setEditionDecription(String editionDecription) {
        this.edition_description = editionDecription;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String toString() {
        // Title always comes first, so a null title prints as "null", and subtitle, volume and
        // edition are each appended only when non-null and non-empty. Example: title "Java",
        // subtitle "Basics", volume "2" and edition "" give "Java -- Basics [vol:2]".
        return getTitle()
                + ((getSubtitle() != null && !getSubtitle().isEmpty()) ? (" -- " + getSubtitle()) : "")
                + ((getVolumn() != null && !getVolumn().isEmpty()) ? (" [vol:" + getVolumn() + "]") : "")
                + ((edition_description != null && !edition_description.isEmpty()) ? (" [edition: " + edition_description + "]") : "");
    }
}
