/*
 * Builds the app's only screen entirely in code: a setup checklist, controls for the floating icon
 * service, a dictation test pad, a word-correction dictionary editor, a discount-code card and a
 * privacy note. Permission state (microphone, draw-over-apps, and either the accessibility service
 * or the app's keyboard) is re-read in onResume and after permission results, then used to swap
 * between the onboarding card and the ready badge. The onboarding button walks the user through
 * the first missing permission, in order, using dialogs and Settings intents, and can ask
 * BlokTalkFloatingService to show a coach banner over those Settings screens. A SpeechRecognizer
 * created in onCreate and destroyed in onDestroy fills the test pad. Each result is passed through
 * BlokTalkProcessor, whose saved rules are added, listed and deleted here.
 */
package com.mitatra.bloktalk;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Holds no saved state across recreation: every view is rebuilt in onCreate, and the pad text and
 * rule summary come from the widgets themselves or from BlokTalkProcessor storage.
 */
public class MainActivity extends Activity {

    /**
     * The subtitle under the title, which the recognizer listener also uses as a live status line
     * while the test pad is dictating.
     */
    private TextView statusBanner;
    private EditText livePad;
    private Button recordBtn;
    private TextView checklistLabel;
    private TextView stepCoachBox;
    /**
     * Shown only when all three permissions are present; updateStatusIndicators always gives it
     * the opposite visibility to onboardingCard.
     */
    private TextView readyBadge;
    /**
     * Its label is rewritten on every status refresh to name the first missing step, while its
     * click handler re-checks permissions itself.
     */
    private Button btnPrimarySetup;
    private LinearLayout onboardingCard;

    private EditText inpWrong, inpRight;
    private TextView dictSummaryView;
    
    private SpeechRecognizer recognizer;
    /**
     * Mirrors recordBtn's look. It is changed only through setRecordingState, so the flag and the
     * button label stay in step.
     */
    private boolean isListening = false;

    public static String lastDictatedText = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The whole page scrolls as one column. fillViewport stretches the content to at least
        // screen height, and fitsSystemWindows keeps it clear of the system bars.
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(Color.parseColor("#0D1017"));
        scroll.setFillViewport(true);
        scroll.setFitsSystemWindows(true);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // dp() converts density-independent units to pixels for the current screen, so the same
        // layout has the same physical size on every density.
        int pad = dp(18);
        root.setPadding(pad, dp(42), pad, dp(72));
        scroll.addView(root);

        TextView title = new TextView(this);
        title.setText("BlokTalk");
        title.setTextColor(Color.parseColor("#F8FAFC"));
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        root.addView(title);

        statusBanner = new TextView(this);
        statusBanner.setText("AI Voice Dictation v2.1 • By Harrowfield");
        statusBanner.setTextColor(Color.parseColor("#38BDF8"));
        statusBanner.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        statusBanner.setPadding(0, dp(2), 0, dp(12));
        root.addView(statusBanner);

        // SUCCESS BADGE (hidden until permissions are set)
        readyBadge = new TextView(this);
        readyBadge.setText("✓ BlokTalk Floating BK Icon & Auto-Type Active — Tap the BK Circle in Any App!");
        readyBadge.setTextColor(Color.parseColor("#34D399"));
        readyBadge.setTypeface(Typeface.DEFAULT_BOLD);
        readyBadge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.5f);
        readyBadge.setPadding(dp(14), dp(12), dp(14), dp(12));
        GradientDrawable badgeBg = new GradientDrawable();
        badgeBg.setColor(Color.parseColor("#112222"));
        badgeBg.setCornerRadius(dp(12));
        badgeBg.setStroke(dp(1), Color.parseColor("#34D399"));
        readyBadge.setBackground(badgeBg);
        // Full width, height fits the text.
        LinearLayout.LayoutParams badgeLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        badgeLp.bottomMargin = dp(14);
        // Both the badge and the onboarding card start out visible here. onResume runs before the
        // first frame and calls updateStatusIndicators, which hides one of them.
        root.addView(readyBadge, badgeLp);

        // ONBOARDING CARD (shown until permissions are set)
        onboardingCard = makeCard();
        TextView onboardingTitle = new TextView(this);
        onboardingTitle.setText("✨ Quick Setup — Activate BlokTalk");
        onboardingTitle.setTextColor(Color.parseColor("#F8FAFC"));
        onboardingTitle.setTypeface(Typeface.DEFAULT_BOLD);
        onboardingTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        onboardingCard.addView(onboardingTitle);

        checklistLabel = new TextView(this);
        checklistLabel.setTextColor(Color.parseColor("#CBD5E1"));
        checklistLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.5f);
        checklistLabel.setPadding(0, dp(8), 0, dp(10));
        onboardingCard.addView(checklistLabel);

        stepCoachBox = new TextView(this);
        stepCoachBox.setTextColor(Color.parseColor("#F8FAFC"));
        stepCoachBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        stepCoachBox.setPadding(dp(12), dp(10), dp(12), dp(10));
        GradientDrawable coachBg = new GradientDrawable();
        coachBg.setColor(Color.parseColor("#0F1A2C"));
        coachBg.setCornerRadius(dp(10));
        coachBg.setStroke(dp(1), Color.parseColor("#38BDF8"));
        stepCoachBox.setBackground(coachBg);
        LinearLayout.LayoutParams coachLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        coachLp.bottomMargin = dp(12);
        onboardingCard.addView(stepCoachBox, coachLp);

        btnPrimarySetup = makeButton("🚀  Continue Setup", "#2563EB", "#38BDF8");
        btnPrimarySetup.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        // Only delegates. runNextSetupStep checks permissions again at click time instead of
        // trusting the label set earlier, so a permission granted in the meantime is skipped.
        btnPrimarySetup.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                runNextSetupStep();
            }
        });
        onboardingCard.addView(btnPrimarySetup, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(48)));

        // KEYBOARD ALTERNATIVE (NO ACCESSIBILITY PERMISSION)
        TextView safeAltLink = new TextView(this);
        safeAltLink.setText("Alternative: Use BlokTalk Keyboard (Zero Accessibility Permissions Needed) →");
        safeAltLink.setTextColor(Color.parseColor("#38BDF8"));
        safeAltLink.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.5f);
        safeAltLink.setPadding(0, dp(12), 0, dp(2));
        // Offers the keyboard route at any point in onboarding. Enabling that keyboard also
        // satisfies the third checklist item through isBlokTalkKeyboardEnabled.
        safeAltLink.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                showKeyboardModeDialog();
            }
        });
        onboardingCard.addView(safeAltLink);

        root.addView(onboardingCard, cardLayoutParams());

        // CONTROL PANEL CARD (Floating Mic)
        LinearLayout controlsCard = makeCard();
        TextView ctrlTitle = new TextView(this);
        ctrlTitle.setText("Floating BK Circle Icon Controls");
        ctrlTitle.setTextColor(Color.parseColor("#E2E8F0"));
        ctrlTitle.setTypeface(Typeface.DEFAULT_BOLD);
        ctrlTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        controlsCard.addView(ctrlTitle);

        TextView ctrlSubtitle = new TextView(this);
        ctrlSubtitle.setText("Drag the circular BK icon anywhere on your screen, or snap it right above your keyboard's microphone area.");
        ctrlSubtitle.setTextColor(Color.parseColor("#94A3B8"));
        ctrlSubtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.5f);
        ctrlSubtitle.setPadding(0, dp(4), 0, dp(10));
        controlsCard.addView(ctrlSubtitle);

        Button btnShowFloating = makeButton("🚀  Show Floating BK Icon", "#2563EB", "#38BDF8");
        btnShowFloating.setOnClickListener(new View.OnClickListener() {
            // false means the service is started with no action, so it gets a plain start intent.
            // The snap button below passes true to add a docking action.
            @Override public void onClick(View v) { launchFloatingIcon(false); }
        });
        LinearLayout.LayoutParams bLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        bLp.bottomMargin = dp(8);
        controlsCard.addView(btnShowFloating, bLp);

        Button btnSnapFloating = makeButton("📌  Snap BK Icon Above Keyboard", "#1E293B", "#38BDF8");
        btnSnapFloating.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { launchFloatingIcon(true); }
        });
        LinearLayout.LayoutParams sLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        sLp.bottomMargin = dp(8);
        controlsCard.addView(btnSnapFloating, sLp);

        Button btnHideFloating = makeButton("⏹  Hide Floating BK Icon", "#1E293B", "#334155");
        btnHideFloating.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Stops the service and then refreshes the checklist. onResume starts the service
                // again when overlay permission is granted and
                // BlokTalkFloatingService.isServiceRunning is false, so the icon returns the next
                // time this screen resumes.
                stopService(new Intent(MainActivity.this, BlokTalkFloatingService.class));
                updateStatusIndicators();
                Toast.makeText(MainActivity.this, "Floating BK icon hidden", Toast.LENGTH_SHORT).show();
            }
        });
        controlsCard.addView(btnHideFloating, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        root.addView(controlsCard, cardLayoutParams());

        // LIVE DICTATION TEST PAD
        LinearLayout padCard = makeCard();
        TextView padTitle = new TextView(this);
        padTitle.setText("Live Dictation Test Pad");
        padTitle.setTextColor(Color.parseColor("#E2E8F0"));
        padTitle.setTypeface(Typeface.DEFAULT_BOLD);
        padTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        padCard.addView(padTitle);

        livePad = new EditText(this);
        livePad.setHint("Tap here, then tap the floating BK circle icon and speak! Words like 'BlokTalk', 'Harrowfield', and 'Dropwerk' are corrected automatically.");
        livePad.setHintTextColor(Color.parseColor("#64748B"));
        livePad.setTextColor(Color.parseColor("#F8FAFC"));
        livePad.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        // TOP|START puts the cursor and the text at the upper-left of the multi-line box, not
        // vertically centred.
        livePad.setGravity(Gravity.TOP | Gravity.START);
        livePad.setMinLines(4);
        livePad.setPadding(dp(12), dp(12), dp(12), dp(12));
        GradientDrawable padBg = new GradientDrawable();
        padBg.setColor(Color.parseColor("#0F141F"));
        padBg.setCornerRadius(dp(10));
        padBg.setStroke(dp(1), Color.parseColor("#2D3B55"));
        livePad.setBackground(padBg);
        LinearLayout.LayoutParams padLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        padLp.topMargin = dp(10);
        padLp.bottomMargin = dp(12);
        padCard.addView(livePad, padLp);

        recordBtn = makeButton("🎙️  Dictate Directly in Pad", "#2563EB", "#38BDF8");
        recordBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        recordBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { toggleDictation(); }
        });
        padCard.addView(recordBtn, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(48)));

        LinearLayout actionRow = new LinearLayout(this);
        actionRow.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams arLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        arLp.topMargin = dp(10);

        Button copyBtn = makeButton("Copy Text", "#1E293B", "#334155");
        copyBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                if (cm != null) {
                    // Copies the pad's full current text, which may be empty, as plain text. If no
                    // clipboard service is returned, nothing happens and no toast is shown.
                    cm.setPrimaryClip(ClipData.newPlainText("BlokTalk", livePad.getText().toString()));
                    Toast.makeText(MainActivity.this, "Copied to clipboard!", Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Both buttons have zero width and weight 1, so they split the row equally. The 10dp blank
        // View added next is a fixed gap between them.
        actionRow.addView(copyBtn, new LinearLayout.LayoutParams(0, dp(42), 1f));
        actionRow.addView(new View(this), new LinearLayout.LayoutParams(dp(10), 1));

        Button clearBtn = makeButton("Clear Pad", "#1E293B", "#334155");
        clearBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { livePad.setText(""); }
        });
        actionRow.addView(clearBtn, new LinearLayout.LayoutParams(0, dp(42), 1f));
        padCard.addView(actionRow, arLp);

        root.addView(padCard, cardLayoutParams());

        // CUSTOM DICTIONARY
        LinearLayout dictCard = makeCard();
        TextView dictTitle = new TextView(this);
        dictTitle.setText("Smart Word Correction Dictionary");
        dictTitle.setTextColor(Color.parseColor("#E2E8F0"));
        dictTitle.setTypeface(Typeface.DEFAULT_BOLD);
        dictTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        dictCard.addView(dictTitle);

        GradientDrawable wrongInputBg = new GradientDrawable();
        wrongInputBg.setColor(Color.parseColor("#0F141F"));
        wrongInputBg.setCornerRadius(dp(10));
        wrongInputBg.setStroke(dp(1), Color.parseColor("#2D3B55"));

        inpWrong = new EditText(this);
        inpWrong.setHint("Spoken phrase (e.g. drop work)");
        inpWrong.setHintTextColor(Color.parseColor("#64748B"));
        inpWrong.setTextColor(Color.WHITE);
        inpWrong.setSingleLine(true);
        inpWrong.setBackground(wrongInputBg);
        inpWrong.setPadding(dp(12), dp(11), dp(12), dp(11));
        LinearLayout.LayoutParams wLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        wLp.topMargin = dp(10);
        dictCard.addView(inpWrong, wLp);

        inpRight = new EditText(this);
        inpRight.setHint("Exact Replacement (e.g. Dropwerk)");
        inpRight.setHintTextColor(Color.parseColor("#64748B"));
        inpRight.setTextColor(Color.WHITE);
        inpRight.setSingleLine(true);
        GradientDrawable rightInputBg = new GradientDrawable();
        rightInputBg.setColor(Color.parseColor("#0F141F"));
        rightInputBg.setCornerRadius(dp(10));
        rightInputBg.setStroke(dp(1), Color.parseColor("#2D3B55"));
        inpRight.setBackground(rightInputBg);
        inpRight.setPadding(dp(12), dp(11), dp(12), dp(11));
        LinearLayout.LayoutParams rLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        rLp.topMargin = dp(8);
        rLp.bottomMargin = dp(10);
        dictCard.addView(inpRight, rLp);

        Button addBtn = makeButton("Add & Save Word Rule", "#2563EB", "#3B82F6");
        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Both sides are trimmed first, so leading or trailing spaces typed by the user
                // never become part of a rule.
                String w = inpWrong.getText().toString().trim();
                String r = inpRight.getText().toString().trim();
                // A rule needs both a phrase and a replacement. If either is blank after trimming,
                // the click does nothing: no save and no feedback.
                if (w.isEmpty() || r.isEmpty()) return;
                // The fields are cleared and the summary reloaded only after the save call
                // returns. The summary therefore shows whatever BlokTalkProcessor.loadDictionary
                // now reports.
                BlokTalkProcessor.addRule(MainActivity.this, w, r);
                inpWrong.setText("");
                inpRight.setText("");
                refreshDictionarySummary();
                Toast.makeText(MainActivity.this, "Saved rule: " + w + " → " + r, Toast.LENGTH_SHORT).show();
            }
        });
        dictCard.addView(addBtn, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(44)));

        // MANAGE/DELETE RULES ACTIONS
        Button deleteRuleBtn = makeButton("Manage / Delete Word Rules", "#1E293B", "#334155");
        deleteRuleBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                showDeleteRuleDialog();
            }
        });
        LinearLayout.LayoutParams dltLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(44));
        dltLp.topMargin = dp(8);
        dictCard.addView(deleteRuleBtn, dltLp);

        dictSummaryView = new TextView(this);
        dictSummaryView.setTextColor(Color.parseColor("#94A3B8"));
        dictSummaryView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        dictSummaryView.setPadding(0, dp(12), 0, 0);
        dictCard.addView(dictSummaryView);

        root.addView(dictCard, cardLayoutParams());

        // ANDROID OWNER PERK → 50% OFF WINDOWS PC LICENSE
        LinearLayout perkCard = makeCard();
        // Computed once per activity creation. The label and the copy button below both capture
        // this same value.
        String code50 = getAndroidCompanion50Code();
        
        TextView perkTitle = new TextView(this);
        perkTitle.setText("🎁 Android Owner Perk: 50% Off BlokTalk for Windows PC ($7.49)");
        perkTitle.setTextColor(Color.parseColor("#34D399"));
        perkTitle.setTypeface(Typeface.DEFAULT_BOLD);
        perkTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        perkCard.addView(perkTitle);

        TextView codeLabel = new TextView(this);
        codeLabel.setText("Your 50% Off PC Code:  " + code50);
        codeLabel.setTextColor(Color.WHITE);
        codeLabel.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        codeLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        codeLabel.setPadding(0, dp(8), 0, dp(4));
        perkCard.addView(codeLabel);

        TextView perkDetails = new TextView(this);
        perkDetails.setText("Enter this code on harrowfield.example/bloktalk/ or inside the BlokTalk Windows app to get the $14.99 Windows PC Lifetime License for half price ($7.49).");
        perkDetails.setTextColor(Color.parseColor("#94A3B8"));
        perkDetails.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        perkDetails.setPadding(0, 0, 0, dp(10));
        perkCard.addView(perkDetails);

        Button perkBtn = makeButton("Copy 50% Code & Open Windows PC Page", "#065F46", "#34D399");
        perkBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // The toast and the browser launch happen even when no clipboard service exists.
                // In that case the code is shown but not copied.
                if (cm != null) cm.setPrimaryClip(ClipData.newPlainText("BlokTalk 50% Code", code50));
                Toast.makeText(MainActivity.this, "Copied 50% Off Code: " + code50, Toast.LENGTH_LONG).show();
                // If no activity can handle the VIEW intent, the exception is ignored and the
                // toast is the only visible result of the click.
                try {
                    // The code is put into the query string, so the opened page receives it
                    // without the user pasting.
                    Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://harrowfield.example/bloktalk/?promo=" + code50 + "#windows-checkout"));
                    startActivity(webIntent);
                } catch (Exception e) {}
            }
        });
        perkCard.addView(perkBtn, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(44)));
        root.addView(perkCard, cardLayoutParams());

        // PRIVACY ASSURANCES
        LinearLayout privCard = makeCard();
        TextView priv = new TextView(this);
        priv.setText("🔒 Privacy & Data Safety Guarantee");
        priv.setTextColor(Color.parseColor("#34D399"));
        priv.setTypeface(Typeface.DEFAULT_BOLD);
        priv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        privCard.addView(priv);

        TextView privDetail = new TextView(this);
        privDetail.setText("• 100% On-Device Vocabulary: Custom dictionary rules are stored privately on your phone.\n• Direct Window Typing: BlokTalk uses Android's text input & accessibility interfaces solely to insert your dictated words into your active text field when you tap the BK circle icon. No personal or screen data is ever collected or shared.");
        privDetail.setTextColor(Color.parseColor("#94A3B8"));
        privDetail.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.5f);
        privDetail.setPadding(0, dp(6), 0, 0);
        privCard.addView(privDetail);
        root.addView(privCard, cardLayoutParams());

        // setContentView comes after the whole tree is built. The next two calls need
        // dictSummaryView and statusBanner already assigned, which is why they come last.
        setContentView(scroll);
        refreshDictionarySummary();
        // Creates the recognizer once per activity instance. onDestroy releases it, and
        // toggleDictation relies on it being non-null after this point.
        initRecognizer();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The user usually returns here from a Settings screen where the floating coach banner was
        // shown. Hiding it on every resume stops it from lingering over this screen.
        BlokTalkFloatingService.hideCoachBannerStatic();
        // Starts the floating service automatically once overlay permission exists. This covers
        // the return from the Step 2 settings screen without the user pressing the show button.
        if (Settings.canDrawOverlays(this) && !BlokTalkFloatingService.isServiceRunning) {
            startService(new Intent(this, BlokTalkFloatingService.class));
        }
        // Permissions can change while the user is away in Settings, so the checklist is rebuilt
        // on every resume, not only at creation.
        updateStatusIndicators();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code and the grant array are not inspected. Both callers use 101, and the
        // refresh re-reads the real permission state anyway.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        updateStatusIndicators();
    }

    /**
     * Helper to see if BlokTalk keyboard is enabled
     */
    private boolean isBlokTalkKeyboardEnabled() {
        try {
            // ENABLED_INPUT_METHODS is the system's colon-separated list of enabled keyboard
            // component ids. A null list or a read failure counts as not enabled.
            String enabled = Settings.Secure.getString(getContentResolver(), Settings.Secure.ENABLED_INPUT_METHODS);
            // The check is a substring match: true when this app's package name appears anywhere
            // in that list.
            return enabled != null && enabled.contains(getPackageName());
        } catch (Exception e) {
            return false;
        }
    }

    private void updateStatusIndicators() {
        // Each of the three flags is read fresh from the system on every call; none of them is
        // cached in a field.
        boolean hasMic = checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
        boolean hasOverlay = Settings.canDrawOverlays(this);
        // Either route counts as the third step: the accessibility service reporting it runs, or
        // this app's keyboard being enabled.
        boolean hasInject = BlokTalkAccessibilityService.isRunning() || isBlokTalkKeyboardEnabled();

        // Ready only when all three are true. Any single missing item brings back the onboarding
        // card with the full checklist.
        if (hasMic && hasOverlay && hasInject) {
            readyBadge.setVisibility(View.VISIBLE);
            onboardingCard.setVisibility(View.GONE);
        } else {
            readyBadge.setVisibility(View.GONE);
            onboardingCard.setVisibility(View.VISIBLE);
            
            StringBuilder sb = new StringBuilder();
            sb.append(hasMic ? "✅ 1. Microphone Access Enabled\n" : "⚪ 1. Allow Microphone Access\n");
            sb.append(hasOverlay ? "✅ 2. Floating BK Circle Icon Enabled\n" : "⚪ 2. Enable Floating BK Circle Icon\n");
            sb.append(hasInject ? "✅ 3. Auto-Type into Any Window Enabled" : "⚪ 3. Enable Auto-Type into Any Window");
            checklistLabel.setText(sb.toString());

            // The button and coach text describe the first missing item in the fixed order
            // microphone, overlay, then auto-type. For example, with the microphone granted but
            // both overlay and auto-type missing, the Step 2 text is shown.
            if (!hasMic) {
                btnPrimarySetup.setText("🎙️  Step 1 of 3: Tap Here to Turn On Microphone");
                if (stepCoachBox != null) {
                    stepCoachBox.setText("👉 WHAT TO DO RIGHT NOW (STEP 1 OF 3):\n1. Tap the blue button below.\n2. A small popup will appear on your screen.\n3. Tap \"While using the app\" to let BlokTalk hear your voice.");
                }
            } else if (!hasOverlay) {
                btnPrimarySetup.setText("🚀  Step 2 of 3: Tap Here to Turn On Floating BK Icon");
                if (stepCoachBox != null) {
                    stepCoachBox.setText("👉 WHAT TO DO RIGHT NOW (STEP 2 OF 3):\n1. Tap the blue button below to open your phone's \"Appear on top\" screen.\n2. Find \"BlokTalk\" in the list and tap the switch on the right so it turns ON (Blue) [ 🔵━━ ].\n3. Tap your phone's Back button (◀) at the bottom to come right back here!");
                }
            } else {
                btnPrimarySetup.setText("⚡  Step 3 of 3: Tap Here to Turn On Auto-Typing");
                if (stepCoachBox != null) {
                    stepCoachBox.setText("👉 WHAT TO DO RIGHT NOW (STEP 3 OF 3):\n1. Tap the blue button below (a floating blue guide will stay at the top of your screen to coach you!).\n2. Tap \"Installed apps\" (or \"Downloaded apps\").\n3. Tap \"BlokTalk Auto-Paste into Any App\" and slide the top switch to ON [ 🔵━━ ] → tap \"Allow\".");
                }
            }
        }
    }

    /**
     * Linear walkthrough to trigger next missing permission
     */
    private void runNextSetupStep() {
        // The auto-type state is not checked here. Once microphone and overlay are granted, every
        // click opens the Step 3 disclosure dialog.
        boolean hasMic = checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
        boolean hasOverlay = Settings.canDrawOverlays(this);

        if (!hasMic) {
            // The result arrives in onRequestPermissionsResult, which refreshes the checklist so
            // the button moves on to Step 2.
            requestPermissions(new String[]{ Manifest.permission.RECORD_AUDIO }, 101);
            return;
        }
        if (!hasOverlay) {
            // A dialog comes before the Settings screen, and the user leaves only through its
            // positive button. Cancel returns here with nothing changed.
            showStep2OverlayVisualGuideDialog();
            return;
        }
        // Step 3 transitions via visual walkthrough
        showAccessibilityProminentDisclosure();
    }

    private void showStep2OverlayVisualGuideDialog() {
        AlertDialog.Builder ab = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert);
        ab.setTitle("Step 2 of 3: Turn On the Floating BK Switch")
          .setMessage("On the very next screen, do these 3 easy taps:\n\n" +
                      "1️⃣  Look for \"BlokTalk\" in the list.\n\n" +
                      "2️⃣  Tap the slider switch next to BlokTalk so it turns ON (Blue):  [ 🔵━━ ]\n\n" +
                      "3️⃣  Tap your phone's Back button (◀) to return to BlokTalk!")
          .setPositiveButton("Open Switch Screen Now →", new DialogInterface.OnClickListener() {
              @Override public void onClick(DialogInterface dialog, int which) {
                  openOverlayPermissionWithHighlight();
              }
          })
          .setNegativeButton("Cancel", null)
          .show();
    }

    private void openOverlayPermissionWithHighlight() {
        // The package: URI asks Settings to open this app's own draw-over-apps page, not the full
        // list.
        Intent i = new Intent(
            Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            Uri.parse("package:" + getPackageName())
        );
        Bundle extras = new Bundle();
        // The same row key is set both as a top-level extra and inside the
        // ':settings:show_fragment_args' bundle, so whichever of the two places a given Settings
        // build reads from receives it.
        extras.putString(":settings:fragment_args_key", getPackageName());
        i.putExtra(":settings:fragment_args_key", getPackageName());
        i.putExtra(":settings:show_fragment_args", extras);
        startActivity(i);
    }

    private void showFloatingCoachBannerIfAllowed(String message, boolean highlightBottom) {
        // Without overlay permission the floating service cannot draw a banner, so the request is
        // dropped and the caller just opens Settings.
        if (Settings.canDrawOverlays(this)) {
            Intent coachIntent = new Intent(this, BlokTalkFloatingService.class);
            coachIntent.setAction("SHOW_COACH_GUIDE");
            coachIntent.putExtra("coach_text", message);
            // The boolean passes through unchanged under the extra name
            // "highlight_installed_apps". The accessibility path sends true and the keyboard path
            // sends false.
            coachIntent.putExtra("highlight_installed_apps", highlightBottom);
            startService(coachIntent);
        }
    }

    private void openAccessibilityWithHighlightAndCoach() {
        String nextStepCoaching = "1️⃣ Tap the highlighted \"Installed apps\" row below!\n2️⃣ Tap \"BlokTalk Auto-Paste into Any App\"\n3️⃣ Slide the top switch to ON [ 🔵━━ ] & tap \"Allow\"!";
        // The banner is requested before Settings opens, so the guidance is already on screen when
        // the accessibility page appears.
        showFloatingCoachBannerIfAllowed(nextStepCoaching, true);

        try {
            Intent ai = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
            // Lower-cased so the vendor match below does not depend on how the build reports its
            // capitalisation. A null manufacturer becomes an empty string, which matches nothing.
            String manufacturer = (Build.MANUFACTURER != null) ? Build.MANUFACTURER.toLowerCase() : "";
            ComponentName cn = new ComponentName(getPackageName(), BlokTalkAccessibilityService.class.getName());
            String highlightKey;
            
            // On that vendor's builds a fixed section key is sent instead of this service's
            // component name.
            if (manufacturer.contains("samsung")) {
                highlightKey = "installed_services";
            } else {
                // flattenToString gives the "package/fully.qualified.Class" form of this app's
                // accessibility service.
                highlightKey = cn.flattenToString();
            }

            Bundle extras = new Bundle();
            extras.putString(":settings:fragment_args_key", highlightKey);
            ai.putExtra(":settings:fragment_args_key", highlightKey);
            ai.putExtra(":settings:show_fragment_args", extras);
            startActivity(ai);
        } catch (Exception e) {
            // If building or launching the highlighted intent fails, the generic accessibility
            // screen is opened with no extras. This fallback launch is not itself guarded.
            startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
        }
    }

    private void showAccessibilityProminentDisclosure() {
        AlertDialog.Builder ab = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert);
        ab.setTitle("Step 3 of 3: Turn On Auto-Type Switch")
          .setMessage("BlokTalk uses Android's Accessibility switch ('BlokTalk Auto-Paste into Any App') only to type your spoken words directly into your text box (zero screen data is ever collected).\n\n" +
                      "👉 EXACTLY WHAT TO TAP ON THE NEXT SCREEN:\n" +
                      "1️⃣  Tap \"Installed apps\" (we will also show a floating guide at the top of your screen so you don't forget!).\n" +
                      "2️⃣  Tap \"BlokTalk Auto-Paste into Any App\".\n" +
                      "3️⃣  Tap the \"Off\" slider switch at the top right so it turns ON [ 🔵━━ ], then tap \"Allow\".\n\n" +
                      "(Or tap 'Use Keyboard Mode' below if you prefer the BlokTalk Keyboard!)")
          .setPositiveButton("Open Settings & Show Floating Guide →", new DialogInterface.OnClickListener() {
              @Override public void onClick(DialogInterface dialog, int which) {
                  // Opening Settings is tied to the positive button, so the disclosure is always
                  // shown before the accessibility screen opens from this flow.
                  openAccessibilityWithHighlightAndCoach();
              }
          })
          .setNeutralButton("Use Keyboard Mode Instead", new DialogInterface.OnClickListener() {
              @Override public void onClick(DialogInterface dialog, int which) {
                  // The neutral button swaps this dialog for the keyboard-mode dialog, which
                  // reaches the third checklist item another way.
                  showKeyboardModeDialog();
              }
          })
          .setNegativeButton("Cancel", null)
          .show();
    }

    /**
     * Keyboard mode, the alternative that needs no accessibility permission: sends the user to the
     * keyboard settings list and coaches them.
     */
    private void showKeyboardModeDialog() {
        AlertDialog.Builder ab = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert);
        ab.setTitle("Turn On BlokTalk Keyboard (2 Easy Taps)")
          .setMessage("Follow these 2 simple buttons:\n\n" +
                      "1️⃣  First, tap \"Step A: Turn On Keyboard Switch\" below → find \"BlokTalk Keyboard (with BK Mic)\" and slide the switch to ON [ 🔵━━ ], then press Back (◀).\n\n" +
                      "2️⃣  Second, tap \"Step B: Pick BlokTalk Keyboard\" below and select \"BlokTalk Keyboard\" in the popup list!")
          .setPositiveButton("Step A: Turn On Keyboard Switch →", new DialogInterface.OnClickListener() {
              @Override public void onClick(DialogInterface d, int w) {
                  String keyCoaching = "1️⃣ Tap \"On-screen keyboard\" or \"Manage keyboards\"\n2️⃣ Slide \"BlokTalk Keyboard (with BK Mic)\" to ON [ 🔵━━ ]\n3️⃣ Tap Back (◀) to return to BlokTalk!";
                  // false tells the service not to highlight the installed-apps row, which is
                  // specific to the accessibility screen.
                  showFloatingCoachBannerIfAllowed(keyCoaching, false);

                  Intent ki = new Intent(Settings.ACTION_INPUT_METHOD_SETTINGS);
                  // For supported devices, we can preselect our specific keyboard
                  String highlightKey = getPackageName() + "/.BlokTalkKeyboardService";
                  
                  Bundle extras = new Bundle();
                  extras.putString(":settings:fragment_args_key", highlightKey);
                  ki.putExtra(":settings:fragment_args_key", highlightKey);
                  ki.putExtra(":settings:show_fragment_args", extras);
                  startActivity(ki);
              }
          })
          .setNeutralButton("Step B: Pick BlokTalk Keyboard", new DialogInterface.OnClickListener() {
              @Override public void onClick(DialogInterface d, int w) {
                  InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                  // Opens the system keyboard chooser. This only has an effect after Step A has
                  // enabled the keyboard, as the dialog text tells the user.
                  if (imm != null) imm.showInputMethodPicker();
              }
          })
          .setNegativeButton("Close", null)
          .show();
    }

    private void launchFloatingIcon(boolean snapToKeyboard) {
        // Without overlay permission the request turns into the Step 2 guide instead of starting
        // the service.
        if (!Settings.canDrawOverlays(this)) {
            showStep2OverlayVisualGuideDialog();
            return;
        }
        Intent i = new Intent(MainActivity.this, BlokTalkFloatingService.class);
        if (snapToKeyboard) {
            // With no action set, the service gets a plain start intent. The snap button adds
            // "DOCK_BY_KEYBOARD" so the service can tell the two requests apart.
            i.setAction("DOCK_BY_KEYBOARD");
        }
        // Calling startService on a service that is already running delivers this intent to it
        // again and does not create a second instance, so repeated taps are harmless.
        startService(i);
        updateStatusIndicators();
        Toast.makeText(MainActivity.this, snapToKeyboard ? "BK Icon snapped right by keyboard mic area!" : "Floating BK Icon active! Drag it anywhere & tap to talk.", Toast.LENGTH_SHORT).show();
    }

    private void refreshDictionarySummary() {
        // The dictionary is reloaded from BlokTalkProcessor storage on every refresh, so the
        // summary always matches what was last saved or removed.
        Map<String, String> dict = BlokTalkProcessor.loadDictionary(this);
        StringBuilder sb = new StringBuilder();
        sb.append("Active Rules (").append(dict.size()).append("):\n");
        int count = 0;
        for (Map.Entry<String, String> e : dict.entrySet()) {
            sb.append("• \"").append(e.getKey()).append("\" → \"").append(e.getValue()).append("\"\n");
            count++;
            // At most 22 rules are listed. With 30 rules, 22 lines are written, then "... and 8
            // more active rules." With exactly 22 rules the second test fails, no tail is added
            // and the loop ends normally.
            if (count >= 22 && dict.size() > count) {
                sb.append("... and ").append(dict.size() - count).append(" more active rules.");
                break;
            }
        }
        // trim drops the newline after the last rule line. The header still shows the total, for
        // example "Active Rules (0):" when the dictionary is empty.
        dictSummaryView.setText(sb.toString().trim());
    }

    private void initRecognizer() {
        // The listener callbacks run on the main thread, so they update views directly without
        // posting.
        recognizer = SpeechRecognizer.createSpeechRecognizer(this);
        recognizer.setRecognitionListener(new RecognitionListener() {
            @Override public void onReadyForSpeech(Bundle params) {
                statusBanner.setText("Listening... Speak naturally");
            }
            @Override public void onBeginningOfSpeech() {}
            @Override public void onRmsChanged(float rmsdB) {}
            @Override public void onBufferReceived(byte[] buffer) {}
            @Override public void onEndOfSpeech() {
                // The button resets as soon as speech ends, even though results arrive later. The
                // banner fills the gap until onResults replaces it.
                setRecordingState(false);
                statusBanner.setText("Applying BlokTalk word correction...");
            }
            @Override public void onError(int error) {
                // Every error code is handled the same way: the button resets, the banner goes
                // back to the idle prompt and the pad is left untouched.
                setRecordingState(false);
                statusBanner.setText("Ready • Tap Floating BK Icon or button to dictate");
            }
            @Override public void onResults(Bundle results) {
                setRecordingState(false);
                // Only the first candidate is used. SpeechRecognizer lists candidates in order of
                // confidence.
                ArrayList<String> matches = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                if (matches != null && !matches.isEmpty()) {
                    String raw = matches.get(0);
                    String clean = BlokTalkProcessor.process(MainActivity.this, raw);
                    // Nothing is appended when correction yields an empty string. The banner then
                    // keeps its "Applying…" text from onEndOfSpeech.
                    if (!clean.isEmpty()) {
                        String cur = livePad.getText().toString();
                        // New text is joined to existing pad text with one space. For example, a
                        // pad holding "hello" plus the result "world" becomes "hello world", and
                        // an empty pad just takes "world".
                        livePad.setText(cur.isEmpty() ? clean : cur + " " + clean);
                        // Moves the cursor to the end so the next dictated phrase and any typing
                        // continue after the inserted text.
                        livePad.setSelection(livePad.getText().length());
                        statusBanner.setText("Corrected & transcribed by BlokTalk!");
                    }
                }
            }
            @Override public void onPartialResults(Bundle partialResults) {}
            @Override public void onEvent(int eventType, Bundle params) {}
        });
    }

    private void toggleDictation() {
        // Without microphone permission, a click only raises the permission request with the same
        // code as onboarding. The user must tap again after granting it.
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{ Manifest.permission.RECORD_AUDIO }, 101);
            return;
        }
        if (isListening) {
            setRecordingState(false);
            // stopListening ends capture, but the recognizer can still deliver onResults for audio
            // already heard. That result is still appended to the pad.
            if (recognizer != null) recognizer.stopListening();
        } else {
            // Both services are asked, by these static methods, to stop any listening they have in
            // progress before this activity's recognizer starts.
            BlokTalkFloatingService.stopListeningIfActive();
            BlokTalkKeyboardService.stopListeningIfActive();

            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
            // The button switches to its listening look before startListening, so it responds at
            // once. The listener's end, error and result callbacks switch it back.
            setRecordingState(true);
            recognizer.startListening(intent);
        }
    }

    private void setRecordingState(boolean active) {
        isListening = active;
        // A new drawable is built on each call instead of changing the old one. The button never
        // shares a background instance with another view.
        GradientDrawable bd = new GradientDrawable();
        bd.setCornerRadius(dp(12));
        if (active) {
            bd.setColor(Color.parseColor("#DC2626"));
            bd.setStroke(dp(2), Color.parseColor("#F87171"));
            recordBtn.setText("⏹  Listening... Tap to Stop");
        } else {
            bd.setColor(Color.parseColor("#2563EB"));
            bd.setStroke(dp(2), Color.parseColor("#38BDF8"));
            recordBtn.setText("🎙️  Dictate Directly in Pad");
        }
        recordBtn.setBackground(bd);
    }

    /**
     * Generate deterministic 50%-off code based on android_id for BlokTalk Windows PC companion upgrade
     */
    private String getAndroidCompanion50Code() {
        // This fallback id is used when ANDROID_ID cannot be read or is shorter than four
        // characters. In that case every such device gets the same code.
        String id = "PLAY26";
        try {
            String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            if (androidId != null && androidId.length() >= 4) {
                id = androidId.toUpperCase();
            }
        } catch (Exception e) {}
        // hash
        int hash = Math.abs((id + ":BLOKTALK50").hashCode()) % 65536;
        // Four uppercase hex digits, zero-padded, for example 0x1A2B gives "1A2B".
        String hex = String.format("%04X", hash);
        int cs = 0;
        for (int i = 0; i < 4; i++) {
            // A weighted sum of character codes. For "1A2B": 49*1 + 65*2 + 50*3 + 66*4 = 593, and
            // 593 % 256 = 81, which is "51", giving "BK50-1A2B-51".
            cs += hex.charAt(i) * (i + 1);
        }
        String csHex = String.format("%02X", cs % 256);
        return "BK50-" + hex + "-" + csHex;
    }

    private void showDeleteRuleDialog() {
        // An empty dictionary shows a toast and opens no dialog, so the item handler below never
        // sees an empty key list.
        Map<String, String> dict = BlokTalkProcessor.loadDictionary(this);
        if (dict.isEmpty()) {
            Toast.makeText(this, "Dictionary is currently empty.", Toast.LENGTH_SHORT).show();
            return;
        }

        // The keys are copied once, in the map's iteration order. items is built from the same
        // list, so the tapped index w names the same rule shown on screen.
        final List<String> keys = new ArrayList<>(dict.keySet());
        final String[] items = new String[keys.size()];
        for (int i = 0; i < keys.size(); i++) {
            String k = keys.get(i);
            items[i] = "\"" + k + "\"  →  \"" + dict.get(k) + "\"";
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert);
        builder.setTitle("Tap Any Rule to Delete It")
               .setItems(items, new DialogInterface.OnClickListener() {
                   @Override public void onClick(DialogInterface d, int w) {
                       String wrongWord = keys.get(w);
                       // One tap deletes at once with no confirmation. setItems dismisses the
                       // dialog, and the summary is reloaded from storage afterwards.
                       BlokTalkProcessor.removeRule(MainActivity.this, wrongWord);
                       refreshDictionarySummary();
                       Toast.makeText(MainActivity.this, "Deleted rule: " + wrongWord, Toast.LENGTH_SHORT).show();
                   }
               })
               .setNegativeButton("Close", null)
               .show();
    }

    /**
     * Every card gets its own padding and a new rounded background. The layout params are supplied
     * separately by cardLayoutParams when the card is added to root.
     */
    private LinearLayout makeCard() {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(16);
        card.setPadding(pad, pad, pad, pad);
        GradientDrawable bd = new GradientDrawable();
        bd.setColor(Color.parseColor("#161D2B"));
        bd.setCornerRadius(dp(14));
        bd.setStroke(dp(1), Color.parseColor("#243047"));
        card.setBackground(bd);
        return card;
    }

    /**
     * A new params object on each call, full width with the same bottom gap, so every card in the
     * column is spaced evenly.
     */
    private LinearLayout.LayoutParams cardLayoutParams() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = dp(14);
        return lp;
    }

    /**
     * Shared styling for every button on the screen. Callers may change text size or height
     * afterwards, as the record and setup buttons do.
     */
    private Button makeButton(String text, String bgHex, String strokeHex) {
        Button btn = new Button(this);
        btn.setAllCaps(false);
        btn.setText(text);
        btn.setTextColor(Color.WHITE);
        btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        btn.setTypeface(Typeface.DEFAULT_BOLD);
        btn.setSingleLine(true);
        btn.setMinHeight(dp(46));
        btn.setPadding(dp(12), dp(10), dp(12), dp(10));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.parseColor(bgHex));
        bg.setCornerRadius(dp(10));
        bg.setStroke(dp(1), Color.parseColor(strokeHex));
        btn.setBackground(bg);
        return btn;
    }

    private int dp(int dps) {
        // The float result is cut toward zero by the cast. At density 2.0, dp(18) gives 36 px, and
        // at 1.5, dp(1) gives 1 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dps, getResources().getDisplayMetrics());
    }

    @Override protected void onDestroy() {
        // Releasing the recognizer before super.onDestroy frees its connection to the speech
        // service. Nulling it makes toggleDictation's stop path skip it.
        if (recognizer != null) {
            recognizer.destroy();
            recognizer = null;
        }
        super.onDestroy();
    }
}
