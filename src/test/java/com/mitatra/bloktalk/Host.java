package com.mitatra.bloktalk;

import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.speech.SpeechRecognizer;

import java.util.ArrayList;
import java.util.Arrays;

import org.robolectric.RuntimeEnvironment;

/** What the tests feed to, and read from, the Android that Robolectric plays. */
final class Host {
    private Host() {}

    /** The recognizer hears the user: it hands its listener these matches, best first. */
    static void say(SpeechRecognizer recognizer, String... matches) {
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(matches)));
        shadowOf(recognizer).triggerOnResults(results);
    }

    /** The text on the clipboard, or null when nothing was copied. */
    static String clipboard() {
        ClipboardManager cm = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        return cm.hasPrimaryClip() ? cm.getPrimaryClip().getItemAt(0).getText().toString() : null;
    }
}
