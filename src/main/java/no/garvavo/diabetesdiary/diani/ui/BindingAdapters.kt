package no.garvavo.diabetesdiary.diani.ui

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView

import androidx.databinding.BindingAdapter
import androidx.databinding.InverseBindingAdapter
import androidx.databinding.InverseBindingListener

import com.google.android.material.textfield.TextInputLayout

import java.text.NumberFormat
import java.text.ParseException
import java.util.Locale

import no.garvavo.diabetesdiary.R
import no.garvavo.diabetesdiary.UnitTools
import no.garvavo.diabetesdiary.diani.ui.bolus.ValueErrorType

/**
 * Binding adapter used to display a Double value in the view.
 * Similar to namespace.set<Property> method. E.g. [setDoubleInTextView]
 * corresponds to namespace.setDoubleInTextView
 * BindingAdapters can be used directly in the layout XML.
 */
@BindingAdapter("doubleValue")
fun EditText.setDoubleInTextView(value: Double?) {
    try {
        // if text is empty, do not try to format Double
        if(value == null && (this.text.toString() == "" || this.text.toString() == ".")) {
            return
        }
        // Skipping setText when the text already equals the value keeps the cursor where it is and
        // avoids another round through the text watcher. Text is parsed in the default locale, so
        // "1,5" reads as 1.5 where comma is the decimal sign.
        val parsed = try {
            NumberFormat.getInstance(Locale.getDefault()).parse(this.text.toString())
        } catch (e: ParseException) {
            throw NumberFormatException(e.message)
        }
        if (parsed.toDouble() == value) {
            return
        } else {
            // Uses the default locale with grouping. For example, 12345.67 formats as "2,345.7" in
            // English, since digits beyond four integer places are dropped.
            val df = NumberFormat.getNumberInstance()
            df.maximumFractionDigits = 1
            df.maximumIntegerDigits = 4
            this.setText(if (value == null) "" else df.format(value))
        }
    } catch (ignored: NumberFormatException) {
        // if the text is not a number, show the value with one decimal, or clear the text for zero
        if(value != 0.0) {
            // Zero clears the field. Any other value is shown with one decimal in the default
            // locale, for example 2.0 as "2.0".
            this.setText(String.format("%1\$.1f", value))
        } else {
            this.setText("")
        }
    }

}

/**
 * Inverse Binding adapter. Converts text to Double.
 * Note: InverseBindingAdapter is used to get value from view to view model.
 */
@InverseBindingAdapter(attribute = "doubleValue")
fun TextView.getDoubleFromTextView(): Double {
    // Parsing follows the default locale, so "1,5" is 1.5 where comma is the decimal sign. Empty
    // or non-numeric text gives 0.0.
    val nf: NumberFormat = NumberFormat.getInstance(Locale.getDefault())
    return try {
        nf.parse(this.text.toString()).toDouble()
    } catch (ignored: ParseException) {
        0.0
    } catch (ignored: NumberFormatException) {
        0.0
    } catch (ignored: NullPointerException) {
        0.0
    }
}

@BindingAdapter("glucoseValue")
fun TextView.formatGlucoseValue(value: Double?) {
    val bgUnit = UnitTools.getBgUnit(this.context)
    this.text = this.resources.getString(R.string.glucose_value, value, bgUnit)
}

@BindingAdapter("valueHighLowError")
fun TextInputLayout.setValueHighLowError(error: ValueErrorType?) {
    // NoResult disables the field and clears the error. Null and any other value re-enable it
    // without an error.
    when(error) {
        ValueErrorType.ValueTooLow -> {
            this.error = this.context.getString(R.string.value_low)
            this.run { isEnabled = true}
        }
        ValueErrorType.ValueTooHigh -> {
            this.error = this.context.getString(R.string.value_high)
            this.run { isEnabled = true}
        }
        ValueErrorType.NoResult -> {
            this.run { isEnabled = false }
            this.error = null
        }
        else -> {
            this.run { isEnabled = true }
            this.error = null
        }
    }
}

/**
 * [InverseBindingListener] identifies the BindingAdapter to call whenever the
 * attribute that this is listening to is changed in your application.
 * The target method for InverseBindingListener#onChange is the method marked by
 * @InverseBindingAdapter.
 */
@BindingAdapter("doubleValueAttrChanged")
fun TextView.setTextChangeListener(listener : InverseBindingListener) {
    // This fires after every change, including setText from setDoubleInTextView, which is why that
    // adapter skips unchanged values.
    this.addTextChangedListener(
        object : TextWatcher {
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
            override fun afterTextChanged(p0: Editable?) {
                listener.onChange()
            }
        })
}

@BindingAdapter("hideKeyboardOnInputDone")
fun EditText.hideKeyboardOnInputDone(enabled: Boolean) {
    if (!enabled) return
    this.setOnEditorActionListener { _, actionId, _ ->
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            this.clearFocus()
            // hide keyboard
            val imm= this.context
                .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(this.windowToken, 0)
        }
        // Returning false leaves the editor action to the default handling.
        false
    }
}
