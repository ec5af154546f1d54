/*
 * Shows the stored list of notification times as an editable list and saves it back when the user
 * confirms. The adapter is created once in onCreate from the list read through
 * App.getDianiSharedPreferences(), so the same list object is edited in place by the adapter and
 * later written back by save. A floating button appends a new entry, and the done menu item either
 * stores the list and finishes the host activity or, when any entry reports an error, keeps the
 * screen open and shows a dialog.
 */
package no.garvavo.diabetesdiary.diani.ui.notification.carb;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.List;

import no.garvavo.diabetesdiary.R;
import no.garvavo.diabetesdiary.diani.App;
import no.garvavo.diabetesdiary.diani.data.notification.NotificationTime;

import org.threeten.bp.LocalTime;

/**
 * A fragment representing a list of Items.
 * <p/>
 */
public class CarbNotificationFragment extends Fragment {

    /**
     * Created in onCreate rather than onCreateView, so it outlives view recreation and keeps
     * unsaved edits while the fragment lives.
     */
    private NotificationViewAdapter adapter;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public CarbNotificationFragment() {
    }

    @SuppressWarnings("unused")
    public static CarbNotificationFragment newInstance() {
        CarbNotificationFragment fragment = new CarbNotificationFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new NotificationViewAdapter(getItems());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.diani_fragment_item_list, container, false);
        // Set the adapter
        View recyclerView = view.findViewById(R.id.notificationList);
        // Needed for onCreateOptionsMenu to be called, which adds the done item.
        setHasOptionsMenu(true);

        // The adapter is attached only when the found view really is a RecyclerView.
        if (recyclerView instanceof RecyclerView) {
            Context context = recyclerView.getContext();
            RecyclerView recyclerViewX = (RecyclerView) recyclerView;
            recyclerViewX.setLayoutManager(new LinearLayoutManager(context));
            recyclerViewX.setAdapter(adapter);
        }
        FloatingActionButton button = view.findViewById(R.id.addButton);
        // Each tap appends an entry built from 20 and the times 00:00 and 01:00; addItem then
        // rechecks overlaps and redraws the list.
        button.setOnClickListener(v -> adapter.addItem(new NotificationTime(20, LocalTime.parse("00:00"), LocalTime.parse("01:00"))));

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.diani_menu_carb_notification, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.diani_menu_done) {
            save();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    public void save() {
        // Nothing is stored unless every entry has an empty error text.
        if (!hasErrors()) {
            App.getDianiSharedPreferences().setNotificationSchedule(adapter.getItems());
            getActivity().finish();
        } else {
            new AlertDialog.Builder(getContext())
                    .setTitle(R.string.error_title)
                    .setMessage(R.string.notification_error_message)
                    .setPositiveButton(android.R.string.ok, null)
                    .create()
                    .show();
        }
    }

    private boolean hasErrors() {
        // Stops at the first entry whose error text is non-empty; an empty list counts as having
        // no errors.
        for (NotificationTime time : adapter.getItems()) {
            if (!TextUtils.isEmpty(time.getError())){
                return true;
            }
        }
        return false;
    }

    private List<NotificationTime> getItems() {
        return App.getDianiSharedPreferences().getNotificationList();
    }
}
