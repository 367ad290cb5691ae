package com.mitatra.bloktalk;

import static org.robolectric.Shadows.shadowOf;

import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import java.util.Collections;

/**
 * Another app's text field as the accessibility framework reports it: an application window whose
 * node tree holds the field. Text and caret that BlokTalk sets through node actions land in
 * {@link #text} and {@link #caret}.
 */
final class AppField {
    final AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
    final AccessibilityWindowInfo window = AccessibilityWindowInfo.obtain();
    String text;
    int caret = -1;

    AppField(String shown, int selectionStart, int selectionEnd, boolean password) {
        node.setClassName("android.widget.EditText");
        node.setEditable(true);
        node.setFocused(true);
        node.setVisibleToUser(true);
        node.setPassword(password);
        node.setText(shown);
        node.setTextSelection(selectionStart, selectionEnd);
        shadowOf(node).setOnPerformActionListener((action, args) -> {
            if (action == AccessibilityNodeInfo.ACTION_SET_TEXT) {
                text = args.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE).toString();
            } else if (action == AccessibilityNodeInfo.ACTION_SET_SELECTION) {
                caret = args.getInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_START_INT);
            }
            return true;
        });
        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
        shadowOf(root).addChild(node);
        root.setSealed(true);
        node.setSealed(true);
        shadowOf(window).setType(AccessibilityWindowInfo.TYPE_APPLICATION);
        shadowOf(window).setRoot(root);
    }

    /** Shows this field's window to the service, as the framework does for the app on screen. */
    AppField showTo(BlokTalkAccessibilityService service) {
        shadowOf(service).setWindows(Collections.singletonList(window));
        return this;
    }
}
