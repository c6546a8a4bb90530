/*
 * Exposes the children of one predefined top-level tag as the top of a ParentChildrenManager,
 * served by a lazily created singleton. The constructor looks through TagManager's top-level tags
 * once to find that root. getTop and getChildren then ask TagManager on every call, so no tag data
 * is held here beyond the root reference.
 */
package obrolio.logic.ebook;

import java.util.List;

import obrolio.hibernate.common.OperationException;
import obrolio.hibernate.common.ParentChildrenManager;
import obrolio.logic.mydoc.tag.TagManager;
import obrolio.model.Entity;
import obrolio.model.common.entity.Tag;

import org.hibernate.Session;

/**
 * Reachable only through getInstance, its constructor being private.
 */
public class EbookTagManager extends ParentChildrenManager<Tag> {

    private static EbookTagManager theInstance;
    private static final org.apache.log4j.Logger logger
            = org.apache.log4j.Logger.getLogger(EbookTagManager.class);
    private TagManager tagMgr = TagManager.getInstance();
    private Tag rootTag;
    protected List<Tag> allTags;

    /**
     * Synchronized, so concurrent first calls build a single instance; that first call triggers
     * the root search through TagManager.
     */
    static public synchronized EbookTagManager getInstance() {
        if (theInstance == null) {
            theInstance = new EbookTagManager();
        }
        return theInstance;
    }

    private EbookTagManager() {
        super(Tag.class, "parent", null);

        // the root is the predefined top-level tag with external id 1
        for (Tag t : tagMgr.getTop()) {
            // A null predefined flag counts as false, and the first matching tag wins; if none
            // matches, rootTag stays null.
            if (Boolean.TRUE.equals(t.getIsPredefined())
                    && t.getExtID().equals(TagManager.ROOT_EBOOK)) {
                rootTag = t;
                break;
            }
        }

    }

    @Override
    public synchronized void reload() {

    }

    public synchronized int getSize() {
        throw (new UnsupportedOperationException());
    }

    @Override
    public synchronized Tag[] getAll() {
        throw (new UnsupportedOperationException());
    }

    @Override
    public synchronized Tag[] getTop() {
        // Returns the root's children, so the root tag is not itself part of the top level.
        return tagMgr.getChildren(rootTag);
    }

    @Override
    public Tag[] getChildren(Tag parent) {
        return tagMgr.getChildren(parent);
    }

    public List<Tag> loadTopList(Session session) {
        throw (new UnsupportedOperationException());
    }

    public List<Tag> loadChildrenFor(Session session, Entity parent) {
        throw (new UnsupportedOperationException());
    }

    @Override
    public void delete(Tag element) throws OperationException {

    }

    @Override
    public Tag create(Tag parentElement, String name) throws OperationException {
        return null;
    }

    @Override
    public void rename(Tag element, String newName) throws OperationException {

    }

    @Override
    public void move(Tag newParent, Tag element) throws OperationException {

    }

    @Override
    protected Tag postDelete(Tag t) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    protected Tag preCreate(String name, Tag parent) {
        // Creates a Tag in memory with just the name set; the parent argument is not used here.
        Tag cat = new Tag();
        cat.setName(name);
        return cat;
    }

    @Override
    protected void postCreate(Tag newInstance) {
    }

    @Override
    protected void preRename(Tag t, String name) throws OperationException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    protected Tag postMove(Tag t) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean isValid(Tag parentElement, Tag currentElement, Tag newElement) {
        return true;
    }

}
