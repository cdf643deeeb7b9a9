/*
 * Walks a view tree depth first, collecting the text of each shown TextView in order. find stops
 * at the first exact match, or fails with every text seen, so a failure lists what the screen
 * held.
 */
package io.github.torratia.gallerymemories;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** Reads and finds the shown texts of a screen built in code. */
final class Screens {
    static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    static List<String> texts(View root) {
        var found = new ArrayList<String>();
        collect(root, found, null);
        return found;
    }

    static TextView find(Activity activity, String text) {
        var found = new ArrayList<String>();
        var view = collect(activity.getWindow().getDecorView(), found, text);
        if (view == null) throw new AssertionError("No \"" + text + "\" in " + found);
        return view;
    }

    private static TextView collect(View view, List<String> found, String wanted) {
        // isShown skips views that are hidden or sit under a hidden parent, so dismissed content
        // drops out.
        if (view instanceof TextView text && text.isShown()) {
            found.add(text.getText().toString());
            // Buttons and checkable options are TextViews, so find returns them ready to click.
            if (text.getText().toString().equals(wanted)) return text;
        }
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) {
                var hit = collect(group.getChildAt(i), found, wanted);
                if (hit != null) return hit;
            }
        }
        return null;
    }
}
