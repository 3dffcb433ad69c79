/*
 * Tests the data rules behind the screens, starting from XML snippets parsed into
 * DataManager.WellelioData. They cover radiator power at other temperatures, which dimensions a
 * search keeps and which logo drawable a market gives. They also check that nested categories,
 * resources, subtypes and visualization groups are kept, and where a cached file of an
 * extensionless URL goes.
 */
package pl.telvotec.wellelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.wellelio.smartbox.R;

import java.io.StringReader;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import pl.telvotec.wellelio.data.DataManager;
import pl.telvotec.wellelio.data.Product;
import pl.telvotec.wellelio.data.ResourceManager;
import pl.telvotec.wellelio.data.Visualization;
import roboguice.RoboGuice;

/** The rules the screens rest on: market data, radiator power and ranges, the logo, cache names. */
@RunWith(RobolectricTestRunner.class)
public class DataRulesTest {

    /**
     * root is the opening tag with its attributes while the closing tag is always </data>, so root
     * must start with data; nextTag moves onto that start tag for WellelioData.
     */
    private static DataManager.WellelioData parse(String root, String body) throws Exception {
        XmlPullParser xpp = XmlPullParserFactory.newInstance().newPullParser();
        xpp.setInput(new StringReader("<" + root + ">\n" + body + "\n</data>"));
        xpp.nextTag();
        return new DataManager.WellelioData(xpp);
    }

    private static Product.RadiatorType type() throws Exception {
        return parse("data version=\"1\"", "<product id=\"p\">\n<name>P</name>\n<type id=\"t\" name=\"T\">\n"
                + "<dimension length=\"600\" height=\"500\" wm=\"1500\" n=\"1.3\" />\n"
                + "<dimension length=\"800\" height=\"600\" wm=\"1500\" n=\"1.3\" />\n</type>\n</product>")
                .entries.get(0).getTypes().get(0);
    }

    @Test
    public void powerScalesWithTheLogMeanTemperatureDifference() throws Exception {
        Product.Dimension d = type().getDimensions().get(0);

        // At 75/65/20 the 600 mm dimension with wm 1500 gives 900 W, that is 1500 times 0.6 m.
        assertEquals(900, d.getPower(75, 65, 20), 1e-9);
        // At 55/45/20 the power scales by the ratio of log mean differences raised to n:
        // 10/ln(35/25) against 10/ln(55/45) at 75/65/20, to the power 1.3.
        assertEquals(900 * Math.pow((10 / Math.log(35 / 25.)) / (10 / Math.log(55 / 45.)), 1.3),
                d.getPower(55, 45, 20), 1e-9);
        // Equal flow and return give 0/ln(1), that is 0/0, hence NaN.
        assertTrue(Double.isNaN(d.getPower(60, 60, 20)));
    }

    @Test
    public void searchKeepsDimensionsWithinThePowerAndSizeRangesBoundsIncluded() throws Exception {
        DataManager.SearchData data = new DataManager.SearchData();
        data.flowTemp = 75;
        data.returnTemp = 65;
        data.roomTemp = 20;
        data.power = 1000;
        data.underheating = 10;
        data.overheating = 20;
        data.minLength = 600;
        data.maxLength = 800;
        data.minHeight = 500;
        data.maxHeight = 600;

        // 10 % under and 20 % over 1000 W makes a 900 to 1200 W window; the dimensions give 900 W
        // and 1200 W, both on a bound, and both are kept.
        List<Product.Dimension> found = type().getDimensions(data);
        assertEquals(2, found.size());

        data.maxHeight = 599;
        // A maximum height of 599 drops the dimension that is 600 high; underheating 9 raises the
        // floor to 910 W, which drops the 900 W one too.
        assertEquals(1, type().getDimensions(data).size());
        data.underheating = 9;
        assertEquals(0, type().getDimensions(data).size());
    }

    @Test
    public void logoFollowsTheMarketData() throws Exception {
        DataManager manager = RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(DataManager.class);
        assertEquals(R.drawable.logo, manager.getLogoDrawable());

        // Either the yes flag or the matching logo attribute selects the alternate logo, the cn
        // value selects its own logo, and an unknown value gives the default.
        manager.setMarket(parse("data version=\"1\" radson=\"yes\"", ""));
        assertEquals(R.drawable.logo_radson, manager.getLogoDrawable());
        manager.setMarket(parse("data version=\"1\" logo=\"radson\"", ""));
        assertEquals(R.drawable.logo_radson, manager.getLogoDrawable());
        manager.setMarket(parse("data version=\"1\" logo=\"wellelio-cn\"", ""));
        assertEquals(R.drawable.logo_cn, manager.getLogoDrawable());
        manager.setMarket(parse("data version=\"1\" logo=\"other\"", ""));
        assertEquals(R.drawable.logo, manager.getLogoDrawable());
    }

    @Test
    public void compactMarketDataKeepsEverySibling() throws Exception {
        DataManager.WellelioData data = parse("data version=\"1\"", "<category id=\"c\" name=\"C\">"
                + "<category id=\"a\" name=\"A\"><product id=\"p1\" name=\"P1\"/></category>"
                + "<product id=\"p2\" name=\"P2\"/></category><product id=\"p\"><name>P</name><resource>"
                + "<resource id=\"g\" type=\"group\"><resource id=\"r1\" type=\"img\"/><usertype>u</usertype>"
                + "</resource><resource id=\"r2\" type=\"pdf\"/></resource></product><subtype id=\"root\">"
                + "<subtype id=\"m\"><subtype id=\"t\"/></subtype><subtype id=\"n\"/></subtype>"
                + "<visualization name=\"v\"><group name=\"g1\"><product name=\"v1\"/><product name=\"v2\"/>"
                + "</group><group name=\"g2\"/><hint before=\"groups\">H</hint></visualization>");

        // The nested category and the product both count as subcategories, and the count of 2
        // takes in p1 inside the nested category and p2.
        assertEquals(2, data.category.getSubcategories().size());
        assertEquals(2, data.category.getCount());
        Product product = data.entries.get(0);
        assertEquals(2, product.getResources().size());
        // The group resource keeps its one subresource and its usertype, with the pdf beside it.
        assertEquals(1, product.getResources().get(0).getSubresources().size());
        assertEquals(1, product.getResources().get(0).getUsertypes().size());
        assertEquals(2, data.subtype.getSubtypes().size());
        List<Visualization.Group> groups = data.visualization.getGroups();
        assertEquals(2, groups.size());
        assertEquals(2, groups.get(0).getProducts().size());
        // The hint is looked up by its before attribute.
        assertEquals("H", data.visualization.getHintFor("groups"));
    }

    @Test
    public void cachedFileOfAnExtensionlessUrlStaysInTheCache() {
        ResourceManager resources = RoboGuice.getInjector(RuntimeEnvironment.getApplication())
                .getInstance(ResourceManager.class);
        // Without an extension the file still lands directly in ResourceManager's cache dir.
        assertEquals(ResourceManager.getCacheDir(RuntimeEnvironment.getApplication()),
                resources.getLocalFileLocation("http://updates.example/data/img/photo").getParentFile());
    }
}
