package com.mitatra.bloktalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.speech.SpeechRecognizer;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp-mdpi")
public class BlokTalkFloatingServiceTest {

    private Application app;
    private ServiceController<BlokTalkFloatingService> orbService;
    private SpeechRecognizer orbRecognizer;
    private final List<Runnable> cleanUp = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    @After
    public void tearDown() {
        for (Runnable r : cleanUp) r.run();
    }

    private BlokTalkFloatingService start(Intent intent) {
        orbService = Robolectric.buildService(BlokTalkFloatingService.class, intent).create().startCommand(0, 1);
        cleanUp.add(() -> orbService.destroy());
        idle();
        orbRecognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        return orbService.get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<View> windows() {
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        List<View> overlays = new ArrayList<>();
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (((WindowManager.LayoutParams) v.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) {
                overlays.add(v);
            }
        }
        return overlays;
    }

    private LinearLayout orbWindow() {
        return (LinearLayout) windows().get(0);
    }

    private View orb() {
        return orbWindow().getChildAt(2);
    }

    private TextView bubble() {
        return (TextView) orbWindow().getChildAt(1);
    }

    private View pill() {
        return orbWindow().getChildAt(0);
    }

    private WindowManager.LayoutParams orbSpot() {
        return (WindowManager.LayoutParams) orbWindow().getLayoutParams();
    }

    private void touch(int action, float x, float y) {
        orb().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private void tap() {
        touch(MotionEvent.ACTION_DOWN, 200, 300);
        touch(MotionEvent.ACTION_UP, 200, 300);
    }

    private void longPress() {
        touch(MotionEvent.ACTION_DOWN, 200, 300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        touch(MotionEvent.ACTION_UP, 200, 300);
    }

    private void drag(float toX, float toY) {
        touch(MotionEvent.ACTION_DOWN, 200, 300);
        touch(MotionEvent.ACTION_MOVE, toX, toY);
        touch(MotionEvent.ACTION_UP, toX, toY);
    }

    private SharedPreferences savedSpot() {
        return app.getSharedPreferences("bloktalk_orb_pos", Context.MODE_PRIVATE);
    }

    private void speak(String... matches) {
        Host.say(orbRecognizer, matches);
    }

    private BlokTalkAccessibilityService connectAccessibility() {
        ServiceController<BlokTalkAccessibilityService> c = Robolectric.buildService(BlokTalkAccessibilityService.class).create();
        c.get().onServiceConnected();
        cleanUp.add(() -> c.unbind().destroy());
        return c.get();
    }

    private KeyboardOn keyboardOn(String text) {
        KeyboardOn kb = new KeyboardOn(text, EditorInfo.IME_ACTION_NONE);
        cleanUp.add(kb::close);
        return kb;
    }

    // Job 4, as the main screen's buttons start and stop the service
    @Test
    public void showSnapAndHideButtonsDriveTheOrb() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        cleanUp.add(() -> main.pause().stop().destroy());
        shadowOf(app).clearStartedServices();
        View screen = main.get().getWindow().getDecorView();

        Views.withText(screen, "🚀  Show Floating BK Icon").performClick();
        start(shadowOf(app).getNextStartedService());
        assertEquals(4, windows().size());

        Views.withText(screen, "📌  Snap BK Icon Above Keyboard").performClick();
        orbService.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertEquals(10, orbSpot().x);
        assertEquals(432, orbSpot().y);
        assertEquals(432, savedSpot().getInt("orb_y", -1));

        Views.withText(screen, "⏹  Hide Floating BK Icon").performClick();
        assertEquals(BlokTalkFloatingService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        orbService.destroy();
        assertTrue(windows().isEmpty());
        assertFalse(BlokTalkFloatingService.isServiceRunning);
    }

    @Test
    public void withoutOverlayPermissionTheServiceStopsAndAddsNoWindow() {
        ShadowSettings.setCanDrawOverlays(false);
        BlokTalkFloatingService service = start(null);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(windows().isEmpty());
    }

    // Job 10
    @Test
    public void orbDictationTypesIntoTheFocusedField() {
        AppField field = new AppField("Note:", 5, 5, false).showTo(connectAccessibility());
        start(null);
        tap();
        assertEquals("Listening...", bubble().getText().toString());
        speak("um call me back period");
        assertEquals("Note: Call me back. ", field.text);
        assertEquals(field.text.length(), field.caret);
        assertEquals("✓ Typed: Call me back.", bubble().getText().toString());
        assertEquals("Call me back.", MainActivity.lastDictatedText);
    }

    @Test
    public void orbDictationFallsBackToKeyboardThenClipboard() {
        start(null);
        KeyboardOn kb = keyboardOn("Hi");
        tap();
        speak("there");
        assertEquals("HiThere ", kb.text());
        assertEquals("✓ Typed: There", bubble().getText().toString());

        kb.close();
        tap();
        speak("see you");
        assertEquals("See you ", Host.clipboard());
        assertEquals("✓ Copied: See you", bubble().getText().toString());
        assertEquals("Copied to clipboard: See you", ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2300));
        assertEquals(View.GONE, bubble().getVisibility());
    }

    @Test
    public void orbWithoutMicPermissionOpensTheApp() {
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        start(null);
        tap();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("Please allow Microphone access in BlokTalk first", ShadowToast.getTextOfLatestToast());
    }

    // Job 11
    @Test
    public void dragMovesTheOrbAndSavesItsSpot() {
        start(null);
        drag(100, 350);
        assertEquals(14 + 100, orbSpot().x);
        assertEquals(260 + 50, orbSpot().y);
        assertEquals(114, savedSpot().getInt("orb_x", -1));
        assertEquals(310, savedSpot().getInt("orb_y", -1));
        assertEquals(View.GONE, windows().get(1).getVisibility());

        orbService.destroy();
        cleanUp.clear();
        start(null);
        assertEquals(114, orbSpot().x);
        assertEquals(310, orbSpot().y);
    }

    @Test
    public void longPressTogglesThePillWhoseButtonsOpenTheAppOrHide() {
        BlokTalkFloatingService service = start(null);
        longPress();
        assertEquals(View.VISIBLE, pill().getVisibility());
        tap();
        assertEquals(View.GONE, pill().getVisibility());
        assertEquals("a tap that closes the pill starts no dictation", View.GONE, bubble().getVisibility());

        longPress();
        Views.withText(pill(), "⚙ App").performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(View.GONE, pill().getVisibility());

        longPress();
        Views.withText(pill(), "✕ Hide").performClick();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void dropOnTheCloseZoneStopsWithoutSaving() {
        BlokTalkFloatingService service = start(null);
        touch(MotionEvent.ACTION_DOWN, 200, 300);
        touch(MotionEvent.ACTION_MOVE, 200, 700);
        assertEquals("✕   Release to Close BK Icon", ((TextView) windows().get(1)).getText().toString());
        touch(MotionEvent.ACTION_UP, 200, 700);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(savedSpot().contains("orb_y"));
    }

    @Test
    public void rotationKeepsTheOrbOnScreen() {
        BlokTalkFloatingService service = start(null);
        drag(-600, 600);
        assertEquals(814, orbSpot().x);
        RuntimeEnvironment.setQualifiers("+land");
        service.onConfigurationChanged(app.getResources().getConfiguration());
        assertEquals(800 - 64, orbSpot().x);
        assertEquals(400 - 100, orbSpot().y);

        drag(1000, 0);
        service.onConfigurationChanged(app.getResources().getConfiguration());
        assertEquals(0, orbSpot().x);
        assertEquals(24, orbSpot().y);
    }

    // Job 12
    @Test
    public void coachBannerShowsTextAndPointerAndHides() {
        Intent coach = new Intent(app, BlokTalkFloatingService.class).setAction("SHOW_COACH_GUIDE")
                .putExtra("coach_text", "Tap Installed apps").putExtra("highlight_installed_apps", true);
        start(coach);
        View banner = windows().get(2);
        View pointer = windows().get(3);
        assertEquals(View.VISIBLE, banner.getVisibility());
        Views.withText(banner, "Tap Installed apps");
        assertEquals(View.VISIBLE, pointer.getVisibility());

        banner.performClick();
        assertEquals(View.GONE, banner.getVisibility());
        assertEquals(View.GONE, pointer.getVisibility());

        orbService.withIntent(coach.putExtra("highlight_installed_apps", false)).startCommand(0, 2);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(View.GONE, pointer.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(18));
        assertEquals(View.GONE, banner.getVisibility());

        orbService.withIntent(coach).startCommand(0, 3);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        cleanUp.add(() -> main.pause().stop().destroy());
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    public void pointerStopsBouncingAfterAboutFiveSeconds() {
        start(new Intent().setAction("SHOW_COACH_GUIDE").putExtra("coach_text", "Go").putExtra("highlight_installed_apps", true));
        View pointer = windows().get(3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(View.VISIBLE, pointer.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.GONE, pointer.getVisibility());
        assertEquals(View.VISIBLE, windows().get(2).getVisibility());
    }

    // Job 16
    @Test
    public void oneMicrophoneAtATime() {
        start(null);
        KeyboardOn kb = keyboardOn("");
        SpeechRecognizer kbRecognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();

        kb.micOrb().performClick();
        Intent kbSession = shadowOf(kbRecognizer).getLastRecognizerIntent();
        tap();
        assertEquals(View.VISIBLE, bubble().getVisibility());
        kb.micOrb().performClick();
        assertNotSame("the orb stopped the keyboard, so this tap starts it again",
                kbSession, shadowOf(kbRecognizer).getLastRecognizerIntent());
        assertEquals("the keyboard stopped the orb", View.GONE, bubble().getVisibility());

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        cleanUp.add(() -> main.pause().stop().destroy());
        tap();
        kbSession = shadowOf(kbRecognizer).getLastRecognizerIntent();
        Views.withText(main.get().getWindow().getDecorView(), "🎙️  Dictate Directly in Pad").performClick();
        assertEquals("the pad stopped the orb", View.GONE, bubble().getVisibility());
        kb.micOrb().performClick();
        assertNotSame(kbSession, shadowOf(kbRecognizer).getLastRecognizerIntent());
    }
}
