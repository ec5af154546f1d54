/*
 * Builds an HTML diabetes report for a date range by filling a template asset's placeholders with
 * insulin, carbohydrate, activity and glucose figures. The `selectionInterval` is the state shared
 * by everything else: every repository query and every per-day list reads it. `init` sets it to a
 * default range, and callers may reassign it before `prepareHtml`. `prepareHtml` reads
 * `template.html`, fills the header fields, then calls the process helpers. Each helper loads its
 * own row template from assets and returns filled HTML. Glucose records are queried separately by
 * the graph, daily-table and summary helpers, so one render hits the repository three times for
 * glucose.
 */
package no.garvavo.diabetesdiary.diani.ui.pdf

import android.app.Application
import androidx.collection.ArrayMap
import androidx.core.util.Pair
import androidx.lifecycle.ViewModel
import com.google.android.material.datepicker.MaterialDatePicker
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import no.garvavo.diabetesdiary.UnitTools
import no.garvavo.diabetesdiary.record.ActivityRecord
import no.garvavo.diabetesdiary.record.CarbRecord
import no.garvavo.diabetesdiary.record.GlucoseRecord
import no.garvavo.diabetesdiary.record.InsulinRecord
import org.threeten.bp.Instant
import org.threeten.bp.LocalDate
import org.threeten.bp.ZoneOffset
import org.threeten.bp.format.DateTimeFormatter
import java.io.BufferedReader
import kotlin.math.pow
import kotlin.math.sqrt

class PdfViewModel constructor(
    private val repository: PdfRepository,
    private val application: Application
) :
    ViewModel() {

    /**
     * Epoch milliseconds, with `first` as the start and `second` as the end. It is assigned in
     * `init`, so reads inside this class never hit an uninitialised lateinit.
     */
    lateinit var selectionInterval: Pair<Long, Long>

    init {
        initSelectionInterval()
    }

    // Default interval: from a week before today until the last millisecond of today (UTC).
    private fun initSelectionInterval() {
        // 604800000 is 7 × 24 × 3600 × 1000. The start is midnight seven days ago, so the default
        // range spans eight calendar dates including today.
        val weekBeforeInMillis: Long = MaterialDatePicker.todayInUtcMilliseconds().minus(
            604800000L
        )
        // 86400000 − 1 is one day less one millisecond, which keeps the end on today's date rather
        // than tomorrow's.
        val nowInMillisEnd: Long = MaterialDatePicker.todayInUtcMilliseconds().plus(
            86400000L.minus(1)
        )

        selectionInterval = Pair(weekBeforeInMillis, nowInMillisEnd)
    }

    // Sum of insulin units for every day of the interval; days without records map to null.
    private fun getInsulinData(): Map<LocalDate, Double?> {
        val insulinRecords: List<InsulinRecord> = repository.getInsulinRecords(selectionInterval)

        // Record times are seconds, not milliseconds. They are bucketed by UTC calendar day, and
        // the record's own `offsetMinutes` is ignored here.
        val dateToRecordsList = insulinRecords.groupBy {
            Instant
                .ofEpochSecond(it.secs.toLong())
                .atOffset(ZoneOffset.UTC)
                .toLocalDate()
        }

        // The map is keyed by every date in the range, so days with no records still appear, with
        // a null value.
        val insulinToDates = ArrayMap<LocalDate, List<InsulinRecord>?>()
        val listOfDates = listOfDates()
        for (date in listOfDates) {
            insulinToDates[date] = dateToRecordsList[date]
        }

        // The null-safe call keeps empty days null instead of 0. For example, a day with records
        // of 4 and 6 units maps to 10.0.
        val dateToSumUnits = insulinToDates.map { (date, records) ->
            date to records?.sumOf { it.units.toDouble() }
        }.toMap()

        return dateToSumUnits
    }

    private fun getCarbohydratesData(): List<CarbRecord> {
        return repository.getCarbsRecords(selectionInterval)
    }

    private fun getPhysicalActivity(): List<ActivityRecord> {
        return repository.getActivityRecords(selectionInterval)
    }

    private fun getGlucoseData(): List<GlucoseRecord> {
        return repository.getGlucoseRecords(selectionInterval)
    }

    /**
     * Fills `{average_carbs}` and `{diff_carbs}` with the mean and standard deviation of the carb
     * values. For example, values 10, 20 and 30 give 20 and about 8.16. An empty list writes "-"
     * to both fields.
     */
    private fun carbsData(html: String, data: List<CarbRecord>): String {
        val result = StringBuilder(html)

        if (data.isNullOrEmpty()) {
            HtmlDataInjector.replaceReference(result, "{average_carbs}", "-")
            HtmlDataInjector.replaceReference(result, "{diff_carbs}", "-")
        } else {
            val averageCarbs = data.map { it.value }.average()
            val standardDeviation: Double = calculateStandardDeviation( data.map { it.value })

            HtmlDataInjector.replaceReference(result, "{average_carbs}", HtmlDataInjector.decimalFormat.format(averageCarbs))
            HtmlDataInjector.replaceReference(result, "{diff_carbs}", HtmlDataInjector.decimalFormat.format(standardDeviation))
        }
        return result.toString()
    }

    /**
     * Population standard deviation, dividing by the count rather than count − 1. An empty list
     * gives NaN (0.0 / 0), so callers check for emptiness first.
     */
    private fun calculateStandardDeviation(numberList: List<Int>): Double {
        val mean = numberList.average()
        var sd = 0.0
        for (num in numberList) {
            sd += (num - mean).pow(2.0)
        }
        return sqrt(sd / numberList.size)
    }

    /**
     * Produces a single chart series, with a null first field and the "všechny hodnoty" label,
     * holding every glucose record in the range.
     */
    private fun glucoseGraph(): String {
        val glucoseData = getGlucoseData()

        val chartItems = ArrayList<ChartItem>()
        chartItems.add(ChartItem(null, toData(glucoseData), "všechny hodnoty"))
        val moshi: Moshi = Moshi.Builder()
            .add(KotlinJsonAdapterFactory())
            .build()
        // A parameterised type is needed because the `List` element type is erased at runtime and
        // Moshi must know to use the `ChartItem` adapter.
        val jsonAdapter: JsonAdapter<List<ChartItem>> = moshi.adapter(Types.newParameterizedType(List::class.java, ChartItem::class.java))
        return jsonAdapter.toJson(chartItems)
    }

    /**
     * Emits one copy of the row template per date in the range, concatenated in date order.
     */
    private fun glucoseData(html: String): String {
        var result = ""
        val glucoseData = getGlucoseData()
        val dateToRecordsList = glucoseData.groupBy {
            Instant
                .ofEpochSecond(it.secs.toLong())
                .atOffset(ZoneOffset.UTC)
                .toLocalDate()
        }

        val listOfDates = listOfDates()
        for (date in listOfDates) {
            val str = StringBuilder(html)
            val glucoseRecords = dateToRecordsList[date]
            // Within a day, records are bucketed by UTC hour of day, from 0 to 23.
            val groupedRecords: Map<Int, List<GlucoseRecord>>? =
                glucoseRecords?.groupBy {
                    Instant
                        .ofEpochSecond(it.secs.toLong())
                        .atOffset(ZoneOffset.UTC)
                        .toLocalTime().hour
                }

            var values = ""
            // Exactly 24 cells are written for every date, whether or not it has data, so columns
            // stay aligned with the hour headers.
            for (i in 0..23) {
                if (groupedRecords?.containsKey(i) == true) {
                    val records = groupedRecords[i]!!
                    // The average is taken on stored values. The colour is chosen from that raw
                    // average, and only the displayed number goes through `bgValOut`. For example,
                    // readings of 100 and 140 in hour 7 give an average of 120, coloured by 120,
                    // shown converted and followed by "(2)".
                    val average = records.map { it.value.toDouble() }.sum().div(records.size)
                    val highlightColor = getColor(average)
                    val decimalFormat = HtmlDataInjector.decimalFormat
                    val format = decimalFormat.format(UnitTools.bgValOut(application, average))
                    values += "\n" +
                            "                        <th class=\"$highlightColor\">\n" +
                            "                        $format\n" +
                            "                        (${groupedRecords[i]?.size.toString()})\n" +
                            "                        </th>"
                } else {
                    values += "<th></th>"
                }
            }
            // Each value is converted before averaging. A day with no records shows 0 followed by
            // "(0)".
            val averageFromList = getAverageFromList(glucoseRecords)
            HtmlDataInjector.replaceReference(str, "{date}", HtmlDataInjector.dateFormatter.format(date))
            HtmlDataInjector.replaceReference(str, "{glucose_hourly_values}", values)
            HtmlDataInjector.replaceReference(str, "{average_glucose}", HtmlDataInjector.decimalFormat.format(averageFromList) + " (${glucoseRecords?.size ?: 0})")

            result += str
        }
        return result
    }

    /**
     * Fills nine summary placeholders. With no glucose records in the range, every one becomes
     * "-".
     */
    private fun glucoseDataSummary(html: String): String {
        val glucoseData = getGlucoseData()
        val result = StringBuilder(html)

        if (glucoseData.isNullOrEmpty()) {
            HtmlDataInjector.replaceReference(result, "{values_size}", "-")
            HtmlDataInjector.replaceReference(result, "{values_over_threshold}", "-")
            HtmlDataInjector.replaceReference(result, "{highest_value}", "-")
            HtmlDataInjector.replaceReference(result, "{values_size_per_day}", "-")
            HtmlDataInjector.replaceReference(result, "{values_correct}", "-")
            HtmlDataInjector.replaceReference(result, "{lowest_value}", "-")
            HtmlDataInjector.replaceReference(result, "{average_value}", "-")
            HtmlDataInjector.replaceReference(result, "{values_under_threshold}", "-")
            HtmlDataInjector.replaceReference(result, "{error_deviation}", "-")
        } else {
            val valuesSize = glucoseData.size
            // Threshold counts use the raw stored values, while the min, max and mean below are
            // converted only when formatted.
            val valuesOverThreshold = glucoseData.filter { UnitTools.isGlucoseHighColor(it.value.toDouble()) }.size
            val highestValue = glucoseData.maxOf { it.value }
            // This divides by the number of calendar dates in the range, not by the days that have
            // readings. For example, 56 readings over the default eight dates give 7.0.
            val valuesSizePerDay = glucoseData.size.toDouble().div(listOfDates().size)
            val valuesCorrect = glucoseData.filter { !UnitTools.isGlucoseHighColor(it.value.toDouble()) && !UnitTools.isGlucoseLowColor(it.value.toDouble()) }.size
            val lowestValue = glucoseData.minOf { it.value }
            val averageValue = glucoseData.map { it.value }.average()
            val valuesUnderThreshold = glucoseData.filter { UnitTools.isGlucoseLowColor(it.value.toDouble()) }.size
            val standardDeviation: Double = calculateStandardDeviation( glucoseData.map { it.value })

            HtmlDataInjector.replaceReference(result, "{values_size}", valuesSize.toString())
            HtmlDataInjector.replaceReference(result, "{values_over_threshold}", valuesOverThreshold.toString())
            HtmlDataInjector.replaceReference(result, "{highest_value}", UnitTools.bgValOutStr(application, highestValue.toDouble()))
            HtmlDataInjector.replaceReference(result, "{values_size_per_day}", HtmlDataInjector.decimalFormat.format(valuesSizePerDay))
            HtmlDataInjector.replaceReference(result, "{values_correct}", valuesCorrect.toString())
            HtmlDataInjector.replaceReference(result, "{lowest_value}", UnitTools.bgValOutStr(application, lowestValue.toDouble()))
            HtmlDataInjector.replaceReference(result, "{average_value}", UnitTools.bgValOutStr(application, averageValue))
            HtmlDataInjector.replaceReference(result, "{values_under_threshold}", valuesUnderThreshold.toString())

            // The standard deviation is computed on raw values and then passed through the same
            // `bgValOut` conversion as single readings.
            HtmlDataInjector.replaceReference(result, "{error_deviation}", HtmlDataInjector.decimalFormat.format(UnitTools.bgValOut(application, standardDeviation)))
        }
        return result.toString( )
    }

    @Suppress("IMPLICIT_CAST_TO_ANY")
    private fun getAverageFromList(list: List<GlucoseRecord>?) =
        list?.let {
            if (list.isEmpty()) {
                0.0
            } else {
                list.map {
                    UnitTools.bgValOut(application, it.value.toDouble())
                } .sum()
                    .div(list.size)
            }
        } ?: 0.0

    /**
     * Lists every UTC date from the start through the end, inclusive, one day apart. If the start
     * date falls after the end date, the list is empty.
     */
    private fun listOfDates(): ArrayList<LocalDate> {
        var startDate: LocalDate = Instant.ofEpochMilli(selectionInterval.first).atOffset(ZoneOffset.UTC).toLocalDate()
        val endDate: LocalDate = Instant.ofEpochMilli(selectionInterval.second).atOffset(ZoneOffset.UTC).toLocalDate()

        val listOfDates = ArrayList<LocalDate>()

        while (startDate.isEqual(endDate) || startDate.isBefore(endDate)) {
            listOfDates.add(startDate)
            startDate = startDate.plusDays(1);
        }
        return listOfDates
    }

    private fun getColor(mgdl: Double): String {
        // The low check runs first, so a value matching both predicates is coloured red.
        return if (UnitTools.isGlucoseLowColor(mgdl)) "red" else if (UnitTools.isGlucoseHighColor(mgdl)) "yellow" else "green"
    }

    /**
     * Interprets the argument as epoch milliseconds and formats its UTC date with the shared
     * formatter.
     */
    fun formatToLocalDate(selection: Long): String {
        return HtmlDataInjector.dateFormatter.format(
            Instant
                .ofEpochMilli(selection)
                .atOffset(ZoneOffset.UTC)
                .toLocalDate())
    }

    /**
     * `text` is substituted into `{username}`. The template is reread from assets on every call.
     */
    fun prepareHtml(text: String): String {
        val fullHtmlFile = application.assets.open("template.html")
            .bufferedReader().use(BufferedReader::readText)
        val replacedHtml = StringBuilder(fullHtmlFile)

        HtmlDataInjector.replaceReference(replacedHtml, "{username}", text)
        HtmlDataInjector.replaceReference(replacedHtml, "{created}", formatToLocalDate(System.currentTimeMillis()))
        HtmlDataInjector.replaceReference(replacedHtml, "{start_date}", formatToLocalDate(selectionInterval.first))
        HtmlDataInjector.replaceReference(replacedHtml, "{end_date}", formatToLocalDate(selectionInterval.second))

        // The pattern gives day and month labels; for example, 3 May becomes "3.5.".
        val formatter = DateTimeFormatter.ofPattern("d.M.")
        val insulinData: Map<LocalDate, Double?> = getInsulinData()
        // Labels and values come from iterating the same map's keys and values, so each label
        // lines up with its sum.
        val x: String =
            insulinData.keys.joinToString(separator = ",", prefix = "[", postfix = "]") { "'" + formatter.format(it) + "'" }
        // Days with no records print as "null". For example, two dates give "['3.5.','4.5.']" and
        // "[10.0,null]".
        val y: String =
            insulinData.values.joinToString(separator = ",", prefix = "[", postfix = "]") { it.toString() }
        HtmlDataInjector.replaceReference(replacedHtml, "{insulin_x}", x)
        HtmlDataInjector.replaceReference(replacedHtml, "{insulin_y}", y)
        val carbsData = processCarbs()
        HtmlDataInjector.replaceReference(replacedHtml, "{carbs_data}", carbsData)
        val activityData = processActivity()
        HtmlDataInjector.replaceReference(replacedHtml, "{activity_data}", activityData)
        val glucoseGraph = processGlucoseGraph()
        HtmlDataInjector.replaceReference(replacedHtml, "{glucose_graph}", glucoseGraph)
        val glucoseData = processGlucose()
        HtmlDataInjector.replaceReference(replacedHtml, "{glucose_data}", glucoseData)
        val glucoseDataSummary = processGlucoseSummary(  )
        HtmlDataInjector.replaceReference(replacedHtml, "{glucose_data_summary}", glucoseDataSummary)

        return replacedHtml.toString()
    }

    /**
     * Fills the `insulin_row.html` asset from the same per-day sums that `prepareHtml` uses for
     * the chart arrays.
     */
    private fun processInsulin(): String{
        val insulinData: Map<LocalDate, Double?> = getInsulinData()
        val dataRow = application.assets.open("insulin_row.html")  .bufferedReader().use(BufferedReader::readText)
        return HtmlDataInjector.insulinData(dataRow, insulinData )
    }

    private fun processCarbs(): String {
        val carbohydratesData = getCarbohydratesData()
        val carbsRow = application.assets.open("carbs_row.html").bufferedReader().use(BufferedReader::readText)
        return carbsData(carbsRow, carbohydratesData)
    }

    private fun processActivity(): String {
        val activeCaloriesBurnedRecords = getPhysicalActivity()
        val activityRow = application.assets.open("activity_row.html")  .bufferedReader().use(BufferedReader::readText)
        return HtmlDataInjector.activityData(activityRow, activeCaloriesBurnedRecords)
    }

    private fun processGlucoseGraph(): String {
        // Wraps the JSON in a JavaScript variable assignment, so the template placeholder must sit
        // inside a script context.
        return  ("var trans = " + glucoseGraph())
    }

    private fun processGlucose(): String {
        val glucoseRow = application.assets.open("glucose_row.html").bufferedReader().use(BufferedReader::readText)
        return glucoseData(glucoseRow)
    }

    private fun processGlucoseSummary() : String {
        val glucoseSummaryRow = application.assets.open("glucose_row_summary.html").bufferedReader().use(BufferedReader::readText)
        return glucoseDataSummary(glucoseSummaryRow)
    }

    /**
     * Each point pairs an ISO timestamp with a displayed value converted by `bgValOut`. An empty
     * input returns an empty list, which serialises as an empty data array.
     */
    private fun toData(values: List<GlucoseRecord>): List<Data> {

        val data = ArrayList<Data>()
        if (values.isNullOrEmpty()) {
            return listOf()
        }
        for (value in values) {
            data.add(
                Data(
                    toDateTimeFormat(value.secs, value.offsetMinutes),
                    UnitTools.bgValOut(application, value.value.toDouble()))
            )
        }
        return data
    }

    private fun toDateTimeFormat(secs: Int, offsetMinutes: Int): String {
        // The record's own offset is used here, unlike the UTC grouping elsewhere. For example, an
        // `offsetMinutes` of 120 becomes 7200 seconds and an ISO string ending in "+02:00".
        val offset = ZoneOffset.ofTotalSeconds(offsetMinutes * 60)
        return Instant.ofEpochSecond(secs.toLong()).atOffset(offset).toZonedDateTime().format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)
    }
}
