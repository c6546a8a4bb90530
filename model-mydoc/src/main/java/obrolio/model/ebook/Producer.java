package obrolio.model.ebook;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.Table;

import obrolio.model.hbn.HBAbstractEntity;

/**
 * Producer of an ebook file (scanner, converter), stored in table "producer". Files link to it
 * through their producers relation collection.
 */
@Entity
@Table(name = "producer")
public class Producer extends HBAbstractEntity implements Serializable {

    public final static int _version = 1;
}
