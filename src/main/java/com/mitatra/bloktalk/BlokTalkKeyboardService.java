/*
 * Implements an on-screen keyboard whose view is built entirely in code. It has a voice row, a
 * fixed number row, three rows that swap between letters and symbols, and a bottom action row. Key
 * presses go through an InputConnection to the focused editor. Shift, caps-lock and symbol state
 * live in fields, and any change to them rebuilds the swappable rows so the labels stay in step. A
 * SpeechRecognizer drives the mic orb's animation and commits each final result after it passes
 * through BlokTalkProcessor.process. A static reference to the live instance lets other code
 * commit text or stop listening without holding the service.
 */
package com.mitatra.bloktalk;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.inputmethodservice.InputMethodService;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The input view must be created before the views and recognizer exist; until onCreateInputView
 * runs, most view fields stay null and the methods that touch them check for null first.
 */
public class BlokTalkKeyboardService extends InputMethodService {
    /**
     * Created in initSpeech and released in onDestroy; toggleVoice recreates it if it is null.
     */
    private SpeechRecognizer recognizer;
    /**
     * True from just before startListening until stop, end of speech, an error or results;
     * toggleVoice reads it to decide between starting and stopping.
     */
    private boolean isListening = false;
    private TextView statusPreview;
    private KeyboardBkOrbView bkMicOrb;
    /**
     * Empty view at the bottom of the layout; its height is the clearance kept below the keys for
     * the system navigation bar.
     */
    private View bottomNavSpacer;

    // Active instance tracking for shared voice animation & inserting
    private static BlokTalkKeyboardService activeInstance = null;

    /**
     * Returns true only when a live keyboard has an input connection and the text is not empty. It
     * returns false for null or empty text, when no instance or connection exists, or when the
     * commit throws. The text is trimmed and one space is added, so " hello " is inserted as
     * "hello ".
     */
    public static boolean commitFromFloatingOrb(String text) {
        if (activeInstance != null && text != null && !text.isEmpty()) {
            try {
                InputConnection ic = activeInstance.getCurrentInputConnection();
                if (ic != null) {
                    // The cursor position 1 puts the caret after the inserted text.
                    ic.commitText(text.trim() + " ", 1);
                    return true;
                }
            } catch (Exception ignored) {}
        }
        return false;
    }

    /**
     * Does nothing unless the live instance is listening. The flag is cleared before stopListening
     * so a toggle that comes later sees the idle state even if the recognizer's callbacks are
     * late.
     */
    public static void stopListeningIfActive() {
        if (activeInstance != null && activeInstance.isListening) {
            activeInstance.isListening = false;
            if (activeInstance.bkMicOrb != null) activeInstance.bkMicOrb.setRecording(false);
            if (activeInstance.recognizer != null) {
                try {
                    activeInstance.recognizer.stopListening();
                } catch (Exception ignored) {}
            }
        }
    }

    // Keyboard Layout states
    private boolean isUpperCase = true; // starts capitalized after a period or initialized
    /**
     * The shown code keeps one rule: when this is true, isUpperCase is true as well, because every
     * path that sets caps lock also sets upper case and every path that clears it clears both.
     */
    private boolean isCapsLock = false;
    /**
     * Chooses SYMBOL_ROWS over LETTER_ROWS in rebuildDynamicRows; the ?123/ABC key toggles it.
     */
    private boolean isSymbolMode = false;
    private Button shiftKeyBtn;
    private Button symModeBtn;
    private Button enterKeyBtn;
    /**
     * Holds only the three swappable rows. It is emptied and refilled on every case or mode
     * change, so references to its old buttons go stale; shiftKeyBtn is reassigned on each
     * rebuild.
     */
    private LinearLayout dynamicRowsContainer;

    /**
     * Every array entry becomes one key; in the letter and symbol rows the "⇧" and "⌫" entries are
     * turned into the shift and backspace control keys, not typed characters.
     */
    private static final String[] NUMBER_ROW = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "0"};
    private static final String[][] LETTER_ROWS = {
        {"q", "w", "e", "r", "t", "y", "u", "i", "o", "p"},
        {"a", "s", "d", "f", "g", "h", "j", "k", "l"},
        {"⇧", "z", "x", "c", "v", "b", "n", "m", "⌫"}
    };
    private static final String[][] SYMBOL_ROWS = {
        {"@", "#", "$", "_", "&", "-", "+", "(", ")", "/"},
        {"*", "\"", "'", ":", ";", "!", "?", "%", "="},
        {"⇧", "~", "`", "|", "•", "√", "÷", "×", "⌫"}
    };

    // Popup & haptics states
    private PopupWindow keyPreviewPopup;
    private TextView keyPreviewText;
    /**
     * Time of the last plain space press in milliseconds, used for the double-space period; it is
     * reset to 0 after a period is inserted so that a third quick tap types a normal space.
     */
    private long lastSpaceTapTime = 0;
    /**
     * Time of the last shift tap, compared against a 350 ms window to detect a double tap.
     */
    private long lastShiftTapTime = 0;

    // Backspace hold handler states
    private final Handler repeatHandler = new Handler(Looper.getMainLooper());
    /**
     * The pending repeat task for a held backspace; it is kept so the touch-up handler and
     * lifecycle callbacks can cancel it.
     */
    private Runnable backspaceRunnable;

    /**
     * Relabels the enter key for each new editor from the action bits of imeOptions. For example,
     * IME_ACTION_SEND shows "Send" at 13.5sp, while an editor with no action keeps "↵" at 18sp.
     */
    @Override
    public void onStartInputView(EditorInfo info, boolean restarting) {
        super.onStartInputView(info, restarting);
        if (enterKeyBtn != null) {
            int action = enterAction(info);
            String label = "↵";
            if (action == EditorInfo.IME_ACTION_SEARCH) label = "🔍";
            else if (action == EditorInfo.IME_ACTION_SEND) label = "Send";
            else if (action == EditorInfo.IME_ACTION_GO) label = "Go";
            else if (action == EditorInfo.IME_ACTION_DONE) label = "Done";
            enterKeyBtn.setText(label);
            float textSz = (action == EditorInfo.IME_ACTION_SEND || action == EditorInfo.IME_ACTION_GO || action == EditorInfo.IME_ACTION_DONE) ? 13.5f : 18f;
            enterKeyBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSz);
        }
    }

    /**
     * Builds the whole keyboard top to bottom: the voice row, the number row, the swappable rows,
     * the bottom row and the navigation spacer. It then creates the recognizer, and records this
     * service as the active instance first so the static helpers can reach it.
     */
    @Override
    public View onCreateInputView() {
        activeInstance = this;
        LinearLayout keyboardLayout = new LinearLayout(this);
        keyboardLayout.setOrientation(LinearLayout.VERTICAL);
        keyboardLayout.setBackgroundColor(Color.parseColor("#12151E")); // Deep midnight dark background
        keyboardLayout.setPadding(dp(4), dp(6), dp(4), 0); // Drop bottom padding to keep bottom row flush

        // ── Top Row: Keyboard Switcher + Voice Status + BK Mic Button ──
        LinearLayout topRow = new LinearLayout(this);
        topRow.setOrientation(LinearLayout.HORIZONTAL);
        topRow.setGravity(Gravity.CENTER_VERTICAL);
        topRow.setPadding(dp(8), dp(2), dp(8), dp(6));

        // Keyboard Switcher Button (⌨️)
        TextView switchBtn = new TextView(this);
        switchBtn.setText("⌨️");
        switchBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f);
        switchBtn.setGravity(Gravity.CENTER);
        switchBtn.setPadding(dp(6), dp(4), dp(10), dp(4));
        switchBtn.setOnClickListener(v -> {
            vibrateKey();
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showInputMethodPicker();
            }
        });
        topRow.addView(switchBtn);

        // Custom Compact Status input text capsule
        statusPreview = new TextView(this);
        statusPreview.setText("Tap BK Circle to Speak & Auto-Type →");
        statusPreview.setTextColor(Color.parseColor("#CBD5E1"));
        statusPreview.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.5f);
        statusPreview.setTypeface(Typeface.DEFAULT_BOLD);
        statusPreview.setSingleLine(true);
        statusPreview.setPadding(dp(12), dp(7), dp(12), dp(7));
        GradientDrawable previewBg = new GradientDrawable();
        previewBg.setColor(Color.parseColor("#1C2230")); // Slate dark background capsule
        previewBg.setCornerRadius(dp(16));
        previewBg.setStroke(dp(1), Color.parseColor("#2A3449"));
        statusPreview.setBackground(previewBg);
        // Tapping the status text starts or stops listening, just as the orb does.
        statusPreview.setOnClickListener(v -> toggleVoice());

        // Width 0 with weight 1 lets the status capsule take all the width the switch button and
        // the fixed 42dp orb leave free.
        LinearLayout.LayoutParams prevParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        prevParams.rightMargin = dp(10);
        topRow.addView(statusPreview, prevParams);

        // BK voice orb button
        bkMicOrb = new KeyboardBkOrbView(this);
        bkMicOrb.setOnClickListener(v -> toggleVoice());
        LinearLayout.LayoutParams bkOrbParams = new LinearLayout.LayoutParams(dp(42), dp(42));
        topRow.addView(bkMicOrb, bkOrbParams);
        keyboardLayout.addView(topRow);

        // ── Number Row ──
        LinearLayout numberRow = new LinearLayout(this);
        numberRow.setOrientation(LinearLayout.HORIZONTAL);
        numberRow.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams numRowParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(38));
        numRowParams.bottomMargin = dp(5);
        // Each listener captures its own digit string, so no index lookup happens at press time.
        for (String num : NUMBER_ROW) {
            Button numKey = makeKeyButton(num, true, false);
            numKey.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);
            numKey.setOnClickListener(v -> {
                vibrateKey();
                commitChar(num);
            });
            // Equal weights with zero width split the row evenly: ten keys at 10% each, minus the
            // 2dp margins.
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
            p.leftMargin = dp(2);
            p.rightMargin = dp(2);
            numberRow.addView(numKey, p);
        }
        keyboardLayout.addView(numberRow, numRowParams);

        // ── Dynamic QWERTY / Symbols Rows Container ──
        dynamicRowsContainer = new LinearLayout(this);
        dynamicRowsContainer.setOrientation(LinearLayout.VERTICAL);
        keyboardLayout.addView(dynamicRowsContainer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Fills the container with the letter rows for the first time; it must run after
        // dynamicRowsContainer is assigned because rebuildDynamicRows returns early while the
        // container is null.
        rebuildDynamicRows();

        // ── Bottom Row (?123 | , | Space | . | Enter) ──
        LinearLayout bottomRow = new LinearLayout(this);
        bottomRow.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams botParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(46));
        botParams.topMargin = dp(2);

        // Toggle Symbols Key (?123 / ABC)
        symModeBtn = makeKeyButton("?123", false, true);
        symModeBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.5f);
        // Only the middle rows change; the number and bottom rows stay as they are.
        symModeBtn.setOnClickListener(v -> {
            vibrateKey();
            isSymbolMode = !isSymbolMode;
            symModeBtn.setText(isSymbolMode ? "ABC" : "?123");
            rebuildDynamicRows();
        });
        // The bottom row weights add up to 8.7 (1.25 + 0.95 + 4.10 + 0.95 + 1.45), so the space
        // key gets about 47% of the width and the ?123 key about 14%.
        bottomRow.addView(symModeBtn, makeWeightedKeyParams(1.25f));

        // Comma Key
        Button commaBtn = makeKeyButton(",", false, true);
        commaBtn.setOnClickListener(v -> {
            vibrateKey();
            commitChar(",");
        });
        bottomRow.addView(commaBtn, makeWeightedKeyParams(0.95f));

        // Wide Space Key
        Button spaceBtn = makeKeyButton("English (US)", false, false);
        spaceBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
        spaceBtn.setTextColor(Color.parseColor("#94A3B8")); // subtle dimmed
        spaceBtn.setOnClickListener(v -> {
            vibrateKey();
            handleSpacePress();
        });
        bottomRow.addView(spaceBtn, makeWeightedKeyParams(4.10f));

        // Period Key
        Button periodBtn = makeKeyButton(".", false, true);
        periodBtn.setOnClickListener(v -> {
            vibrateKey();
            commitChar(".");
        });
        bottomRow.addView(periodBtn, makeWeightedKeyParams(0.95f));

        // Glorious Accent Blue Enter Key
        enterKeyBtn = makeAccentEnterButton();
        enterKeyBtn.setOnClickListener(v -> {
            vibrateKey();
            handleEnterPress();
        });
        bottomRow.addView(enterKeyBtn, makeWeightedKeyParams(1.45f));

        keyboardLayout.addView(bottomRow, botParams);

        // Starts at the fallback clearance and is adjusted once window insets arrive.
        bottomNavSpacer = new View(this);
        int navSpacerHeight = getSystemNavigationBarClearance();
        keyboardLayout.addView(bottomNavSpacer, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, navSpacerHeight));

        // Recomputes the spacer height when insets change. It takes the larger of the
        // resource-based clearance and the real navigation-bar inset plus 8dp. On API 30 and above
        // the inset comes from the navigationBars type; older releases use the system-window
        // bottom inset.
        keyboardLayout.setOnApplyWindowInsetsListener((v, insets) -> {
            int bottomInset = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    ? insets.getInsets(WindowInsets.Type.navigationBars()).bottom
                    : insets.getSystemWindowInsetBottom();
            int dynamicClearance = Math.max(getSystemNavigationBarClearance(), bottomInset + dp(8));
            if (bottomNavSpacer != null) {
                ViewGroup.LayoutParams lp = bottomNavSpacer.getLayoutParams();
                // Layout params are only replaced when the height really changes, which avoids
                // requesting another layout on every insets pass.
                if (lp.height != dynamicClearance) {
                    lp.height = dynamicClearance;
                    bottomNavSpacer.setLayoutParams(lp);
                }
            }
            return insets;
        });

        // SpeechRecognizer Logic
        initSpeech();
        return keyboardLayout;
    }

    /**
     * Returns at least 54dp; when the platform defines navigation_bar_height, it returns that
     * height plus 10dp if that is larger. For example, a 48dp bar gives 58dp, and a missing
     * resource or any lookup failure gives 54dp.
     */
    private int getSystemNavigationBarClearance() {
        int fallback = dp(54);
        try {
            Resources res = getResources();
            int resourceId = res.getIdentifier("navigation_bar_height", "dimen", "android");
            if (resourceId > 0) {
                int measured = res.getDimensionPixelSize(resourceId);
                return Math.max(fallback, measured + dp(10));
            }
        } catch (Exception ignored) {
        }
        return fallback;
    }

    /**
     * Recreates every button in the three middle rows from the current state, so labels, shift
     * styling and listeners always match isUpperCase, isCapsLock and isSymbolMode.
     */
    private void rebuildDynamicRows() {
        if (dynamicRowsContainer == null) return;
        // Removing the old rows first keeps rebuilds from stacking, since every rebuild adds three
        // new rows.
        dynamicRowsContainer.removeAllViews();

        String[][] rowsToUse = isSymbolMode ? SYMBOL_ROWS : LETTER_ROWS;
        for (int r = 0; r < rowsToUse.length; r++) {
            String[] currentRow = rowsToUse[r];
            LinearLayout hLayout = new LinearLayout(this);
            hLayout.setOrientation(LinearLayout.HORIZONTAL);
            hLayout.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(45));
            rowParams.bottomMargin = dp(6);

            // Subtle physical row offset padding for middle qwerty row
            if (!isSymbolMode && r == 1) {
                // Only the nine-key middle letter row is inset 16dp on each side, so its keys sit
                // offset between the keys of the ten-key row above.
                hLayout.setPadding(dp(16), 0, dp(16), 0);
            }

            // In the third row the two control keys have weight 1.45, so the row totals 9.9 and
            // each of the seven middle keys gets about 10% of the width.
            for (String k : currentRow) {
                boolean isCtrl = "⇧".equals(k) || "⌫".equals(k);
                float weight = isCtrl ? 1.45f : 1.0f;
                String keyText = k;

                // Only single letters in letter mode change case for their label; symbols are
                // shown as stored.
                if (!isSymbolMode && k.length() == 1 && Character.isLetter(k.charAt(0))) {
                    keyText = isUpperCase || isCapsLock ? k.toUpperCase() : k.toLowerCase();
                } else if ("⇧".equals(k)) {
                    keyText = isCapsLock ? "⇪" : "⇧";
                }

                Button b = makeKeyButton(keyText, false, isCtrl);

                // The listeners below use the base string k, not the label, so onCharacterKeyPress
                // decides the case when the key is pressed.
                if ("⇧".equals(k)) {
                    shiftKeyBtn = b;
                    styleShiftButton(b);
                    b.setOnClickListener(v -> {
                        vibrateKey();
                        handleShiftPress();
                    });
                } else if ("⌫".equals(k)) {
                    setupHoldToRepeatBackspace(b);
                } else {
                    b.setOnClickListener(v -> {
                        vibrateKey();
                        onCharacterKeyPress(k);
                    });
                }
                // makeWeightedKeyParams gives zero width with a weight, so key widths follow the
                // weights rather than the label text.
                hLayout.addView(b, makeWeightedKeyParams(weight));
            }
            dynamicRowsContainer.addView(hLayout, rowParams);
        }
    }

    /**
     * Produces zero-width, full-height params whose width comes from the weight, with 2.5dp side
     * margins that the dp(float) overload converts.
     */
    private LinearLayout.LayoutParams makeWeightedKeyParams(float weight) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, weight);
        p.leftMargin = dp(2.5f);
        p.rightMargin = dp(2.5f);
        return p;
    }

    /**
     * Builds a key with a pressed-state background and a touch listener for the press effects. The
     * touch listener returns false, so the key's own click listener still fires and does the
     * typing.
     */
    private Button makeKeyButton(String text, boolean isNumberKey, boolean isControlKey) {
        Button b = new Button(this);
        b.setAllCaps(false);
        b.setText(text);
        b.setTextColor(Color.parseColor(isNumberKey ? "#CBD5E1" : "#F8FAFC")); // soft slate letters
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, isControlKey ? 16f : 18f);
        b.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        b.setPadding(0, 0, 0, 0);
        b.setHapticFeedbackEnabled(true);

        // Sleek soft-glows and speed feedback background
        GradientDrawable normal = new GradientDrawable();
        if (isControlKey) {
            normal.setColor(Color.parseColor("#1D2331")); // Darker utility key
            normal.setStroke(dp(1), Color.parseColor("#2A3346"));
        } else if (isNumberKey) {
            normal.setColor(Color.parseColor("#1B202D")); // number row dark slate
            normal.setStroke(dp(1), Color.parseColor("#252D3D"));
        } else {
            normal.setColor(Color.parseColor("#272F40")); // modern slate key base color
            normal.setStroke(dp(1), Color.parseColor("#354056")); // crisp lighter slate keyline
        }
        normal.setCornerRadius(dp(7));

        GradientDrawable pressed = new GradientDrawable();
        pressed.setColor(Color.parseColor("#2563EB")); // Rich electric blue tap pressed!
        pressed.setStroke(dp(1.5f), Color.parseColor("#38BDF8"));
        pressed.setCornerRadius(dp(7));

        StateListDrawable states = new StateListDrawable();
        // The pressed state is added first because StateListDrawable uses the first matching state
        // list, and the empty list matches every state.
        states.addState(new int[]{android.R.attr.state_pressed}, pressed);
        states.addState(new int[]{}, normal);
        b.setBackground(states);

        // Only single-character, non-control keys get the enlarged preview, so labels such as
        // "?123" or "English (US)" never pop up.
        boolean showPopup = !isControlKey && text.length() == 1 && !" ".equals(text);
        b.setOnTouchListener((v, event) -> {
            int action = event.getAction();
            if (action == MotionEvent.ACTION_DOWN) {
                v.setScaleX(0.93f);
                v.setScaleY(0.93f);
                triggerKeyHapticAndSound(v);
                if (showPopup) {
                    // The preview reads the button's current text on each press rather than the
                    // text it was created with.
                    showKeyPreviewPopup(b, b.getText().toString());
                }
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                v.setScaleX(1.0f);
                v.setScaleY(1.0f);
                hideKeyPreviewPopup();
            }
            // Returning false leaves the event to the Button, so the pressed highlight and the
            // click still happen.
            return false;
        });

        return b;
    }

    /**
     * Lazily builds one reusable 52x60dp popup and re-anchors it above each pressed key. Failures
     * are swallowed so a preview problem never stops typing.
     */
    private void showKeyPreviewPopup(View anchor, String text) {
        try {
            if (keyPreviewPopup == null) {
                keyPreviewText = new TextView(this);
                keyPreviewText.setTextColor(Color.WHITE);
                keyPreviewText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26f);
                keyPreviewText.setTypeface(Typeface.DEFAULT_BOLD);
                keyPreviewText.setGravity(Gravity.CENTER);

                GradientDrawable popupBg = new GradientDrawable();
                popupBg.setColor(Color.parseColor("#2563EB"));
                popupBg.setCornerRadius(dp(12));
                popupBg.setStroke(dp(2), Color.parseColor("#38BDF8"));
                keyPreviewText.setBackground(popupBg);

                keyPreviewPopup = new PopupWindow(keyPreviewText, dp(52), dp(60), false);
                // A non-touchable popup passes touches through and does not take the key's
                // gesture; disabled clipping lets it draw above the keyboard window's top edge.
                keyPreviewPopup.setTouchable(false);
                keyPreviewPopup.setClippingEnabled(false);
            }
            keyPreviewText.setText(text);
            // Dismissing first makes the next showAsDropDown place the popup on the new key,
            // instead of leaving it over the previous one.
            if (keyPreviewPopup.isShowing()) keyPreviewPopup.dismiss();

            // showAsDropDown places the popup below the anchor, so the y offset lifts it by the
            // key height plus 66dp. Its top lands 66dp above the key, and since it is 60dp tall,
            // its bottom sits 6dp above the key. The x offset centers the 52dp width over the key.
            int offsetX = (anchor.getWidth() - dp(52)) / 2;
            int offsetY = -anchor.getHeight() - dp(66);
            keyPreviewPopup.showAsDropDown(anchor, offsetX, offsetY);
        } catch (Exception ignored) {}
    }

    private void hideKeyPreviewPopup() {
        try {
            if (keyPreviewPopup != null && keyPreviewPopup.isShowing()) {
                keyPreviewPopup.dismiss();
            }
        } catch (Exception ignored) {}
    }

    /**
     * Styles the shift key in three visual states: filled blue for caps lock, outlined accent for
     * a single shift, and plain for lowercase. Caps lock is checked first because isUpperCase is
     * also true whenever it is on.
     */
    private void styleShiftButton(Button b) {
        if (b == null) return;
        GradientDrawable normal = new GradientDrawable();
        normal.setCornerRadius(dp(7));

        if (isCapsLock) {
            normal.setColor(Color.parseColor("#2563EB"));
            normal.setStroke(dp(1.5f), Color.parseColor("#38BDF8"));
            b.setTextColor(Color.WHITE);
        } else if (isUpperCase) {
            normal.setColor(Color.parseColor("#334155"));
            normal.setStroke(dp(1.5f), Color.parseColor("#38BDF8"));
            b.setTextColor(Color.parseColor("#38BDF8"));
        } else {
            normal.setColor(Color.parseColor("#1D2331"));
            normal.setStroke(dp(1), Color.parseColor("#2A3346"));
            b.setTextColor(Color.parseColor("#F8FAFC"));
        }

        GradientDrawable pressed = new GradientDrawable();
        pressed.setColor(Color.parseColor("#3B82F6"));
        pressed.setStroke(dp(1.5f), Color.parseColor("#7DD3FC"));
        pressed.setCornerRadius(dp(7));

        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_pressed}, pressed);
        states.addState(new int[]{}, normal);
        b.setBackground(states);
    }

    /**
     * Builds the accent enter key; it has no preview popup, and its label and size are reset per
     * editor in onStartInputView.
     */
    private Button makeAccentEnterButton() {
        Button enter = new Button(this);
        enter.setAllCaps(false);
        enter.setText("↵");
        enter.setTextColor(Color.WHITE);
        enter.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
        enter.setTypeface(Typeface.DEFAULT_BOLD);
        enter.setPadding(0, 0, 0, 0);

        GradientDrawable normal = new GradientDrawable();
        normal.setColor(Color.parseColor("#2563EB")); // Electric glowing action blue
        normal.setStroke(dp(1), Color.parseColor("#38BDF8"));
        normal.setCornerRadius(dp(7));

        GradientDrawable pressed = new GradientDrawable();
        pressed.setColor(Color.parseColor("#1D4ED8")); // Dark blue pressed state!
        pressed.setStroke(dp(2), Color.parseColor("#7DD3FC"));
        pressed.setCornerRadius(dp(7));

        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_pressed}, pressed);
        states.addState(new int[]{}, normal);
        enter.setBackground(states);

        // Returns false so the click listener that calls handleEnterPress still runs.
        enter.setOnTouchListener((v, event) -> {
            int action = event.getAction();
            if (action == MotionEvent.ACTION_DOWN) {
                v.setScaleX(0.93f);
                v.setScaleY(0.93f);
                triggerKeyHapticAndSound(v);
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                v.setScaleX(1.0f);
                v.setScaleY(1.0f);
            }
            return false;
        });

        return enter;
    }

    /**
     * Replaces the Button's own click handling: one delete happens on touch down, then after 350ms
     * one more delete repeats every 55ms until touch up or cancel. For example, holding for one
     * second gives 1 + about 12 deletes.
     */
    private void setupHoldToRepeatBackspace(Button b) {
        b.setOnTouchListener((v, event) -> {
            int action = event.getAction();
            if (action == MotionEvent.ACTION_DOWN) {
                // Pressed state is set by hand because this listener consumes the events, so the
                // Button never gets to update its own state drawable.
                v.setPressed(true);
                v.setScaleX(0.93f);
                v.setScaleY(0.93f);
                triggerKeyHapticAndSound(v);
                
                // Immediate first delete
                deleteOneCharacter();

                // The runnable reposts itself, so it keeps running until removeCallbacks is
                // called; each new touch down makes a new runnable and replaces the stored
                // reference.
                backspaceRunnable = new Runnable() {
                    @Override
                    public void run() {
                        triggerKeyHapticAndSound(v);
                        deleteOneCharacter();
                        repeatHandler.postDelayed(this, 55); // repeat intervals
                    }
                };
                // The first repeat is delayed so that a quick tap deletes only once.
                repeatHandler.postDelayed(backspaceRunnable, 350); // delay start of hold repeat
                // Consuming the down event ensures the later up and cancel events reach this
                // listener and stop the repeat.
                return true;
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                v.setPressed(false);
                v.setScaleX(1.0f);
                v.setScaleY(1.0f);
                if (backspaceRunnable != null) {
                    repeatHandler.removeCallbacks(backspaceRunnable);
                }
                return true;
            }
            return false;
        });
    }

    /**
     * Deletes the selection if there is one, otherwise one character before the cursor; it does
     * nothing when no editor is connected.
     */
    private void deleteOneCharacter() {
        InputConnection ic = getCurrentInputConnection();
        if (ic == null) return;
        CharSequence selectedText = ic.getSelectedText(0);
        // Committing an empty string replaces the whole selected range.
        if (selectedText != null && selectedText.length() > 0) {
            ic.commitText("", 1);
        } else {
            ic.deleteSurroundingText(1, 0);
        }
    }

    /**
     * Two taps within 350ms turn on caps lock no matter the state before. A single tap clears caps
     * lock if it was on, or otherwise flips single shift. For example, from lowercase the first
     * tap gives upper case and a second quick tap gives caps lock.
     */
    private void handleShiftPress() {
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastShiftTapTime < 350) {
            // Double tap turns Caps Lock on
            isCapsLock = true;
            isUpperCase = true;
        } else {
            if (isCapsLock) {
                isCapsLock = false;
                isUpperCase = false;
            } else {
                isUpperCase = !isUpperCase;
            }
        }
        lastShiftTapTime = currentTime;
        rebuildDynamicRows();
    }

    /**
     * Commits the key's character with the case set by the shift state, then uses up a one-shot
     * shift. The shift is cleared after any key, including a symbol, as long as caps lock is off.
     */
    private void onCharacterKeyPress(String k) {
        InputConnection ic = getCurrentInputConnection();
        if (ic == null) return;

        String commitVal = k;
        // Shift only changes letters in letter mode; symbol strings are committed unchanged.
        if (!isSymbolMode && k.length() == 1 && Character.isLetter(k.charAt(0))) {
            if (isUpperCase || isCapsLock) {
                commitVal = k.toUpperCase();
            } else {
                commitVal = k.toLowerCase();
            }
        }
        ic.commitText(commitVal, 1);

        // Single-shift auto-limits back to lowercase unless caps lock is on
        if (isUpperCase && !isCapsLock) {
            // The rebuild brings the labels back to lowercase right after the shifted letter.
            isUpperCase = false;
            rebuildDynamicRows();
        }
    }

    /**
     * A second space within 320ms after a letter or digit and its space turns that space into ". "
     * and turns on shift. For example, "hi" + space + quick space becomes "hi. ". A single space
     * after '.', '!' or '?' also turns on shift for the next sentence.
     */
    private void handleSpacePress() {
        InputConnection ic = getCurrentInputConnection();
        if (ic == null) return;

        long currentTime = System.currentTimeMillis();
        if (currentTime - lastSpaceTapTime < 320) {
            CharSequence textBefore = ic.getTextBeforeCursor(2, 0);
            // Reads two characters so it can check both that the last one is a space and that the
            // one before it is a letter or digit; double spaces after punctuation or at the start
            // of a field are typed normally.
            if (textBefore != null && textBefore.length() == 2 && textBefore.charAt(1) == ' ' && Character.isLetterOrDigit(textBefore.charAt(0))) {
                ic.deleteSurroundingText(1, 0);
                ic.commitText(". ", 1);
                if (!isUpperCase) {
                    isUpperCase = true;
                    rebuildDynamicRows();
                }
                // Resetting to 0 stops a third quick tap from matching again, so it just types a
                // space.
                lastSpaceTapTime = 0;
                return;
            }
        }

        lastSpaceTapTime = currentTime;
        ic.commitText(" ", 1);

        // The text is read after the space is committed, so charAt(0) is the character just before
        // the new space.
        CharSequence after = ic.getTextBeforeCursor(2, 0);
        if (after != null && after.length() == 2) {
            char secondLast = after.charAt(0);
            if (secondLast == '.' || secondLast == '!' || secondLast == '?') {
                if (!isUpperCase) {
                    isUpperCase = true;
                    rebuildDynamicRows();
                }
            }
        }
    }

    /**
     * Sends the editor's own action for search, send, go and done, unless the editor sets
     * IME_FLAG_NO_ENTER_ACTION, and a raw Enter key down/up pair otherwise, then shifts the next
     * letter as the start of a line.
     */
    private void handleEnterPress() {
        InputConnection ic = getCurrentInputConnection();
        if (ic == null) return;

        EditorInfo info = getCurrentInputEditorInfo();
        int action = enterAction(info);

        // These four actions match the special labels set in onStartInputView, so the key does
        // what its label says.
        if (action == EditorInfo.IME_ACTION_SEARCH || action == EditorInfo.IME_ACTION_SEND || action == EditorInfo.IME_ACTION_GO || action == EditorInfo.IME_ACTION_DONE) {
            ic.performEditorAction(action);
        } else {
            ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
            ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        }

        if (!isUpperCase) {
            isUpperCase = true;
            rebuildDynamicRows();
        }
    }

    /**
     * The editor action that the enter key shows and sends. Masking with IME_MASK_ACTION drops
     * the flag bits, so an editor that sets flags alongside its action still matches; an editor
     * with IME_FLAG_NO_ENTER_ACTION (multi-line fields) gets IME_ACTION_NONE, a plain Enter.
     */
    private static int enterAction(EditorInfo info) {
        return (info != null && (info.imeOptions & EditorInfo.IME_FLAG_NO_ENTER_ACTION) == 0) ? (info.imeOptions & EditorInfo.IME_MASK_ACTION) : EditorInfo.IME_ACTION_NONE;
    }

    /**
     * Commits the text unchanged, with no shift handling; used for digits, comma and period.
     */
    private void commitChar(String text) {
        InputConnection ic = getCurrentInputConnection();
        if (ic != null) {
            ic.commitText(text, 1);
        }
    }

    /**
     * Gives feedback on every key-down through three channels, each kept apart. View haptics
     * ignore the global setting, the vibrator adds a click effect, and the click sound plays. Each
     * block has its own try, so a vibration failure still lets the sound play.
     */
    private void triggerKeyHapticAndSound(View v) {
        try {
            if (v != null) {
                v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
            }
            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            if (vibrator != null && vibrator.hasVibrator()) {
                // Android 10 (Q) and above use the predefined click effect; older releases use an
                // 18ms one-shot at default amplitude.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    vibrator.vibrate(VibrationEffect.createPredefined(VibrationEffect.EFFECT_CLICK));
                } else {
                    vibrator.vibrate(VibrationEffect.createOneShot(18, VibrationEffect.DEFAULT_AMPLITUDE));
                }
            }
        } catch (Exception ignored) {}

        try {
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                audioManager.playSoundEffect(AudioManager.FX_KEY_CLICK);
            }
        } catch (Exception ignored) {}
    }

    private void vibrateKey() {
        // Intentionally empty; key feedback is given on touch down.
    }

    /**
     * Creates a new recognizer and attaches a listener that updates the orb, the status text and
     * the editor. Any earlier recognizer is destroyed first so only one stays bound to this
     * service.
     */
    private void initSpeech() {
        if (recognizer != null) recognizer.destroy();
        recognizer = SpeechRecognizer.createSpeechRecognizer(this);
        recognizer.setRecognitionListener(new RecognitionListener() {
            @Override public void onReadyForSpeech(Bundle params) {
                if (statusPreview != null) {
                    statusPreview.setText("Listening... Speak naturally");
                    statusPreview.setTextColor(Color.parseColor("#38BDF8"));
                }
            }
            @Override public void onBeginningOfSpeech() {}
            // Maps loudness to the orb's bar scale: (rmsdB + 2) / 12 turns 4 dB into 0.5 and 10 dB
            // into 1.0, and setVoiceLevel clamps the result to 0.15–1.0.
            @Override public void onRmsChanged(float rmsdB) {
                if (bkMicOrb != null) {
                    float level = (rmsdB + 2f) / 12f;
                    bkMicOrb.setVoiceLevel(level);
                }
            }
            @Override public void onBufferReceived(byte[] buffer) {}
            // Clears the listening state as soon as speech ends, before final results arrive, so
            // the orb stops animating while recognition finishes.
            @Override public void onEndOfSpeech() {
                isListening = false;
                if (bkMicOrb != null) bkMicOrb.setRecording(false);
            }
            // Any error code resets the flag, the orb and the prompt text; nothing is committed.
            @Override public void onError(int error) {
                isListening = false;
                if (bkMicOrb != null) bkMicOrb.setRecording(false);
                if (statusPreview != null) {
                    statusPreview.setText("Tap BK Circle to Speak & Auto-Type →");
                    statusPreview.setTextColor(Color.parseColor("#CBD5E1"));
                }
            }
            // Only the first, top-ranked match is used. After processing it is committed with a
            // trailing space and echoed in green; if the processed text is empty, nothing is
            // committed.
            @Override public void onResults(Bundle results) {
                isListening = false;
                if (bkMicOrb != null) bkMicOrb.setRecording(false);
                ArrayList<String> matches = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                if (matches != null && !matches.isEmpty()) {
                    String processed = BlokTalkProcessor.process(BlokTalkKeyboardService.this, matches.get(0));
                    if (!processed.isEmpty()) {
                        InputConnection ic = getCurrentInputConnection();
                        if (ic != null) ic.commitText(processed + " ", 1);
                        if (statusPreview != null) {
                            statusPreview.setText("✓ " + processed);
                            statusPreview.setTextColor(Color.parseColor("#34D399"));
                        }
                    }
                }
            }
            // Partial matches are only shown in the status capsule and never committed, so the
            // editor receives text only once per utterance.
            @Override public void onPartialResults(Bundle partialResults) {
                ArrayList<String> matches = partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                if (matches != null && !matches.isEmpty() && statusPreview != null)
                    statusPreview.setText(BlokTalkProcessor.process(BlokTalkKeyboardService.this, matches.get(0)));
            }
            @Override public void onEvent(int eventType, Bundle params) {}
        });
    }

    /**
     * Stops listening if active. Otherwise, without the RECORD_AUDIO permission it opens
     * MainActivity and returns; with it, it calls BlokTalkFloatingService.stopListeningIfActive
     * and starts free-form recognition with partial results.
     */
    private void toggleVoice() {
        try {
            Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            if (v != null) v.vibrate(25);
        } catch (Exception ignored) {}
        if (isListening) {
            isListening = false;
            if (bkMicOrb != null) bkMicOrb.setRecording(false);
            if (recognizer != null) recognizer.stopListening();
        } else {
            // Without the permission, startListening is never reached and the listening state
            // stays off.
            if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                if (statusPreview != null) { 
                    statusPreview.setText("Tap to open BlokTalk & allow Microphone →");
                    statusPreview.setTextColor(Color.parseColor("#F87171")); 
                }
                // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a
                // service, not from an activity.
                Intent i = new Intent(this, MainActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
                return;
            }
            // Called before this keyboard starts listening.
            BlokTalkFloatingService.stopListeningIfActive();
            if (recognizer == null) initSpeech();
            Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            i.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
            // The flag and orb are set before startListening so the UI shows recording even if the
            // first callbacks come quickly.
            isListening = true;
            if (bkMicOrb != null) bkMicOrb.setRecording(true);
            recognizer.startListening(i);
        }
    }

    /**
     * Runs when the keyboard is hidden. It clears the preview, any held-backspace repeat that
     * would keep deleting, and an active voice session.
     */
    @Override public void onFinishInputView(boolean finishingInput) {
        super.onFinishInputView(finishingInput);
        hideKeyPreviewPopup();
        if (backspaceRunnable != null) repeatHandler.removeCallbacks(backspaceRunnable);
        stopListeningIfActive();
    }

    /**
     * The static reference is cleared only if it still points to this service, so a newer instance
     * that registered itself is left in place.
     */
    @Override public void onDestroy() {
        if (activeInstance == this) activeInstance = null;
        hideKeyPreviewPopup();
        if (backspaceRunnable != null) repeatHandler.removeCallbacks(backspaceRunnable);
        if (recognizer != null) recognizer.destroy();
        super.onDestroy();
    }

    /**
     * Converts dp to pixels and cuts off the fraction; for example, 2.5dp at density 2.75 is 6.875
     * and becomes 6px.
     */
    private int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
    /**
     * Integer overload, so dp(8) and dp(2.5f) both resolve without casts.
     */
    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    // ── Circular BK mic view for the keyboard ──
    private static class KeyboardBkOrbView extends View {
        /**
         * Paints are reused across draws; only their shaders, sizes and colors change inside
         * onDraw.
         */
        private final Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint textPaintB = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint textPaintK = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF barRect = new RectF();

        /**
         * Switches every layer between the blue idle palette and the red recording palette.
         */
        private boolean recording = false;
        /**
         * Normalized loudness in 0.15–1.0; 0.25 is the resting value restored whenever recording
         * stops.
         */
        private float voiceLevel = 0.25f;

        public KeyboardBkOrbView(Context context) {
            super(context);
            ringPaint.setStyle(Paint.Style.STROKE);
            Typeface boldTypeface = Typeface.create("sans-serif-black", Typeface.BOLD);
            textPaintB.setTypeface(boldTypeface);
            textPaintB.setColor(Color.parseColor("#F8FAFC"));
            textPaintK.setTypeface(boldTypeface);
            barPaint.setStyle(Paint.Style.FILL);
        }

        /**
         * Stopping also resets the level so the next session starts from the same bar height.
         */
        public void setRecording(boolean recording) {
            this.recording = recording;
            if (!recording) voiceLevel = 0.25f;
            invalidate();
        }

        /**
         * Clamps the level and redraws only while recording, so level updates after a stop do not
         * animate the idle orb.
         */
        public void setVoiceLevel(float level) {
            this.voiceLevel = Math.max(0.15f, Math.min(1.0f, level));
            if (recording) invalidate();
        }

        /**
         * Draws four layers in order: a gradient disc, a gradient ring, the two-letter mark raised
         * above center, and five bars below center.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float w = getWidth();
            float h = getHeight();
            float cx = w / 2f;
            float cy = h / 2f;
            // For the 42dp orb this gives a 19dp radius (21dp minus a 2dp margin).
            float radius = Math.min(w, h) / 2f - dpF(2f);

            // Layer 1: Diagonal linear gradient background circle
            LinearGradient bgGradient = new LinearGradient(0, 0, w, h,
                    Color.parseColor(recording ? "#290F1F" : "#0B1120"),
                    Color.parseColor(recording ? "#480D1A" : "#172554"),
                    Shader.TileMode.CLAMP);
            // The gradients are rebuilt on every draw because they depend on the current size and
            // the recording state.
            bgPaint.setShader(bgGradient);
            canvas.drawCircle(cx, cy, radius, bgPaint);

            // Layer 2: Crisp neon glowing edge ring
            float strokeW = dpF(2.2f);
            ringPaint.setStrokeWidth(strokeW);
            LinearGradient ringGradient = new LinearGradient(0, 0, w, h,
                    Color.parseColor(recording ? "#F87171" : "#38BDF8"),
                    Color.parseColor(recording ? "#DC2626" : "#2563EB"),
                    Shader.TileMode.CLAMP);
            ringPaint.setShader(ringGradient);
            canvas.drawCircle(cx, cy, radius - strokeW / 2f, ringPaint);

            // Layer 3: Dual-color Bold B & K text centered on circle
            float fontSize = radius * 0.78f;
            textPaintB.setTextSize(fontSize);
            textPaintK.setTextSize(fontSize);
            textPaintK.setColor(Color.parseColor(recording ? "#FCA5A5" : "#38BDF8"));

            // Each glyph's width is measured so the pair is centered as one unit, with the K
            // pulled 0.8dp back to overlap the B.
            float widthB = textPaintB.measureText("B");
            float widthK = textPaintK.measureText("K");
            float overlap = dpF(0.8f);
            float totalTxtW = widthB + widthK - overlap;
            float xStart = cx - totalTxtW / 2f;

            Paint.FontMetrics fm = textPaintB.getFontMetrics();
            // Subtracting half of ascent plus descent centers the glyphs vertically on cy. Moving
            // up by 0.16 of the radius leaves room for the bars centered at cy + 0.48 radius.
            float txtY = cy - (fm.ascent + fm.descent) / 2f - (radius * 0.16f);

            canvas.drawText("B", xStart, txtY, textPaintB);
            canvas.drawText("K", xStart + widthB - overlap, txtY, textPaintK);

            // Layer 4: 5-Bar Animated Voice Visualization Bars
            float[] defaultScales = {0.38f, 0.75f, 1.0f, 0.75f, 0.38f};
            float barW = dpF(1.8f);
            float spacing = dpF(1.8f);
            // Five 1.8dp bars with four 1.8dp gaps make the wave 16.2dp wide, centered on cx.
            float totalWaveW = 5 * barW + 4 * spacing;
            float waveStartX = cx - totalWaveW / 2f;
            float waveBaseY = cy + (radius * 0.48f);

            // With a 19dp radius this is about 6.46dp, the height of the center bar at full scale.
            float maxBarH = radius * 0.34f;

            for (int i = 0; i < defaultScales.length; i++) {
                // Idle bars use a fixed 0.72. While recording the scale runs from 0.35 up to 1.0;
                // the resting level of 0.25 gives 0.5125. For example, the idle center bar is
                // about 6.46 × 0.72 ≈ 4.65dp.
                float scaleMult = recording ? (0.35f + voiceLevel * 0.65f) : 0.72f;
                float barH = defaultScales[i] * maxBarH * scaleMult;
                // Keeps the short outer bars visible: idle, 0.38 × 6.46 × 0.72 ≈ 1.77dp is raised
                // to 2dp.
                barH = Math.max(dpF(2f), barH); // Min height base

                int color;
                if (recording) {
                    color = (i % 2 == 0) ? Color.parseColor("#F87171") : Color.parseColor("#FECACA");
                } else {
                    color = (i % 2 == 0) ? Color.parseColor("#38BDF8") : Color.parseColor("#93C5FD");
                }
                barPaint.setColor(color);

                // Each bar is centered vertically on waveBaseY, so it grows up and down evenly;
                // the corner radius of half the bar width gives rounded ends.
                barRect.set(
                    waveStartX + i * (barW + spacing),
                    waveBaseY - barH / 2f,
                    waveStartX + i * (barW + spacing) + barW,
                    waveBaseY + barH / 2f
                );
                canvas.drawRoundRect(barRect, barW / 2f, barW / 2f, barPaint);
            }
        }

        /**
         * Unlike the service's dp helpers, this returns the unrounded float so sub-pixel sizes in
         * drawing are kept.
         */
        private float dpF(float dp) {
            return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
        }
    }
}
