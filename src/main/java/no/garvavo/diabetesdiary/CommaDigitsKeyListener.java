package no.garvavo.diabetesdiary;

import android.text.InputType;
import android.text.Spanned;
import android.text.method.NumberKeyListener;

/**
 * Digits key listener like android.text.method.DigitsKeyListener(sign, decimal) that takes both
 * '.' and ',' as decimal separator, at most one of them in the text.
 */
public class CommaDigitsKeyListener extends NumberKeyListener {

    private final boolean mSign;
    private final boolean mDecimal;
    private final char[] mAccepted;

    public CommaDigitsKeyListener(boolean sign, boolean decimal) {
        mSign = sign;
        mDecimal = decimal;
        String accepted = "0123456789" + (sign ? "-" : "") + (decimal ? ".," : "");
        mAccepted = accepted.toCharArray();
    }

    @Override
    protected char[] getAcceptedChars() {
        return mAccepted;
    }

    @Override
    public int getInputType() {
        int type = InputType.TYPE_CLASS_NUMBER;
        if (mSign) {
            type |= InputType.TYPE_NUMBER_FLAG_SIGNED;
        }
        if (mDecimal) {
            type |= InputType.TYPE_NUMBER_FLAG_DECIMAL;
        }
        return type;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        CharSequence out = super.filter(source, start, end, dest, dstart, dend);
        if (out != null) {
            source = out;
            start = 0;
            end = out.length();
        }
        // A sign only at the very start, and one decimal separator in the whole text
        boolean hasSign = false;
        boolean hasDecimal = false;
        for (int i = 0; i < dest.length(); i++) {
            if (i >= dstart && i < dend) {
                continue;
            }
            char c = dest.charAt(i);
            hasSign |= c == '-';
            hasDecimal |= c == '.' || c == ',';
        }
        StringBuilder result = new StringBuilder();
        for (int i = start; i < end; i++) {
            char c = source.charAt(i);
            if (c == '-') {
                if (hasSign || dstart + result.length() > 0) {
                    continue;
                }
                hasSign = true;
            } else if (c == '.' || c == ',') {
                if (hasDecimal) {
                    continue;
                }
                hasDecimal = true;
            }
            result.append(c);
        }
        if (out == null && result.length() == end - start) {
            return null;
        }
        return result;
    }
}
