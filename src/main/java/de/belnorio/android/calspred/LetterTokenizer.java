/*
 * Splits text for auto-completion into runs of letters, so suggestions apply to the word at the
 * cursor and any non-letter ends a token. A completed word gets a trailing space.
 */
package de.belnorio.android.calspred;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.widget.MultiAutoCompleteTextView;

public class LetterTokenizer implements MultiAutoCompleteTextView.Tokenizer {

    @Override
    public int findTokenEnd(CharSequence text, int cursor) {
        final int len = text.length();

        while (cursor < len) {
            if (!Character.isLetter(text.charAt(cursor))) {
                return cursor;
            } else {
                ++ cursor;
            }
        }
        return len;
    }

    @Override
    public int findTokenStart(CharSequence text, int cursor) {
        int start = cursor;

        // The walk goes left over letters only. In "3+sin" with the cursor at 5 it stops at 2, so
        // the token is "sin".
        while (start > 0 && Character.isLetter(text.charAt(start - 1))) {
            --start;
        }

        while (start < cursor && text.charAt(start) == ' ') {
            ++start;
        }

        return start;
    }

    @Override
    public CharSequence terminateToken(CharSequence text) {
        int i = text.length();

        while (i > 0 && text.charAt(i - 1) == ' ') {
            --i;
        }

        // Trailing spaces are skipped before this check, so "x2 " and "f(" come back unchanged,
        // while text that ends in a letter gets a space appended.
        if (i > 0 && !Character.isLetter(text.charAt(i - 1))) {
            return text;
        }
        if (text instanceof  Spanned) {
            SpannableString sp = new SpannableString(text + " ");
            TextUtils.copySpansFrom((Spanned) text,
                    0, text.length(), Object.class,
                    sp, 0);
            return sp;
        } else {
            return text + " ";
        }
    }
}
