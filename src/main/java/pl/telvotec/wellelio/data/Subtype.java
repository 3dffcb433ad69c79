/*
 * Tree of product subtypes read from XML, each with an id, a name, a preview URL and optional
 * length and height limits. The parsing constructor reads limit attributes from the current start
 * tag, then consumes the parser up to the matching end tag, building a child for each nested
 * "subtype" element by recursion. Lookups walk the tree: findPath() returns the chain from a
 * matching node up to the receiver, and fillSet() gathers every id.
 */
package pl.telvotec.wellelio.data;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Subtype implements Serializable {

    /**
     * Fallback limits returned by the getters when a subtype has no limit attributes of its own.
     */
    private static final int MIN_HEIGHT_LIMIT = 50;
    private static final int MIN_LENGTH_LIMIT = 50;
    private static final int MAX_LENGTH_LIMIT = 2000;
    private static final int MAX_HEIGHT_LIMIT = 900;

    private static final long serialVersionUID = -3289058401414919248L;
    private String id;
    private String name;

    private String previewURL;
    private boolean defaults;

    private double minLength;
    private double maxLength;
    private double minHeight;
    private double maxHeight;
    private List<Subtype> subtypes;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPreviewURL() {
        return previewURL;
    }

    public boolean hasDefaults() {
        // The "root" id counts as having defaults, but the limit getters read only the flag, so an
        // attribute-less root still reports the fallback limits.
        return defaults ? defaults : id.equals("root");
    }

    public double getMinLength() {
        // Any one limit attribute switches all four getters to the parsed fields, so a missing
        // attribute then reads as 0.0.
        return defaults ? minLength : MIN_LENGTH_LIMIT;
    }

    public double getMaxLength() {
        return defaults ? maxLength : MAX_LENGTH_LIMIT;
    }

    public double getMinHeight() {
        return defaults ? minHeight : MIN_HEIGHT_LIMIT;
    }

    public double getMaxHeight() {
        return defaults ? maxHeight : MAX_HEIGHT_LIMIT;
    }

    public List<Subtype> getSubtypes() {
        return subtypes;
    }

    public Subtype() {
    }

    /**
     * Returns the nodes from the match up to this one: for root→a→b, root.findPath("b") gives [b,
     * a, root]. Returns null when the id is absent.
     */
    public List<Subtype> findPath(String id) {
        List<Subtype> res = new ArrayList<Subtype>();
        if (id.equals(getId())) {
            res.add(this);
            return res;
        } else {
            for (Subtype subtype : subtypes) {
                res = subtype.findPath(id);
                if (res != null) {
                    res.add(this);
                    return res;
                }
            }
        }

        return null;

    }

    public void fillSet(Set<String> set) {

        // add it
        set.add(getId());

        if (subtypes != null) {
            for (Subtype s : subtypes) {
                s.fillSet(set);
            }
        }

    }

    public Subtype(XmlPullParser xpp) throws IOException, XmlPullParserException {

        id = xpp.getAttributeValue(null, "id");
        name = xpp.getAttributeValue(null, "name");
        previewURL = xpp.getAttributeValue(null, "preview");

        String read = xpp.getAttributeValue(null, "minl");
        if (read != null) {
            minLength = Double.parseDouble(read);
            defaults = true;
        }

        read = xpp.getAttributeValue(null, "maxl");
        if (read != null) {
            maxLength = Double.parseDouble(read);
            defaults = true;
        }

        read = xpp.getAttributeValue(null, "minh");
        if (read != null) {
            minHeight = Double.parseDouble(read);
            defaults = true;
        }

        read = xpp.getAttributeValue(null, "maxh");
        if (read != null) {
            maxHeight = Double.parseDouble(read);
            defaults = true;
        }

        // count is the element depth, starting at 1 for this subtype's own start tag. A nested
        // "subtype" is parsed recursively, consuming its own end tag, so its increment is undone
        // right away. For <subtype><x/></subtype>, count goes 1→2→1→0, and the parser is left on
        // the matching end tag.
        int count = 1;
        int eventType = xpp.next();

        List<Subtype> subtypes = new ArrayList<Subtype>();

        while (count != 0) {
            if (eventType == XmlPullParser.END_TAG) {
                count--;

            } else if (eventType == XmlPullParser.START_TAG) {
                count++;
                if (xpp.getName().equals("subtype")) {
                    subtypes.add(new Subtype(xpp));
                    count--;
                }
            }
            if (count != 0)
                eventType = xpp.next();
        }

        this.subtypes = subtypes;
    }

}
