/*
 * Builds a product record from an XML pull parser placed on the product's start tag. It walks that
 * element's subtree in a single forward pass. Nested type and resource elements go to their own
 * constructors, which share the same parser and return once their end tag is consumed. Each
 * radiator type's dimensions rate their heat output through getPower, and getDimensions uses that
 * rating to filter them.
 */
package pl.telvotec.wellelio.data;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Product implements Serializable {
	private static final long serialVersionUID = -8895807119907499369L;
	
	private String id;
	private boolean calculator;
	private List<RadiatorType> types;
	private List<String> searchTags;
	private List<String> qrTags;
	private Resource resource;
	private String name;
	private String body;
	
	
	public Product() {}
	
	public Product(final XmlPullParser xpp) throws IOException, XmlPullParserException {
		id = xpp.getAttributeValue(null, "id");
		// This is true when the element has no calc attribute, and any value of calc, even an
		// empty one, makes it false.
		calculator = xpp.getAttributeValue(null, "calc") == null;
		// Depth counter that starts at 1 for the product element. The loop stops when the
		// product's own end tag brings it back to 0, so no event past that tag is read.
		int stack = 1;
		int eventType = xpp.next();
		String tag = null;
        List<RadiatorType> list = new ArrayList<RadiatorType>();
        searchTags = new ArrayList<String>();
        qrTags = new ArrayList<String>();
        boolean qrtags = false;
		while (stack != 0) {
			if (eventType == XmlPullParser.END_TAG) {
				stack--;
				tag = null;
			} else if (eventType == XmlPullParser.START_TAG) {
				stack++;
				if (xpp.getName().equals("type")) {
					list.add(new RadiatorType(xpp));
					// The nested constructor has already consumed this element's end tag, so the
					// increment is undone here to keep the depth balanced.
					stack--;
				} else if (xpp.getName().equals("resource")) {
					resource = new Resource(xpp);
					stack--;
				} else if (xpp.getName().equals("qr-tags")) {
					// The flag stays set until a search-tags element starts. Tag elements read
					// before any qr-tags go to the search list, and those after it go to the QR
					// list.
					qrtags = true;
				} else if (xpp.getName().equals("search-tags")) {
					qrtags = false;
				} else {
					// Cleared at end tags, so text after a closing tag, such as whitespace, goes nowhere.
					tag = xpp.getName();
				}
			} else if (tag != null && eventType == XmlPullParser.TEXT) {
				if (tag.equals("name")) {
					// Text inside one element can arrive as several events, so the pieces are
					// joined rather than replaced.
					if (name == null)
						name = xpp.getText();
					else
						name+=xpp.getText();
				} else if (tag.equals("tag")) {
					if (qrtags)
						qrTags.add(xpp.getText());
					else
						searchTags.add(xpp.getText());
				} else if (tag.equals("body")) {
					if (body == null)
						body = xpp.getText();
					else
						body += xpp.getText();
				}
			}
			if (stack != 0)
				eventType = xpp.next();
		}
		name = name.trim();
		types = list;
	}

	public String getId() {
		return id;
	}
	
	public String getName() {
		return name;
	}
	
	public String getBody() {
		return body;
	}
	
	public boolean hasCalculator() {
		return calculator;
	}

	public List<RadiatorType> getTypes() {
		return types;
	}
	
	public List<String> getSearchTags() {
		return searchTags;
	}
	
	public List<String> getQrTags() {
		return qrTags;
	}
	
	/**
	 * Returns the children of the last resource element read, not that resource itself.
	 */
	public List<Resource> getResources() {
		return resource.getSubresources();
	}
	
	public class RadiatorType implements Serializable {
		private static final long serialVersionUID = -8486229615561727437L;
		
		private String id;
		private String name;
		private List<Dimension> dimensions;
		
		public RadiatorType() {};
		
		public RadiatorType(final XmlPullParser xpp) throws IOException, XmlPullParserException {
			id = xpp.getAttributeValue(null, "id");
			name = xpp.getAttributeValue(null, "name");
			dimensions = new ArrayList<Dimension>();
			int stack = 1;
			int eventType = xpp.next();
			while (stack != 0) {
				if (eventType == XmlPullParser.END_TAG) {
					stack--;
				} else if (eventType == XmlPullParser.START_TAG) {
					stack++;
					// The Dimension constructor reads only attributes and does not advance the
					// parser, so the dimension's own end tag is counted by this loop.
					if (xpp.getName().equals("dimension")) {
						dimensions.add(new Dimension(xpp));
					}
				}
				if (stack != 0)
					eventType = xpp.next();
			}
		}
		
		public String getId() {
			return id;
		}
		
		public String getName() {
			return name;
		}
		
		public List<Dimension> getDimensions() {
			return dimensions;
		}
		
		/**
		 * Keeps dimensions whose height and length fall inside the inclusive ranges and whose
		 * computed power lies in the band around the wanted power. For example, power 1000 with
		 * underheating 10 and overheating 20 accepts 900 to 1200.
		 */
		public List<Dimension> getDimensions(final DataManager.SearchData data) {
			final double minPower = data.power * (1. - data.underheating/100.);
			final double maxPower = data.power * (1. + data.overheating/100.);
			final ArrayList<Dimension> res = new ArrayList<Dimension>();
			for (final Dimension dimen : dimensions) {
				if (!(dimen.height >= data.minHeight && dimen.height <= data.maxHeight
						&& dimen.length >= data.minLength && dimen.length <= data.maxLength))
					continue;
				double power = dimen.getPower(data.flowTemp, data.returnTemp, data.roomTemp);
				if (!(power <= maxPower && power >= minPower))
					continue;
				res.add(dimen);
			}
			return res;
		}
		
	}
	
	public static class Dimension implements Serializable {
		private static final long serialVersionUID = -6025502719724120352L;
		
		private double length;
		private double height;

		private double wm;
		private double n;
				
		public Dimension() {}
		
		public Dimension(final XmlPullParser xpp) throws IOException, XmlPullParserException {
			length = Double.parseDouble(xpp.getAttributeValue(null, "length"));
			height = Double.parseDouble(xpp.getAttributeValue(null, "height"));
			wm = Double.parseDouble(xpp.getAttributeValue(null, "wm"));
			n = Double.parseDouble(xpp.getAttributeValue(null, "n"));
		}
		
		public double getHeight() {
			return height;
		}
		
		public double getLength() {
			return length;
		}
		
		public double getWmParam() {
			return wm;
		}
		
		public double getNParam() {
			return n;
		}
		
		private static double sRefFlowTemp = 75;
		private static double sRefRetTemp = 65;
		private static double sRefRoomTemp = 20;
		
		/**
		 * Scales the rated output by the ratio of logarithmic mean temperature differences, raised
		 * to n. The reference is 10/ln(55/45)≈49.83, and flow 55, return 45, room 20 give
		 * 10/ln(35/25)≈29.72, a ratio of ≈0.596. With n 1.3 that becomes ≈0.511, so wm 1500 and
		 * length 600 (phiN 900) give about 460.
		 */
		public double getPower(final double flowTemp, final double retTemp, final double roomTemp) {
			double phiN = wm * length / 1000.;
			double deltaT = (flowTemp - retTemp) / Math.log((flowTemp - roomTemp) / (retTemp - roomTemp));
			double deltaTN = (sRefFlowTemp - sRefRetTemp) / Math.log((sRefFlowTemp - sRefRoomTemp) / (sRefRetTemp - sRefRoomTemp));
			final double pp = deltaT / deltaTN;
			final double powy = Math.pow(pp, n);
			return phiN * powy;
		}
	}
}
