/*
 * An EditTextPreference that also shows its current text in the preference row's widget area,
 * using the inline_text_preference layout.
 */
package no.garvavo.diabetesdiary;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class InlineTextPreference extends EditTextPreference {

	public InlineTextPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public InlineTextPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public InlineTextPreference(Context context) {
		super(context);
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		// Must be set before super.onCreateView, which inflates the widget layout into the row.
		setWidgetLayoutResource(R.layout.inline_text_preference);
		return super.onCreateView(parent);
	}
	
	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		TextView value = (TextView) view.findViewById(R.id.inline_text_pref_value);
		// Skips the text update when the bound view has no inline_text_pref_value view.
		if (value != null) {
			value.setText(getText());
		}
	}
	
}
