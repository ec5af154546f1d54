/*
 * Binds a list of notification times to editable rows with an interval field, start and end time
 * pickers, an error icon and a delete button. The adapter edits the list it was given in place,
 * and getItems hands that same list back for saving, so the list must support add and remove.
 * Changing a start time re-sorts the entry by start time through changedItem and then rechecks
 * overlaps; changing an end time, adding or deleting rechecks overlaps and redraws everything
 * through update. findInterferences marks each entry that starts before the previous one ends.
 */
package no.garvavo.diabetesdiary.diani.ui.notification.carb;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import no.garvavo.diabetesdiary.R;
import no.garvavo.diabetesdiary.diani.App;
import no.garvavo.diabetesdiary.diani.data.notification.NotificationTime;

import org.threeten.bp.LocalTime;
import org.threeten.bp.format.DateTimeFormatter;

public class NotificationViewAdapter extends RecyclerView.Adapter<NotificationViewAdapter.ViewHolder> {

    /**
     * Shared, mutable backing list; rows hold direct references to its entries, so edits in a row
     * change the stored entries themselves.
     */
    private final List<NotificationTime> mValues;

    public NotificationViewAdapter(List<NotificationTime> items) {
        mValues = items;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.diani_notification_edit_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.mItem = mValues.get(holder.getAdapterPosition());
        if (TextUtils.isEmpty(holder.mItem.getError())) {
            holder.errorView.setVisibility(View.GONE);
        } else {
            holder.errorView.setVisibility(View.VISIBLE);
        }

        // Removes the watcher left from the row's previous binding so a recycled row no longer
        // writes into the entry it showed before.
        if (holder.minutesWatcher != null) {
            holder.minutesView.removeTextChangedListener(holder.minutesWatcher);
        }
        holder.minutesWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Clearing the field sets the interval to 0 rather than keeping the old value.
                if (TextUtils.isEmpty(editable)) {
                    holder.mItem.setInterval(0);
                } else {
                    try {
                        holder.mItem.setInterval(Integer.parseInt(editable.toString()));
                    } catch (NumberFormatException e) {
                        // keeps the previous interval
                    }
                }
            }
        };
        // Added before setText, so setting the text also fires the watcher, which parses the same
        // number back and leaves the interval unchanged.
        holder.minutesView.addTextChangedListener(holder.minutesWatcher);

        holder.minutesView.setText(String.valueOf(mValues.get(position).getInterval()));
        holder.fromView.setText(mValues.get(position).getFrom().format(DateTimeFormatter.ofPattern("HH:mm")));
        holder.fromView.setOnClickListener(view -> new TimePickerDialog(view.getContext(),
                (timePicker, hour, minute) -> {
                    LocalTime newFrom = LocalTime.of(hour, minute);
                    holder.fromView.setText(newFrom.format(DateTimeFormatter.ofPattern("HH:mm")));
                    holder.mItem.setFrom(newFrom);
                    // When the row's adapter position is unknown during a layout change, the last
                    // laid-out position is used instead.
                    if (holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                        changedItem(holder.mItem, holder.getAdapterPosition());
                    } else {
                        changedItem(holder.mItem, holder.getLayoutPosition());
                    }
                    findInterferences();
                }, holder.mItem.getFrom().getHour(), holder.mItem.getFrom().getMinute(), true)
                .show());
        holder.toView.setText(mValues.get(position).getTo().format(DateTimeFormatter.ofPattern("HH:mm")));
        holder.toView.setOnClickListener(view -> new TimePickerDialog(view.getContext(),
                (timePicker, hour, minute) -> {
                    LocalTime toTime = LocalTime.of(hour, minute);
                    holder.toView.setText(toTime.format(DateTimeFormatter.ofPattern("HH:mm")));
                    holder.mItem.setTo(toTime);
                    // Entries are ordered only by start time, so a new end time needs an overlap
                    // check but no move.
                    update();
                }, holder.mItem.getTo().getHour(), holder.mItem.getTo().getMinute(), true)
                .show());
        holder.errorView.setOnClickListener(view -> new AlertDialog.Builder(view.getContext())
                .setTitle(R.string.error_title)
                .setMessage(holder.mItem.getError())
                .setPositiveButton(android.R.string.ok, null)
                .create()
                .show());
        holder.deleteView.setOnClickListener(view -> {
                    // Ignores taps on a row that has no adapter position, such as one already
                    // being removed.
                    if (holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                        deleteItem(holder.getAdapterPosition());
                    }
                }
        );
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView minutesView;
        public final TextView fromView;
        public final TextView toView;
        public final ImageButton errorView;
        public final ImageButton deleteView;
        public NotificationTime mItem;
        private TextWatcher minutesWatcher;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            minutesView = (TextView) view.findViewById(R.id.notifEditText);
            fromView = (TextView) view.findViewById(R.id.fromButton);
            toView = (TextView) view.findViewById(R.id.toButton);
            errorView = (ImageButton) view.findViewById(R.id.errorButton);
            deleteView = (ImageButton) view.findViewById(R.id.deleteButton);
        }
    }

    public List<NotificationTime> getItems() {
        return mValues;
    }

    public void addItem(NotificationTime time) {
        mValues.add(time);
        notifyItemInserted(mValues.size());
        update();
    }

    private void deleteItem(int position) {
        mValues.remove(position);
        notifyItemRemoved(position);
        update();
    }

    // Moves the edited item so the list stays sorted by start time.
    private void changedItem(NotificationTime notificationTime, int oldPosition) {
        // The entry is already in the list at oldPosition, so a second reference is inserted
        // before the first entry that starts later and the old slot is then removed. Example with
        // starts 08:00, 10:00, 12:00: moving the first entry to 11:00 finds i = 2, inserts there,
        // removes index 0, and leaves it at index 1.
        for (int i = 0; i < mValues.size(); i++) {
            if (notificationTime.getFrom().isBefore(mValues.get(i).getFrom())) {
                mValues.add(i, notificationTime);
                // when moving down, the old entry stays before the inserted copy
                int newPosition = i > oldPosition ? i - 1 : i;
                mValues.remove(i > oldPosition ? oldPosition : oldPosition + 1);

                // i equal to oldPosition + 1 means the entry was reinserted right after itself and
                // stays in place, so no move is reported.
                if (oldPosition + 1 != i) {
                    notifyItemMoved(oldPosition, newPosition);
                }
                notifyItemChanged(i - 1);
                return;
            }
        }

        // No later start was found, so the entry goes to the end: moving the first of 08:00,
        // 10:00, 12:00 to 13:00 appends it, removes index 0, and reports a move from 0 to 2.
        int indexToMoveTo = mValues.size();
        mValues.add(indexToMoveTo, notificationTime);
        mValues.remove(oldPosition);
        notifyItemMoved(oldPosition, indexToMoveTo - 1);
        notifyItemChanged(indexToMoveTo - 1);
    }

    private void update() {
        findInterferences();
        notifyDataSetChanged();
    }

    private void findInterferences() {
        // With one entry there is no neighbour to clash with, so its error is cleared; an empty
        // list simply skips the loop below.
        if (mValues.size() == 1) {
            mValues.get(0).setInterferenceError(null);
            return;
        }
        for (int i = 0; i < mValues.size(); i++) {

            if (i == 0) {
                mValues.get(i).setInterferenceError(null);
            } else {
                NotificationTime time1 = mValues.get(i - 1);
                NotificationTime time2 = mValues.get(i);
                // Strict comparison: an entry ending at 09:00 followed by one starting at 09:00 do
                // not clash, but one ending at 09:30 does; the first entry is always cleared.
                if (time1.getTo().isAfter(time2.getFrom())) {
                    time2.setInterferenceError(App.getBaseApplication().getString(R.string.notification_times_error));
                } else {
                    time2.setInterferenceError(null);
                }
            }
            notifyItemChanged(i);
        }
    }


}
