/*
 * Displays basal insulin notifications in a RecyclerView, one row each, and ListAdapter uses
 * InsulinNotificationDiffUtil to work out row changes whenever a new list is submitted. Each bind
 * fills in the dose, the formatted time and the comment, and sends the row's tap to the listener
 * passed in by the owning screen.
 */
package no.garvavo.diabetesdiary.diani.ui.notification.basal.listInsulin

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import no.garvavo.diabetesdiary.R
import no.garvavo.diabetesdiary.diani.data.notification.InsulinNotification
import no.garvavo.diabetesdiary.diani.util.DianiUtilsKotlin

class InsulinNotificationListAdapter(
    private val context: Context,
    private val listener: OnItemClickListener
) :
    ListAdapter<InsulinNotification, InsulinNotificationListAdapter.ViewHolder>(
        InsulinNotificationDiffUtil()
    ) {

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = getItem(position)
        holder.bind(item, listener)
    }

    override fun getItemCount(): Int {
        // This is the same count ListAdapter keeps for the last submitted list.
        return currentList.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.diani_fragment_insulin_notification_list_item, parent, false)
        return ViewHolder(view)
    }

    /**
     * It is an inner class so that bind can reach the adapter's context for the time formatter.
     */
    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val valueView: TextView = view.findViewById(R.id.item_value)
        private val timeView: TextView = view.findViewById(R.id.item_time)
        private val commentView: TextView = view.findViewById(R.id.item_comment)

        fun bind(item: InsulinNotification, onItemClickListener: OnItemClickListener) {
            // A value of 12 shows as "12 IU".
            valueView.text = "${item.value} IU"
            val timeFormatter = DianiUtilsKotlin.timeFormatter(context)
            timeView.text = item.time.format(timeFormatter)

            // The listener is set again on every bind, so a recycled row reports the item it
            // currently shows.
            itemView.setOnClickListener {
                onItemClickListener.onClick(item)
            }

            commentView.text = item.comment
        }
    }
}
