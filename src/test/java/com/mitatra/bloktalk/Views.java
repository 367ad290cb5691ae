package com.mitatra.bloktalk;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.function.Predicate;

/** Finds views on a screen by the text, or the hint, they show. */
final class Views {
    private Views() {}

    /** The first TextView (or Button) below root whose text starts with prefix; fails when none does. */
    static <T extends TextView> T withText(View root, String prefix) {
        return find(root, prefix, v -> v.getText().toString().startsWith(prefix));
    }

    /** The first EditText below root whose hint starts with prefix; fails when none does. */
    static EditText withHint(View root, String prefix) {
        return find(root, prefix, v -> v.getHint() != null && v.getHint().toString().startsWith(prefix));
    }

    /** The key below root labelled exactly label; fails when there is none. */
    static TextView key(View root, String label) {
        return find(root, label, v -> v.getText().toString().equals(label));
    }

    @SuppressWarnings("unchecked")
    private static <T extends TextView> T find(View root, String what, Predicate<TextView> match) {
        T found = (T) search(root, match);
        if (found == null) throw new AssertionError("No view shows \"" + what + "\"");
        return found;
    }

    private static TextView search(View v, Predicate<TextView> match) {
        if (v instanceof TextView && match.test((TextView) v)) return (TextView) v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                TextView found = search(g.getChildAt(i), match);
                if (found != null) return found;
            }
        }
        return null;
    }
}
