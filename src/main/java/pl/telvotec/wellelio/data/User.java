/*
 * Parses a list of user types from the parser's current element. Each "usertype" element with an
 * id becomes a User whose name is the element's first text, with a literal backslash-n turned into
 * a newline, and whose url may be null. Depth counting stops on the matching end tag and keeps
 * document order.
 */
package pl.telvotec.wellelio.data;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class User implements Serializable {

    private static final long serialVersionUID = 7724576347256516682L;
    private String id;
    private String name;
    private String url;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public User() {

    }

    private User(String id, String name, String url) {
        this.id = id;
        this.name = name;
        this.url = url;
    }

    public static List<User> parse(XmlPullParser xpp) throws XmlPullParserException, IOException {
        List<User> users = new ArrayList<User>();
        int count = 1;
        int eventType = xpp.next();
        String id = null;
        String url = null;

        while (count != 0) {
            if (eventType == XmlPullParser.END_TAG) {
                count -= 1;
            } else if (eventType == XmlPullParser.START_TAG) {
                count += 1;
                if (xpp.getName().equals("usertype")) {
                    id = xpp.getAttributeValue(null, "id");
                    url = xpp.getAttributeValue(null, "url");
                } else {
                    // Text inside any other element is ignored because the id is cleared here.
                    id = null;
                    url = null;
                }
            } else if (eventType == XmlPullParser.TEXT) {
                if (id != null) {
                    String name = xpp.getText().replace("\\n", "\n");
                    User user = new User(id, name, url);
                    users.add(user);
                    // Only the first text event per "usertype" creates a User.
                    id = null;
                }
            }
            if (count != 0)
                eventType = xpp.next();
        }
        return users;
    }

}
