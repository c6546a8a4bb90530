/*
 * Hibernate entity for one file or directory, stored in the files table with its name, relative
 * path, hashes, size, timestamps and format id. Most persisted fields also carry a PropertyField
 * or RelationField tag whose name is one of the P_ or R_ constants, so callers can refer to fields
 * by those strings. Two one-to-one HBRelation links, parent and container, use full cascade and
 * orphan removal, so their rows are saved and deleted together with the file.
 */
package obrolio.model.common.entity;

import java.io.File;
import java.io.Serializable;
import java.util.Date;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import obrolio.model.hbn.HBAbstractEntity;
import obrolio.model.hbn.HBRelation;
import obrolio.model.hbn.PropertyField;
import obrolio.model.hbn.RelationField;

import org.hibernate.annotations.Type;

@Entity
@Table(name="files")
public class FileObject extends HBAbstractEntity implements Serializable {
    public static final int _version = 1;

    /**
     * Property keys used by the PropertyField tags below; each one equals the name of its column.
     */
    public static final String P_NAME = "name";
    public static final String P_RELATIVE_PATH = "relative_path";    
    public static final String P_MD5 = "hash_md5";
    public static final String P_ED2K = "hash_ed2k";   
    public static final String P_SHA1 = "hash_sha1";
    public static final String P_FILE_SIZE = "file_size";
    public static final String P_DATE_MODIFIED = "date_modified";
    public static final String P_DATE_CREATED = "date_created";
    public static final String P_DATE_ACCESSED = "date_accessed";
    public static final String P_IS_DIR = "is_dir";
    public static final String P_FILEFORMAT_ID = "file_format_id";
    
    /**
     * Relation keys used by the RelationField tags on parent and container.
     */
    public static final String R_PARENT = "parent";
    public static final String R_CONTAINER = "container";
    
    /**
     * Cascade ALL with orphanRemoval means that saving or deleting this file does the same to its
     * parent relation row. Replacing the relation through setParent deletes the old row when the
     * session flushes.
     */
    @RelationField(name = R_PARENT)
    @OneToOne(cascade = CascadeType.ALL, orphanRemoval = true)
    @JoinColumn        
    protected HBRelation parent;
    
    public HBRelation getParent() { //Учесть, что может быть привязанно несколько файлов
        return parent;
    }
    
    public void setParent(HBRelation parent) {
        this.parent = parent;
    }  
    
    /**
     * Mapped the same way as parent, with its own join column and the same cascade and orphan
     * rules.
     */
    @RelationField(name = R_CONTAINER)
    @OneToOne(cascade = CascadeType.ALL, orphanRemoval = true)
    @JoinColumn        
    protected HBRelation container;
    
    
    @PropertyField(name = P_NAME)
    @Column(name = "name", nullable = false)
    private String fileName;    
    
    /**
     * Directory part that toString puts before the name; the column allows up to 1000 characters.
     */
    @PropertyField(name = P_RELATIVE_PATH)
    @Column(name = "relative_path", length = 1000)
    private String relativePath; 
    
    @PropertyField(name = P_MD5)
    @Column(name = "hash_md5")
    private String md5;
    
    @PropertyField(name = P_SHA1)
    @Column(name = "hash_sha1")
    private String sha1;
    
    @PropertyField(name = P_ED2K)
    @Column(name = "hash_ed2k")
    private String hashEd2k;
    
    /**
     * Starts at zero rather than null so that addFileSize can add to it on a new object.
     */
    @PropertyField(name = P_FILE_SIZE)
    @Column(name = "file_size")
    private Long fileSize = 0L;
    
    @PropertyField(name = P_DATE_MODIFIED)
    @Column(name = "date_modified")
    private Date dateModifed;
    
    @PropertyField(name = P_DATE_ACCESSED)
    @Column(name = "date_accessed")
    private Date dateAccessed;
    
    @PropertyField(name = P_DATE_CREATED)
    @Column(name = "date_created")
    private Date dateCreated;    

    @Column(name = "file_format_id")
    private Integer fileFormatId;
    
    /**
     * Hibernate's true_false type stores this flag as the character T or F.
     */
    @PropertyField(name = P_IS_DIR)
    @Type(type = "true_false")    
    @Column(name = "is_dir")
    private Boolean isDir;      
    
    public Date getDateAccessed() {
        return dateAccessed;
    }

    public void setDateAccessed(Date dateAccessed) {
        this.dateAccessed = dateAccessed;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    public Date getDateModifed() {
        return dateModifed;
    }

    public void setDateModifed(Date dateModifed) {
        this.dateModifed = dateModifed;
    }

    public Integer getFileFormatId() {
        return fileFormatId;
    }

    public void setFileFormatId(Integer fileFormatId) {
        this.fileFormatId = fileFormatId;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public Long getFileSize() {
        return fileSize;
    }

    public void setFileSize(Long fileSize) {
        this.fileSize = fileSize;
    }
    
    /**
     * Adds to the current total; for example, 100 plus 50 gives 150. A null argument, or a size
     * set to null earlier, fails with a NullPointerException when the value is unboxed.
     */
    public void addFileSize(Long fileSize) {
        this.fileSize += fileSize;
    }     

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public String getSha1() {
        return sha1;
    }

    public void setSha1(String sha1) {
        this.sha1 = sha1;
    }

    public String getHashEd2k() {
        return hashEd2k;
    }

    public void setHashEd2k(String hashEd2k) {
        this.hashEd2k = hashEd2k;
    }  

    public String getRelativePath() {
        return relativePath;
    }

    public void setRelativePath(String relativePath) {
        this.relativePath = relativePath;
    }

    public Boolean getIsDir() {
        return isDir;
    }

    public void setIsDir(Boolean isDir) {
        this.isDir = isDir;
    }
    
    
    /**
     * Joins the relative path and the name with the platform separator, so path docs and name
     * a.txt give docs/a.txt on Unix. With a null or empty path only the name is returned.
     */
    @Override
    public String toString() {
        if (relativePath != null && !relativePath.isEmpty()) {
            return relativePath + File.separator + fileName;
        }
        else {
            return fileName;
        }
    }
}
