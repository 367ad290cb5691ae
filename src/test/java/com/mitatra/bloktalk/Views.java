package com.mitatra.bloktalk;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

/** Finds views on a screen by the text, or the hint, they show. */
final class Views {
    private Views() {}

    /** The first TextView (or Button) below root whose text starts with prefix; fails when none does. */
    static <T extends TextView> T withText(View root, String prefix) {
        return find(root, prefix, false);
    }

    /** The first EditText below root whose hint starts with prefix; fails when none does. */
    static EditText withHint(View root, String prefix) {
        return find(root, prefix, true);
    }

    @SuppressWarnings("unchecked")
    private static <T extends TextView> T find(View root, String prefix, boolean hint) {
        T found = (T) search(root, prefix, hint);
        if (found == null) throw new AssertionError("No view shows \"" + prefix + "\"");
        return found;
    }

    private static TextView search(View v, String prefix, boolean hint) {
        if (v instanceof TextView) {
            CharSequence shown = hint ? ((TextView) v).getHint() : ((TextView) v).getText();
            if (shown != null && shown.toString().startsWith(prefix)) return (TextView) v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                TextView found = search(g.getChildAt(i), prefix, hint);
                if (found != null) return found;
            }
        }
        return null;
    }
}
