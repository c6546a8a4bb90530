/*
 * Contract for objects that expose their tags as an array.
 */
package obrolio.model.common.entity;

public interface Taggable {
    
    /**
     * Shared empty array for implementors that have no tags.
     */
    public static final Tag[] EMPTY_TAGS = new Tag[0];
    
    public Tag[] getTags();
}
