package no.garvavo.diabetesdiary.diani.ui.notification.basal.listInsulin

import androidx.recyclerview.widget.DiffUtil
import no.garvavo.diabetesdiary.diani.data.notification.InsulinNotification

/**
 * A reminder keeps its id when edited; its contents are the data class fields.
 */
class InsulinNotificationDiffUtil : DiffUtil.ItemCallback<InsulinNotification>() {
    override fun areItemsTheSame(oldItem: InsulinNotification, newItem: InsulinNotification) =
        oldItem.id == newItem.id

    override fun areContentsTheSame(oldItem: InsulinNotification, newItem: InsulinNotification) =
        oldItem == newItem
}
