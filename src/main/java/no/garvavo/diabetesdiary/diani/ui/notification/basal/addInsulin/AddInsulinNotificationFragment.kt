/*
 * Screen for editing one basal insulin reminder: it binds a value field, a time field and a
 * comment field to the view model's current notification, and offers save and remove actions. The
 * notification id comes from the navigation arguments, and the view model uses it to load an
 * existing entry or create a new one. Text edits and the time picker write straight into the
 * object held by the LiveData, so nothing is stored until the save button calls the view model.
 * The observer fills the fields on load and goes back to the list once removal sets the value to
 * null.
 */
package no.garvavo.diabetesdiary.diani.ui.notification.basal.addInsulin

import android.app.Application
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import com.google.android.material.floatingactionbutton.FloatingActionButton
import no.garvavo.diabetesdiary.R
import no.garvavo.diabetesdiary.diani.App
import no.garvavo.diabetesdiary.diani.util.DianiUtilsKotlin
import org.threeten.bp.LocalTime

class AddInsulinNotificationFragment : Fragment(), TimePickerDialogFragment.TimePickerListener {

    /**
     * Supplies insulinNotificationId; the view model loads the stored entry with that id, or
     * builds a new one if none matches.
     */
    private val args: AddInsulinNotificationFragmentArgs by navArgs()

    private lateinit var valueEditText: EditText
    private lateinit var timeEditText: TextView
    private lateinit var commentEditText: EditText
    private lateinit var saveFab: FloatingActionButton

    private lateinit var viewModel: AddInsulinNotificationViewModel

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Views are looked up here, so the lateinit fields are set before onViewCreated uses them.
        val rootView =
            inflater.inflate(R.layout.diani_fragment_add_insulin_notification, container, false)

        valueEditText = rootView.findViewById(R.id.valueEt)
        timeEditText = rootView.findViewById(R.id.timeEt)
        commentEditText = rootView.findViewById(R.id.commentEt)
        saveFab = rootView.findViewById(R.id.saveFab)

        // Without this, onCreateOptionsMenu is not called and the remove action never appears.
        setHasOptionsMenu(true)

        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        val application = requireActivity().applicationContext as Application
        val sharedPreferences = App.getDianiSharedPreferences()
        val insulinNotificationId = args.insulinNotificationId

        // The factory passes the id into the view model's constructor, which the default provider
        // cannot do.
        val viewModelFactory = AddInsulinNotificationViewModelFactory(
            application,
            sharedPreferences,
            insulinNotificationId
        )

        viewModel = ViewModelProvider(this, viewModelFactory)
            .get(AddInsulinNotificationViewModel::class.java)

        // Changes a property of the held object without replacing it, so LiveData observers are
        // not notified and typing does not make the observer call setText again.
        valueEditText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // An empty field keeps the previous value; for example, "12.5" stores 12.5.
                if (s?.isNotEmpty() == true) {
                    // Partial input such as "." is not a number yet and is ignored
                    val parsed = s.toString().toDoubleOrNull()
                    if (parsed != null) {
                        viewModel.insulinNotification.value?.value = parsed
                    }
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        // Stores the text as typed, so clearing the field saves an empty comment rather than null.
        commentEditText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                viewModel.insulinNotification.value?.comment = s.toString()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        timeEditText.setOnClickListener {
            openTimePickerDialog()
        }

        // Stores and schedules the current notification, then returns to the list.
        saveFab.setOnClickListener {
            viewModel.saveToSharedPrefs()
            navigateBackToNotificationList()
        }

        // Fires with the loaded or new notification, and again only when the value is replaced, as
        // removeItem does by setting it to null.
        viewModel.insulinNotification.observe(viewLifecycleOwner, {
            if (it != null) {
                valueEditText.setText(it.value.toString())
                timeEditText.text = it.time.format(DianiUtilsKotlin.timeFormatter(requireContext()))
                commentEditText.setText(it.comment)
            } else {
                navigateBackToNotificationList()
            }
        })
    }

    /**
     * Called by the picker after the user chooses a time; updates both the shown text and the held
     * notification, which is stored only by the save action.
     */
    override fun onTimeSet(time: LocalTime) {
        timeEditText.text = time.format(DianiUtilsKotlin.timeFormatter(requireContext()))
        viewModel.insulinNotification.value?.time = time
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.diani_menu_basal_notification, menu)
    }

    /**
     * The view model sets the value to null on removal, and the observer above then navigates back
     * to the list.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.diani_menu_basal_remove -> {
                viewModel.removeItem()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Seeds the dialog with the current notification's hour and minute through its arguments; this
     * fragment is passed in as the listener that receives onTimeSet.
     */
    private fun openTimePickerDialog() {
        val fragmentManager = requireActivity().supportFragmentManager
        val bundle = Bundle()
        bundle.putInt("hour", viewModel.insulinNotification.value?.time!!.hour)
        bundle.putInt("minute", viewModel.insulinNotification.value!!.time.minute)
        val timePickerFragment = TimePickerDialogFragment(this)
        timePickerFragment.arguments = bundle

        timePickerFragment.show(fragmentManager, "timePicker")
    }

    private fun navigateBackToNotificationList() {
        findNavController().navigate(AddInsulinNotificationFragmentDirections.actionAddInsulinNotificationFragmentToInsulinNotificationListFragment())
    }
}
