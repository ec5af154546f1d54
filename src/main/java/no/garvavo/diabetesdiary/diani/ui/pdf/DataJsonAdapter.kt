/*
 * Reads and writes a Data point as a JSON object with timestamp and value keys, using string and
 * double adapters taken from Moshi at construction. Keys may arrive in any order, unknown keys are
 * skipped, and both fields are required.
 */
package no.garvavo.diabetesdiary.diani.ui.pdf

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

/** @suppress */
class DataJsonAdapter(
    moshi: Moshi
) : JsonAdapter<Data>() {
    private val options: JsonReader.Options = JsonReader.Options.of("timestamp", "value")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
            "timestamp")

    private val doubleAdapter: JsonAdapter<Double> = moshi.adapter(Double::class.java, emptySet(),
            "value")

    /**
     * Capacity 26 equals the length of GeneratedJsonAdapter(Data): 21 + 4 + 1.
     */
    override fun toString(): String = buildString(26) {
        append("GeneratedJsonAdapter(").append("Data").append(')') }


    override fun fromJson(reader: JsonReader): Data {
        var timestamp: String? = null
        var value_: Double? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> timestamp = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("timestamp", "timestamp",
                        reader)
                // A JSON null value throws immediately, while a missing key is reported only after
                // the whole object is read.
                1 -> value_ = doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull("value__", "value", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Both fields are checked here, so a point without a value or a timestamp is never built.
        return Data(
            timestamp = timestamp ?: throw Util.missingProperty("timestamp", "timestamp", reader),
            value = value_ ?: throw Util.missingProperty("value__", "value", reader)
        )
    }


    /**
     * Output key order is fixed as timestamp then value, whatever order the keys were read in.
     */
    override fun toJson(writer: JsonWriter, value_: Data?) {
        if (value_ == null) throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        writer.beginObject()
        writer.name("timestamp")
        stringAdapter.toJson(writer, value_.timestamp)
        writer.name("value")
        doubleAdapter.toJson(writer, value_.value)
        writer.endObject()
    }
}
