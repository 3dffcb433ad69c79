/*
 * Holds one node of a resource tree read from XML. Its attributes give identity, address, type and
 * a cache hint, while child resource and usertype elements are parsed recursively with the same
 * parser. The constructor expects the parser on the element's start tag and leaves it on the
 * matching end tag. The accessors derive display values such as the encoded URL, the thumbnail
 * fallback, the video check and the YouTube id.
 */
package pl.telvotec.wellelio.data;

import android.net.Uri;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Resource implements Serializable {
	private static final long serialVersionUID = 9215643463016440667L;
	
	private String id;
	private String name;
	private String typeString;
	private String url, thumbUrl;
	private String cache;
	private ResourceType type;
	private List<ResourceUsertype> usertypes;
	private String body;
	private List<Resource> subresources;
	
	public String getId() {
		return id;
	}

    public String getBody() {
        return body;
    }

	public String getUrl() {
        // Only spaces are percent-encoded, and other characters pass through unchanged.
        return url == null ? null : url.replace(" ", "%20");
	}

    public String getThumbUrl() {
        // Falls back to the full url when no thumb attribute was given.
        return thumbUrl == null ? url : thumbUrl;
    }

	public String getName() {
		return name;
	}
	
	public String getTypeString() {
		return typeString;
	}
	
	public ResourceType getType() {
		return type;
	}
	
	public String getParsedYoutubeId() {
		// Android's Uri parser pulls the v query parameter out of the url.
		return Uri.parse(url).getQueryParameter("v");
	}
	
	public List<Resource> getSubresources() {
		return subresources;
	}
	
	public boolean hasChildren() {
		return subresources != null && !subresources.isEmpty();
	}
	
	public int getCount() {
		return subresources != null? subresources.size() : 0;
	}
	
	public boolean isVideo() {
		return type == ResourceType.VIDEO || type == ResourceType.YOUTUBE;
	}
	
	public boolean needClearCache() {
		// Only the exact value "clear" asks for clearing, so a missing cache attribute gives
		// false.
		return "clear".equals(cache);
	}
	
	public enum ResourceType {
		GROUP, GRID, GALLERY, IMAGE, PDF, YOUTUBE, VIDEO, WEB, HTML, UNKNOWN
	}
	
	public List<ResourceUsertype> getUsertypes() {
		return usertypes;
	}
	
	public static class ResourceUsertype implements Serializable {
		private static final long serialVersionUID = -1866475502221154358L;
		private String text;
		
		public String getText() {
			return text;
		}
		
		public ResourceUsertype() {}
		
		/**
		 * Keeps the last chunk of text lying directly inside the usertype element. Text in nested
		 * elements is skipped because the depth is then above 1.
		 */
		public ResourceUsertype(final XmlPullParser xpp) throws IOException, XmlPullParserException {
			int stack = 1; 
			int eventType = xpp.next();
			while (stack != 0) {
				if (eventType == XmlPullParser.END_TAG) {
					stack--;
				} else if (eventType == XmlPullParser.START_TAG) {
					stack++;
				} else if (stack == 1 && eventType == XmlPullParser.TEXT) {
					text = xpp.getText();
				}
				if (stack != 0)
					eventType = xpp.next();
			}
		}
	}
	
	public Resource() {}
	
	public Resource(final XmlPullParser xpp) throws IOException, XmlPullParserException {
		id = xpp.getAttributeValue(null, "id");
		name = xpp.getAttributeValue(null, "name");
		typeString = xpp.getAttributeValue(null, "type");
		url = xpp.getAttributeValue(null, "url");
        thumbUrl = xpp.getAttributeValue(null, "thumb");
		cache = xpp.getAttributeValue(null, "cache");
		type = parseType(typeString);
		usertypes = new ArrayList<Resource.ResourceUsertype>();
		// An inspiration element with no known type is shown as a grid.
		if (type == ResourceType.UNKNOWN && xpp.getName().equals("inspiration")) {
			type = ResourceType.GRID; 
		}
		final ArrayList<Resource> list = new ArrayList<Resource>();
		int stack = 1;
		int eventType = xpp.next();
		while (stack != 0) {
			if (eventType == XmlPullParser.END_TAG) {
				stack--;
			} else if (eventType == XmlPullParser.START_TAG) {
				stack++;
				if (xpp.getName().equals("resource")) {
					list.add(new Resource(xpp));
					// As in Product, the child constructor consumed its end tag, so the depth is
					// brought back down here.
					stack--;
				} else if (xpp.getName().equals("usertype")) {
					usertypes.add(new ResourceUsertype(xpp));
					stack--;
				}
			} else if (stack == 1 && eventType == XmlPullParser.TEXT) {
				// Each direct text event replaces body, so only the last chunk is kept, and that
				// can be whitespace between child elements.
				body = xpp.getText();
			}
			if (stack != 0)
				eventType = xpp.next();
		}
		subresources = list;
	}
	
	/**
	 * Maps the short type codes to enum values, and null or any other code gives UNKNOWN.
	 */
	protected ResourceType parseType(final String typeString) {
		return "group".equals(typeString)? ResourceType.GROUP :
			"gallery".equals(typeString)? ResourceType.GALLERY :
				"img".equals(typeString)? ResourceType.IMAGE :
				"yt".equals(typeString)? ResourceType.YOUTUBE :
				"video".equals(typeString)? ResourceType.VIDEO :
				"pdf".equals(typeString)? ResourceType.PDF :
				"html".equals(typeString)? ResourceType.HTML :
				"web".equals(typeString)? ResourceType.WEB :
				"grid".equals(typeString)? ResourceType.GRID :
					ResourceType.UNKNOWN;
	}
}
