/*
 * Holds one chart point: a timestamp text and its numeric value.
 */
package no.garvavo.diabetesdiary.diani.ui.pdf

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Data(val timestamp: String, val value: Double)
