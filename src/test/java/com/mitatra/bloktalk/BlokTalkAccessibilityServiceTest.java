package com.mitatra.bloktalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class BlokTalkAccessibilityServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<BlokTalkAccessibilityService> controller;
    private BlokTalkAccessibilityService service;

    /** Android creates the service and connects it once the user turns it on in Settings. */
    @Before
    public void connect() {
        controller = Robolectric.buildService(BlokTalkAccessibilityService.class).create();
        service = controller.get();
        service.onServiceConnected();
    }

    @After
    public void disconnect() {
        controller.unbind().destroy();
    }

    private String inject(AppField field, String text) {
        field.showTo(service);
        assertTrue(BlokTalkAccessibilityService.injectText(app, text));
        assertEquals(field.text.indexOf(text.trim()) + text.trim().length() + 1, field.caret);
        return field.text;
    }

    // Job 15
    @Test
    public void typesAtTheCursorOfTheFocusedField() {
        assertTrue(BlokTalkAccessibilityService.isRunning());
        assertEquals("Dear Sam, hello there  and bye", inject(new AppField("Dear Sam, and bye", 9, 9, false), " hello there "));
    }

    @Test
    public void spaceRulesAndSelection() {
        assertEquals("one two ", inject(new AppField("one", 3, 3, false), "two"));
        assertEquals("one\ntwo ", inject(new AppField("one\n", 4, 4, false), "two"));
        assertEquals("two one", inject(new AppField("one", 0, 0, false), "two"));
        assertEquals("a new  b", inject(new AppField("a old b", 2, 5, false), "new"));
        assertEquals("kept text two ", inject(new AppField("kept text", -1, -1, false), "two"));
        AppField hint = new AppField("Search", -1, -1, false);
        hint.node.setSealed(false);
        hint.node.setHintText("Search");
        assertEquals("two ", inject(hint, "two"));
    }

    @Test
    public void neverTypesIntoAPasswordField() {
        AppField password = new AppField("", 0, 0, true).showTo(service);
        assertFalse(BlokTalkAccessibilityService.injectText(app, "secret"));
        assertNull(password.text);
        assertEquals("secret ", Host.clipboard());
    }

    @Test
    public void withoutServiceOrTargetTheTextGoesToTheClipboard() {
        assertFalse(BlokTalkAccessibilityService.injectText(app, "first"));
        assertEquals("first ", Host.clipboard());

        controller.unbind();
        assertFalse(BlokTalkAccessibilityService.isRunning());
        AppField field = new AppField("x", 1, 1, false).showTo(service);
        assertFalse(BlokTalkAccessibilityService.injectText(app, "second"));
        assertNull(field.text);
        assertEquals("second ", Host.clipboard());
        assertFalse(BlokTalkAccessibilityService.injectText(app, "  "));
        assertEquals("second ", Host.clipboard());
        service.onServiceConnected();
    }

    @Test
    public void pastesWhenTheFieldRefusesSetText() {
        AppField field = new AppField("x", 1, 1, false);
        shadowOf(field.node).setOnPerformActionListener((action, args) -> action == AccessibilityNodeInfo.ACTION_PASTE);
        field.showTo(service);
        assertTrue(BlokTalkAccessibilityService.injectText(app, "pasted"));
        assertEquals("pasted ", Host.clipboard());
        assertTrue(shadowOf(field.node).getPerformedActions().contains(AccessibilityNodeInfo.ACTION_PASTE));
    }

    @Test
    public void fallsBackToTheActiveWindowThenTheLastSeenField() {
        AppField active = new AppField("in active", -1, -1, false);
        shadowOf(service).setRootInActiveWindow(active.window.getRoot());
        assertTrue(BlokTalkAccessibilityService.injectText(app, "one"));
        assertEquals("in active one ", active.text);

        shadowOf(service).setRootInActiveWindow(null);
        AppField seen = new AppField("seen", -1, -1, false);
        AccessibilityEvent focus = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_FOCUSED);
        shadowOf(focus).setSourceNode(seen.node);
        service.onAccessibilityEvent(focus);
        shadowOf(service).setWindows(Collections.emptyList());
        assertTrue(BlokTalkAccessibilityService.injectText(app, "two"));
        assertEquals("seen two ", seen.text);

        AppField gone = new AppField("gone", -1, -1, false);
        gone.node.setSealed(false);
        gone.node.setVisibleToUser(false);
        focus = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_FOCUSED);
        shadowOf(focus).setSourceNode(gone.node);
        service.onAccessibilityEvent(focus);
        assertFalse("a field no longer on screen is not used", BlokTalkAccessibilityService.injectText(app, "three"));
    }
}
