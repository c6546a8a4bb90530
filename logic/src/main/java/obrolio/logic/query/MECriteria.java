/*
 * Collects search criteria and runs them against a Hibernate session, sending the results to an
 * AsyncListReceiver. Field criteria are kept per entity class, tag criteria in tagList, and at
 * most one full-text content query. A criterion added with ignoreClass false fixes the single
 * target class. Until then, criteria are filed for every allowed class. runCriteria resolves
 * tag-name criteria to tag ids, then queries each target class once per tag criterion, and closes
 * the session it is given.
 */
package obrolio.logic.query;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import obrolio.common.utils.CancelFlagHolder;
import obrolio.hibernate.AsyncListReceiver;
import obrolio.logic.mydoc.ConfigMydoc;
import obrolio.logic.mydoc.tag.TagManager;
import obrolio.model.Entity;
import obrolio.model.common.entity.Tag;
import obrolio.model.ebook.Ebook;
import obrolio.model.mydoc.Code;
import obrolio.model.mydoc.Doc;
import obrolio.model.mydoc.Note;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.search.FullTextQuery;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MECriteria {
    private static final Logger logger = LoggerFactory.getLogger(MECriteria.class);
    /**
     * Field criteria keyed by entity class; entries under Tag hold tag-name criteria that
     * runCriteria turns into tag ids.
     */
    private HashMap<Class<? extends Entity>, List<MECriterion>> map = new HashMap<Class<? extends Entity>, List<MECriterion>>();
    public final AsyncListReceiver receiver;
    /**
     * Stays null until a non-Tag criterion is added with ignoreClass false; while null, every
     * allowed class is queried.
     */
    private Class<? extends Entity> targetCls;
    private List<Class<? extends Entity>> potentialTargetList;
    /**
     * Set false just before the exception for a second, different target class.
     */
    private boolean isValid = true;    

    /**
     * Each entry drives one query pass over the target classes; an entry with a null id comes from
     * addNoneTagCriterion.
     */
    public List<METagCriterion> tagList = new LinkedList<METagCriterion>();
    /**
     * One list shared by all instances, returned for any class that has no criteria.
     */
    private static final List<MECriterion> EMPTY_LIST = new ArrayList<MECriterion>();
    /**
     * Only one content query is allowed; a second attempt throws ParseException.
     */
    private String contentQuery;
    
    public static final String CONTENT = "contents";
    public static final String TYPE = "classtype";
    public static final String ID = "id";
    public static final String MEMBER_TAGS = "tags";

    public static final String MEMBER_FAVOURITE = "is_favourite";
    public static final String MEMBER_EBOOK_DESCRIPTION = "description";
    public static final String MEMBER_NOTE_TITLE = "title";
    public static final String MEMBER_DOC_TITLE = "title";
    public static final String MEMBER_CODE_TITLE = "title";
    public static final String MEMBER_HBCOLLECTION_TARGET = "targetEntity";
    public static final String MEMBER_TAG_NAME = "name";
    
    @SuppressWarnings("unchecked")
    public MECriteria(AsyncListReceiver r, Class<? extends Entity>... allowedClasses) {
        receiver = r;
        potentialTargetList = new ArrayList<Class<? extends Entity>>();
        for (Class<? extends Entity> cls : allowedClasses) {
            potentialTargetList.add(cls);
        }
    }

    /**
     * The copy's allowed classes are only Tag, and targetCls is not copied. The tag entries and
     * the per-class list objects are shared, so criteria added later to an existing class list
     * show up in both instances.
     */
    public MECriteria dup(AsyncListReceiver r) {
        MECriteria newCriteria = new MECriteria(r, Tag.class);
        newCriteria.contentQuery = contentQuery;
        newCriteria.isValid = isValid;
        for (METagCriterion c : tagList) {
            newCriteria.tagList.add(c);
        }
        for (Map.Entry<Class<? extends Entity>, List<MECriterion>> entry : map.entrySet()) {
            newCriteria.map.put(entry.getKey(), entry.getValue());
        }
        return newCriteria;
    }
    
    public boolean isValid() {
        return isValid;
    }

    public Class<? extends Entity> getTargetClass() {
        return targetCls;
    }

    /**
     * Once the target is fixed, only that class gets a criterion on its default field. Otherwise
     * each allowed class gets one with ignoreClass true, so the target stays unset and nothing
     * throws.
     */
    public void addDefaultCriteronForAll(String value) throws ParseException {
        if (targetCls != null) {
            addCriterionList(constructDefault(targetCls, value), false);
        } else {
            for (Class<? extends Entity> cls : potentialTargetList) {
                addCriterionList(constructDefault(cls, value), true);
            }
        }
    }
    
    /**
     * contentQuery is set only after the criteria are filed, so it is still null if the add
     * throws.
     */
    public void addContentCriteronForAll(String value) throws ParseException {
        if(contentQuery != null) {
            throw new ParseException("Multiple content", 0);
        }
        if (targetCls != null) {
            MECriterion c = new MECriterion(targetCls, CONTENT, value);
            addCriterionList(c, false);
        } else {
            for (Class<? extends Entity> cls : potentialTargetList) {
                MECriterion c = new MECriterion(cls, CONTENT, value);
                addCriterionList(c, true);
            }
        }
        contentQuery = value;
    }
    
    /**
     * Binds the target to cls. It throws if a different target is already fixed or a content query
     * already exists.
     */
    public void addContentCriteronForAll(Class<? extends Entity> cls, String value) throws ParseException{
        if(contentQuery != null) {
            throw new ParseException("Multiple content", 0);
        }
        if (targetCls != null && !targetCls.equals(cls)) {
            throw new ParseException("Multiple target classes", 0);
        }
        MECriterion c = new MECriterion(cls, CONTENT, value);
        addCriterionList(c, false);
        contentQuery = value;
    }
    
    /**
     * Never returns null: a class without criteria gets the shared empty list.
     */
    public List<MECriterion> getCriterionList(Class<? extends Entity> cls) {
        List<MECriterion> ret = map.get(cls);
        if (ret == null) {
            return EMPTY_LIST;
        } else {
            return ret;
        }
    }
    
    public String getContentQuery() {
        return contentQuery;
    }

    /**
     * The value is the Integer 1.
     */
    @SuppressWarnings("unchecked")
    public void addFavouriteCriterionForAll() {
        // Runs for every allowed class even when a target is fixed. With ignoreClass true,
        // addCriterionList cannot throw, which is why the catch is empty.
        for (Class<? extends Entity> cls : potentialTargetList) {
            MECriterion c = new MECriterion(cls);
            c.setField(MEMBER_FAVOURITE);
            c.setValue(1);
            try {
                addCriterionList(c, true);
            } catch (ParseException e) {
            }
        }
    }
    
    /**
     * Passes ignoreClass false, so a non-Tag class becomes the target or causes a "Multiple
     * targets" exception.
     */
    public void addCriterion(Class<? extends Entity> targetClass, String fieldName, String Value, boolean isNegate) throws ParseException {
        MECriterion criterion = new MECriterion(targetClass);
        criterion.setField(fieldName);
        criterion.setValue(Value);
        criterion.setIsNegate(isNegate);
        addCriterionList(criterion, false);
    }
    
    /**
     * With ignoreClass true, or for Tag, the criterion is only filed under its class. Otherwise it
     * fixes the target and prunes other classes. Example: Note and Doc criteria are added for all
     * classes, then one for Doc arrives; the Note list is removed and Doc and Tag remain.
     */
    public void addCriterionList(MECriterion criterion, boolean ignoreClass) throws ParseException {
        Class<? extends Entity> cls = criterion.getEntityClass();
        if (!ignoreClass && cls != Tag.class) {
            if(targetCls != null && targetCls != cls) {
                isValid = false;
                throw new ParseException("Multiple targets", 0);
            }
            targetCls = cls;
        
            // Keep only criteria for the chosen target class and for tags
            Iterator<Class<? extends Entity>> it = map.keySet().iterator();
            while (it.hasNext()) {
                Class<? extends Entity> c = it.next();
                if (!c.equals(cls) && !c.equals(Tag.class)) {
                    it.remove();
                }
            }
        }
        // Lists are created lazily, so map holds only classes that received at least one
        // criterion.
        List<MECriterion> criterionList = map.get(cls);
        if (criterionList == null) {
            criterionList = new ArrayList<MECriterion>();
            map.put(cls, criterionList);
        }
        criterionList.add(criterion);
    }
    
    /**
     * With recursive true, children are added depth-first after their parent, with no duplicate
     * check, so a tag reached twice yields two passes.
     */
    public void addTagCriterion(Tag tag, boolean recursive) {
        METagCriterion c = new METagCriterion(tag.getId());
        tagList.add(c);
        if (recursive) {
            TagManager mgr = TagManager.getInstance();
            Tag[] children = mgr.getChildren(tag);
            for (Tag child : children) {
                addTagCriterion(child, true);
            }
        }
    }
    
    public void addNoneTagCriterion() {
        METagCriterion c = new METagCriterion(null);
        tagList.add(c);
    }
    
    /**
     * The receiver gets beginLoading first. endLoading is reached only when every tag pass
     * finishes or when tag-name criteria match no tag. The session is closed in every case.
     */
    public void runCriteria(AsyncListReceiver target, Session s, CancelFlagHolder cancelFlag) {
        receiver.beginLoading();
        if (!getCriterionList(Tag.class).isEmpty()) {
            // Turn tag name criteria into criteria for every tag whose name contains all of them
            TagManager tm = TagManager.getInstance();
            // A tag matches only if its name contains every tag-name criterion, ignoring case:
            // "ja" and "va" match "Java" and "JavaScript" but not "Jakarta"; a negated criterion
            // matches names that do not contain it. Matches are added after tags already listed.
            Tag[] ret = tm.getAll();
            for (Tag t : ret) {
                boolean matched = true;
                for (MECriterion tagC : map.get(Tag.class)) {
                    String lowerCaseOfTagC = ((String)tagC.getValue()).toLowerCase();
                    if (t.getName().toLowerCase().contains(lowerCaseOfTagC) == tagC.isNegate()) {
                        matched = false;
                        break;
                    }
                }
                if(matched)
                    tagList.add(new METagCriterion(t.getId()));
            }
            // Tag-name criteria matched nothing and no tag was added earlier, so the search ends
            // with nothing appended.
            if(tagList.isEmpty()) {
                receiver.endLoading();
                return;
            }
        }
        
        List<Class<? extends Entity>> targetClsList = new ArrayList<Class<? extends Entity>>();
        if(targetCls != null) {
            targetClsList.add(targetCls);
        } else {
            targetClsList.addAll(potentialTargetList);
        }
        
        try {
            METagCriterion tc = null;
            int idx = 0;
            // With no tag criteria, tc stays null and the loop below makes exactly one pass.
            if (!tagList.isEmpty()) {
                tc = tagList.get(0);
            }
            // One pass per tag criterion, each querying every target class. For example, 2 tag
            // criteria and 3 classes give 6 queries, each result list appended separately.
            outer: while (true) {
                for (Class<? extends Entity> cls : targetClsList) {
                    Criteria cri = EntityQueryUtil.generateCriteria(s, cls, getCriterionList(cls), tc);
                    List <Entity> result = new ArrayList<Entity>();
                    // With a content query and indexing on, Code is skipped and the criteria are
                    // wrapped in a full-text query. If the wrap returns null, plain criteria are
                    // used. With a content query, indexing off and no criteria, an empty list is
                    // appended.
                    if(contentQuery != null && ConfigMydoc.getInstance().getIndexEnabled()) {
                        if(cls.equals(Code.class))
                            continue;
                        FullTextQuery q = EntityQueryUtil.wrapCriteria(s, cri, cls, contentQuery);
                        if(q != null) {
                            result = q.list();
                        } else {
                            if(cri != null)
                                result = cri.list();
                        }
                    } else if (cri != null) {
                        result = cri.list();
                    } else if (contentQuery == null) {
                        // no tag or field criterion: every entity of the class
                        result = s.createCriteria(cls).list();
                    }
                    receiver.appendList(result);
                    // Cancellation is checked after each class query and exits without endLoading.
                    if(cancelFlag.get()) {
                        break outer;
                    }
                }
                // Incrementing before the size check ends the single pass when tagList is empty (1
                // >= 0).
                if((++ idx) >= tagList.size()) {
                    receiver.endLoading();
                    break;
                }
                tc = tagList.get(idx);
            }
        } catch (Exception ex) {
            // Any failure stops the remaining passes; it is logged only, and endLoading is not
            // called.
            logger.error("", ex);
        } finally {
            // The session is owned here once passed in; callers must not reuse it.
            s.close();
        }
    }
    
    
    private static MECriterion constructDefault(Class<? extends Entity> cls, String value) {
        MECriterion c = new MECriterion(cls);
        c.setField(getDefaultFieldFor(cls));
        c.setValue(value);
        return c;
    }

    /**
     * Classes not listed get an empty field name.
     */
    public static String getDefaultFieldFor(Class<? extends Entity> cls) {
        if(cls == Ebook.class)
            return MEMBER_EBOOK_DESCRIPTION;
        if(cls == Note.class)
            return MEMBER_NOTE_TITLE;
        if(cls == Doc.class)
            return MEMBER_DOC_TITLE;
        if(cls == Code.class)
            return MEMBER_CODE_TITLE;
        if(cls == Tag.class)
            return MEMBER_TAG_NAME;
        return "";
    }

}
