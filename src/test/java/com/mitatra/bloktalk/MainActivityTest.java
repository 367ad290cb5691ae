package com.mitatra.bloktalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void openTheAppShowsChecklistThenReadyBadge() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, launch).setup();
        View root = c.get().getWindow().getDecorView();

        TextView checklist = Views.withText(root, "⚪ 1. Allow Microphone Access");
        assertTrue(checklist.getText().toString().contains("⚪ 2. Enable Floating BK Circle Icon"));
        assertTrue(checklist.getText().toString().contains("⚪ 3. Enable Auto-Type into Any Window"));
        TextView badge = Views.withText(root, "✓ BlokTalk Floating BK Icon");
        assertEquals(View.GONE, badge.getVisibility());

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowSettings.setCanDrawOverlays(true);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_INPUT_METHODS,
                app.getPackageName() + "/.BlokTalkKeyboardService");
        c.pause().resume();

        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals(View.GONE, ((View) checklist.getParent()).getVisibility());
    }
}
