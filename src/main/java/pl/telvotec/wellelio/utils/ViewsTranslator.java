/*
 * Replaces "#{key}" placeholders in the text of every TextView in a view tree with translations
 * from a DataManager, walking the tree depth first. The activity entry point starts at the
 * activity's content root, and the recursive method checks each child and then descends into it if
 * it is a ViewGroup.
 */
package pl.telvotec.wellelio.utils;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pl.telvotec.wellelio.activity.BarActivity;
import pl.telvotec.wellelio.data.DataManager;

public class ViewsTranslator {
	
	/**
	 * A key is one or more letters, digits, dots, underscores or hyphens, so "#{menu.title}"
	 * captures "menu.title" while "#{a b}" does not match.
	 */
	private static final Pattern TRANSLATION_KEY = Pattern.compile("#\\{([A-Z0-9a-z._-]+)\\}");
	
    public static void translateTextViews(BarActivity controllableActivity) {
    	translateTextViews((ViewGroup) controllableActivity.findViewById(android.R.id.content), controllableActivity.getDataManager());
    }

    public static void translateTextViews(ViewGroup viewgroup, DataManager dataManager) {
        for (int i = 0; i < viewgroup.getChildCount(); i++) {
            View view = viewgroup.getChildAt(i);
            if (view instanceof TextView) {
            	TextView textView = (TextView)view;
            	Matcher m = TRANSLATION_KEY.matcher(textView.getText());
            	StringBuffer buff = null;
            	while (m.find()) {
            		if (buff == null)
            			buff = new StringBuffer();
            		// quoteReplacement keeps "$" and backslashes in a translation literal instead
            		// of being read as group references.
            		m.appendReplacement(buff, Matcher.quoteReplacement(dataManager.getTranslation(m.group(1))));
            	}
            	// The buffer is created only on the first match, so text without any placeholder
            	// is never reset.
            	if (buff != null) {
	            	m.appendTail(buff);
            		((TextView)view).setText(buff.toString());
            	}
            }
            if (view instanceof ViewGroup) {
                ViewsTranslator.translateTextViews((ViewGroup) view, dataManager);
            }
        }
    }
}
