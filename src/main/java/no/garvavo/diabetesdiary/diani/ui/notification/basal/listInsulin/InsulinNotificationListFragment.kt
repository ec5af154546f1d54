/*
 * Builds the list screen in two steps. onCreateView inflates the binding and creates the adapter.
 * onViewCreated relies on that adapter and creates the ViewModel from the app database and Diani
 * preferences, submits the saved notifications once, and observes the last basal brand. A row tap
 * and the add button both go to the same add-or-edit destination with one id argument.
 */
package no.garvavo.diabetesdiary.diani.ui.notification.basal.listInsulin

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import no.garvavo.diabetesdiary.DiabetesDiaryApplication
import no.garvavo.diabetesdiary.R
import no.garvavo.diabetesdiary.database.SyncDBSession
import no.garvavo.diabetesdiary.databinding.DianiFragmentInsulinNotificationListBinding
import no.garvavo.diabetesdiary.diani.App
import no.garvavo.diabetesdiary.diani.data.notification.InsulinNotification
import no.garvavo.diabetesdiary.diani.util.DianiUtilsKotlin

/**
 * Fragment with a list of existing basal insulin notifications defined for a user.
 * User can add new ones, or open an existing one for editing, from this list
 * */
class InsulinNotificationListFragment : Fragment() {

    // This property is only valid between onCreateView and onDestroyView.
    private var _binding: DianiFragmentInsulinNotificationListBinding? = null
    /**
     * Throws if read before onCreateView or after onDestroyView.
     */
    private val binding get() = _binding!!
    private lateinit var viewModel: InsulinNotificationViewModel
    private lateinit var viewAdapter: InsulinNotificationListAdapter

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = DianiFragmentInsulinNotificationListBinding.inflate(inflater, container, false)

        viewAdapter = InsulinNotificationListAdapter(requireContext(), object : OnItemClickListener {
            override fun onClick(insulinNotification: InsulinNotification) {
                val actionInsulinNotificationList = InsulinNotificationListFragmentDirections.
                actionInsulinNotificationListFragmentToAddInsulinNotificationFragment(insulinNotification.id)
                findNavController().navigate(actionInsulinNotificationList)
            }
        })

        binding.insulinNotificationList.apply {
            layoutManager = LinearLayoutManager(context)
            adapter = viewAdapter
        }

        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val localDBSession = SyncDBSession(
            (requireActivity().application as DiabetesDiaryApplication).dbInstance
        )

        // The provider scopes the ViewModel to this fragment, so the factory runs only when none
        // exists yet and the database query in its init is not repeated.
        viewModel = ViewModelProvider(
            this,
            InsulinNotificationViewModelFactory(
                App.getDianiSharedPreferences(),
                localDBSession
            )
        ).get(InsulinNotificationViewModel::class.java)

        // The list is read from preferences only here, so changes made on the add screen show once
        // this view is created again.
        viewAdapter.submitList(viewModel.insulinNotifications)

        binding.createInsulinNotificationFab.setOnClickListener {
            val actionInsulinNotificationList = InsulinNotificationListFragmentDirections.
                actionInsulinNotificationListFragmentToAddInsulinNotificationFragment(
                    DianiUtilsKotlin.currentTimeSecs())

            findNavController().navigate(actionInsulinNotificationList)
        }

        // The observer is tied to viewLifecycleOwner, so updates stop before _binding is cleared.
        // it.title is a string resource id.
        viewModel.lastBasalInsulinBrand.observe(viewLifecycleOwner, {
            binding.basalNotificationLastInsulin.text = getString(R.string.basal_notification_last_brand_text, getString(it.title))
        })
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }
}
