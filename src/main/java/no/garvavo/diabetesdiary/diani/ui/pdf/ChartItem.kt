/*
 * Describes one named chart series as a list of timestamped values read from JSON.
 */
package no.garvavo.diabetesdiary.diani.ui.pdf

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ChartItem(val className: Any?, @Json(name = "data") val values: List<Data>, val name: String)
