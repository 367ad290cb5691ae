/*
 * Turns raw dictated text into finished prose by running a fixed sequence of regex passes:
 * self-corrections, fillers, stutters, spoken punctuation, scratch commands, user dictionary
 * replacements, whitespace cleanup and capitalization. The dictionary lives in one private
 * SharedPreferences file. process reloads it on every call, so rules saved by addRule or deleted
 * by removeRule apply to the next dictation. All three methods store keys lowercased and trimmed,
 * so lookups match regardless of case.
 */
package com.mitatra.bloktalk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BlokTalkProcessor {

    /**
     * Each key in this file is a spoken phrase and each String value is its replacement; keys
     * starting with "_" are skipped when loading.
     */
    private static final String PREFS_NAME = "bloktalk_user_dictionary";
    /**
     * While this flag is missing, loadDictionary wipes the whole file, including any user rules,
     * and reseeds the defaults.
     */
    private static final String KEY_INIT = "_initialized_defaults_v2";

    // Default brand/product vocabulary.
    public static Map<String, String> getDefaultDictionary() {
        Map<String, String> d = new LinkedHashMap<>();
        // BlokTalk brand
        d.put("block talk", "BlokTalk");
        d.put("blok talk", "BlokTalk");
        d.put("blocktalk", "BlokTalk");
        d.put("bloktalk", "BlokTalk");
        // Mitatra brand
        d.put("block work", "Mitatra");
        d.put("blok work", "Mitatra");
        d.put("blockwerk", "Mitatra");
        d.put("mitatra", "Mitatra");
        // Dropwerk brand
        d.put("drop work", "Dropwerk");
        d.put("dropwerk", "Dropwerk");
        // Common tech vocabulary
        d.put("chat gpt", "ChatGPT");
        d.put("open ai", "OpenAI");
        d.put("wi fi", "Wi-Fi");
        d.put("i phone", "iPhone");
        d.put("you tube", "YouTube");
        d.put("btw", "by the way");
        return d;
    }

    public static Map<String, String> loadDictionary(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // apply() updates the in-memory preferences at once, so the getAll() below already sees
        // the seeded defaults.
        if (!prefs.getBoolean(KEY_INIT, false)) {
            SharedPreferences.Editor e = prefs.edit();
            e.clear();
            for (Map.Entry<String, String> entry : getDefaultDictionary().entrySet())
                e.putString(entry.getKey(), entry.getValue());
            e.putBoolean(KEY_INIT, true);
            e.apply();
        }
        Map<String, String> map = new LinkedHashMap<>();
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            if (!KEY_INIT.equals(entry.getKey())
                    && !entry.getKey().startsWith("_")
                    && entry.getValue() instanceof String) {
                map.put(entry.getKey().toLowerCase().trim(), (String) entry.getValue());
            }
        }
        return map;
    }

    public static void addRule(Context context, String from, String to) {
        // An empty 'to' is accepted and stored as "", so that phrase is deleted from the text.
        if (from == null || to == null || from.trim().isEmpty()) return;
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit().putString(from.toLowerCase().trim(), to.trim()).apply();
    }

    public static void removeRule(Context context, String from) {
        // The key is normalized exactly as addRule does, so "Wi Fi " removes the rule stored as
        // "wi fi".
        if (from == null) return;
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit().remove(from.toLowerCase().trim()).apply();
    }

    public static String process(Context context, String text) {
        if (text == null || text.trim().isEmpty()) return "";
        String result = text.trim();

        // 1. Inline self-correction: "word, wait no, actualword" → "actualword"
        result = result.replaceAll("(?i)\\b(\\w+)[,\\s]+(?:wait no|no wait|or rather|i mean)[,\\s]+", "");

        // Strip filler words (um uh er ah hmm)
        result = result.replaceAll("(?i)\\b(?:um+|uh+|erm+|er+|ah+|hmm+)\\b[,\\s]*", "");

        // Collapse stutters: "the the quick" → "the quick"
        result = result.replaceAll("(?i)\\b(\\w+)\\s+\\1\\b", "$1");

        // 2. Spoken punctuation commands
        result = result.replaceAll("(?i)\\bnew paragraph\\b", "\n\n");
        result = result.replaceAll("(?i)\\b(?:new line|next line)\\b", "\n");
        result = result.replaceAll("(?i)\\bbullet point\\b", "\n• ");
        result = result.replaceAll("(?i)\\b(?:period|full stop)\\b", ".");
        result = result.replaceAll("(?i)\\bcomma\\b", ",");
        result = result.replaceAll("(?i)\\bquestion mark\\b", "?");
        result = result.replaceAll("(?i)\\b(?:exclamation point|exclamation mark)\\b", "!");

        // Scratch/undo commands: "scratch that", "delete that", "never mind that", run after the
        // spoken punctuation so that "period" or "comma" before them marks a clause boundary.
        // Remove the scratch command AND any preceding phrase up to a clause boundary
        result = result.replaceAll("(?i)(?:[^.!?,;]+[,;:\\s]+)?\\b(?:scratch that|delete that|never mind that)\\b[,.!\\s]*", "");

        // 3. Dictionary rules
        Map<String, String> dict = loadDictionary(context);
        if (!dict.isEmpty()) {
            List<String> keys = new ArrayList<>(dict.keySet());
            // Longest keys go first so a longer phrase is tried before any shorter key in the
            // alternation.
            Collections.sort(keys, new Comparator<String>() {
                public int compare(String a, String b) { return Integer.compare(b.length(), a.length()); }
            });
            // The lookarounds keep matches on whole words, so "wi fi" does not match inside "wi
            // fine".
            StringBuilder patBuf = new StringBuilder("(?i)(?<!\\w)(?:");
            for (int i = 0; i < keys.size(); i++) {
                if (i > 0) patBuf.append("|");
                patBuf.append(Pattern.quote(keys.get(i)));
            }
            Matcher m = Pattern.compile(patBuf.append(")(?!\\w)").toString()).matcher(result);
            StringBuffer sb = new StringBuffer();
            while (m.find()) {
                // Keys are stored lowercased, so the lowercased match finds its rule; an unmatched
                // lookup keeps the original text.
                String val = dict.get(m.group(0).toLowerCase());
                // quoteReplacement stops a "$" or "\" in a replacement from being read as a group
                // reference.
                m.appendReplacement(sb, Matcher.quoteReplacement(val != null ? val : m.group(0)));
            }
            m.appendTail(sb);
            result = sb.toString();
        }

        // 4. Whitespace cleanup
        result = result.replaceAll("[ \\t]+([,.;:!?])", "$1");
        // Strips spaces and tabs around each newline so paragraph and bullet breaks start cleanly.
        result = result.replaceAll("[ \\t]*\\n[ \\t]*", "\n");
        result = result.replaceAll("[ \\t]{2,}", " ");
        result = result.trim();

        // 5. Capitalize after sentence-ending punctuation or at paragraph start
        if (!result.isEmpty()) {
            // Group 1 keeps the boundary and any bullet, and group 2 is the lowercase ASCII letter
            // to raise: "hi. there\n• item" becomes "Hi. There\n• Item".
            Matcher capM = Pattern.compile("((?:^|[.!?]\\s+|\\n+)(?:• )?)([a-z])").matcher(result);
            StringBuffer capSb = new StringBuffer();
            while (capM.find()) {
                capM.appendReplacement(capSb, Matcher.quoteReplacement(
                    capM.group(1) + capM.group(2).toUpperCase()));
            }
            capM.appendTail(capSb);
            result = capSb.toString();
        }

        return result.trim();
    }
}
