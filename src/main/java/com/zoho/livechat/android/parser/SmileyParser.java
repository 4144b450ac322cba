/*
 * Walks a copy of the text from a start index and swaps each known smiley code for its emoji, but
 * only where the code opens the text or follows whitespace. One lazily built instance serves all
 * callers, and at each position the codes are tried in table order.
 */
package com.zoho.livechat.android.parser;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;

/**
 * Replaces text smileys such as ":)" in a message with their emoji, keeping the spans already on
 * the text.
 */
public class SmileyParser {
    private static final String[][] SMILEYS = {
            {":-)", "\uD83D\uDE42"}, {":)", "\uD83D\uDE42"},
            {":-(", "\uD83D\uDE41"}, {":(", "\uD83D\uDE41"},
            {":-D", "\uD83D\uDE00"}, {":D", "\uD83D\uDE00"},
            {";-)", "\uD83D\uDE09"}, {";)", "\uD83D\uDE09"},
            {":-P", "\uD83D\uDE1B"}, {":P", "\uD83D\uDE1B"},
            {"<3", "\u2764\uFE0F"}
    };
    private static SmileyParser instance;

    public static synchronized SmileyParser getInstance() {
        if (instance == null) {
            instance = new SmileyParser();
        }
        return instance;
    }

    /**
     * Smileys are replaced from index start on; context may be null.
     */
    public Spannable addSmileySpans(Context context, CharSequence text, int start) {
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        int i = Math.max(start, 0);
        while (i < builder.length()) {
            boolean replaced = false;
            for (String[] smiley : SMILEYS) {
                String code = smiley[0];
                // A code matches only if it fits before the end and the character before i is
                // whitespace (or i is 0), so in "ok :)" the code at i=3 is replaced but "a:)" is
                // left alone.
                if (i + code.length() <= builder.length() && builder.subSequence(i, i + code.length()).toString().equals(code)
                        && (i == 0 || Character.isWhitespace(builder.charAt(i - 1)))) {
                    builder.replace(i, i + code.length(), smiley[1]);
                    // Skipping past the inserted emoji means it is never rescanned; in ":):)" the
                    // second code then follows the emoji, not whitespace, so it stays as text.
                    i += smiley[1].length();
                    replaced = true;
                    break;
                }
            }
            if (!replaced) {
                i++;
            }
        }
        return builder;
    }
}
