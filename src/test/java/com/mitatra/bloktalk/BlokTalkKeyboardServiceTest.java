package com.mitatra.bloktalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.speech.SpeechRecognizer;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSpeechRecognizer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PickerShadow.class)
public class BlokTalkKeyboardServiceTest {

    private KeyboardOn kb;

    @After
    public void tearDown() {
        kb.close();
    }

    private KeyboardOn keyboardOn(String text, int imeOptions) {
        kb = new KeyboardOn(text, imeOptions);
        return kb;
    }

    private static void wait(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    // Job 13
    @Test
    public void typesLettersDigitsSymbolsAndSentences() {
        keyboardOn("", EditorInfo.IME_ACTION_NONE);
        kb.press("H", "i", ",", "English (US)", "5", "?123", "@", "ABC", "o", "k", ".", "English (US)", "W");
        assertEquals("Hi, 5@ok. W", kb.text());

        kb.press("⌨️");
        assertTrue(PickerShadow.shown);
    }

    @Test
    public void shiftIsOneShotAndDoubleTapLocksCaps() {
        keyboardOn("", EditorInfo.IME_ACTION_NONE);
        kb.press("A", "b");
        wait(400);
        kb.press("⇧", "C", "d");
        wait(400);
        kb.press("⇧", "⇧", "E", "F");
        wait(400);
        kb.press("⇪", "g");
        wait(400);
        kb.press("⇧", "H", "i");
        assertEquals("AbCdEFgHi", kb.text());
    }

    @Test
    public void spaceAfterPunctuationOrDoubleSpaceCapitalises() {
        keyboardOn("Yes!", EditorInfo.IME_ACTION_NONE);
        kb.press("English (US)", "S");
        wait(400);
        kb.press("English (US)", "English (US)", "English (US)", "T");
        assertEquals("a quick second space is a period, a third a plain space", "Yes! S.  T", kb.text());
        kb.close();

        keyboardOn("Done.", EditorInfo.IME_ACTION_NONE);
        kb.press("English (US)", "English (US)");
        assertEquals("Done.  ", kb.text());
    }

    @Test
    public void backspaceDeletesSelectionOrOneCharAndRepeatsWhileHeld() {
        keyboardOn("hello world, hello world", EditorInfo.IME_ACTION_NONE);
        kb.field.setSelection(11, 24);
        kb.touch("⌫", true);
        kb.touch("⌫", false);
        assertEquals("hello world", kb.text());

        kb.touch("⌫", true);
        wait(300);
        assertEquals("hello worl", kb.text());
        wait(300);
        int held = kb.text().length();
        assertTrue("repeats while held", held < 9);
        kb.touch("⌫", false);
        wait(500);
        assertEquals(held, kb.text().length());
    }

    @Test
    public void enterSendsTheEditorActionOrAnEnterKey() {
        int[] action = {-1};
        keyboardOn("find me", EditorInfo.IME_ACTION_SEARCH | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        kb.field.setOnEditorActionListener((v, id, e) -> { action[0] = id; return true; });
        kb.press("🔍");
        assertEquals(EditorInfo.IME_ACTION_SEARCH, action[0]);
        assertTrue(kb.sent.isEmpty());
        kb.close();

        keyboardOn("", EditorInfo.IME_ACTION_NONE);
        kb.press("A", "↵", "B");
        assertEquals(KeyEvent.KEYCODE_ENTER, kb.sent.get(0).getKeyCode());
        assertEquals(KeyEvent.ACTION_DOWN, kb.sent.get(0).getAction());
        assertEquals(KeyEvent.ACTION_UP, kb.sent.get(1).getAction());
        assertEquals("a capital follows Enter", "AB", kb.text());
        kb.close();

        action[0] = -1;
        keyboardOn("", EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_ENTER_ACTION);
        kb.field.setOnEditorActionListener((v, id, e) -> { action[0] = id; return true; });
        kb.press("↵");
        assertEquals("a multi-line field gets a newline, not its action", -1, action[0]);
        assertEquals(KeyEvent.KEYCODE_ENTER, kb.sent.get(0).getKeyCode());
    }

    @Test
    public void enterLabelFollowsImeOptions() {
        keyboardOn("", EditorInfo.IME_ACTION_SEND);
        assertEquals(13.5f, Views.key(kb.view, "Send").getTextSize(), 0.01f);
    }

    // Job 14
    @Test
    public void micCommitsTheCleanedResultAndEchoesIt() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        keyboardOn("Hi ", EditorInfo.IME_ACTION_NONE);
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        TextView capsule = Views.withText(kb.view, "Tap BK Circle to Speak");
        kb.micOrb().performClick();
        Host.say(recognizer, "uh blok talk works");
        assertEquals("Hi BlokTalk works ", kb.text());
        assertEquals("✓ BlokTalk works", capsule.getText().toString());

        Intent session = shadowOf(recognizer).getLastRecognizerIntent();
        capsule.performClick();
        assertNotSame("the capsule starts a new session", session, shadowOf(recognizer).getLastRecognizerIntent());
    }

    @Test
    public void micWithoutPermissionOpensTheApp() {
        keyboardOn("", EditorInfo.IME_ACTION_NONE);
        kb.micOrb().performClick();
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, open.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        Views.withText(kb.view, "Tap to open BlokTalk & allow Microphone →");
    }
}
