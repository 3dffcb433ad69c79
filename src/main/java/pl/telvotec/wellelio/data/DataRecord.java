/*
 * One market entry from the update list: id, display name, data URL and version, read from a
 * market element's attributes.
 */
package pl.telvotec.wellelio.data;

import org.xmlpull.v1.XmlPullParser;

public class DataRecord 
{
	String id, name, dataUrl;
	int version;
	
	public String getDataUrl() { return dataUrl; }
	
	public String getId() { return id; }
	public String getName() { return name; }
	public int getVersion() { return version; }
	
	public DataRecord()
	{		
	}
	
	/**
	 * Reads attributes only and does not advance the parser; a missing version throws
	 * NumberFormatException.
	 */
	public DataRecord(XmlPullParser parser)
	{
		id = parser.getAttributeValue(null, "id");
		name =parser.getAttributeValue(null, "name");
		dataUrl = parser.getAttributeValue(null, "url");
		version = Integer.parseInt(parser.getAttributeValue(null, "version"));
	}
}
