/*
 * Scans a Spannable once, code point by code point, and marks each emoji run with an absolute size
 * span on the caller's object; the characters themselves are not changed. A run starts at a code
 * point that isEmoji accepts and extends over joiners, variation selectors, skin-tone modifiers
 * and further emoji. A joined sequence therefore gets a single span and counts once.
 */
package com.elnetec.utils;

import android.content.Context;
import android.text.Spannable;
import android.text.style.AbsoluteSizeSpan;

/**
 * Emoji in message text: each emoji (a run of emoji code points with their joiners and variation
 * selectors) is given the emoji size, so it lines up with text of the given size.
 */
public final class EmojiProcessor {

    private EmojiProcessor() {
    }

    /**
     * Sizes the emoji of the text to emojiSize pixels. With useSystemDefault the text is left as
     * the system draws it. textSize is the size of the text around; an emoji is never drawn
     * smaller than the text. Text emoji sit on the baseline, so alignment needs no span. Returns the
     * number of emoji sized.
     */
    public static int addEmojis(Context context, Spannable text, int emojiSize, int alignment, int textSize,
                                boolean useSystemDefault) {
        if (useSystemDefault || text == null) {
            return 0;
        }
        // With emojiSize 20 and textSize 28 the size is 28, so an emoji never shrinks below the
        // text around it.
        int size = Math.max(emojiSize, textSize);
        int count = 0;
        int length = text.length();
        int i = 0;
        while (i < length) {
            // codePointAt joins a surrogate pair, and charCount then advances by 2, so i never
            // lands inside a pair.
            int codePoint = Character.codePointAt(text, i);
            if (isEmoji(codePoint)) {
                int start = i;
                i += Character.charCount(codePoint);
                while (i < length) {
                    int next = Character.codePointAt(text, i);
                    // 0x200D is the zero-width joiner, FE00–FE0F are variation selectors, and
                    // 1F3FB–1F3FF are skin-tone modifiers. These code points only continue a run
                    // and never start one.
                    if (next == 0x200D || (next >= 0xFE00 && next <= 0xFE0F) || (next >= 0x1F3FB && next <= 0x1F3FF)
                            || isEmoji(next)) {
                        i += Character.charCount(next);
                    } else {
                        break;
                    }
                }
                // Because the span is exclusive at both ends, text typed at either edge does not
                // take the size. Calling the method twice on the same text adds a second span to
                // each run and counts the runs again.
                text.setSpan(new AbsoluteSizeSpan(size), start, i, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                count++;
            } else {
                i += Character.charCount(codePoint);
            }
        }
        return count;
    }

    private static boolean isEmoji(int codePoint) {
        // Code points outside these three ranges are left unsized, even if the system draws them
        // as emoji.
        return (codePoint >= 0x1F300 && codePoint <= 0x1FAFF)
                || (codePoint >= 0x2600 && codePoint <= 0x27BF)
                || (codePoint >= 0x1F000 && codePoint <= 0x1F2FF);
    }
}
