/*
 * Builds a category tree from XML. The constructor reads the current category or product element
 * and recursively builds a child for each nested category or product element. It also sums how
 * many products lie beneath each node. Instances are Serializable so the tree can be stored with
 * the rest of the market data.
 */
package pl.telvotec.wellelio.data;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Category implements Serializable
{
	private static final long serialVersionUID = -2797834917874706068L;
	
	private String id;
	private String name;
	private boolean product;
	private int count;
	private List<Category> subcategories;
	
	public String getName(){ return name; }
	public String getId(){ return id; }
	public int getCount(){ return count; }
	public boolean isProduct(){ return product; }
	public List<Category> getSubcategories(){ return subcategories; }
	
	public Category(){}
	
	/**
	 * Expects the parser on a category or product start tag. It returns with the parser on that
	 * element's matching end tag, so the caller's next() continues after it.
	 */
	public Category(XmlPullParser xpp) throws IOException, XmlPullParserException
	{
		id = xpp.getAttributeValue(null, "id");
		name = xpp.getAttributeValue(null, "name");
		// Products count as leaves: a parent adds 1 for each product child and a category child's
		// own count. For example, two products plus a subcategory holding three give 5.
		product = xpp.getName().equals("product");
		ArrayList<Category> list = new ArrayList<Category>();
		
		// Depth counter that starts at 1 for the element being read and reaches 0 on that
		// element's own end tag.
		int stack = 1;
		int eventType = xpp.next();
		count = 0;
		
		while (stack != 0)
		{
			if (eventType == XmlPullParser.END_TAG)
			{
				--stack;
			}
			else if (eventType == XmlPullParser.START_TAG)
			{
				++stack;
				
				if (xpp.getName().equals("category") || xpp.getName().equals("product")) 
				{
					Category c = new Category(xpp);
					list.add(c);
					count+= c.isProduct() ? 1: c.getCount();
					// The child constructor already consumed its end tag, so the increment above
					// is undone here instead of waiting for an END_TAG event.
					--stack;
				}
			}
			
			// No next() is called once depth is 0, which leaves the parser on this element's end
			// tag as the nested-call contract requires.
			if (stack != 0)
				eventType = xpp.next();
		}
		
		subcategories = list;
	}
}
