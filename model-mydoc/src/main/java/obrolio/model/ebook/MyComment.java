/*
 * A persistence entity for the owner's personal notes on a book, reached through Ebook's mycomment
 * relation. It holds a free comment, a rating, a paper-copy flag, a read percentage and scores for
 * how much the owner wants to download or read the book. Only comment declares an explicit column;
 * the other fields use the default JPA mapping to columns named after the fields. Accessors are
 * given for comment and rate only, so the other fields are reachable only through their
 * @PropertyField keys.
 */
package obrolio.model.ebook;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import obrolio.model.hbn.HBAbstractEntity;
import obrolio.model.hbn.PropertyField;

/**
 * My comment internal entity.
 *
 */
@Entity
@Table (name = "mycomment")
public class MyComment extends HBAbstractEntity implements Serializable {
	public static final int _version = 1;
	public static final String P_COMMENT = "comment";
	public static final String P_RATE = "rate";
	public static final String P_HAS_PAPERBOOK = "has_paperbook";
	public static final String P_READ_PERCENT = "read_percent";
	public static final String P_DOWNLOAD_DESIRE = "download_desire";
	public static final String P_READ_DESIRE = "read_desire";
	
	@PropertyField (name = P_COMMENT)
	@Column (name=P_COMMENT)
	private String comment;
	
	// A primitive int, so an unset rating reads as 0; setRate stores any value without checking
	// its range.
	@PropertyField (name = P_RATE)
	private int rate;
	
	// Primitive fields default to false or 0 on new objects rather than null.
	@PropertyField (name = P_HAS_PAPERBOOK)
	private boolean hasPaperBook;
	
	@PropertyField (name = P_READ_PERCENT)
	private int readPercent;
	
	@PropertyField (name = P_DOWNLOAD_DESIRE)
	private int downloadDesire;
	
	@PropertyField (name = P_READ_DESIRE)
	private int readDesire;

	//
	// getters and setters
	//
	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public int getRate() {
		return rate;
	}

	public void setRate(int rate) {
		this.rate = rate;
	}
}
