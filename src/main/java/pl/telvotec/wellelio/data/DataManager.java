/*
 * Keeps the app's market data in memory and on disk. The constructor deserializes a stored
 * WellelioData from the private files directory, and the getters answer lookups from it, returning
 * null or -1 while nothing is loaded. Fresh data comes from the network: loadMarketData lists
 * markets from the update XML, loadMarket parses one market's XML into a WellelioData, and
 * setMarket writes it to disk before making it current. Static helpers keep the selected market,
 * user and start URL in default shared preferences, independent of the loaded data.
 */
package pl.telvotec.wellelio.data;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.github.kevinsawicki.http.HttpRequest;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.wellelio.smartbox.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import pl.telvotec.wellelio.view.AdView;

import roboguice.util.Ln;

/**
 * One shared instance per injector, so every class that injects it sees the same mRoot.
 */
@Singleton
public class DataManager
{
	/**
	 * Guice injects fields only after the constructor runs, so loadFile cannot use this; setMarket
	 * is where it is touched.
	 */
	@Inject ResourceManager mResourceManager;
	
	/**
	 * Current snapshot; it stays null until loadFile succeeds or setMarket runs, which is why the
	 * getters check it.
	 */
	private WellelioData mRoot;
	/**
	 * Supplies the private files directory for the data file; set in the injected constructor
	 * before loadFile runs.
	 */
	Application mApplication;
	
	private static final String
		UPDATE_URL_LCL_DBG = "http://192.168.1.2:8000/update.xml",
		UPDATE_URL_DBG = "http://updates.example/data/xml/update-test.xml",
		UPDATE_URL = "https://updates.example/data/xml/update.xml";
	
	/**
	 * @return Actual update URL.
	 */
	public String getUpdateUrl()
	{
		return UPDATE_URL;
	}
	
	/**
	 * Reads file with everything inside.
	 */
	private void loadFile()
	{
		// Any read failure, including a missing file on first start, is only logged. This leaves
		// mRoot null, so the app runs with no data until a market is set.
		try
		{
			long time = new Date().getTime();
			// A stored file whose classes no longer match, for example through a different
			// serialVersionUID, fails here with an IOException that is only logged.
			ObjectInputStream is = new ObjectInputStream
				(new BufferedInputStream(new FileInputStream(getDataFile())));
			
			try
			{ mRoot = (WellelioData) is.readObject(); }
			
			finally
			{ is.close(); }
			Ln.v("READ: " + (new Date().getTime() - time));
		}		
		
		catch (IOException e)
		{ Ln.e(e, "IO Error"); }
		
		catch (ClassNotFoundException e)
		{ Ln.e(e, "Serializer error"); }
	}
	
	/**
	 * @return Category.
	 */
	public Category getRootCategory()
	{ return mRoot != null ? mRoot.category : null; }
	
	/**
	 * @return List of products.
	 */
	public List<Product> getProducts()
	{ return mRoot == null ? null : mRoot.entries; }
	
	/**
	 * @return Visualization tool.
	 */
	public Visualization getVisualization()
	{ return mRoot != null ? mRoot.visualization : null; }
	
	/**
	 * @return Product of specified id.
	 */
	public Product getProduct(String id)
	{ 
		if (mRoot != null)
		{
			// Linear scan in list order where the first equal id wins; a null id throws because
			// equals is called on it.
			for (Product p : mRoot.entries)
				if (id.equals(p.getId()))
					return p;
		}
		
		return null; 
	}

	/**
	 * @return Type path for specified id.
	 */
	public List<Subtype> subtypePath(String id)
	{
		if (mRoot != null)
		{
			// findPath's list is reversed in place. getSubtype reads element 0 of the same list
			// unreversed, so the two methods see opposite ends of it.
			List<Subtype> l = mRoot.subtype.findPath(id);
			Collections.reverse(l);
			return l;
		}
		
		return null;
	}
	
	/**
	 * @return Subtype of specified id.
	 */
	public Subtype getSubtype(String id)
	{
		if (mRoot != null)
		{
			List<Subtype> r = mRoot.subtype.findPath(id);
			
			// An empty path means the id was not found, giving null.
			if (r.size() > 0)
				return r.get(0);
		}
		
		return null;
	}
	
	/**
	 * @return List of wholesalers.
	 */
	public List<Wholesaler> getWholesalers()
	{ return mRoot != null ? new ArrayList<Wholesaler>(mRoot.wholesalers) : null; }
	
	/**
	 * @return First wholesaler that is an office.
	 */
	public Wholesaler getSalesOffice()
	{
		if (mRoot != null)
		{
			// Returns the first office in list order; offices and wholesalers share one list.
			for (Wholesaler w: mRoot.wholesalers)
			{
				if (w.isOffice())
					return w;
			}
		}
		
		return null;
	}
	
	/**
	 * @return Product id that has scanned qr tag.
	 */
	public String getProductIdMatchingQRTag(String qrTag)
	{
		if (mRoot != null)
		{
			// Checks every QR tag of every product and returns the first exact match, so a tag
			// present on two products resolves to the earlier product.
			for (Product p: mRoot.entries)
				for (String tag: p.getQrTags())
					if (tag.equals(qrTag))
						return p.getId();
		}
		
		return null;
	}
	
	/**
	 * @return Version of database.
	 */
	public int getVersion()
	{ return mRoot != null ? mRoot.version : -1; }

	/**
	 * @return Id of logo image.
	 */
	public int getLogoDrawable()
	{
		// Uses the radson logo when the radson flag is set or logo is "radson", and the CN logo
		// for "wellelio-cn". Every other case gets the default logo, including when no data is
		// loaded.
		return mRoot != null && (mRoot.radson || "radson".equals(mRoot.logo)) ? R.drawable.logo_radson : 
				(mRoot != null && "wellelio-cn".equals(mRoot.logo) ? R.drawable.logo_cn : R.drawable.logo);
	}
	
	/**
	 * Quick translation method, return key string if not found.
	 */
	public String getTranslation(String key)
	{
		// The key doubles as the fallback, so a missing translation shows the raw key.
		return getTranslation(key, key);
	}
	
	/**
	 * @return Translation of specified key. If not found, returns def parameter.
	 */
	public String getTranslation(String key, String def)
	{
		// Falls back to def both when nothing is loaded and when the data had no translations
		// element.
		return mRoot != null && mRoot.translations != null ? mRoot.translations.getTranslation(key, def) : def;
	}
	
	/**
	 * @return List of all available users.
	 */
	public List<User> getUsers()
	{
		return mRoot != null ? mRoot.users : null;
	}
	
	/**
	 * @return List of results
	 */
	public List<SearchResult> getSearchResults(SearchData data)
	{		
		// Requires loaded data and a data.type that getSubtype can resolve.
		Subtype o = getSubtype(data.type);
		HashSet<String> set = new HashSet<String>();
		// The set collects the ids that this subtype fills in; radiator type ids are matched
		// against it below.
		o.fillSet(set);
		
		ArrayList<SearchResult> list = new ArrayList<SearchResult>();
	
		// Find all products
		for (Product p: mRoot.entries)
			// Find all radiator types:
			for (Product.RadiatorType rt: p.getTypes())
				if (set.contains(rt.getId()))
				{
					// Logs the unfiltered dimension count of a matching type, while the loop below
					// iterates the filtered getDimensions(data).
					Ln.v("OK " + rt.getDimensions().size());
					
					for (Product.Dimension d: rt.getDimensions(data))			
					{
						// Power is computed per dimension from the query's flow, return and room
						// temperatures. Results keep product order and are neither sorted nor
						// filtered by power here.
						double power = d.getPower(data.flowTemp, data.returnTemp, data.roomTemp);
						list.add(new SearchResult(p, rt, d, power));
					}
				}
				
		Ln.v("Results: " + list.size());
		return list;
	}

	/**
	 * @return Inspiration resource.
	 */
	public Resource getInspirationResource()
	{
		return mRoot != null ? mRoot.inspiration : null;
	}
	
	public String getUrlInspiration()
	{
		return mRoot != null ? mRoot.urlInspiration : null;
	}
	
	public String getUrlCategory()
	{
		return mRoot != null ? mRoot.urlCategory : null;
	}
	
	public String getUrlWholesalers()
	{
		return mRoot != null ? mRoot.urlWholesalers : null;
	}
	
	public String getUrlCalculator()
	{
		return mRoot != null ? mRoot.urlCalculator : null;
	}
	
	public String getUrlSmartDesign()
	{
		return mRoot != null ? mRoot.urlSmartDesign : null;
	}
	
	public String getUrlSmartDesignBrowser()
	{
		return mRoot != null ? mRoot.urlSmartDesignBrowser : null;
	}
	
	/**
	 * Query parameters whose public fields the caller sets directly; type must hold a subtype id.
	 */
	public static class SearchData implements Serializable
	{
		private static final long serialVersionUID = -1083879076991470764L;

		public double power, returnTemp, flowTemp, roomTemp, underheating, overheating, minLength, maxLength, minHeight, maxHeight;
		public String type;
		
		// types, power, return temp, flow temp, room temp, underheating, overheating, length min, length max, height min, height max
		
	}
	
	/**
	 * One match: the product, its radiator type, the chosen dimension and the power computed for
	 * the query temperatures.
	 */
	public static class SearchResult
	{
		public Product product;
		public Product.RadiatorType type;
		public Product.Dimension dimension;
		
		public double power;
		
		public SearchResult(Product product, Product.RadiatorType type, Product.Dimension dimension, double power)
		{
			this.product = product;
			this.type = type;
			this.dimension = dimension;
			this.power = power;
		}
	}
	
	/**
	 * Loads the list of markets from the Internet.
	 * @return Available market records.
	 * @throws IOException On error.
	 */
	public DataRecord[] loadMarketData() throws IOException
	{
		// Declared outside the try so that finally can disconnect whatever connection was opened.
		HttpRequest request = null;
		try
		{
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser xpp = factory.newPullParser();
			request = HttpRequest.get(getUpdateUrl());
			xpp.setInput(request.stream(), "UTF-8");
			int eventType = xpp.getEventType();
			ArrayList<DataRecord> records = new ArrayList<DataRecord>();
			
			// Walks the whole document, and every market start tag at any depth becomes a record
			// read from its attributes. A document without markets yields an empty array.
			while (eventType != XmlPullParser.END_DOCUMENT)
			{
				if (eventType == XmlPullParser.START_TAG)
				{
					if (xpp.getName().equals("market"))
					{
						records.add(new DataRecord(xpp));
					}
				}
				
				eventType = xpp.next();
			}
			
			return records.toArray(new DataRecord[0]);
		}
		
		catch (HttpRequest.HttpRequestException e)
		{
			Ln.e(e, "Http error");
			// Both error types become a plain IOException without the original as cause, so only
			// the log keeps the details.
			throw new IOException();
		}
		
		catch (XmlPullParserException e)
		{
			Ln.e(e, "Parser error");
			throw new IOException();
		}
		
		finally
		{
			if (request != null)
				request.disconnect();
		}
	}
	
	/**
	 * @return Data file in private storage.
	 */
	private File getDataFile()
	{
		// The same file is read by loadFile and overwritten by setMarket.
		File outputDir = mApplication.getFilesDir();
		return new File(outputDir, "data.serial");
	}
	
	
	
	/**
	 * Loads and parses market XML.
	 * @param url Absolute data URL.
	 * @return Wellelio data.
	 * @throws IOException On error.
	 */
	public WellelioData loadMarket(String url) throws IOException
	{
		HttpRequest request = null;
		try
		{
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser xpp = factory.newPullParser();
			request = HttpRequest.get(url);
			xpp.setInput(request.stream(), "UTF-8");
			int eventType = xpp.getEventType();
			
			// Skips to the root start tag, where the WellelioData constructor expects the parser
			// to be positioned.
			while (eventType != XmlPullParser.START_TAG && eventType != XmlPullParser.END_DOCUMENT)
				eventType = xpp.next();
			
			return new WellelioData(xpp);
		}
		
		catch (XmlPullParserException e)
		{
			// Only parser errors are translated to IOException here; errors from the HTTP request
			// itself propagate as thrown.
			Ln.e(e, "XML Error");
			throw new IOException();
		}
		
		finally
		{
			if (request != null)
				request.disconnect();
		}
	}
	
	/**
	 * Stores the data of the market in a private storage.
	 */
	public void setMarket(WellelioData data) throws IOException
	{	
		// The disk write comes first: if it throws, the method exits before mRoot is replaced, so
		// the previous data stays current in memory.
		ObjectOutputStream os = new ObjectOutputStream
			(new BufferedOutputStream(new FileOutputStream(getDataFile())));
		
		try
		{ os.writeObject(data); }
		
		finally
		{ os.close(); }
		
		mRoot = data;
		
		// Must run after mRoot is replaced, because it walks the new data through mRoot and
		// getProducts.
		clearMarkedResourceFromCache();
		
		if (mResourceManager.isEnabled())
			mResourceManager.startOver();
	}
		
	private static final String 
		SELECTED_MARKET_NAME = "wellelio-selected-market",
		SELECTED_MARKET_ID = "wellelio-selected-market-id",
		SELECTED_URL = "wellelio-selected-url";
	
	/**
	 * Stores selected market name to be displayed next time.
	 * @param market Data record to be displayed.
	 */
	public static void setSelectedMarket(Context context, DataRecord market)
	{
		// Stores both name and id. Only the name decides isMarketSelected, while the id is later
		// appended to user URLs.
		SharedPreferences prefs = 
			PreferenceManager.getDefaultSharedPreferences(context); 
	
		prefs
			.edit()
			.putString(SELECTED_MARKET_NAME, market.getName())
			.putString(SELECTED_MARKET_ID, market.getId())
			.commit();
	}
	
	/**
	 * @return true if market is selected
	 */
	public static boolean isMarketSelected(Context context)
	{
		return PreferenceManager.
				getDefaultSharedPreferences(context).
				getString(SELECTED_MARKET_NAME, null) != null;
	}
	
	/**
	 * @return Name of selected market.
	 */
	public static String getSelectedMarketName(Context context)
	{
		return PreferenceManager.
				getDefaultSharedPreferences(context).
				getString(SELECTED_MARKET_NAME, null);
	}
	
	/**
	 * @return Id of selected market.
	 */
	private static String getSelectedMarketId(Context context)
	{
		return PreferenceManager.getDefaultSharedPreferences(context).
				getString(SELECTED_MARKET_ID, null);
	}
	
	/**
	 * Depth-first walk over each resource tree in the list.
	 */
	private void clearMarkedResourceFromCache(List<Resource> list)
	{
		for (Resource r: list)
			clearMarkedResourceFromCache(r);
	}
	
	private void clearMarkedResourceFromCache(Resource r)
	{
		if (r.needClearCache())
		{
			// TODO Delete resource.
		}
		
		// A null or empty subresource list ends the recursion.
		if (r.getSubresources() != null && r.getSubresources().size() > 0)
			for (Resource xres: r.getSubresources())
				clearMarkedResourceFromCache(xres);
	}
	
	/**
	 * Walks the resources of all products and the inspiration resource,
	 * unless the actual data is marked with WellelioData.needClearCache().
	 */
	private void clearMarkedResourceFromCache()
	{
		if (mRoot.needClearCache())
			return;
		
		// getProducts cannot be null here because setMarket assigned mRoot just before.
		for (Product p: getProducts())
		{
			clearMarkedResourceFromCache(p.getResources());
		}
		
		if (getInspirationResource() != null)
			clearMarkedResourceFromCache(getInspirationResource());
	}
	
	/**
	 * Copies the whole source into dest, overwriting it, and then deletes the source, so a
	 * successful call moves the file.
	 */
	public static void copyFile(File source, File dest) throws IOException
	{
		// Opened before the try; if opening dest throws, the finally block still closes this
		// channel.
		FileChannel inChannel = new FileInputStream(source).getChannel();
		FileChannel outChannel = null;
		
		try
		{
			outChannel = new FileOutputStream(dest).getChannel();
			inChannel.transferTo(0, inChannel.size(), outChannel);
			source.delete();
		}
		
		finally
		{
			if (inChannel != null)
				inChannel.close();
			
			if (outChannel != null)
				outChannel.close();
		}
	}
	
	private static final String SELECTED_USER_NAME = "wellelio-selected-user";
	
	/**
	 * @return true if user has selected initial data.
	 */
	public static boolean isUserSelected(Context context)
	{
		return PreferenceManager.
				getDefaultSharedPreferences(context).
				getString(SELECTED_USER_NAME, null) != null;
	}
	
	/**
	 * @return Selected user name.
	 */
	public static String getSelectedUserName(Context context)
	{
		return PreferenceManager.getDefaultSharedPreferences(context).
				getString(SELECTED_USER_NAME, null);
	}
	
	
	/**
	 * Stores URL and parameters of the specified user.
	 * @param context Context.
	 * @param user User record.
	 */
	public static void setInitialUrlForUser(Context context, User user)
	{
		SharedPreferences prefs =
				PreferenceManager.getDefaultSharedPreferences(context);
		
		// A user without a URL clears the stored start URL, and getInitialWebsiteUrl then returns
		// null.
		if (user.getUrl() == null)
			prefs.edit().putString(SELECTED_URL, null).commit();
		
		else
		{
			// Appends the selected market id and the user id as query parameters, giving
			// base?market=<market id>&user=<user id> when the base has no query.
			Uri url = Uri.parse(user.getUrl()).buildUpon()
				.appendQueryParameter("market", getSelectedMarketId(context))
				.appendQueryParameter("user", user.getId()).build();
			
			prefs.edit().putString(SELECTED_URL, url.toString()).commit();
			// Only storing a new URL raises the refresh flag; clearing it does not.
			AdView.setNeedsRefresh(context, true);
		}
	}
	
	/**
	 * @return Initial URL of website.
	 */
	public String getInitialWebsiteUrl(Context context)
	{
		// Reads the value written by setInitialUrlForUser; null when nothing was stored.
		return PreferenceManager.getDefaultSharedPreferences(context).
				getString(SELECTED_URL, null);
	}
	
	@Inject
	public DataManager(Application application)
	{
		mApplication = application;
		// Runs during injection, so the stored data is present as soon as any class receives this
		// manager.
		loadFile();
	}
	
	/**
	 * A whole market snapshot parsed from one market XML document and serialized to the data file
	 * as a single object.
	 */
	public static class WellelioData implements Serializable
	{
		private static final long serialVersionUID = 4991079878268258278L;
		
		public String urlSmartDesignBrowser;
		public boolean radson;
		public int version;
		public String logo;
		public String cache;
		public List<Wholesaler> wholesalers;
		public List<Product> entries;
		private List<User> users;
		public String urlInspiration;
		public Resource inspiration;
		public String urlCalculator;
		public Subtype subtype;
		public String urlSmartDesign;
		public Visualization visualization;
		private Translation translations;
		public String urlCategory;
		public Category category;
		public String urlWholesalers;
		
		/**
		 * Only the exact value "clear" counts; a missing cache attribute gives false.
		 */
		public boolean needClearCache()
		{
			return "clear".equals(cache);
		}
		
		/**
		 * Starts on the root start tag and counts depth as Category does. Here next() is also
		 * called when depth reaches 0, so the parser ends past the root's end tag.
		 */
		public WellelioData(XmlPullParser xpp) throws IOException, XmlPullParserException
		{
			int stack = 1;
			// True when the root has a radson attribute at all, whatever its value.
			radson = xpp.getAttributeValue(null, "radson") != null;
			// A missing or non-numeric version attribute throws NumberFormatException and aborts
			// the parse.
			version = Integer.parseInt(xpp.getAttributeValue(null, "version"));
			logo = xpp.getAttributeValue(null, "logo");
			cache = xpp.getAttributeValue(null, "cache");
			wholesalers = new ArrayList<Wholesaler>();
			entries = new ArrayList<Product>();
			users = new ArrayList<User>();
			
			int eventType = xpp.next();
			
			while (stack != 0)
			{
				if (eventType == XmlPullParser.END_TAG)
				{
					--stack;
				}
				else if (eventType == XmlPullParser.START_TAG)
				{
					// Elements with other names only raise depth and are passed over until their
					// end tag.
					++stack;
					
					// Each nested parser consumes its element, including the end tag
					if (xpp.getName().equals("inspiration"))
					{
						urlInspiration = xpp.getAttributeValue(null, "url");
						inspiration = new Resource(xpp);
						--stack;
					}
					else if (xpp.getName().equals("subtype"))
					{
						urlCalculator = xpp.getAttributeValue(null, "url");
						subtype = new Subtype(xpp);
						--stack;
					}
					else if (xpp.getName().equals("visualization"))
					{
						urlSmartDesign = xpp.getAttributeValue(null, "url");
						visualization = new Visualization(xpp);
						--stack;
					}
					else if (xpp.getName().equals("translations"))
					{
						translations = new Translation(xpp);
						--stack;
					}
					else if (xpp.getName().equals("category"))
					{
						urlCategory = xpp.getAttributeValue(null, "url");
						category = new Category(xpp);
						--stack;
					}
					else if (xpp.getName().equals("wholesaler") || xpp.getName().equals("office"))
					{
						// Set again for each wholesaler or office element, so the url of the last
						// one read is kept.
						urlWholesalers = xpp.getAttributeValue(null, "url");
						wholesalers.add(new Wholesaler(xpp));
						--stack;
					}
					else if (xpp.getName().equals("product"))
					{
						entries.add(new Product(xpp));
						--stack;
					}
					else if (xpp.getName().equals("usertypes"))
					{
						// Replaces the empty default list, so only the last usertypes element
						// counts.
						users = User.parse(xpp);
						--stack;
					}
				}
				
				eventType = xpp.next();
			}
		}
	}
}
