package com.mitatra.bloktalk;

import android.accessibilityservice.AccessibilityService;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import java.util.List;

/**
 * Universal text injection via Android Accessibility Service.
 * When enabled in Settings → Accessibility, BlokTalk can automatically
 * type dictated text into ANY app's text field.
 */
public class BlokTalkAccessibilityService extends AccessibilityService {

    private static BlokTalkAccessibilityService instance = null;
    // Track the last known editable node for fallback paste
    private static AccessibilityNodeInfo lastEditableNode = null;

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        instance = this;
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (event == null) return;
        // Track focused editable nodes as we see them
        try {
            AccessibilityNodeInfo src = event.getSource();
            if (src != null) {
                if (isNodeEditableInput(src)) {
                    if (lastEditableNode != null && lastEditableNode != src) {
                        try { lastEditableNode.recycle(); } catch (Exception ignored) {}
                    }
                    lastEditableNode = AccessibilityNodeInfo.obtain(src);
                }
                src.recycle();
            }
        } catch (Exception ignored) {}
    }

    @Override
    public void onInterrupt() {}

    @Override
    public boolean onUnbind(Intent intent) {
        instance = null;
        return super.onUnbind(intent);
    }

    public static boolean isRunning() { return instance != null; }

    private static boolean isNodeEditableInput(AccessibilityNodeInfo node) {
        if (node == null) return false;
        if (node.isPassword()) return false; // never inject into password fields
        if (node.isEditable()) return true;
        CharSequence className = node.getClassName();
        if (className != null) {
            String cn = className.toString();
            if (cn.contains("EditText") || cn.contains("AutoComplete")) return true;
        }
        return false;
    }

    /**
     * Inject text into the currently focused editable field in ANY app.
     * Returns true if injection succeeded, false if paste fallback is needed.
     */
    public static boolean injectText(Context ctx, String text) {
        if (text == null || text.trim().isEmpty()) return false;
        String spoken = text.trim() + " ";

        if (instance != null) {
            try {
                // Try to find the best editable target
                AccessibilityNodeInfo target = findBestEditableTarget();
                if (target != null) {
                    boolean ok = insertIntoNode(target, spoken);
                    target.recycle();
                    if (ok) return true;
                }
            } catch (Exception ignored) {}
        }

        // Fallback: clipboard — user can paste
        ClipboardManager cm = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm != null) cm.setPrimaryClip(ClipData.newPlainText("BlokTalk", spoken));
        return false;
    }

    /**
     * Find the best editable target:
     * 1. Input-focused or focused editable in any application window
     * 2. Any editable in any application window
     * 3. Focused or any editable in the active window
     * 4. Use recently-seen editable node
     */
    private static AccessibilityNodeInfo findBestEditableTarget() {
        if (instance == null) return null;
        try {
            // 1. Walk all application windows and find the input-focused node.
            List<AccessibilityWindowInfo> windows = instance.getWindows();
            if (windows != null) {
                for (AccessibilityWindowInfo wInfo : windows) {
                    if (wInfo.getType() == AccessibilityWindowInfo.TYPE_APPLICATION) {
                        AccessibilityNodeInfo winRoot = wInfo.getRoot();
                        if (winRoot != null) {
                            AccessibilityNodeInfo inputFocus = winRoot.findFocus(AccessibilityNodeInfo.FOCUS_INPUT);
                            if (inputFocus != null && isNodeEditableInput(inputFocus)) {
                                return inputFocus;
                            }
                            // Also accept a focused editable found in the tree
                            AccessibilityNodeInfo focusedEditable = findEditableInTree(winRoot, true);
                            if (focusedEditable != null) return focusedEditable;
                        }
                    }
                }
                // 2. Secondary: any editable in any application window
                for (AccessibilityWindowInfo wInfo : windows) {
                    if (wInfo.getType() == AccessibilityWindowInfo.TYPE_APPLICATION) {
                        AccessibilityNodeInfo winRoot = wInfo.getRoot();
                        if (winRoot != null) {
                            AccessibilityNodeInfo anyEditable = findEditableInTree(winRoot, false);
                            if (anyEditable != null) return anyEditable;
                        }
                    }
                }
            }
        } catch (Exception ignored) {}

        // 3. Fallback: active window root
        try {
            AccessibilityNodeInfo root = instance.getRootInActiveWindow();
            if (root != null) {
                AccessibilityNodeInfo inputFocus = root.findFocus(AccessibilityNodeInfo.FOCUS_INPUT);
                if (inputFocus != null && isNodeEditableInput(inputFocus)) return inputFocus;
                AccessibilityNodeInfo focusedEditable = findEditableInTree(root, true);
                if (focusedEditable != null) return focusedEditable;
                AccessibilityNodeInfo anyEditable = findEditableInTree(root, false);
                if (anyEditable != null) return anyEditable;
            }
        } catch (Exception ignored) {}

        // 4. Use last known editable node
        if (lastEditableNode != null) {
            try {
                lastEditableNode.refresh();
                if (lastEditableNode.isVisibleToUser())
                    return AccessibilityNodeInfo.obtain(lastEditableNode);
            } catch (Exception ignored) {}
        }
        return null;
    }

    /**
     * Insert text into a specific node at the current cursor position,
     * or append it when no valid selection is reported.
     */
    private static boolean insertIntoNode(AccessibilityNodeInfo node, String insertText) {
        // Give the node input focus first
        if (!node.isFocused()) {
            node.performAction(AccessibilityNodeInfo.ACTION_FOCUS);
        }

        // 1. Get the actual on-screen text
        CharSequence current = node.getText();
        String currentStr = "";
        if (current != null && !node.isShowingHintText()) {
            currentStr = current.toString();
            CharSequence hint = node.getHintText();
            if (hint != null && currentStr.equals(hint.toString())) {
                currentStr = "";
            }
        }

        // 2. Determine the selection boundary
        int start = node.getTextSelectionStart();
        int end = node.getTextSelectionEnd();

        String newText;
        int cursorPos;

        if (start < 0 || end < start || end > currentStr.length()) {
            // Cursor pointer not available or invalid: safely append to the end
            if (!currentStr.isEmpty()) {
                String space = currentStr.endsWith(" ") || currentStr.endsWith("\n") ? "" : " ";
                newText = currentStr + space + insertText;
                cursorPos = newText.length();
            } else {
                newText = insertText;
                cursorPos = newText.length();
            }
        } else {
            // Valid selection pointer: splice the string
            String before = currentStr.substring(0, start);
            String after = currentStr.substring(end);

            // Auto-insert a space if the cursor is immediately adjacent to non-space words
            String sep = (!before.isEmpty() && !before.endsWith(" ") && !before.endsWith("\n")) ? " " : "";

            newText = before + sep + insertText + after;
            cursorPos = (before + sep + insertText).length();
        }

        // 3. Push the update back to the app's state
        Bundle args = new Bundle();
        args.putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, newText);
        if (node.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, args)) {
            // 4. Move the cursor to the end of the injected text
            Bundle selArgs = new Bundle();
            selArgs.putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_START_INT, cursorPos);
            selArgs.putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_END_INT, cursorPos);
            node.performAction(AccessibilityNodeInfo.ACTION_SET_SELECTION, selArgs);
            return true;
        }

        // 5. Fallback when setting text fails: clipboard paste
        ClipboardManager cm = (ClipboardManager) instance.getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm != null) cm.setPrimaryClip(ClipData.newPlainText("BlokTalk", insertText));
        return node.performAction(AccessibilityNodeInfo.ACTION_PASTE);
    }

    private static AccessibilityNodeInfo findEditableInTree(AccessibilityNodeInfo node, boolean focused) {
        if (node == null) return null;
        if (isNodeEditableInput(node) && node.isVisibleToUser()) {
            if (!focused || node.isFocused()) return node;
        }
        for (int i = 0; i < node.getChildCount(); i++) {
            AccessibilityNodeInfo child = node.getChild(i);
            if (child != null) {
                AccessibilityNodeInfo result = findEditableInTree(child, focused);
                if (result != null) return result;
                child.recycle();
            }
        }
        return null;
    }
}
