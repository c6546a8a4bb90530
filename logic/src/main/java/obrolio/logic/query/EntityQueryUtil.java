package obrolio.logic.query;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import obrolio.common.utils.CancelFlagHolder;
import obrolio.hibernate.AsyncListReceiver;
import obrolio.model.Entity;
import obrolio.model.common.entity.Tag;
import obrolio.model.ebook.Ebook;
import obrolio.model.mydoc.Code;
import obrolio.model.mydoc.Doc;
import obrolio.model.mydoc.Note;

import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.Query;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Restrictions;
import org.hibernate.search.FullTextQuery;
import org.hibernate.search.FullTextSession;
import org.hibernate.search.Search;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EntityQueryUtil
{
	private static final Logger logger = LoggerFactory.getLogger(EntityQueryUtil.class);

    public static final String FIELD_CONTENT = "_content";

    /**
     * Parse a comma separated string to get criteria of search
     * 
     * *Format*
     * [cmd[,cmd]...]
     * 
     * 1. Key phrase for all database items
     * #expression#
     * Example: #test phrase1#
     * 
     * 2. Criterion for a database item
     * [-]x[.field]:value
     * x - b(ebook), c(code), d(doc), n(note), t(tag)
     * field - field of the item; if omitted, the default field of the item is used
     * value - plain value, 'quoted value' or #key phrase#
     * '-' - the criterion is negated (for t, tags whose name does not contain the value)
     * Example: b.title:test1, d:'test phrase', b:#test phrase1#
     * 
     * 3. Any other text is a default criterion for all database items
     * 
     * @param input
     * @param criteria
     * @return true if parsed successfully.
     */
    public static boolean parseInput(String input, MECriteria criteria)
    {
    	// Segments are split on every comma, so a value cannot contain one, even when quoted.
    	String[] strs = input.split(",");
    	if (strs.length == 0)
    		;
    	for (String seg:strs)
    	{
    		seg = seg.trim();
    		// A key phrase needs at least two characters between the '#' marks: "#ab#" is
    		// accepted, "#a#" is rejected.
    		if (seg.length() > 0 && seg.charAt(0) == '#') //key-phrase for ALL
    		{
    			if (seg.length() <= 1 || seg.charAt(seg.length()-1) != '#')
    				return false;
    			String value = seg.substring(1, seg.length()-1);
    			if (value.length() < 2)
    				return false;
    			try {
    				criteria.addContentCriteronForAll(value);
    			} catch (ParseException e) {
    				return false;
    			}
    		}//if key-phrase for all
    		else
    		{
    			// The appended space keeps a trailing ':' as a second element. "b:" becomes "b"
    			// and " ", and the value then fails the length check instead of being read as
    			// default text. Only the text up to the next ':' is used as the value.
    			String[] pair = (seg+" ").split(":");
    			if (pair.length == 0)
    				return false;
    			if (pair.length == 1) //default
    			{
    				String content = pair[0].trim();
    				if (content.length() < 2)
    					return false;
    				try {
    					criteria.addDefaultCriteronForAll(pair[0].trim());
    				} catch (ParseException e) {
    					return false;
    				}
    			}//if default
    			else //pair.length > 1
    			{
    				String left = pair[0];
    				String right = pair[1];
    				boolean isNegate = false;
    				
    				left = left.trim();
    				if (left.length() == 0)
    					return false;
    				if (left.charAt(0) == '-') //negate
    				{
    					isNegate = true;
    					left = left.substring(1);
    				}
    				if (left.length() == 0)
    					return false;
    				
    				Class<? extends Entity> targetClass = null;
    				
    				// Only the first character selects the class, so "bx:v" also targets Ebook,
    				// using its default field.
    				switch (left.charAt(0))
    				{
    				case 'b':
    					targetClass = Ebook.class;
    					break;
    				case 'c':
    					targetClass = Code.class;
    					break;
    				case 'd':
    					targetClass = Doc.class;
    					break;
    				case 'n':
    					targetClass = Note.class;
    					break;
    				case 't':
    					targetClass = Tag.class;
    					break;
    				default:
    					return false; //not a field
    				}//switch
    				String fieldName;
    				if (left.length() > 1 && left.charAt(1) == '.')
    				{
    					fieldName = left.substring(2);
    				}//if b.abcd
    				else
    					fieldName = MECriteria.getDefaultFieldFor(targetClass);
    				right = right.trim();
    				// Values shorter than two characters are rejected. "''" passes here and
    				// becomes an empty value after unquoting.
    				if (right.length() < 2)
    					return false;
    				if (right.charAt(0) == '#')
    				{
    					if (right.length() <= 1 || right.charAt(right.length()-1) != '#')
    						return false;
    	    			String value = right.substring(1, right.length()-1);
    	    			if (value.length() < 2)
    	    				return false;
    	    			try {
    	    				criteria.addContentCriteronForAll(targetClass, value);
    	    			} catch (ParseException e) {
    	    				return false;
    	    			}//try
    				}//if key-phrase
    				else
    				{
    					if (right.charAt(0) == '\'')
    					{
    						if (right.length() == 1)
    							return false;
    						if (right.charAt(right.length()-1) != '\'')
    							return false;
    						right = right.substring(1, right.length()-1);
    					}//if in single-quote
    	    			try {
    	    				criteria.addCriterion(targetClass, fieldName, right, isNegate);
    	    			} catch (ParseException e) {
    	    				return false;
    	    			}//try
    				}//if
    			}//if internal
    		}//if not a key-phase
    	}//for
		return true;
    }//parseInput
        
    //returns the class of the first entity found with the tag, or null if none
    public static Class<? extends Entity> hasTaggedEntity(Tag tag, Session s)
    {
    	final List<Class<? extends Entity>> retHolder = new ArrayList<Class<? extends Entity>>();
    	final CancelFlagHolder cancelFlag = new CancelFlagHolder();
    	// The receiver records the class of the first non-empty batch and sets the cancel flag so
    	// the search stops early. An empty retHolder means no tagged entity was found.
    	AsyncListReceiver dummy = new AsyncListReceiver(){

			@Override
			public void beginLoading()
			{
			}

			@Override
			public void endLoading()
			{
			}

			@Override
			public void appendList(List<Entity> lst)
			{
				if (!lst.isEmpty())
				{
					retHolder.add(lst.get(0).getClass());
					cancelFlag.setCancelled();
				}// if
			}};
		
    	MECriteria c = new MECriteria(dummy, Doc.class,Note.class,Ebook.class,Code.class);
    	c.addTagCriterion(tag, false);
    	c.runCriteria(dummy, s, cancelFlag);
    	if (retHolder.isEmpty())
    		return null;
    	else
    		return retHolder.get(0);
    }//hasTaggedEntity
    
    public static FullTextQuery wrapCriteria(Session s, Criteria criteria,
			Class<? extends Entity> targetCls, String contentQuery)
    {
    	FullTextSession fullTextSession = Search.getFullTextSession(s);
    	QueryParser parser = new QueryParser("contents",fullTextSession.getSearchFactory().getAnalyzer(targetCls));
    	
    	Query luceneQuery = null;
    	try
		{
			// The bracketed user query is ANDed with classtype equal to the simple class name. It is
			// parsed with that class's analyzer and "contents" as the default field, and null is
			// returned if parsing fails.
			luceneQuery = parser.parse(String.format("(%s) AND %s:%s", contentQuery, "classtype", targetCls.getSimpleName()));
		} catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
    	FullTextQuery fullTextQuery = fullTextSession.createFullTextQuery(luceneQuery);
    	if (criteria != null)
    		fullTextQuery.setCriteriaQuery(criteria);
		
		return fullTextQuery;
    }//wrapCriteria
    
    
    public static Criteria generateCriteria(
			Session s,
			Class<? extends Entity> targetCls,
			final List<MECriterion> clsCriterion,
			final METagCriterion tagCriterion)
    {
    	Criteria ret = null;
		// Joining through tags can repeat a root row, so results are made distinct.
		Criteria criteria = s.createCriteria(targetCls).setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
		if (tagCriterion != null)
		{
			// A null tagId selects entities that have no tags at all.
			if (tagCriterion.tagId != null)
			{
				Criteria subCrit = criteria.createCriteria("tags");
				subCrit = subCrit.createCriteria("targetEntity");
				subCrit.add(Restrictions.eq("id", tagCriterion.tagId));
				ret = criteria;
			} else
				ret = criteria.add(Restrictions.isNull("tags"));
		}// if
		
		for (MECriterion c:clsCriterion)
			if (c.getField() == null || c.getField().equals("contents"))
				;
			else if (c.isString())
			{
				if (c.isExactMatch())
					ret = criteria.add(negate(c, Restrictions.like(c.getField(), (String)c.getValue(), MatchMode.ANYWHERE)));
				else
					ret = criteria.add(negate(c, Restrictions.ilike(c.getField(), (String)c.getValue(), MatchMode.ANYWHERE)));
			}//if
			else
				ret = criteria.add(negate(c, Restrictions.eq(c.getField(), c.getValue())));
		
		// Null when neither a tag criterion nor a field criterion was added.
		return ret;				
    }

    private static Criterion negate(MECriterion c, Criterion r)
    {
    	return c.isNegate() ? Restrictions.not(r) : r;
    }
}
