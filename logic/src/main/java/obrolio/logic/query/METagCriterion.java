/*
 * Tag criterion carrying one tag id, or null for no-tag.
 */
package obrolio.logic.query;

import obrolio.model.common.entity.Tag;

public class METagCriterion extends MECriterion {
    public Long tagId;
    public METagCriterion(Long tagid) {
        super(Tag.class);
        tagId = tagid;
    }
}
