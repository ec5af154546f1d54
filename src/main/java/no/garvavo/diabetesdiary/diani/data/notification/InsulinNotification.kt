/*
 * Holds one insulin reminder: id, dose value, time of day, optional comment.
 */
package no.garvavo.diabetesdiary.diani.data.notification

import org.threeten.bp.LocalTime

data class InsulinNotification(
    var id: Int,
    var value: Double,
    var time: LocalTime,
    var comment: String? = null,
)
