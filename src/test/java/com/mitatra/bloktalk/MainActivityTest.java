/*
 * Robolectric tests that drive MainActivity the way a user would, covering the setup checklist,
 * the three-step guided setup, the keyboard guide, pad dictation, copy and clear, the word-rule
 * dictionary and the discount code. Each test changes device state (mic permission, overlay
 * permission, enabled input methods, ANDROID_ID) through Robolectric shadows, then calls launch()
 * or runs pause().resume() so the activity reads that state again. Views are found by the start of
 * their text or hint, and speech results are fed in through Host.say. Every test must call
 * launch(), because tearDown destroys the controller it stores.
 */
package com.mitatra.bloktalk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;

/**
 * The shadow entry routes InputMethodManager through PickerShadow, so a test can see whether the
 * keyboard picker was requested.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PickerShadow.class)
public class MainActivityTest {

    /**
     * launch() sets controller, activity and root; the helpers below use whichever activity was
     * started last.
     */
    private Application app;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private View root;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // Assumes launch() ran. In the fallback test the first activity is destroyed by hand, so
        // this tears down the second one.
        controller.pause().stop().destroy();
    }

    /** Starts MainActivity from the launch intent that the package manager gives the launcher. */
    private void launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() takes the activity through create, start and resume, so its views and status
        // checks are ready when this returns.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        // Searching from the decor view covers the whole window content, not just one layout.
        root = activity.getWindow().getDecorView();
    }

    private void click(String label) {
        // performClick returns true only when a click listener ran, so this also fails for a view
        // with no handler.
        assertTrue(Views.withText(root, label).performClick());
    }

    private static void clickDialog(int which) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        d.getButton(which).performClick();
        // Runs work the button handler posted to the main looper, such as a started activity,
        // before the test checks for it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void grantMic() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    // Job 1
    @Test
    public void openTheAppShowsChecklistThenReadyBadge() {
        launch();
        TextView checklist = Views.withText(root, "⚪ 1. Allow Microphone Access");
        assertTrue(checklist.getText().toString().contains("⚪ 2. Enable Floating BK Circle Icon"));
        assertTrue(checklist.getText().toString().contains("⚪ 3. Enable Auto-Type into Any Window"));
        TextView badge = Views.withText(root, "✓ BlokTalk Floating BK Icon");
        assertEquals(View.GONE, badge.getVisibility());

        grantMic();
        ShadowSettings.setCanDrawOverlays(true);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_INPUT_METHODS,
                app.getPackageName() + "/.BlokTalkKeyboardService");
        // The pause and resume make the activity re-check all three permissions; all granted shows
        // the badge and hides the checklist.
        controller.pause().resume();

        assertEquals(View.VISIBLE, badge.getVisibility());
        // The whole container around the checklist is hidden, not only its text.
        assertEquals(View.GONE, ((View) checklist.getParent()).getVisibility());
    }

    // Job 2
    @Test
    public void guidedSetupWalksMicOverlayThenAccessibility() {
        launch();
        click("🎙️  Step 1 of 3");
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        grantMic();
        controller.pause().resume();
        // Cleared so the next started activity is the overlay settings screen, not something
        // started earlier.
        shadowOf(activity).clearNextStartedActivities();
        click("🚀  Step 2 of 3");
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        Intent overlay = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        assertEquals("package:com.mitatra.bloktalk", overlay.getDataString());

        ShadowSettings.setCanDrawOverlays(true);
        controller.pause().resume();
        shadowOf(app).clearStartedServices();
        click("⚡  Step 3 of 3");
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        Intent coach = shadowOf(app).getNextStartedService();
        assertEquals("SHOW_COACH_GUIDE", coach.getAction());
        // The default is false, so a true result proves the extra was sent as true.
        assertTrue(coach.getBooleanExtra("highlight_installed_apps", false));
        // The coach service is started first, then the accessibility settings screen.
        Intent access = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, access.getAction());
        assertEquals("com.mitatra.bloktalk/com.mitatra.bloktalk.BlokTalkAccessibilityService",
                access.getStringExtra(":settings:fragment_args_key"));
    }

    // Job 3
    @Test
    public void keyboardGuideOpensInputSettingsThenPicker() {
        // Overlay is granted and the mic is not, so the keyboard guide is the button under test.
        ShadowSettings.setCanDrawOverlays(true);
        launch();
        shadowOf(app).clearStartedServices();
        click("Alternative: Use BlokTalk Keyboard");
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        Intent coach = shadowOf(app).getNextStartedService();
        assertEquals("SHOW_COACH_GUIDE", coach.getAction());
        // The default here is true, so getting false proves the extra was sent as false.
        assertFalse(coach.getBooleanExtra("highlight_installed_apps", true));
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        click("Alternative: Use BlokTalk Keyboard");
        // The flag is static and outlives a single test, so it is reset just before the click it
        // should record.
        PickerShadow.shown = false;
        // The neutral button of the same keyboard guide dialog asks for the input method picker.
        clickDialog(AlertDialog.BUTTON_NEUTRAL);
        assertTrue(PickerShadow.shown);
    }

    @Test
    public void stepThreeOffersKeyboardMode() {
        grantMic();
        ShadowSettings.setCanDrawOverlays(true);
        launch();
        click("⚡  Step 3 of 3");
        // The neutral button of the step 3 dialog opens the keyboard guide, recognised by its
        // title.
        clickDialog(AlertDialog.BUTTON_NEUTRAL);
        assertEquals("Turn On BlokTalk Keyboard (2 Easy Taps)",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    // Job 4: the buttons drive the service in BlokTalkFloatingServiceTest
    @Test
    public void floatingIconWithoutOverlayShowsStepTwoGuide() {
        launch();
        shadowOf(app).clearStartedServices();
        click("📌  Snap BK Icon Above Keyboard");
        // Without overlay permission no service starts; the step 2 guide dialog appears instead.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals("Step 2 of 3: Turn On the Floating BK Switch",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    // Job 5
    @Test
    public void dictationAppendsCleanedResultsToThePad() {
        grantMic();
        launch();
        TextView button = Views.withText(root, "🎙️  Dictate Directly in Pad");
        button.performClick();
        assertEquals("⏹  Listening... Tap to Stop", button.getText().toString());
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        // Two matches are given and only the best one is used. The filler "um" is dropped,
        // "period" becomes a full stop and the first letter is capitalised, and the button goes
        // back to its idle label.
        Host.say(recognizer, "um hello there period", "ignored");
        assertEquals("🎙️  Dictate Directly in Pad", button.getText().toString());
        button.performClick();
        // The second result is appended after a space, and the dictionary turns "open ai" into
        // "OpenAI".
        Host.say(recognizer, "open ai rocks");

        EditText pad = (EditText) Views.withText(root, "Hello there.");
        assertEquals("Hello there. OpenAI rocks", pad.getText().toString());
    }

    @Test
    public void dictationTogglesAndAsksForTheMic() {
        launch();
        // Without the mic permission, the first click asks for it instead of starting to listen.
        click("🎙️  Dictate Directly in Pad");
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        grantMic();
        TextView button = Views.withText(root, "🎙️  Dictate Directly in Pad");
        button.performClick();
        // A second click while listening stops it, so the label returns to idle.
        button.performClick();
        assertEquals("🎙️  Dictate Directly in Pad", button.getText().toString());
    }

    // Job 6
    @Test
    public void copyAndClearThePad() {
        launch();
        // The pad starts empty, so it is found by its hint rather than its text.
        EditText live = Views.withHint(root, "Tap here, then tap");
        live.setText("note to self");
        click("Copy Text");
        assertEquals("note to self", Host.clipboard());
        click("Clear Pad");
        assertEquals("", live.getText().toString());
    }

    // Job 7
    @Test
    public void wordRuleIsSavedListedAppliedAndDeleted() {
        grantMic();
        launch();
        Views.withHint(root, "Spoken phrase").setText("harrow field");
        Views.withHint(root, "Exact Replacement").setText("Harrowfield");
        click("Add & Save Word Rule");
        // There are 16 stock rules (see wordRuleNeedsBothFields), so one added rule makes the
        // header read 17.
        assertTrue(Views.withText(root, "Active Rules (17)").getText().toString()
                .contains("• \"harrow field\" → \"Harrowfield\""));

        click("🎙️  Dictate Directly in Pad");
        Host.say(ShadowSpeechRecognizer.getLatestSpeechRecognizer(), "thanks harrow field");
        // The new rule rewrites the phrase and the sentence is capitalised.
        assertEquals("Thanks Harrowfield", Views.withHint(root, "Tap here, then tap").getText().toString());

        click("Manage / Delete Word Rules");
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // The delete dialog formats rules differently from the summary, with two spaces on each
        // side of the arrow.
        int index = Arrays.asList(dialog.getItems()).indexOf("\"harrow field\"  →  \"Harrowfield\"");
        dialog.clickOnItem(index);
        assertEquals("Deleted rule: harrow field", ShadowToast.getTextOfLatestToast());
        assertTrue(Views.withText(root, "Active Rules (16)").getText().toString().indexOf("harrow field") < 0);
    }

    @Test
    public void wordRuleNeedsBothFields() {
        launch();
        EditText wrong = Views.withHint(root, "Spoken phrase");
        wrong.setText("harrow field");
        // A whitespace-only replacement counts as empty, so nothing is saved and the phrase field
        // keeps its text.
        Views.withHint(root, "Exact Replacement").setText("   ");
        click("Add & Save Word Rule");
        assertEquals("harrow field", wrong.getText().toString());
        assertEquals(16, BlokTalkProcessor.loadDictionary(app).size());
    }

    @Test
    public void summaryListsAtMost22Rules() {
        launch();
        // Seven additions bring the dictionary to 16 + 7 = 23 rules.
        for (int i = 0; i < 7; i++) {
            Views.withHint(root, "Spoken phrase").setText("word " + i);
            Views.withHint(root, "Exact Replacement").setText("Word" + i);
            click("Add & Save Word Rule");
        }
        String summary = Views.withText(root, "Active Rules (23)").getText().toString();
        // Splitting on "\n• " gives the header piece plus one piece per listed rule, so 23 pieces
        // minus 1 means 22 rules shown, leaving 1 for the trailer.
        assertEquals(22, summary.split("\n• ").length - 1);
        assertTrue(summary.endsWith("... and 1 more active rules."));
    }

    @Test
    public void emptyDictionaryShowsToastInsteadOfDialog() {
        launch();
        // Removes every rule, so the manage button finds an empty dictionary.
        for (String key : BlokTalkProcessor.loadDictionary(app).keySet()) BlokTalkProcessor.removeRule(app, key);
        click("Manage / Delete Word Rules");
        assertEquals("Dictionary is currently empty.", ShadowToast.getTextOfLatestToast());
    }

    // Job 8
    @Test
    public void perkCodeFromAndroidIdIsShownCopiedAndOpened() {
        // ANDROID_ID is set before launch because the code is built when the activity starts.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "abcdef12");
        launch();
        // withText throws when nothing matches, so this lookup is itself the assertion.
        Views.withText(root, "Your 50% Off PC Code:  BK50-FD1D-71");
        click("Copy 50% Code & Open Windows PC Page");
        assertEquals("BK50-FD1D-71", Host.clipboard());
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://harrowfield.example/bloktalk/?promo=BK50-FD1D-71#windows-checkout", web.getDataString());
    }

    @Test
    public void perkCodeFallsBackWhenAndroidIdIsMissingOrShort() {
        launch();
        // With no ANDROID_ID set, the fallback code is shown.
        Views.withText(root, "Your 50% Off PC Code:  BK50-FC51-2F");
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "abc");
        // The first activity is destroyed before relaunching, so the controller field then holds
        // the new one for tearDown.
        controller.pause().stop().destroy();
        launch();
        // A three-character ANDROID_ID is too short, so the same fallback code appears.
        Views.withText(root, "Your 50% Off PC Code:  BK50-FC51-2F");
    }
}
