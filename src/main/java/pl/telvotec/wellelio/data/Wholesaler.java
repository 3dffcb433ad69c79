/*
 * Builds a wholesaler or office record from an XmlPullParser positioned on its start tag. It reads
 * the id attribute and the text of name, address, city, lon and lat child elements. Detail and
 * usertype children go to nested types that each consume their own subtree. The position is
 * exposed as an Android Location, as a GeoPoint in microdegrees, and as a map overlay item that
 * keeps a reference back to the wholesaler.
 */
package pl.telvotec.wellelio.data;

import android.location.Location;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Wholesaler implements Serializable {

	private static final long serialVersionUID = 7134912573993086494L;

	private String name, address, city, id;
	private double lon, lat;
	
	private boolean office;
	
	private List<String> searchTags;
	/**
	 * The no-argument constructor leaves details and usertypes null; only the parsing constructor
	 * creates the lists.
	 */
	private List<WholesalerDetail> details;
	private List<WholesalerUsertype> usertypes;
	
	public String getId() {
		return id;
	}
	
	public String getName() {
		return name;
	}
    
    public Location getCoordinate() {
        Location coordinate = new Location("");
        coordinate.setLongitude(this.lon);
        coordinate.setLatitude(this.lat);
        
        return coordinate;
    }
	
	public String getAddress() {
		return address;
	}
	
	public String getCity() {
		return city;
	}
	
	public double getLatitude() {
		return lat;
	}
	
	public double getLongitude() {
		return lon;
	}
	
	public List<String> getSearchTags() {
		return searchTags;
	}
	
	public List<WholesalerDetail> getDetails() {
		return details;
	}
	
	public List<WholesalerUsertype> getUsertypes() {
		return usertypes;
	}
	
	public boolean isOffice() {
		return office;
	}
	
	/**
	 * Converts degrees to integer microdegrees, truncating toward zero: latitude 52.2297 becomes
	 * 52229700.
	 */
	public GeoPoint getGeoPoint() {
		return new GeoPoint((int) (getLatitude() * 1000000), (int) (getLongitude() * 1000000));
	}
	
	public WholesalerOverlayItem getOverlayItem() {
		return new WholesalerOverlayItem(this);
	}
	
	public Wholesaler() {
		
	}
	
    /**
     * Searches all descendants of parent, not just direct children, and returns the text content
     * of the first match, or null when there is none.
     */
    public String getFirstElementBody(Element parent, String elementName) {
    	NodeList retNodes = parent.getElementsByTagName(elementName);
        return (retNodes!=null && retNodes.getLength() > 0) ? retNodes.item(0).getTextContent() : null;
    }
	
	public Wholesaler(XmlPullParser xpp) throws IOException, XmlPullParserException {
		this.id = xpp.getAttributeValue(null, "id");
		// The element's tag name decides the flag, so the same parser handles office and
		// non-office entries.
		this.office = xpp.getName().equals("office");
		
		details = new ArrayList<WholesalerDetail>();
		usertypes = new ArrayList<WholesalerUsertype>();
        
        // Name of the last plain child start tag; the next TEXT event is routed by it and then
        // clears it, so only the first text chunk after a tag is used.
        String last = null;
        int stack = 1;
        int eventType = xpp.next();
        while(stack != 0) {
            if(eventType == XmlPullParser.END_TAG) {
                stack --;
            }
            else if(eventType==XmlPullParser.START_TAG) {
                stack++;
                if (xpp.getName().equals("detail")) {
                	details.add(new WholesalerDetail(xpp));
                	// Detail and usertype constructors stop on their own END_TAG, so the increment
                	// for their START_TAG is reversed here.
                	stack--;
                } else if (xpp.getName().equals("usertype")) {
                	usertypes.add(new WholesalerUsertype(xpp));
                	stack--;
                } else {
                	last = xpp.getName();
                }
            } else if(eventType==XmlPullParser.TEXT && last != null) {
        		if (last.equals("name")) {
        			this.name = xpp.getText();
        		} else if (last.equals("address")) {
        			this.address = xpp.getText();
        		} else if (last.equals("city")) {
        			this.city = xpp.getText();
        		} else if (last.equals("lon")) {
        			// The literal text "null" leaves the coordinate at 0.0; any other non-numeric
        			// text throws NumberFormatException and aborts parsing.
        			if (!"null".equals(xpp.getText())) {
        				this.lon = Double.parseDouble(xpp.getText());
        			}
        		} else if (last.equals("lat")) {
        			if (!"null".equals(xpp.getText())) {
        				this.lat = Double.parseDouble(xpp.getText());
        			}
        		} 
            	last = null;
            }
            if (stack != 0)
                eventType = xpp.next();
        }
	}
	
	public static class WholesalerDetail implements Serializable {
	
		private static final long serialVersionUID = -1866475504796854358L;

		private String name, url;
		
		private String text;
		
		public String getText() {
			return text;
		}
		
		public String getName() {
			return name;
		}
		
		public String getUrl() {
			String res = url;
			if (res != null) {
				res = res.replace("mailto://", "mailto:").replace("tel://", "tel:");
			}
			return res;
		}
		
		public WholesalerDetail() {
			
		}
		
		public WholesalerDetail(XmlPullParser xpp) throws IOException, XmlPullParserException {
			this.name = xpp.getAttributeValue(null, "name");
			this.url = xpp.getAttributeValue(null, "url");
	        
	        int stack = 1;
	        int eventType = xpp.next();
	        while(stack != 0) {
	            if (eventType == XmlPullParser.END_TAG) {
	                stack --;
	            }
	            else if (eventType==XmlPullParser.START_TAG) {
	                stack++;
	            } else if(stack == 1 && eventType == XmlPullParser.TEXT) {
	            	this.text=xpp.getText();
	            }
	            if (stack != 0)
	            	eventType = xpp.next();
	        }
		}

	}
	
	public static class WholesalerUsertype implements Serializable {
		
		private static final long serialVersionUID = -1866475504711154358L;
		
		private String text;
		
		public String getText() {
			return text;
		}
		
		public WholesalerUsertype() {
			
		}
		
		public WholesalerUsertype(XmlPullParser xpp) throws IOException, XmlPullParserException {
	        
	        int stack = 1;
	        int eventType = xpp.next();
	        while(stack != 0) {
	            if(eventType == XmlPullParser.END_TAG) {
	                stack --;
	            }
	            else if(eventType==XmlPullParser.START_TAG) {
	                stack++;
	            } else if(stack == 1 && eventType == XmlPullParser.TEXT) {
	            	this.text=xpp.getText();
	            }
	            if (stack != 0)
	            	eventType = xpp.next();
	        }
		}

	}
	
	public static class WholesalerOverlayItem extends OverlayItem {
		
        private Wholesaler mWholesaler;

        /**
         * Uses name as the title and address as the snippet, both read when the item is created,
         * so later changes to the wholesaler do not reach them.
         */
        public WholesalerOverlayItem(Wholesaler wholesaler) {
        	super(wholesaler.getGeoPoint(), wholesaler.getName(), wholesaler.getAddress());
        	mWholesaler = wholesaler;
        }
        
        public Wholesaler getWholesaler() {
        	return mWholesaler;
        }
	}
}
