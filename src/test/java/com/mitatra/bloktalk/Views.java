package com.mitatra.bloktalk;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** Finds views on a screen by the text they show. */
final class Views {
    private Views() {}

    /** The first TextView (or Button) below root whose text starts with prefix; fails when none does. */
    static <T extends TextView> T withText(View root, String prefix) {
        T found = find(root, prefix);
        if (found == null) throw new AssertionError("No view shows \"" + prefix + "\"");
        return found;
    }

    @SuppressWarnings("unchecked")
    private static <T extends TextView> T find(View v, String prefix) {
        if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(prefix)) return (T) v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                T found = find(g.getChildAt(i), prefix);
                if (found != null) return found;
            }
        }
        return null;
    }
}
