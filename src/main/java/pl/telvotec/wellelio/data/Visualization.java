/*
 * Builds an in-memory model of a product visualization from an XmlPullParser that is positioned on
 * the visualization's start tag. The outer constructor walks that element, passing each group
 * element to Group, which passes each product or vproduct element to Product, which collects image
 * URLs and colors. Each nested constructor consumes its own subtree up to its matching end tag, so
 * the caller carries on from there. Text of hint elements is stored under their "before"
 * attribute. After parsing, callers look up products by group name or preview URL, or resolve an
 * image URL for display parameters with fallbacks.
 */
package pl.telvotec.wellelio.data;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Visualization implements Serializable {

	private static final long serialVersionUID = -8895807119907499349L;
	public class Group implements Serializable {
		private static final long serialVersionUID = -8895817119907499349L;
		private String name;
		private int quantity;
		private ArrayList<Product> products;
		
		public ArrayList<Product> getProducts() {
			return products;
		}
		public String getName() {
			return name;
		}
		public int getQuantity() {
			return quantity;
		}
		
		/**
		 * Expects the parser on the group's START_TAG. The depth counter starts at 1 for that tag
		 * and reaches 0 on its matching END_TAG, so the parser is left on that end tag.
		 */
		public Group(XmlPullParser xpp) throws IOException, XmlPullParserException {
            this.name = xpp.getAttributeValue(null, "name");
            ArrayList<Product> list = new ArrayList<Product>();
            
            quantity = 0;
            
            int stack = 1;
            int eventType = xpp.next();
            while(stack != 0) {
                if(eventType == XmlPullParser.END_TAG) stack --;
                else if(eventType==XmlPullParser.START_TAG) {
                    stack++;
                    if(xpp.getName().equals("product") || xpp.getName().equals("vproduct")) {
                    	// Counts product and vproduct elements at any depth inside the group, not
                    	// just direct children.
                    	quantity++;
                        list.add(new Product(xpp));
                        // Product has already consumed its own END_TAG, which this loop will never
                        // see, so the increment made for its START_TAG is undone here.
                        stack--;
                    }
                }
                if (stack != 0)
                    eventType = xpp.next();
            }
            products = list;
		}
		
	}
	
	public class Product implements Serializable {
		
		private static final long serialVersionUID = -8895817119585199349L;
		/**
		 * Number of img elements read, including ones whose key duplicated an earlier one.
		 */
		int quantity = 0;
		private String name;
		private String previewUrl;
		private String previewMaskUrl;
		/**
		 * Maps the concatenated img attributes to the img url; getNewUrl and getOldUrl look URLs
		 * up in it.
		 */
		HashMap<String, String> paths; 
		private ArrayList<Color> colors;
		
		public Product(XmlPullParser xpp) throws IOException, XmlPullParserException {
			this.name = xpp.getAttributeValue(null, "name");
			previewUrl = xpp.getAttributeValue(null, "preview");
			previewMaskUrl = xpp.getAttributeValue(null, "mask");
			paths = new HashMap<String, String>();
			colors = new ArrayList<Color>();
	            
	        int stack = 1;
	        int eventType = xpp.next();
	        while(stack != 0) {
	        	if(eventType == XmlPullParser.END_TAG) stack --;
	        	else if(eventType==XmlPullParser.START_TAG) {
	        		stack++;
	                if(xpp.getName().equals("img")) {
	                	quantity++;
	                	// Key is q+light+pos+type, e.g. "high"+"room-top"+"front"+"image" gives
	                	// "highroom-topfrontimage"; an img without type gets a three-part key that
	                	// only getOldUrl can match. A missing q, light or pos concatenates as
	                	// "null". A repeated key overwrites the earlier url.
	                	String newPath = xpp.getAttributeValue(null, "q")+xpp.getAttributeValue(null, "light")+
	                			xpp.getAttributeValue(null, "pos")+(xpp.getAttributeValue(null, "type")==null?"":xpp.getAttributeValue(null, "type"));
	                	paths.put(newPath, xpp.getAttributeValue(null, "url"));
	                } else if(xpp.getName().equals("color")) {
	                	// val is read as hex, so "ff0000" becomes 16711680; text that is not hex
	                	// throws NumberFormatException out of the constructor and stops parsing.
	                	colors.add(new Color(xpp.getAttributeValue(null, "name"), parseToColor(xpp.getAttributeValue(null, "val"))));
	                }
	        	}
	            	
	        	if (stack != 0)
	        		eventType = xpp.next();
	        }
		}
		private int parseToColor(String value) {
			return Integer.parseInt(value, 16);
		}
		
		public String getName() {
			return name;
		}
		public HashMap<String, String> getPaths() {
			return paths;
		}
		/**
		 * Four-part keys (with type) are tried first; only when every one of them misses are
		 * three-part keys tried.
		 */
		public String getUrl(ProductVisualizationParams params) {
			// check new URL format
			String url = getNewUrl(params);
			if(url == null) 
			// check old URL format
				url = getOldUrl(params);
			return url;
		}
		/**
		 * Null parameters default to low, room-top, front and image. Fallback order is requested
		 * quality and light, then low quality, then room-top light, then both; orientation and
		 * type never fall back. E.g. quality "high", light "window" tries highwindowfrontimage,
		 * lowwindowfrontimage, highroom-topfrontimage, lowroom-topfrontimage, returning null if
		 * all miss.
		 */
		private String getNewUrl(ProductVisualizationParams params) {
			String quality, lightDirection, orientation, type;
			quality = params.quality == null ? "low" : params.quality;
			lightDirection = params.lightDirection == null ? "room-top" : params.lightDirection;
			orientation = params.orientation == null ? "front" : params.orientation;
			type = params.type == null ? "image" : params.type;
			String url = paths.get(quality+lightDirection+orientation+type);
			if(url != null) 
				return url;
			url =  paths.get("low"+lightDirection+orientation+type);
			if(url != null) 
				return url;
			url =  paths.get(quality+"room-top"+orientation+type);
			if(url != null) 
				return url;
			return paths.get("low"+"room-top"+orientation+type);
		}
		
		/**
		 * Same defaults and fallback order as getNewUrl, but keys omit the type part.
		 */
		private String getOldUrl(ProductVisualizationParams params) {
			String quality, lightDirection, orientation;
			quality = params.quality == null ? "low" : params.quality;
			lightDirection = params.lightDirection == null ? "room-top" : params.lightDirection;
			orientation = params.orientation == null ? "front" : params.orientation;
			String url = paths.get(quality+lightDirection+orientation);
			if(url != null) 
				return url;
			url =  paths.get("low"+lightDirection+orientation);
			if(url != null) 
				return url;
			url =  paths.get(quality+"room-top"+orientation);
			if(url != null) 
				return url;
			return paths.get("low"+"room-top"+orientation);
		}
		public String getPreviewUrl() {
			return previewUrl;
		}
		public String getPreviewMaskUrl() {
			return previewMaskUrl;
		}
		
		public ArrayList<Color> getColors() {
			return colors;
		}
	}
	
	public class Color implements Serializable {
		public String name;
		public int value;
		
		public Color(String name, int value) {
			this.name = name;
			this.value = value;
		}
	}
    
	String id;
	private List<Group> groups;
	
	private Map<String, String> hints;
	
    /**
     * Expects the parser on the visualization's START_TAG and leaves it on the matching END_TAG.
     */
    public Visualization(XmlPullParser xpp) throws IOException, XmlPullParserException {

    	this.id = xpp.getAttributeValue(null, "name");
        hints = new HashMap<String, String>();
        groups = new ArrayList<Visualization.Group>();

        int stack = 1;
        int eventType = xpp.next();
        // Set by a hint start tag and cleared by any other start tag, so only the next TEXT event
        // after a hint start tag is stored; stray text elsewhere is ignored.
        String beforeAction = null;
        while(stack != 0) {
            if(eventType == XmlPullParser.END_TAG) {
                stack --;
            }
            else if(eventType==XmlPullParser.START_TAG) {
                stack++;
                if(xpp.getName().equals("group")) {
                	groups.add(new Group(xpp));
                	// Group stops on its own END_TAG, so its START_TAG increment is undone as with
                	// products.
                	stack--;
                }
                else if(xpp.getName().equals("hint")) {
                	beforeAction = xpp.getAttributeValue(null, "before");
                } else
                	beforeAction = null;
                
            } else if(eventType == XmlPullParser.TEXT && beforeAction != null) {
            	String hint = xpp.getText();
            	hints.put(beforeAction, hint);
            	beforeAction = null;
            }
            if (stack != 0)
                eventType = xpp.next();
        }
    }
    
	/**
	 * Products come out in findList order, then group order; a name listed twice adds its products
	 * twice, and a name matching no group adds nothing.
	 */
	public ArrayList<Product> getProducts(ArrayList<String> findList) {
		ArrayList<Product> result = new ArrayList<Product>();

		for (String key : findList) {
			for (Group group: groups) {
				if (group.getName().equals(key)) {
					result.addAll(group.getProducts());
				}
			}
		}

		return result;

	}
	
    /**
     * Linear scan over every group; returns the first product whose preview URL matches, or null.
     */
    public Product getProductFromURL(String URL) {
    	
    	for (Group group: groups) {
    		Iterator<Product> iterator = group.getProducts().iterator();
    		while (iterator.hasNext()) {
    			Product product = iterator.next();
    			if (product.getPreviewUrl().equals(URL) ) {
    				return product;
    			}
    		}
    	}
    	
    	return null;
    }

	public String getId() {
		return id;
	}
	public List<Group> getGroups() {
		return groups;
	}
    public String getHintFor(String action) {
    	return hints.get(action);
    }
    
    /**
     * Replaces every ".png" occurrence, e.g. "chair.png" becomes "chair_mask.png".
     */
    private String parseToMaskUrl(String url) {
    	return url.replace(".png", "_mask.png");
    }
}
