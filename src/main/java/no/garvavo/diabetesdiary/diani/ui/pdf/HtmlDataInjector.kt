/*
 * Fills placeholders in HTML template fragments for a PDF report. Insulin rows repeat a fragment
 * once per dated entry, and activity fills a single fragment with totals. Both go through
 * replaceReference, which edits a StringBuilder in place.
 */
package no.garvavo.diabetesdiary.diani.ui.pdf

import no.garvavo.diabetesdiary.record.ActivityRecord
import org.threeten.bp.LocalDate
import org.threeten.bp.format.DateTimeFormatter
import org.threeten.bp.format.FormatStyle
import java.math.RoundingMode
import java.text.DecimalFormat

object HtmlDataInjector {

    //  get shared formatter for date
    val dateFormatter: DateTimeFormatter = DateTimeFormatter.ofLocalizedDate(FormatStyle.SHORT)

    // get decimalFormat for double
    val decimalFormat = DecimalFormat("#.#").apply { roundingMode = RoundingMode.CEILING }

    //  replace data in html template
    fun replaceReference(sb: StringBuilder, placeholder: String, value: String) : StringBuilder {
        // Only the first occurrence is replaced, and a missing placeholder leaves the builder
        // unchanged.
        val start = sb.indexOf( placeholder)
        if (start < 0) return sb
        return sb.replace(start, start + placeholder.length, value)
    }

    //  fill insulin data
    fun insulinData(html: String, data: Map<LocalDate, Double?>) : String {
        var localhtml = ""
        data.forEach {
            // Each entry gets a fresh copy of the template, appended in the map's iteration order.
            val currentFragment = StringBuilder(html)
            val value = dateFormatter.format(it.key)
            replaceReference(currentFragment, "{day}", value)

            @Suppress("UNUSED_VALUE")
            var cnt = "-"
            // The #.# pattern rounds up to one decimal, so 2.01 prints as 2.1 and 2.0 as 2. A null
            // dose keeps the dash.
            it.value?.let { cnt = decimalFormat.format(it) }
            replaceReference(currentFragment, "{units}", cnt)

            localhtml += currentFragment
        }

        return localhtml
    }

    //  fill activity data
    fun activityData(html: String, data: List<ActivityRecord>) : String {
        //  calculate exercises and minutes
        val count = data.size
        var minutes = 0

        data.forEach {
            // Sums each record's value into the minutes total, so an empty list gives a count of 0
            // and 0 minutes.
            minutes += it.value
        }

        val value = StringBuilder(html)
        replaceReference(value, "{activity_count}", count.toString())
        replaceReference(value, "{activity_minutes}", minutes.toString())

        return value.toString()
    }
}
