/*
 * Converts tag lists to and from a semicolon-separated text form, and resolves parsed numbers to
 * tags through the TagManager extid index.
 */
package obrolio.logic.mydoc.tag;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import obrolio.model.common.entity.Tag;

public class TagUtils
{
	//format: name(id);name(id);...
	public static String toShortStringForm(List<Tag> tags)
	{
		if(tags == null || tags.isEmpty())
			return "";
		
		StringBuilder builder = new StringBuilder("");
		
		for(Tag tag : tags)
		{
			if(tag == null)
				continue;
			builder.append(tag.getPropertyValue("name")).append("(").append(tag.getId()).append(");");
		}
		return builder.toString();		
	}
	
	public static List<Tag> toTagList(String tagShortForm)
	{
		List<Tag> tagList = new ArrayList<Tag>();
		
		if(tagShortForm == null || tagShortForm.isEmpty())
			return tagList;
		
		String[] tagStrArray = tagShortForm.split(";");
		
		// The greedy .+ takes everything before the last number in parentheses, so Foo(1)(12)
		// yields 12. Because find is used, a segment with trailing text still matches.
		Pattern pattern = Pattern.compile(".+\\((\\d+)\\)");
		for (String tagStr : tagStrArray)
		{
			Matcher matcher = pattern.matcher(tagStr);
			if (matcher.find())
			{
				String tagId = matcher.group(1);
				Integer extid;
				try
				{
					extid = Integer.valueOf(tagId);
				} catch (NumberFormatException e)
				{
					continue;
				}// try
				// TagManager must be initialised first. Numbers beyond int range, and extids with
				// no tag, are dropped silently.
				Tag tag = TagManager.getInstance().getTagFromExtId(extid);
				if (tag != null)
					tagList.add(tag);
			}// if
		}// for
		return tagList;
	}

}
