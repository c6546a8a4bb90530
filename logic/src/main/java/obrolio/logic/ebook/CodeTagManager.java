/*
 * Presents one branch of the shared tag tree, rooted at a predefined top-level tag, through the
 * ParentChildrenManager contract as a lazily created singleton. The private constructor scans
 * TagManager's top-level tags once to pick that root. After that, getTop and getChildren hand
 * every lookup straight to TagManager, so the tree seen here follows TagManager's data on each
 * call.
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
 * Singleton reached only through getInstance, since the constructor is private.
 */
public class CodeTagManager extends ParentChildrenManager<Tag> {

    private static CodeTagManager theInstance;
    private static final org.apache.log4j.Logger logger
            = org.apache.log4j.Logger.getLogger(CodeTagManager.class);
    private TagManager tagMgr = TagManager.getInstance();
    private Tag rootTag;
    protected List<Tag> allTags;

    /**
     * Synchronized lazy creation, so concurrent first calls build a single instance; the first
     * call runs the constructor, which asks TagManager for its top-level tags.
     */
    static public synchronized CodeTagManager getInstance() {
        if (theInstance == null) {
            theInstance = new CodeTagManager();
        }
        return theInstance;
    }

    private CodeTagManager() {
        super(Tag.class, "parent", null);
        // the root is the predefined top-level tag with external id 11
        for (Tag t : tagMgr.getTop()) {
            // Boolean.TRUE.equals treats a null predefined flag as false, and the break keeps the
            // first match; with no match, rootTag stays null.
            if (Boolean.TRUE.equals(t.getIsPredefined())
                    && t.getExtID().equals(TagManager.ROOT_PROGRAMMING_LANG)) {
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
        // The top level is the root's children, so the root tag itself never appears in this
        // manager's top list.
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
        // Builds an unsaved Tag carrying only the name; the parent argument is not applied here.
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
