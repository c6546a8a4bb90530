/*
 * Holds one translated name of a series as an embeddable value, stored as a series_i18n row with a
 * required name and a Language whose column is mapped through IntegerUserType configured with the
 * Language class.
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
@Table(name = "series_i18n")
public class SeriesI18N implements Serializable {

    @Column(nullable = false)
    private String name;

    @Column(name = "lang")
    @Type(type = "obrolio.model.common.usertype.IntegerUserType", parameters = {@Parameter(name = "cls", value = "obrolio.model.common.Language")})
    private Language language;

    public SeriesI18N() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

}
