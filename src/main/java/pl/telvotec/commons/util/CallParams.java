/*
 * Ordered list of name/value pairs in which any value is stored as its String.valueOf text, so
 * null becomes "null".
 */
package pl.telvotec.commons.util;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;

/**
 * Query parameters in the order they are added.
 */
public class CallParams extends ArrayList<NameValuePair> {

    private static final long serialVersionUID = 1L;

    public void add(String name, Object value) {
        add(new BasicNameValuePair(name, String.valueOf(value)));
    }
}
