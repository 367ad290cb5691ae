package com.mitatra.bloktalk;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BlokTalkProcessorTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** The app's screen loads the dictionary on start, which first fills it with the defaults. */
    @Before
    public void loadDefaults() {
        BlokTalkProcessor.loadDictionary(context);
    }

    private String process(String spoken) {
        return BlokTalkProcessor.process(context, spoken);
    }

    // Job 9
    @Test
    public void cleansDictatedText() {
        assertEquals("I tried ChatGPT today. It works, really well!",
                process("um I I tried chat gpt yesterday wait no today period it works comma really well exclamation point"));
    }

    @Test
    public void scratchThatDropsTheClauseBeforeIt() {
        assertEquals("Buy eggs", process("buy milk, scratch that buy eggs"));
        assertEquals("Call Sam.", process("call Sam. email Bob delete that"));
        assertEquals("", process("never mind that"));
        assertEquals("Buy milk.", process("buy milk period call mom scratch that"));
    }

    @Test
    public void selfCorrectionKeepsTheNewWord() {
        assertEquals("Meet at six", process("meet at five wait no six"));
        assertEquals("Send it to Anna", process("send it to Maria, i mean, Anna"));
        assertEquals("Red car", process("blue or rather red car"));
    }

    @Test
    public void fillersAndStuttersGo() {
        assertEquals("So yes okay", process("umm so uh, yes hmm okay er"));
        assertEquals("The cat sat", process("the the cat sat"));
        assertEquals("Ahead of the theory", process("ah ahead of the theory"));
    }

    @Test
    public void spokenPunctuationAndLines() {
        assertEquals("Hello, world? Yes.", process("hello comma world question mark yes full stop"));
        assertEquals("One\nTwo\n\nThree", process("one new line two new paragraph three"));
        assertEquals("List:\n• Milk", process("list: bullet point milk"));
    }

    @Test
    public void dictionaryMatchesLongestWholeWordsInAnyCase() {
        BlokTalkProcessor.addRule(context, "new york", "NY");
        BlokTalkProcessor.addRule(context, "New York City ", " NYC");
        assertEquals("NYC is in NY", process("new york city is in New York"));
        assertEquals("Abtwx by the way", process("abtwx BTW"));
        assertEquals("I use BlokTalk on my iPhone over Wi-Fi", process("i use Block Talk on my I Phone over wi fi"));
    }

    @Test
    public void removedRuleNoLongerApplies() {
        BlokTalkProcessor.addRule(context, "see you", "CU");
        assertEquals("CU", process("see you"));
        BlokTalkProcessor.removeRule(context, " See You ");
        assertEquals("See you", process("see you"));
    }

    @Test
    public void spacingAndCapitals() {
        assertEquals("Hello world. How are you? Fine! Ok", process("  hello   world .  how are you ?  fine ! ok  "));
        assertEquals("", process(null));
        assertEquals("", process("  \t "));
    }
}
