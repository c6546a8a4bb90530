/*
 * A persistence entity for one stored file of a book, built on FileObject. It adds scan and
 * content-quality flags, a revision, a comment, a character encoding and a creation time stamp.
 * Each flag is a nullable Boolean stored as a T/F character, so null means the flag was never
 * recorded. Producers sit in a one-to-one relation collection joined on the "producers" column.
 * Ebook reaches these objects through its file_info relation, and getDefaultEbookFileInfo returns
 * the first one.
 */
package obrolio.model.ebook;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import obrolio.model.common.Encoding;
import obrolio.model.common.entity.FileObject;
import obrolio.model.hbn.HBRelationCollection;
import obrolio.model.hbn.PropertyField;
import obrolio.model.hbn.RelationField;

import org.hibernate.annotations.Parameter;
import org.hibernate.annotations.Type;

/**
 * file information for the ebook entity.
 *
 */
@Entity
@Table (name="ebook_fileinfo")
public class EbookFileInfo extends FileObject implements Serializable {
	// Several keys differ from their columns: P_TIME_STAMP maps to time_stamp, P_IS_CONVERTED to
	// isConverted, and P_HALF_SCAN to halfScan, so renaming these constants changes only the
	// property keys.
	public static final String P_DISCIPLINE_OFFSET = "discipline_offset";
	public static final String P_IS_FULL_TEXT = "is_fulltext";
	public static final String P_HAS_INDEX = "has_index";
	public static final String P_MISSING_PAGES = "missing_pages";
	public static final String P_HAS_ADS = "has_ads";
	public static final String P_IS_CONVERTED = "is_converted";
	public static final String P_CANNOT_COPY = "cannot_copy";
	public static final String P_HALF_SCAN = "half_scan";
	public static final String P_REVISION = "revision";
	public static final String P_COMMENT = "comment";
	public static final String P_ENCODING = "encoding";
	public static final String P_TIME_STAMP = "timestamp";
	
	public static final String R_PRODUCER = "producer";
	
	// A non-null int column that defaults to 0 and is exposed as disciplineOffset.
	@PropertyField (name= P_DISCIPLINE_OFFSET)
	@Column (name = P_DISCIPLINE_OFFSET, nullable = false)
	private int offset;
	
	// Set to the current time when the object is constructed; a loaded row replaces it with the
	// stored value.
	@PropertyField (name=P_TIME_STAMP)
	@Column (name="time_stamp", nullable = false)
	@Temporal (TemporalType.TIMESTAMP)
	private Date timeStamp = new Date();
	
	@PropertyField (name=P_IS_FULL_TEXT)
	@Type (type="true_false")
	@Column (name="is_fulltext")
	private Boolean is_full_text;
	
	@PropertyField (name=P_HAS_INDEX)
	@Type(type="true_false")
	@Column (name = "has_index")
	private Boolean is_with_index;
	
	@PropertyField (name=P_MISSING_PAGES)
	@Type(type="true_false")
	@Column (name = "missing_pages")
	private Boolean is_missing_pages;
	
	@PropertyField (name=P_HAS_ADS)
	@Type(type="true_false")
	@Column (name = "has_ads")
	private Boolean is_with_ads;
	
	// Uses the column isConverted, not the key is_converted.
	@PropertyField (name=P_IS_CONVERTED)
	@Type(type="true_false")
	@Column (name = "isConverted")
	private Boolean is_converted;
	
	@PropertyField (name=P_CANNOT_COPY)
	@Type(type="true_false")
	@Column (name = "cannot_copy")
	private Boolean is_nocopy;
	
	// Uses the column halfScan, not the key half_scan.
	@PropertyField (name=P_HALF_SCAN)
	@Type(type="true_false")
	@Column (name = "halfScan")
	private Boolean is_halfscan;
	
	@PropertyField (name=P_REVISION)
	@Column (name="revision")
	private String revision;
	
	@PropertyField (name=P_COMMENT)
	@Column (name="comment")
	private String comment;
	
	// The encoding is stored as an integer through IntegerUserType for the Encoding class.
	@PropertyField (name=P_ENCODING)
	@Column (name="encoding")
	@Type(type = "obrolio.model.common.usertype.IntegerUserType",
		    parameters = {@Parameter(name = "cls", value = "obrolio.model.common.Encoding")})
	private Encoding encoding;
	
	// The join column is "producers", built from R_PRODUCER plus "s"; the raw collection type
	// leaves its element type unchecked.
	@RelationField (name=R_PRODUCER)
	@OneToOne(cascade = CascadeType.ALL, orphanRemoval=true)
	@JoinColumn (name=R_PRODUCER + "s")
	protected HBRelationCollection producers;

	//
	//  getter and setter.
	//
	public int getDisciplineOffset() {
		return offset;
	}

	public void setDisciplineOffset(int disciplineOffset) {
		this.offset = disciplineOffset;
	}

	public Boolean isIsFullText() {
		return is_full_text;
	}

	public void setIsFullText(Boolean isFullText) {
		this.is_full_text = isFullText;
	}

	public Boolean isHasIndex() {
		return is_with_index;
	}

	public void setHasIndex(Boolean hasIndex) {
		this.is_with_index = hasIndex;
	}

	public Boolean isMissingPages() {
		return is_missing_pages;
	}

	public void setMissingPages(Boolean missingPages) {
		this.is_missing_pages = missingPages;
	}

	public Boolean isHasAds() {
		return is_with_ads;
	}

	public void setHasAds(Boolean hasAds) {
		this.is_with_ads = hasAds;
	}

	public Boolean isIsConverted() {
		return is_converted;
	}

	public void setIsConverted(Boolean isConverted) {
		this.is_converted = isConverted;
	}

	// These accessors expose is_nocopy under the bean name cannot_copy, which matches the
	// P_CANNOT_COPY key.
	public Boolean isCannot_copy() {
		return is_nocopy;
	}

	public void setCannot_copy(Boolean cannot_copy) {
		this.is_nocopy = cannot_copy;
	}

	public Boolean isHalfScan() {
		return is_halfscan;
	}

	public void setHalfScan(Boolean halfScan) {
		this.is_halfscan = halfScan;
	}

	public String getRevision() {
		return revision;
	}

	public void setRevision(String revision) {
		this.revision = revision;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public Encoding getEncoding() {
		return encoding;
	}

	public void setEncoding(Encoding encoding) {
		this.encoding = encoding;
	}

	public HBRelationCollection getRelProducers() {
		return producers;
	}

	public void setRelProducers(HBRelationCollection relProducers) {
		this.producers = relProducers;
	}

	public Date getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(Date timeStamp) {
		this.timeStamp = timeStamp;
	}
}
