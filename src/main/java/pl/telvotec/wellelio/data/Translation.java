/*
 * Builds a key-to-text map from the parser's current element. Each nested "t" element's key
 * attribute is paired with its first text, and a literal backslash-n is turned into a newline. The
 * loop tracks depth and stops on the matching end tag.
 */
package pl.telvotec.wellelio.data;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Translation implements Serializable {

    private static final long serialVersionUID = 1791548009275634071L;
    private Map<String, String> translations = new HashMap<String, String>();

    public Translation(XmlPullParser xpp) throws XmlPullParserException, IOException {
        int count = 1;
        int eventType = xpp.next();
        String key = null;

        while (count != 0) {
            if (eventType == XmlPullParser.END_TAG) {
                count--;

            } else if (eventType == XmlPullParser.START_TAG) {
                count++;
                if (xpp.getName().equals("t")) {
                    // A "t" element without a key attribute gives a null key, so its text is
                    // ignored.
                    key = xpp.getAttributeValue(null, "key");
                } else {
                    key = null;
                }

            } else if (eventType == XmlPullParser.TEXT) {

                if (key != null) {
                    String translation = xpp.getText();
                    translation = translation.replace("\\n", "\n");
                    translations.put(key, translation);
                    // Clearing the key keeps only the first text event of each "t" element. A
                    // repeated key overwrites the earlier value.
                    key = null;
                }
            }

            if (count != 0)
                eventType = xpp.next();
        }
    }

    public String getTranslation(String key) {
        // Falls back to the key itself when no translation exists.
        return getTranslation(key, key);
    }

    public String getTranslation(String key, String def) {
        String result = translations.get(key);
        return (result != null) ? result : def;
    }

}
