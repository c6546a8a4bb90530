/*
 * Keeps the tag tree in memory through one shared manager and adds an index from each tag's extid
 * to the tag. init must run before getInstance. reload fills the index, moves the next user extid
 * past every stored one, and puts the two root tags first among the top-level tags. The pre and
 * post hooks overridden here assign extids, keep the index in step, and refuse duplicate sibling
 * names, moves that would loop the tree, deletes of predefined tags and deletes of tags still in
 * use.
 */
package obrolio.logic.mydoc.tag;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import obrolio.hibernate.common.OperationException;
import obrolio.hibernate.common.ParentChildrenManager;
import obrolio.logic.query.EntityQueryUtil;
import obrolio.model.Entity;
import obrolio.model.common.entity.Tag;
import obrolio.model.ebook.Discipline;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.SessionFactory;

public class TagManager extends ParentChildrenManager<Tag>
{
	private static TagManager theInstance;
	private static final Logger logger = Logger.getLogger(TagManager.class);
	
	/**
	 * Index from extid to tag. reload, postCreate, createPreDefined and postDelete keep it in step
	 * with the tag list.
	 */
	private Map<Integer,Tag> mapExtId = new HashMap<Integer,Tag>();
	private static final Tag[] EMPTY_TAGS = new Tag[0];
	
	/**
	 * Set by reload from the fixed extids below. It is null until then, or when no stored tag has
	 * that extid.
	 */
	public static Tag TAG_Ebook;
	public static Tag TAG_PL;
	public static Tag TAG_JAVA;
	
	/**
	 * Generated extids start here, so they stay clear of the fixed extids 1 to 24 given to
	 * predefined tags. nextId is static, so it is shared by every instance, including one made by
	 * reinit.
	 */
	public final static int EXT_ID_USER = 500;
	private static Integer nextId = EXT_ID_USER;
	
	private boolean creatingPredefined;
	
	public final static int ROOT_EBOOK = 1;
	public final static int ROOT_EBOOK_COMPUTER = 2;
	public final static int ROOT_EBOOK_LITERATURE = 3;
	public final static int ROOT_EBOOK_TECH = 4;
	public final static int ROOT_EBOOK_ART = 5;
	public final static int ROOT_EBOOK_SOCIAL = 6;
	public final static int ROOT_EBOOK_NATURE = 7;
	public final static int ROOT_EBOOK_DICT = 8;
	public final static int ROOT_EBOOK_HISTORY = 9;
	public final static int ROOT_EBOOK_PHILOSOPHY = 10;
	public final static int ROOT_PROGRAMMING_LANG = 11;
	public final static int PL_JAVA = 12;
	public final static int PL_C = 13;
	public final static int PL_CPP = 14;
	public final static int PL_CSHARP = 15;
	public final static int PL_OBJC = 16;
	public final static int PL_PYTHON = 17;
	public final static int PL_SHELL = 18;
	public final static int PL_HTML = 19;
	public final static int PL_JAVASCRIPT = 20;
	public final static int PL_SQL = 21;
	public final static int PL_PERL = 22;
	public final static int PL_PHP = 23;
	public final static int PL_RUBY = 24;
	
	public final static String KEY_ROOT_EBOOK = "ROOT_EBOOK";
	public final static String KEY_ROOT_PROGRAMMING_LANG = "ROOT_PROGRAMMING_LANG";
	
	/**
	 * Localized names of predefined tags, looked up by keys such as KEY_ROOT_EBOOK. The bundle is
	 * loaded once, for the default locale, when the class is loaded.
	 */
	private final static ResourceBundle rb = ResourceBundle.getBundle("properties.logic-mydoc-tags", Locale.getDefault()); 
	
	private TagManager(SessionFactory sf)
	{
		super(Tag.class, "parent", sf);
	}
	
	/**
	 * Unlike init, this replaces any existing instance without checking, and only code in this
	 * package can call it.
	 */
	static void reinit(SessionFactory factory)
	{
		theInstance = new TagManager(factory);
	}
	public static void init(SessionFactory factory)
	{
		//make sure only one can initializing...
		if (theInstance != null)
			throw new RuntimeException("TagManager.init() has been called");
		theInstance = new TagManager(factory);
	}
	public static synchronized TagManager getInstance()
	{
		if (theInstance == null)
			throw new RuntimeException("TagManager.init() should be called first");
		return theInstance;
	}
	
	/**
	 * ResourceBundle throws MissingResourceException when the key is absent.
	 */
	public static String getPredefinedLocalizedName(String key)
	{
		return rb.getString(key);
	}
	
	//load the tags from db to memory.
	@Override
	synchronized public void reload()
	{
		super.reload();

		// Example: if the stored extids are 1 to 24 and 520, nextId ends at 521. If all of them
		// are below 500, it stays at 500.
		for (Entity entity : listAll)
		{
			Tag tag = (Tag)entity;
			Integer extid = (Integer)tag.getPropertyValue("extid");
			mapExtId.put(extid,tag);
			if (extid >= nextId)
				nextId = extid+1;
		}
		
		TAG_Ebook = getTagFromExtId(ROOT_EBOOK);
		TAG_PL = getTagFromExtId(ROOT_PROGRAMMING_LANG);
		TAG_JAVA = getTagFromExtId(PL_JAVA);
		
		//move the root tags to the front of the top list
		for (Iterator<Tag> it = listTop.iterator(); it.hasNext();)
		{
			Tag t = it.next();
			if (TAG_Ebook != null && t.getId().equals(TAG_Ebook.getId()))
			{
				it.remove();
				continue;
			}// if
			if (TAG_PL != null && t.getId().equals(TAG_PL.getId()))
			{
				it.remove();
				continue;
			}// if
		}//for
		
		if(TAG_PL != null)
			listTop.add(0, TAG_PL);
		// Inserted after PL, so Ebook ends up at index 0 and PL at index 1.
		if(TAG_Ebook!=null)
			listTop.add(0, TAG_Ebook);
	}
	
	private boolean isTagInList(Tag tag)
	{
		for (Entity entity : listAll)
		{
			Tag oneTag = (Tag)entity;
			if (oneTag.getId().equals(tag.getId()))
				return true;
		}//for
		return false;
	}
	
	public Discipline getDiscipline(Tag t)
	{
		// Only the ebook discipline tags, with extids 2 to 10, map to a discipline. The ebook root
		// itself and every other tag give null, and the dictionary tag maps to MISC.
		switch (t.getExtID() )
		{
		case ROOT_EBOOK_COMPUTER:
			return Discipline.COMPUTER;
		case ROOT_EBOOK_LITERATURE:
			return Discipline.LITERATURE;
		case ROOT_EBOOK_TECH:
			return Discipline.TECHNOLOGY;
		case ROOT_EBOOK_ART:
			return Discipline.ART;
		case ROOT_EBOOK_SOCIAL:
			return Discipline.SOCIAL;
		case ROOT_EBOOK_NATURE:
			return Discipline.NATURE;
		case ROOT_EBOOK_DICT:
			return Discipline.MISC;
		case ROOT_EBOOK_HISTORY:
			return Discipline.HISTORY;
		case ROOT_EBOOK_PHILOSOPHY:
			return Discipline.PHILOSIPHY;
		}//switch
		return null;
	}//getDiscipline
	
	//tips: 创建预定义的(不能删除)标签, key需要一次预先定义好
	public Tag createPreDefined(Tag parent, String name, int extId)
	{
		// Any failure is logged and the process exits, so callers get a tag back or the program
		// stops.
		try
		{
			// While this flag is set, preCreate leaves the extid unassigned, so the fixed extId
			// below is stored instead of consuming nextId. It is then persisted by a separate
			// update, and the tag is indexed under it in place of the null postCreate used.
			creatingPredefined=true;
			Tag t = create(parent, name);
			t.setIsPredefined(true);
			t.setPropertyValue("extid",extId);
			mapExtId.remove(null);
			mapExtId.put(extId, t);
			
			Session s = sf.openSession();
			s.beginTransaction();
			try	{
				s.update(t);
				s.getTransaction().commit();
			}finally{
				creatingPredefined = false; //TODO: not in mutex here
				s.close();
			}//try
			return t;
		
		} catch (Exception ex){
			logger.error(ex);
			System.exit(-1); //there should be something wrong, force exit here.
		}//try
		return null;
	}//createPreDefined

	
	/**
	 * Walks the parent links up to the root and prefixes each name with a slash, so a tag Java
	 * under Programming gives Programming/Java. The update attaches the tag to a fresh session so
	 * its parents can be read. On error, the part built so far is returned.
	 */
	public String getFullName(Tag tag)
	{
		String ret = tag.getName();
		Session s = sf.openSession();
		try
		{
			s.update(tag);
			for (tag = tag.getParentTag(); tag!=null; tag = tag.getParentTag())
				ret = tag.getName()+"/"+ret;
		}catch(Exception ex){
			logger.error("",ex);
		}finally{
			s.close();
		}//try
		return ret;
	}//getFullName
	
	synchronized public int getSize()
	{
		return listAll.size();
	}
	
	synchronized public boolean isTagUsed(Tag tag)
	{
		return true;
	}
	
	synchronized public Tag getTagFromExtId(Integer id)
	{
		return mapExtId.get(id);
	}

	@Override
	protected Tag postDelete(Tag t)
	{
		// Drops the index entry so getTagFromExtId no longer finds the deleted tag.
		mapExtId.remove(t.getPropertyValue("extid"));
		return t;
	}
	
	@Override
	protected Tag preCreate(String name, Tag parent)
	{
		Tag newTag = new Tag();
		newTag.setName(name);
		newTag.setParentTag(parent);
		// User tags take the next sequential extid: with nextId at 500, the first new tag gets 500
		// and the next gets 501.
		if (!creatingPredefined)
		{
			newTag.setPropertyValue("extid", nextId);
			nextId++;
		}
		return newTag;
	}
	
	@Override
	protected void postCreate(Tag newInstance)
	{
		// A create the database refused passes null, and nothing is indexed.
		if (newInstance != null)
			mapExtId.put(newInstance.getExtID(), newInstance);
	}

	@Override
	protected void preRename(Tag t, String name)
			throws OperationException
	{
		// Checked before the name is set, so a refused name never reaches the tag.
		Tag probe = new Tag();
		probe.setName(name);
		if (!isValid(t.getParentTag(), t, probe))
			throw new OperationException("Element name " + name + " exists ");
		t.setName(name);
	}

	@Override
	protected void preMove(Tag t, Tag newParent) throws OperationException
	{
		// A tag cannot go under itself or one of its own sub-tags, which would loop the tree.
		for (Tag p = newParent; p != null; p = p.getParentTag())
			if (p.getId().equals(t.getId()))
				throw new OperationException("Tag " + t + " cannot be moved under itself or its sub-tags");
	}

	@Override
	protected Tag postMove(Tag t)
	{
		return t;
	}

	/**
	 * Looks for name clashes among the children of parentElement, or among the top-level tags when
	 * it is null, using an exact, case-sensitive match. currentElement is skipped so a tag can
	 * keep its own name; pass null when creating a tag.
	 */
	@Override
	public boolean isValid(Tag parentElement, Tag currentElement,
			Tag newElement)
	{
		String name = newElement.getName();
		Tag[] childTags;
		
		if (parentElement == null)
			childTags = listTop.toArray(EMPTY_TAGS);
		else
			childTags = getChildren(parentElement);
				
		for (Tag child: childTags)
		{
			if (currentElement == null || !currentElement.getId().equals(child.getId()))
				if (child.getName().equals(name))
					return false;
		}
		return true;
	}

	@Override
	protected void preDelete(Tag t) throws OperationException
	{
		// Predefined tags are refused first. After that, the delete is refused if any Doc, Note,
		// Ebook or Code still carries the tag, and the message names the first class found.
		if (Boolean.TRUE.equals(t.getIsPredefined()))
			throw new OperationException("Cannot delete pre-defined tag");
		
		Class<? extends Entity> cls = EntityQueryUtil.hasTaggedEntity(t, sf.openSession());
		if (cls != null)
			throw new OperationException("At least one"+cls.getSimpleName()+" has the tag ["+t.toString()+"]");
	}
	
}
