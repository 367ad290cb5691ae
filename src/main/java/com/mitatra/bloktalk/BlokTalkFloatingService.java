/*
 * Runs a floating overlay that draws a draggable orb over other apps and uses it to start and stop
 * speech recognition, pass the recognized text through BlokTalkProcessor, and hand the result to
 * the accessibility or keyboard injector. onCreate builds four overlay windows in a fixed order:
 * the orb row, a bottom drop zone, a top coach banner and a bottom pointer. It then schedules
 * creation of the recognizer. Touches on the orb are sorted into a tap that toggles recording, a
 * long press that toggles the quick menu, and a drag that moves the orb, saves its position to
 * SharedPreferences, or closes the service when released low on the screen. Intents to
 * onStartCommand dock the orb or show the coach banner. Static helpers reach the running instance
 * through activeInstance so other components can hide the banner or stop listening.
 */
package com.mitatra.bloktalk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * Nothing binds to this service, since onBind returns null. Every stopSelf call in this class
 * comes from the Hide button, from a drag released over the drop zone, or from a missing overlay
 * permission at creation.
 */
public class BlokTalkFloatingService extends Service {

    /**
     * Assigned only in createFloatingOverlay, after the overlay permission check passes. If the
     * permission is missing it stays null, and the other create methods and onConfigurationChanged
     * return early.
     */
    private WindowManager windowManager;

    /**
     * One overlay window holding a horizontal row in add order: quick menu pill, live bubble, then
     * the orb at the right end.
     */
    private LinearLayout floatingContainer;
    private LinearLayout quickMenuPill;
    private TextView liveBubbleText;
    private BkOrbView bkOrbView;

    /**
     * Window position of the orb row, shared by the drag listener, onConfigurationChanged and the
     * DOCK_BY_KEYBOARD intent. With END gravity, x is the distance from the right screen edge, not
     * the left.
     */
    private WindowManager.LayoutParams layoutParams;
    private TextView dismissTargetView;
    private WindowManager.LayoutParams dismissParams;
    /**
     * Written during ACTION_MOVE when the finger crosses the drop threshold, read on ACTION_UP to
     * decide whether to close, and reset on each ACTION_DOWN.
     */
    private boolean isHoveringDismiss = false;

    private SpeechRecognizer recognizer;
    /**
     * True from startListening until onEndOfSpeech, onError, onResults, a second tap, or
     * stopListeningIfActive clears it. toggleRecording reads it to choose between starting and
     * stopping.
     */
    private boolean isListening = false;
    /**
     * Bound to the main looper, so every posted runnable (auto-hide, pointer bounce, bubble hide,
     * recognizer creation) runs on the UI thread.
     */
    private Handler mainHandler;

    // === GUIDED TOUR COACH BANNER OVERLAY ===
    private LinearLayout coachBannerView;
    private WindowManager.LayoutParams coachParams;
    private TextView coachBannerText;

    // === DOWNWARDS POINTER OVERLAY (points at Settings' Installed Apps) ===
    private LinearLayout installedAppsPointerView;
    private WindowManager.LayoutParams pointerParams;
    private Runnable bouncePointerRunnable;
    /**
     * Flips on each bounce tick to alternate the pointer between its raised and lowered offsets.
     * It keeps its value across animations.
     */
    private boolean pointerBounceToggle = false;

    /**
     * Kept so a later showCoachBanner can cancel the pending hide before scheduling a new one.
     */
    private Runnable autoHideCoachRunnable;

    /**
     * Public flag set in onCreate and cleared in onDestroy, so other classes can check whether the
     * orb is up.
     */
    public static boolean isServiceRunning = false;

    // Currently running instance, used by the static helpers
    private static BlokTalkFloatingService activeInstance;

    /**
     * Order matters: createFloatingOverlay is the only step that assigns windowManager, so it must
     * run before the drop zone and coach overlays, which bail out when it is null.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        isServiceRunning = true;
        activeInstance = this;
        mainHandler = new Handler(Looper.getMainLooper());
        createFloatingOverlay();
        createDismissDropZone();
        createCoachBannerOverlay();
        // Does not create the recognizer immediately; it posts the creation to mainHandler, so
        // recognizer is still null when onCreate returns.
        initRecognizer();
    }

    // === PREMIUM FLOATING COACH BANNER OVERLAY ===
    private void createCoachBannerOverlay() {
        // Both guards make this a no-op when the overlay permission is missing, because
        // createFloatingOverlay has then left windowManager null.
        if (!Settings.canDrawOverlays(this)) return;
        if (windowManager == null) return;

        // Main banner container at absolute top of screen (center gravity)
        coachBannerView = new LinearLayout(this);
        coachBannerView.setOrientation(LinearLayout.VERTICAL);
        coachBannerView.setPadding(dp(16), dp(12), dp(16), dp(12));

        // Glossy dark-navy premium frame with bright cyan glowing border
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.parseColor("#F50B1120"));
        bg.setCornerRadius(dp(16));
        bg.setStroke(dp(2.5f), Color.parseColor("#38BDF8"));
        coachBannerView.setBackground(bg);

        TextView titleView = new TextView(this);
        titleView.setText("👆 BLOKTALK SETUP GUIDE (TAP TO DISMISS)");
        titleView.setTextColor(Color.parseColor("#38BDF8"));
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11.5f);
        coachBannerView.addView(titleView);

        coachBannerText = new TextView(this);
        coachBannerText.setTextColor(Color.WHITE);
        coachBannerText.setTypeface(Typeface.DEFAULT_BOLD);
        coachBannerText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.5f);
        coachBannerText.setPadding(0, dp(4), 0, 0);
        coachBannerView.addView(coachBannerText);

        // A tap anywhere on the banner hides it together with the pointer and stops the bounce.
        coachBannerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideCoachBanner();
            }
        });

        // Attached hidden; it only becomes visible through showCoachBanner.
        coachBannerView.setVisibility(View.GONE);

        // NOT_TOUCH_MODAL lets touches outside the banner reach the app underneath, while the
        // banner itself still receives the dismiss tap. NOT_FOCUSABLE keeps key input with that
        // app.
        coachParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT
        );
        coachParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        coachParams.y = dp(44); // clear phone status bar/notch

        // An addView failure is swallowed, leaving the view unattached. showCoachBanner can still
        // set its text and visibility without error.
        try {
            windowManager.addView(coachBannerView, coachParams);
        } catch (Exception ignored) {}

        // === DOWNWARDS POINTER ARROW (non-touchable, anchored to the bottom of the screen) ===
        installedAppsPointerView = new LinearLayout(this);
        installedAppsPointerView.setOrientation(LinearLayout.VERTICAL);
        installedAppsPointerView.setGravity(Gravity.CENTER_HORIZONTAL);
        installedAppsPointerView.setPadding(dp(14), 0, dp(14), 0);

        TextView pointerTextView = new TextView(this);
        pointerTextView.setText("👇👇  TAP \"INSTALLED APPS\" RIGHT BELOW  👇👇");
        pointerTextView.setTextColor(Color.parseColor("#0B1120"));
        pointerTextView.setTypeface(Typeface.DEFAULT_BOLD);
        pointerTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.5f);
        pointerTextView.setGravity(Gravity.CENTER);
        pointerTextView.setPadding(dp(14), dp(6), dp(14), dp(6));

        GradientDrawable pointerBg = new GradientDrawable();
        pointerBg.setColor(Color.parseColor("#38BDF8"));
        pointerBg.setCornerRadius(dp(14));
        pointerTextView.setBackground(pointerBg);

        installedAppsPointerView.addView(pointerTextView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // A translucent rounded box, full width and 68dp tall, drawn under the label to frame the
        // screen area the user should tap.
        View arrowOutline = new View(this);
        GradientDrawable arrowOutlineBg = new GradientDrawable();
        arrowOutlineBg.setColor(Color.argb(32, 56, 189, 248));
        arrowOutlineBg.setCornerRadius(dp(18));
        arrowOutlineBg.setStroke(dp(3.5f), Color.parseColor("#38BDF8"));
        arrowOutline.setBackground(arrowOutlineBg);

        LinearLayout.LayoutParams outlineLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(68));
        outlineLp.topMargin = dp(4);
        installedAppsPointerView.addView(arrowOutline, outlineLp);

        installedAppsPointerView.setVisibility(View.GONE);

        // NOT_TOUCHABLE lets every touch pass through the pointer, so the user can tap the item it
        // frames.
        pointerParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT
        );
        pointerParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        // Offset upward from the bottom edge by 21% of the screen height. For example, 2000px tall
        // gives y = 420px.
        pointerParams.y = (int) (screenHeight * 0.21f);

        try {
            windowManager.addView(installedAppsPointerView, pointerParams);
        } catch (Exception ignored) {}
    }

    /**
     * Sets the banner text and shows it, optionally shows and bounces the pointer, and restarts an
     * 18000 ms auto-hide timer. Calling it again replaces the text and resets the timer.
     */
    public void showCoachBanner(String text, boolean showPointer) {
        if (coachBannerView == null || coachBannerText == null) return;

        coachBannerText.setText(text);
        coachBannerView.setVisibility(View.VISIBLE);

        if (installedAppsPointerView != null) {
            if (showPointer) {
                installedAppsPointerView.setVisibility(View.VISIBLE);
                startPointerBounceAnimation();
            } else {
                installedAppsPointerView.setVisibility(View.GONE);
            }
        }

        // Auto-hide after 18 seconds
        if (autoHideCoachRunnable != null) {
            mainHandler.removeCallbacks(autoHideCoachRunnable);
        }
        autoHideCoachRunnable = new Runnable() {
            @Override
            public void run() {
                hideCoachBanner();
            }
        };
        mainHandler.postDelayed(autoHideCoachRunnable, 18000);
    }

    /**
     * Restarts the pointer animation from zero ticks by removing any pending bounce runnable and
     * posting a fresh one.
     */
    private void startPointerBounceAnimation() {
        if (bouncePointerRunnable != null) {
            mainHandler.removeCallbacks(bouncePointerRunnable);
        }
        bouncePointerRunnable = new Runnable() {
            // Counter local to this runnable instance, so each restart gets a full run of ticks.
            private int ticks = 0;
            @Override
            public void run() {
                // Stops rescheduling as soon as the pointer is hidden by hideCoachBanner or by a
                // showCoachBanner call without the pointer.
                if (installedAppsPointerView == null || installedAppsPointerView.getVisibility() != View.VISIBLE) return;
                pointerBounceToggle = !pointerBounceToggle;
                // Gentle up/down loop animation using translation Y movement
                installedAppsPointerView.setTranslationY(pointerBounceToggle ? -dp(6) : dp(2));
                ticks++;
                // Runs at 0, 500, …, 5000 ms. On the 11th run ticks reaches 11 and the pointer is
                // hidden, so it bounces about 5 seconds while the banner can stay up to 18
                // seconds.
                if (ticks < 11) {
                    mainHandler.postDelayed(this, 500);
                } else {
                    installedAppsPointerView.setVisibility(View.GONE);
                }
            }
        };
        mainHandler.post(bouncePointerRunnable);
    }

    /**
     * Lets other components hide the banner without a reference to the service. It does nothing
     * when no instance is running.
     */
    public static void hideCoachBannerStatic() {
        if (activeInstance != null) {
            activeInstance.hideCoachBanner();
        }
    }

    /**
     * Hides both coach views and stops the bounce. The auto-hide runnable stays posted and later
     * only repeats these GONE calls.
     */
    private void hideCoachBanner() {
        if (coachBannerView != null) {
            coachBannerView.setVisibility(View.GONE);
        }
        if (installedAppsPointerView != null) {
            installedAppsPointerView.setVisibility(View.GONE);
        }
        if (bouncePointerRunnable != null) {
            mainHandler.removeCallbacks(bouncePointerRunnable);
        }
    }

    // === STOP LISTENING WHEN ANOTHER COMPONENT TAKES THE MICROPHONE ===
    public static void stopListeningIfActive() {
        // Only acts while a session is active. It clears the flag and resets the orb and bubble
        // before calling stopListening, so the UI shows idle even if the recognizer call throws.
        if (activeInstance != null && activeInstance.isListening) {
            activeInstance.isListening = false;
            if (activeInstance.bkOrbView != null) {
                activeInstance.bkOrbView.setRecording(false);
            }
            if (activeInstance.liveBubbleText != null) {
                activeInstance.liveBubbleText.setVisibility(View.GONE);
            }
            // stopListening ends audio capture. Recognition callbacks for what was already heard
            // may still follow.
            if (activeInstance.recognizer != null) {
                try {
                    activeInstance.recognizer.stopListening();
                } catch (Exception ignored) {}
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (windowManager == null || floatingContainer == null || layoutParams == null) return;

        // Clamps the saved position after a rotation so the orb stays on screen. For example, a
        // 1080px-wide screen at density 2.625 gives maxX = 1080 − 168 = 912px, and x = 1500
        // becomes 912.
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int maxX = Math.max(dp(20), dm.widthPixels - dp(64));
        int maxY = Math.max(dp(60), dm.heightPixels - dp(100));

        // Keep the icon within bounds if rotated
        layoutParams.x = Math.max(0, Math.min(layoutParams.x, maxX));
        // The lower bound dp(24) keeps the orb below the top inset. The max() calls keep each
        // upper bound at least dp(20) or dp(60) on very small screens.
        layoutParams.y = Math.max(dp(24), Math.min(layoutParams.y, maxY));

        try {
            windowManager.updateViewLayout(floatingContainer, layoutParams);
        } catch (Exception ignored) {}
    }

    // Drop zone shown while dragging; releasing the icon over it closes the service
    private void createDismissDropZone() {
        // Same guards as the coach overlay, so without permission or a window manager no drop zone
        // exists and the drag code skips it through its null checks.
        if (!Settings.canDrawOverlays(this)) return;
        if (windowManager == null) return;

        dismissTargetView = new TextView(this);
        dismissTargetView.setText("✕   Drop Here to Close BK Icon");
        dismissTargetView.setTextColor(Color.WHITE);
        dismissTargetView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        dismissTargetView.setTypeface(Typeface.DEFAULT_BOLD);
        dismissTargetView.setGravity(Gravity.CENTER);
        dismissTargetView.setPadding(dp(22), dp(12), dp(22), dp(12));

        // Applies the idle style, which also replaces the text set above with the "Drag Here"
        // wording.
        styleDismissZone(false);
        dismissTargetView.setVisibility(View.GONE);

        // NOT_TOUCHABLE keeps the zone from intercepting the drag. As a result, hovering is
        // detected by the finger's raw Y, not by the zone's bounds.
        dismissParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT
        );
        dismissParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        dismissParams.y = dp(48);

        windowManager.addView(dismissTargetView, dismissParams);
    }

    /**
     * Rebuilds the zone background and text for the idle or highlighted state. The drag listener
     * calls it only when the hover state changes.
     */
    private void styleDismissZone(boolean isHighlighted) {
        if (dismissTargetView == null) return;
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dp(26));
        if (isHighlighted) {
            bg.setColor(Color.parseColor("#EEDC2626")); // bright aggressive crimson red
            bg.setStroke(dp(2.5f), Color.parseColor("#FCA5A5"));
            dismissTargetView.setText("✕   Release to Close BK Icon");
        } else {
            bg.setColor(Color.parseColor("#DD111622"));
            bg.setStroke(dp(1.5f), Color.parseColor("#F87171"));
            dismissTargetView.setText("✕   Drag Here to Close BK Icon");
        }
        dismissTargetView.setBackground(bg);
    }

    /**
     * Builds the orb row and attaches it as an overlay window at the saved or default position.
     * Without overlay permission the service stops itself before windowManager is assigned.
     */
    private void createFloatingOverlay() {
        if (!Settings.canDrawOverlays(this)) {
            stopSelf();
            return;
        }

        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        floatingContainer = new LinearLayout(this);
        floatingContainer.setOrientation(LinearLayout.HORIZONTAL);
        floatingContainer.setGravity(Gravity.CENTER_VERTICAL);

        // === QUICK MENU PILL (Hidden by default) ===
        quickMenuPill = new LinearLayout(this);
        quickMenuPill.setOrientation(LinearLayout.HORIZONTAL);
        quickMenuPill.setGravity(Gravity.CENTER_VERTICAL);
        GradientDrawable menuBg = new GradientDrawable();
        menuBg.setColor(Color.parseColor("#F2111622"));
        menuBg.setCornerRadius(dp(20));
        menuBg.setStroke(dp(1.5f), Color.parseColor("#334155"));
        quickMenuPill.setBackground(menuBg);
        quickMenuPill.setPadding(dp(10), dp(6), dp(10), dp(6));
        // Hidden until a long press on the orb toggles it.
        quickMenuPill.setVisibility(View.GONE);

        TextView appBtn = new TextView(this);
        appBtn.setText("⚙ App");
        appBtn.setTextColor(Color.parseColor("#38BDF8"));
        appBtn.setTypeface(Typeface.DEFAULT_BOLD);
        appBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        appBtn.setPadding(dp(8), dp(4), dp(10), dp(4));
        // Hides the pill and opens MainActivity. NEW_TASK is required when starting an activity
        // from a Service context.
        appBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                quickMenuPill.setVisibility(View.GONE);
                Intent openApp = new Intent(BlokTalkFloatingService.this, MainActivity.class);
                openApp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(openApp);
            }
        });
        quickMenuPill.addView(appBtn);

        TextView divider = new TextView(this);
        divider.setText("|");
        divider.setTextColor(Color.parseColor("#475569"));
        quickMenuPill.addView(divider);

        TextView hideBtn = new TextView(this);
        hideBtn.setText("✕ Hide");
        hideBtn.setTextColor(Color.parseColor("#F87171"));
        hideBtn.setTypeface(Typeface.DEFAULT_BOLD);
        hideBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        hideBtn.setPadding(dp(10), dp(4), dp(8), dp(4));
        // stopSelf leads to onDestroy, which removes all overlay windows and destroys the
        // recognizer.
        hideBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(BlokTalkFloatingService.this, "BlokTalk BK icon closed", Toast.LENGTH_SHORT).show();
                stopSelf();
            }
        });
        quickMenuPill.addView(hideBtn);

        // The pill and bubble are added before the orb, so they appear to its left. With END
        // gravity, the orb's right edge stays fixed while they widen the row leftward.
        LinearLayout.LayoutParams lpPill = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lpPill.rightMargin = dp(8);
        floatingContainer.addView(quickMenuPill, lpPill);

        // Live transcription bubble next to the orb
        liveBubbleText = new TextView(this);
        liveBubbleText.setText("Listening...");
        liveBubbleText.setTextColor(Color.parseColor("#F8FAFC"));
        liveBubbleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        liveBubbleText.setTypeface(Typeface.DEFAULT_BOLD);
        liveBubbleText.setPadding(dp(12), dp(8), dp(12), dp(8));
        // Longer transcripts wrap instead of stretching the bubble past 220dp.
        liveBubbleText.setMaxWidth(dp(220));
        GradientDrawable bubbleBg = new GradientDrawable();
        bubbleBg.setColor(Color.parseColor("#EE111622"));
        bubbleBg.setCornerRadius(dp(18));
        bubbleBg.setStroke(dp(2), Color.parseColor("#38BDF8"));
        liveBubbleText.setBackground(bubbleBg);
        liveBubbleText.setVisibility(View.GONE);

        LinearLayout.LayoutParams lpBubble = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lpBubble.rightMargin = dp(8);
        floatingContainer.addView(liveBubbleText, lpBubble);

        // Custom-drawn orb (no layout inflation)
        bkOrbView = new BkOrbView(this);
        // 54dp square. BkOrbView derives all its radii and text sizes from this size.
        int iconSize = dp(54);
        LinearLayout.LayoutParams lpOrb = new LinearLayout.LayoutParams(iconSize, iconSize);
        floatingContainer.addView(bkOrbView, lpOrb);

        // Load custom position preferences
        SharedPreferences prefs = getSharedPreferences("bloktalk_orb_pos", MODE_PRIVATE);
        // Defaults apply on first run: 14dp from the right edge and 260dp from the top. Later runs
        // use the position saved after a drag or dock.
        int startX = prefs.getInt("orb_x", dp(14));
        int startY = prefs.getInt("orb_y", dp(260));

        // === APPLICATION OVERLAY WINDOW FOR THE FLOATING ICON ===
        layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT
        );
        // END|TOP makes x an offset from the right edge. The drag math below inverts horizontal
        // motion to match.
        layoutParams.gravity = Gravity.END | Gravity.TOP;
        layoutParams.x = startX;
        layoutParams.y = startY;

        // The touch listener is attached before the window is added, so the first touch already
        // works.
        setupDragAndTapListeners();

        windowManager.addView(floatingContainer, layoutParams);
    }

    /**
     * Sorts orb touches into tap, long press and drag. The anonymous listener keeps per-gesture
     * state in its own fields.
     */
    private void setupDragAndTapListeners() {
        bkOrbView.setOnTouchListener(new View.OnTouchListener() {
            // Window position and raw finger position captured at ACTION_DOWN. Every move is
            // computed against these, not incrementally.
            private int initialX;
            private int initialY;
            private float initialTouchX;
            private float initialTouchY;
            private boolean moved;
            private long downTime;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Display metrics are re-read on each event, so the drop threshold follows the
                // current orientation.
                DisplayMetrics dm = getResources().getDisplayMetrics();
                int screenHeight = dm.heightPixels;

                switch (event.getAction()) {
                    // Starts a new gesture: resets the moved and hover flags and records the press
                    // time for long-press detection.
                    case MotionEvent.ACTION_DOWN:
                        initialX = layoutParams.x;
                        initialY = layoutParams.y;
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();
                        moved = false;
                        isHoveringDismiss = false;
                        downTime = System.currentTimeMillis();
                        // Returning true claims the gesture, so MOVE and UP events keep arriving
                        // at this listener.
                        return true;

                    case MotionEvent.ACTION_UP:
                        // The drop zone is hidden on every release, whether the gesture was a tap
                        // or a drag.
                        if (dismissTargetView != null) {
                            dismissTargetView.setVisibility(View.GONE);
                        }

                        if (!moved) {
                            long duration = System.currentTimeMillis() - downTime;
                            // A press held over 500 ms without crossing the move threshold counts
                            // as a long press. For example, held 700 ms it vibrates and toggles
                            // the pill, while 300 ms falls through to the tap branch.
                            if (duration > 500) {
                                // Vibrate on long press to show quick menu
                                try {
                                    Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                                    if (vibrator != null) {
                                        vibrator.vibrate(25);
                                    }
                                } catch (Exception ignored) {}
                                // Toggle quick menu controls (App & Hide)
                                if (quickMenuPill != null) {
                                    quickMenuPill.setVisibility(
                                            quickMenuPill.getVisibility() == View.VISIBLE
                                                    ? View.GONE
                                                    : View.VISIBLE
                                    );
                                }
                            } else {
                                // Standard quick tap
                                if (quickMenuPill != null && quickMenuPill.getVisibility() == View.VISIBLE) {
                                    quickMenuPill.setVisibility(View.GONE);
                                } else {
                                    toggleRecording();
                                }
                            }
                        } else {
                            // Icon was moved. Check if it was dropped inside the bottom destructive cross zone
                            if (isHoveringDismiss) {
                                Toast.makeText(BlokTalkFloatingService.this, "BlokTalk BK icon closed (reopen anytime from BlokTalk app)", Toast.LENGTH_SHORT).show();
                                stopSelf();
                                // Returns before the position save, so a drop on the close zone
                                // never stores that spot.
                                return true;
                            }

                            // Save position for future use
                            SharedPreferences prefs = getSharedPreferences("bloktalk_orb_pos", MODE_PRIVATE);
                            // apply() writes asynchronously. The next createFloatingOverlay reads
                            // these keys as its start position.
                            prefs.edit()
                                    .putInt("orb_x", layoutParams.x)
                                    .putInt("orb_y", layoutParams.y)
                                    .apply();
                        }
                        return true;

                    case MotionEvent.ACTION_MOVE:
                        // dx is start minus current because x counts from the right edge. For
                        // example, dragging the finger 100px right gives dx = −100, lowering x and
                        // moving the orb right. dy keeps the normal sign since y counts from the
                        // top.
                        int dx = (int) (initialTouchX - event.getRawX());
                        int dy = (int) (event.getRawY() - initialTouchY);
                        // Motion over 5dp on either axis turns the gesture into a drag. The first
                        // such move hides the pill and shows the drop zone in its idle style.
                        if (Math.abs(dx) > dp(5) || Math.abs(dy) > dp(5)) {
                            if (!moved) {
                                moved = true;
                                // Hide quick menu while dragging
                                if (quickMenuPill != null) {
                                    quickMenuPill.setVisibility(View.GONE);
                                }
                                if (dismissTargetView != null) {
                                    styleDismissZone(false);
                                    dismissTargetView.setVisibility(View.VISIBLE);
                                }
                            }
                            // Offsets apply to the position captured at ACTION_DOWN and are not
                            // clamped, so the orb can be dragged partly off screen.
                            layoutParams.x = initialX + dx;
                            layoutParams.y = initialY + dy;
                            windowManager.updateViewLayout(floatingContainer, layoutParams);

                            // Check hovering proximity
                            float threshold = screenHeight * 0.83f;
                            // Hovering means the finger is below 83% of the screen height. For
                            // example, on a 2000px screen rawY 1700 exceeds 1660 and counts as
                            // hovering.
                            boolean hoveringNow = event.getRawY() > threshold;
                            // Restyles and vibrates only when the hover state flips, not on every
                            // move event inside the zone.
                            if (hoveringNow != isHoveringDismiss) {
                                isHoveringDismiss = hoveringNow;
                                styleDismissZone(isHoveringDismiss);

                                if (isHoveringDismiss) {
                                    try {
                                        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                                        if (vibrator != null) {
                                            vibrator.vibrate(25);
                                        }
                                    } catch (Exception ignored) {}
                                }
                            }
                        }
                        return true;
                }
                return false;
            }
        });
    }

    /**
     * Recreates the recognizer on the main thread, releasing any previous instance first.
     * SpeechRecognizer must be created and used from the main thread.
     */
    private void initRecognizer() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (recognizer != null) {
                    recognizer.destroy();
                }
                recognizer = SpeechRecognizer.createSpeechRecognizer(BlokTalkFloatingService.this);
                recognizer.setRecognitionListener(new RecognitionListener() {
                    @Override
                    public void onReadyForSpeech(Bundle params) {
                        // The recognizer is ready, so the bubble switches from "Listening..." to a
                        // prompt.
                        liveBubbleText.setText("Speak now...");
                        liveBubbleText.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onBeginningOfSpeech() {
                        // Commencing active listening
                    }

                    @Override
                    public void onRmsChanged(float rmsdB) {
                        if (bkOrbView != null) {
                            // Map speech levels to bar scaling
                            float level = (rmsdB + 2f) / 12f;
                            // Maps the RMS dB value linearly, then setVoiceLevel clamps it. For
                            // example, 4 dB gives 0.5, −2 dB gives 0 → 0.15, and 10 dB gives 1.0.
                            bkOrbView.setVoiceLevel(level);
                        }
                    }

                    @Override
                    public void onBufferReceived(byte[] buffer) {}

                    @Override
                    public void onEndOfSpeech() {
                        // The flag is cleared here, before results arrive, so a tap during
                        // processing starts a new session instead of stopping.
                        isListening = false;
                        if (bkOrbView != null) {
                            bkOrbView.setRecording(false);
                        }
                        // Status text shown between end of speech and onResults, replacing the
                        // last partial transcript.
                        liveBubbleText.setText("BlokTalk cleaning...");
                    }

                    @Override
                    public void onError(int error) {
                        // Any recognizer error ends the session silently: the orb resets and the
                        // bubble hides without a message.
                        isListening = false;
                        if (bkOrbView != null) {
                            bkOrbView.setRecording(false);
                        }
                        liveBubbleText.setVisibility(View.GONE);
                    }

                    @Override
                    public void onResults(Bundle results) {
                        isListening = false;
                        if (bkOrbView != null) {
                            bkOrbView.setRecording(false);
                        }

                        // EXTRA_MAX_RESULTS is 1, so only the first match is used.
                        ArrayList<String> matches = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                        if (matches != null && !matches.isEmpty()) {
                            String rawText = matches.get(0);
                            String cleanedText = BlokTalkProcessor.process(BlokTalkFloatingService.this, rawText);

                            // A result that processes to an empty string is treated like no result
                            // and only hides the bubble.
                            if (!cleanedText.isEmpty()) {
                                // Remember the last dictated text
                                MainActivity.lastDictatedText = cleanedText;

                                // Try auto-commit using both possible injector paths (Accessibility Service OR active BlokTalk Keyboard connection)
                                boolean committed = BlokTalkAccessibilityService.injectText(BlokTalkFloatingService.this, cleanedText);
                                // The accessibility injector is tried first. The keyboard path
                                // runs only when it returns false.
                                if (!committed) {
                                    committed = BlokTalkKeyboardService.commitFromFloatingOrb(cleanedText);
                                }

                                // The bubble label reflects which outcome the injectors reported:
                                // "Typed" when either returned true, otherwise "Copied".
                                liveBubbleText.setText((committed ? "✓ Typed: " : "✓ Copied: ") + cleanedText);
                                liveBubbleText.setVisibility(View.VISIBLE);

                                // Notify when the text could not be typed directly
                                if (!committed) {
                                    Toast.makeText(BlokTalkFloatingService.this, "Copied to clipboard: " + cleanedText, Toast.LENGTH_SHORT).show();
                                }

                                // Hides the bubble 2200 ms later, unless a new session has started
                                // meanwhile and now owns the bubble.
                                mainHandler.postDelayed(new Runnable() {
                                    public void run() {
                                        if (!isListening && liveBubbleText != null) {
                                            liveBubbleText.setVisibility(View.GONE);
                                        }
                                    }
                                }, 2200);
                                return;
                            }
                        }
                        // Reached when there are no matches or the processed text is empty.
                        liveBubbleText.setVisibility(View.GONE);
                    }

                    @Override
                    public void onPartialResults(Bundle partialResults) {
                        // Partial results arrive because EXTRA_PARTIAL_RESULTS is set. Each one
                        // passes through the same processor as the final text, and empty output
                        // leaves the previous bubble text in place.
                        ArrayList<String> matches = partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                        if (matches != null && !matches.isEmpty() && liveBubbleText != null) {
                            String text = BlokTalkProcessor.process(BlokTalkFloatingService.this, matches.get(0));
                            if (!text.isEmpty()) {
                                liveBubbleText.setText(text);
                                liveBubbleText.setVisibility(View.VISIBLE);
                            }
                        }
                    }

                    @Override
                    public void onEvent(int eventType, Bundle params) {}
                });
            }
        });
    }

    /**
     * Runs on a short tap. It stops an active session, or checks the microphone permission, stops
     * the keyboard's recognizer and starts a new session.
     */
    private void toggleRecording() {
        // Haptic feedback feel
        try {
            Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if (v != null) {
                v.vibrate(30);
            }
        } catch (Exception ignored) {}

        // The UI resets right away. Any results still produced for the captured audio arrive
        // through onResults.
        if (isListening) {
            isListening = false;
            if (bkOrbView != null) bkOrbView.setRecording(false);
            if (recognizer != null) recognizer.stopListening();
        } else {
            // Check Microphone permissions
            if (checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "Please allow Microphone access in BlokTalk first", Toast.LENGTH_LONG).show();
                // Sends the user to MainActivity to grant the permission and does not start
                // listening.
                Intent openApp = new Intent(this, MainActivity.class);
                openApp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(openApp);
                return;
            }

            // Stop the keyboard's recognizer so both don't use the microphone at once
            BlokTalkKeyboardService.stopListeningIfActive();

            // initRecognizer only posts the creation, so this call does not make recognizer
            // non-null before the code below runs.
            if (recognizer == null) {
                initRecognizer();
            }

            // Free-form model with partial results on and a single best result.
            Intent speechIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            speechIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            speechIntent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
            speechIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);

            // State and UI are set before startListening, so callbacks that fire during the call
            // see isListening true.
            isListening = true;
            if (bkOrbView != null) bkOrbView.setRecording(true);
            liveBubbleText.setText("Listening...");
            liveBubbleText.setVisibility(View.VISIBLE);
            recognizer.startListening(speechIntent);
        }
    }

    /**
     * Handles two actions: DOCK_BY_KEYBOARD moves and saves the orb position, and SHOW_COACH_GUIDE
     * shows the banner with an optional pointer. Any other or null intent only keeps the service
     * running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "DOCK_BY_KEYBOARD".equals(intent.getAction())) {
            // Docking is skipped when the overlay was never created, for example when the overlay
            // permission was missing.
            if (windowManager != null && floatingContainer != null) {
                DisplayMetrics dm = getResources().getDisplayMetrics();
                int screenHeight = dm.heightPixels;

                // Dock near the right edge at 54% of the screen height
                layoutParams.x = dp(10);
                // 54% of the screen height from the top. For example, 2000px tall gives y =
                // 1080px.
                layoutParams.y = (int) (screenHeight * 0.54f);

                windowManager.updateViewLayout(floatingContainer, layoutParams);

                // Save
                getSharedPreferences("bloktalk_orb_pos", MODE_PRIVATE)
                        .edit()
                        .putInt("orb_x", layoutParams.x)
                        .putInt("orb_y", layoutParams.y)
                        .apply();
            }
        } else if (intent != null && "SHOW_COACH_GUIDE".equals(intent.getAction())) {
            String text = intent.getStringExtra("coach_text");
            boolean showPointer = intent.getBooleanExtra("highlight_installed_apps", false);
            // A missing or empty coach_text leaves the banner untouched. highlight_installed_apps
            // defaults to false, so no pointer is shown.
            if (text != null && !text.isEmpty()) {
                showCoachBanner(text, showPointer);
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed, possibly with a
        // null intent, which the null checks above allow for.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Clears the static references first, then releases the recognizer and removes every overlay
     * window that was created.
     */
    @Override
    public void onDestroy() {
        isServiceRunning = false;
        // Cleared only if it still points at this instance, so a newer instance that has already
        // registered is not lost.
        if (activeInstance == this) activeInstance = null;

        if (recognizer != null) {
            recognizer.destroy();
            recognizer = null;
        }
        // Each removal is wrapped because a view whose addView failed or never ran is not
        // attached, and removeView would throw.
        if (windowManager != null) {
            if (floatingContainer != null) {
                try {
                    windowManager.removeView(floatingContainer);
                } catch (Exception ignored) {}
            }
            if (dismissTargetView != null) {
                try {
                    windowManager.removeView(dismissTargetView);
                } catch (Exception ignored) {}
            }
            if (coachBannerView != null) {
                try {
                    windowManager.removeView(coachBannerView);
                } catch (Exception ignored) {}
            }
            if (installedAppsPointerView != null) {
                try {
                    windowManager.removeView(installedAppsPointerView);
                } catch (Exception ignored) {}
            }
        }
        super.onDestroy();
    }

    /**
     * Converts density-independent pixels to pixels and truncates toward zero. For example, 2.5dp
     * at density 2.75 is 6.875px, which becomes 6.
     */
    private int dp(float val) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, val, getResources().getDisplayMetrics());
    }

    private int dp(int val) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, val, getResources().getDisplayMetrics());
    }

    // Custom view drawing the BK orb with voice level bars
    private static class BkOrbView extends View {
        /**
         * Paints are created once and reused on every draw. onDraw only changes their shaders,
         * sizes and colors.
         */
        private final Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint innerRimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint textPaintB = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint textPaintK = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Reused for each equalizer bar so the draw loop does not allocate rectangles.
         */
        private final RectF barRect = new RectF();

        private boolean recording = false;
        private float voiceLevel = 0.2f; // clamped to 0.15..1

        public BkOrbView(Context c) {
            super(c);
            ringPaint.setStyle(Paint.Style.STROKE);
            innerRimPaint.setStyle(Paint.Style.STROKE);

            // One bold typeface is shared by both letters so their widths and baselines match.
            Typeface boldTypeface = Typeface.create("sans-serif-black", Typeface.BOLD);
            textPaintB.setTypeface(boldTypeface);
            textPaintB.setColor(Color.parseColor("#F8FAFC")); // crisp white
            textPaintK.setTypeface(boldTypeface);
            textPaintK.setColor(Color.parseColor("#38BDF8")); // bright electric blue

            barPaint.setStyle(Paint.Style.FILL);
        }

        /**
         * Stopping also resets the level to the idle value 0.2. Both changes redraw the orb.
         */
        public void setRecording(boolean r) {
            recording = r;
            if (!r) voiceLevel = 0.2f;
            invalidate();
        }

        /**
         * Redraws only while recording, since the idle bars use a fixed scale and ignore the
         * level.
         */
        public void setVoiceLevel(float level) {
            voiceLevel = Math.max(0.15f, Math.min(1.0f, level));
            if (recording) invalidate();
        }

        /**
         * Draws, in order, a gradient disc, a stroked ring, a faint inner rim, the two letters
         * centered and raised, and five equalizer bars. Colors switch between blue and red tones
         * with the recording flag.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float w = getWidth();
            float h = getHeight();
            float cx = w / 2f;
            float cy = h / 2f;
            // Leaves a 3dp margin inside the view. For example, a 54dp view gives rad = 27 − 3 =
            // 24dp.
            float rad = Math.min(w, h) / 2f - dpF(3);

            // 1. Draw background dark linear gradient sphere
            LinearGradient bgGrad = new LinearGradient(0, 0, w, h,
                    Color.parseColor(recording ? "#1F1224" : "#0B1120"),
                    Color.parseColor(recording ? "#3B0D1E" : "#172554"),
                    Shader.TileMode.CLAMP);
            // The shader is rebuilt on each draw so the gradient follows the current size and
            // recording state.
            bgPaint.setShader(bgGrad);
            canvas.drawCircle(cx, cy, rad, bgPaint);

            // 2. Draw electric bright stroke ring
            float ringThickness = dpF(2.8f);
            ringPaint.setStrokeWidth(ringThickness);
            LinearGradient ringGrad = new LinearGradient(0, 0, w, h,
                    Color.parseColor(recording ? "#F87171" : "#38BDF8"),
                    Color.parseColor(recording ? "#DC2626" : "#2563EB"),
                    Shader.TileMode.CLAMP);
            ringPaint.setShader(ringGrad);
            // Drawn at rad minus half the stroke width so the ring's outer edge lies exactly on
            // rad.
            canvas.drawCircle(cx, cy, rad - ringThickness / 2f, ringPaint);

            // 3. Draw inner rim glow
            innerRimPaint.setStrokeWidth(dpF(1.0f));
            innerRimPaint.setColor(Color.argb(45, 255, 255, 255));
            // Sits 2dp inside the ring's inner edge, at about rad − 4.8dp.
            canvas.drawCircle(cx, cy, rad - ringThickness - dpF(2f), innerRimPaint);

            // 4. Draw the BK letters centered
            float textSizeMax = rad * 0.78f;
            // The text size scales with the radius. For example, rad 24dp gives letters of about
            // 18.7dp.
            textPaintB.setTextSize(textSizeMax);
            textPaintK.setTextSize(textSizeMax);
            textPaintK.setColor(Color.parseColor(recording ? "#FCA5A5" : "#38BDF8")); // matching muted red or blue

            // Calculate width logic to center "BK" accurately
            float wB = textPaintB.measureText("B");
            float wK = textPaintK.measureText("K");
            // A negative gap of 1dp pulls the K left to overlap the B slightly. The total width
            // includes it so the pair stays centered.
            float kerning = -dpF(1.0f);
            float totalW = wB + wK + kerning;
            float startX = cx - (totalW / 2f);

            Paint.FontMetrics fm = textPaintB.getFontMetrics();
            // Subtracting the average of ascent (negative) and descent centers the glyphs
            // vertically on cy. They are then raised by 16% of the radius (about 3.8dp at rad
            // 24dp) to leave room for the bars.
            float baselineY = cy - (fm.ascent + fm.descent) / 2f - (rad * 0.16f);
            canvas.drawText("B", startX, baselineY, textPaintB);
            canvas.drawText("K", startX + wB + kerning, baselineY, textPaintK);

            // 5. Animated Voice Equalizer Bars (drawn on the lower half of the sphere)
            float[] heightMultipliers = {0.38f, 0.75f, 1.0f, 0.75f, 0.38f};
            // Bars and gaps are equal, so the five bars span 5 × 2.2 + 4 × 2.2 = 19.8dp, centered
            // on cx.
            float barWidth = dpF(2.2f);
            float barSpace = dpF(2.2f);
            float equalizerW = (barWidth * heightMultipliers.length) + (barSpace * (heightMultipliers.length - 1));
            float startBarX = cx - (equalizerW / 2f);
            // Each bar is centered on this line, since bY subtracts half the bar's height, so bars
            // grow both up and down from it.
            float barBottomY = cy + (rad * 0.48f);
            float maxBarHeight = rad * 0.36f;

            for (int i = 0; i < heightMultipliers.length; i++) {
                // While recording the scale runs from 0.15 × 0.65 + 0.35 ≈ 0.45 up to 1.0 at full
                // level. Idle bars use a fixed 0.72.
                float scale = recording ? (voiceLevel * 0.65f + 0.35f) : 0.72f;
                // The 2.2dp floor keeps short bars visible. For example, at rad 24dp an outer idle
                // bar is 0.38 × 8.64 × 0.72 ≈ 2.36dp.
                float currentHeight = Math.max(dpF(2.2f), heightMultipliers[i] * maxBarHeight * scale);

                float bX = startBarX + i * (barWidth + barSpace);
                float bY = barBottomY - (currentHeight / 2f);

                // Even and odd bars alternate between a strong and a pale tone of the current
                // state's color.
                barPaint.setColor(Color.parseColor(recording ? (i % 2 == 0 ? "#F87171" : "#FECACA") : (i % 2 == 0 ? "#38BDF8" : "#93C5FD")));
                barRect.set(bX, bY, bX + barWidth, bY + currentHeight);
                canvas.drawRoundRect(barRect, barWidth / 2f, barWidth / 2f, barPaint);
            }
        }

        /**
         * Float version of the service's dp helper. It keeps fractions for smooth drawing instead
         * of truncating.
         */
        private float dpF(float val) {
            return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, val, getResources().getDisplayMetrics());
        }
    }
}
