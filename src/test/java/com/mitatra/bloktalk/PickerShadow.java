package com.mitatra.bloktalk;

import android.view.inputmethod.InputMethodManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInputMethodManager;

/** Robolectric's input method manager, which also notes that the keyboard picker was asked for. */
@Implements(InputMethodManager.class)
public class PickerShadow extends ShadowInputMethodManager {
    static boolean shown;

    @Implementation
    protected void showInputMethodPicker() {
        shown = true;
    }
}
