/*
 * An AutoCompleteTextView that allows filtering at any text length, including empty, so
 * suggestions can appear before anything is typed.
 */
package no.garvavo.diabetesdiary;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

/**
 * AutoCompleteTextView that shows the whole lookup-list untill user types something
 */
public class InstantAutoCompleteTextView extends AutoCompleteTextView {

    public InstantAutoCompleteTextView(Context context) {
        super(context);
    }

    public InstantAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InstantAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Returning true skips the base class's threshold check on typed length.
     */
    @Override public boolean enoughToFilter() {
        return true;
    }
}
