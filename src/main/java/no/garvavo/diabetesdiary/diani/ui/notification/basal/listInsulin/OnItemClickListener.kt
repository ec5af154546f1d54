/*
 * Callback through which a tapped row hands its notification to the list screen.
 */
package no.garvavo.diabetesdiary.diani.ui.notification.basal.listInsulin

import no.garvavo.diabetesdiary.diani.data.notification.InsulinNotification

interface OnItemClickListener {
    fun onClick(insulinNotification: InsulinNotification)
}
