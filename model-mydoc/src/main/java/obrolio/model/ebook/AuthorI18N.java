package obrolio.model.ebook;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.Table;

import obrolio.model.common.Language;

import org.hibernate.annotations.Parameter;
import org.hibernate.annotations.Type;

/**
 * One localized name of an author, stored as a row of "authori18n". The first name is required;
 * middle and last names may be null.
 */
@Embeddable
@Table(name = "authori18n")
public class AuthorI18N implements Serializable {

    @Column(name = "lang")
    @Type(type = "obrolio.model.common.usertype.IntegerUserType", parameters = {@Parameter(name = "cls", value = "obrolio.model.common.Language")})
    private Language language;

    @Column(nullable = false)
    private String firstName;

    private String middleName;

    private String lastName;

    public AuthorI18N() {
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getMiddleName() {
        return middleName;
    }

    public void setMiddleName(String middleName) {
        this.middleName = middleName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    /**
     * The name parts that are set, joined by single spaces, e.g. "Ann B Lee": the form that
     * AuthorConverter parses back.
     */
    @Override
    public String toString() {
        return firstName
                + (middleName != null && !middleName.isEmpty() ? " " + middleName : "")
                + (lastName != null && !lastName.isEmpty() ? " " + lastName : "");
    }
}
