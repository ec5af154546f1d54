/*
 * Shows the platform time picker preset to the hour and minute in the fragment's arguments,
 * following the device's 12- or 24-hour setting. The chosen time becomes a LocalTime that goes to
 * the constructor's listener or, for a rebuilt copy without one, to the navigation host's current
 * screen if it implements TimePickerListener.
 */
package no.garvavo.diabetesdiary.diani.ui.notification.basal.addInsulin

import android.app.Dialog
import android.app.TimePickerDialog
import android.os.Bundle
import android.text.format.DateFormat
import android.widget.TimePicker
import androidx.fragment.app.DialogFragment
import org.threeten.bp.LocalTime

class TimePickerDialogFragment() : DialogFragment(),
    TimePickerDialog.OnTimeSetListener {

    // The fragment manager recreates dialogs through the no-arg constructor; such a copy hands the
    // time to the screen shown in the activity's navigation host.
    private var listener: TimePickerListener? = null

    constructor(listener: TimePickerListener) : this() {
        this.listener = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // requireArguments throws if no arguments were set, while a missing key reads as 0, giving
        // midnight.
        val hoursSelected = requireArguments().getInt(EXTRA_TIME_HOUR)
        val minutesSelected = requireArguments().getInt(EXTRA_TIME_MINUTE)

        return TimePickerDialog(
            activity,
            this,
            hoursSelected,
            minutesSelected,
            DateFormat.is24HourFormat(activity)
        )
    }

    override fun onTimeSet(view: TimePicker?, hourOfDay: Int, minute: Int) {
        // The picker yields hour 0–23 and minute 0–59, so 14 and 5 become 14:05.
        val time = LocalTime.of(hourOfDay, minute)
        (listener ?: activity?.supportFragmentManager?.primaryNavigationFragment
            ?.childFragmentManager?.primaryNavigationFragment as? TimePickerListener)?.onTimeSet(time)
    }

    interface TimePickerListener {
        fun onTimeSet(time: LocalTime)
    }

    companion object {
        const val EXTRA_TIME_HOUR = "hour"
        const val EXTRA_TIME_MINUTE = "minute"
    }
}
