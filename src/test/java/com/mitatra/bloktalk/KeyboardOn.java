package com.mitatra.bloktalk;

import android.app.Activity;
import android.inputmethodservice.InputMethodService;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/**
 * A text field in a running app with the BlokTalk keyboard started on it, as the input method
 * framework does it: the service is created, its input view built, then input is started with the
 * field's EditorInfo and InputConnection. The field is single-line unless its imeOptions ask for no
 * Enter action. Key events that the keyboard sends are kept in {@link #sent}.
 */
final class KeyboardOn {
    final EditText field;
    final ServiceController<BlokTalkKeyboardService> controller;
    final View view;
    final List<KeyEvent> sent = new ArrayList<>();
    private boolean closed;

    KeyboardOn(String text, int imeOptions) {
        Activity app = Robolectric.buildActivity(Activity.class).setup().get();
        field = new EditText(app);
        field.setSingleLine((imeOptions & EditorInfo.IME_FLAG_NO_ENTER_ACTION) == 0);
        field.setImeOptions(imeOptions);
        app.setContentView(field);
        field.setText(text);
        field.setSelection(text.length());
        field.requestFocus();

        controller = Robolectric.buildService(BlokTalkKeyboardService.class).create();
        BlokTalkKeyboardService ime = controller.get();
        view = ime.onCreateInputView();
        EditorInfo info = new EditorInfo();
        InputConnection ic = new InputConnectionWrapper(field.onCreateInputConnection(info), false) {
            @Override public boolean sendKeyEvent(KeyEvent event) {
                sent.add(event);
                return super.sendKeyEvent(event);
            }
        };
        ((InputMethodService.InputMethodImpl) ime.onCreateInputMethodInterface()).startInput(ic, info);
        ime.onStartInputView(info, false);
    }

    void press(String... labels) {
        for (String label : labels) Views.key(view, label).performClick();
    }

    /** Touches the key labelled label down (true) or lifts the finger (false). */
    void touch(String label, boolean down) {
        Views.key(view, label).dispatchTouchEvent(
                MotionEvent.obtain(0, 0, down ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP, 0, 0, 0));
    }

    /** The BK mic orb beside the status capsule. */
    View micOrb() {
        return ((ViewGroup) Views.withText(view, "⌨️").getParent()).getChildAt(2);
    }

    /** Takes the keyboard down, as Android does when the user switches to another one. */
    void close() {
        if (!closed) controller.destroy();
        closed = true;
    }

    String text() {
        return field.getText().toString();
    }
}
