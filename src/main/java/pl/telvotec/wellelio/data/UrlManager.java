/*
 * Collects the text of every "url" element that has a type attribute, in document order, with a
 * literal backslash-n turned into a newline. The URL whose type is "initial" is also remembered;
 * if several are, the last one wins. Parsing tracks element depth and stops on the enclosing
 * element's end tag.
 */
package pl.telvotec.wellelio.data;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class UrlManager implements Serializable {

    private static final long serialVersionUID = 4647701748871262923L;
    private List<String> urls = new ArrayList<String>();
    private String initialUrl;

    UrlManager(XmlPullParser xpp) throws XmlPullParserException, IOException {
        int count = 1;
        int eventType = xpp.next();
        String type = null;

        while (count != 0) {
            if (eventType == XmlPullParser.END_TAG) {
                count -= 1;
            } else if (eventType == XmlPullParser.START_TAG) {
                count += 1;
                if (xpp.getName().equals("url")) {
                    type = xpp.getAttributeValue(null, "type");
                } else {
                    // A "url" element without a type attribute, or any other element, clears the
                    // type, so its text is skipped.
                    type = null;
                }
            } else if (eventType == XmlPullParser.TEXT) {
                if (type != null) {
                    String url = xpp.getText().replace("\\n", "\n");
                    urls.add(url);
                    if (type.contentEquals("initial")) {
                        initialUrl = url;
                    }
                    type = null;
                }
            }
            if (count != 0)
                eventType = xpp.next();
        }
    }

    /**
     * @return the initialUrl
     */
    String getInitialUrl() {
        return initialUrl;
    }

}
