package obrolio.model.ebook;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import obrolio.model.hbn.HBAbstractEntity;
import obrolio.model.hbn.PropertyField;

/**
 * Publisher of ebooks, stored in table "publisher". Books link to it through their publishers
 * relation collection.
 */
@Entity
@Table(name = "publisher")
public class Publisher extends HBAbstractEntity implements Serializable {

    public final static int _version = 1;

    public final static String P_NAME = "name";

    @PropertyField(name = Publisher.P_NAME)
    @Column(name = P_NAME, nullable = false)
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Lists show and filter publishers by this text.
     */
    @Override
    public String toString() {
        return name;
    }
}
