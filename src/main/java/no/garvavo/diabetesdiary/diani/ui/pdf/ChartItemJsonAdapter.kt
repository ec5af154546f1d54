/*
 * Converts ChartItem to and from JSON objects with the keys className, data and name. Each field
 * goes through an adapter fetched from the Moshi instance once, at construction. fromJson collects
 * fields in any order into local nullable variables, then builds the item after the object closes.
 * toJson writes the three keys in a fixed order.
 */
package no.garvavo.diabetesdiary.diani.ui.pdf

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

/** @suppress */
class ChartItemJsonAdapter(
    moshi: Moshi
) : JsonAdapter<ChartItem>() {
    /**
     * The index order here must match the 0, 1 and 2 branches in fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("className", "data", "name")

    private val nullableAnyAdapter: JsonAdapter<Any?> = moshi.adapter(Any::class.java, emptySet(),
            "className")

    private val listOfDataAdapter: JsonAdapter<List<Data>> =
            moshi.adapter(Types.newParameterizedType(List::class.java, Data::class.java), emptySet(),
            "values")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
            "name")

    /**
     * Capacity 31 is the exact length of GeneratedJsonAdapter(ChartItem): 21 + 9 + 1.
     */
    override fun toString(): String = buildString(31) {
        append("GeneratedJsonAdapter(").append("ChartItem").append(')') }


    override fun fromJson(reader: JsonReader): ChartItem {
        var className: Any? = null
        var values: List<Data>? = null
        var name: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // selectName gives -1 for a key outside the options, and a repeated key overwrites the
            // earlier value.
            when (reader.selectName(options)) {
                0 -> className = nullableAnyAdapter.fromJson(reader)
                // The JSON key data fills the values property. An explicit null fails here, while
                // an absent key fails only after endObject.
                1 -> values = listOfDataAdapter.fromJson(reader) ?: throw Util.unexpectedNull("values", "data", reader)
                2 -> name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name", "name", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return ChartItem(
            className = className,
            values = values ?: throw Util.missingProperty("values", "data", reader),
            name = name ?: throw Util.missingProperty("name", "name", reader)
        )
    }


    override fun toJson(writer: JsonWriter, value_: ChartItem?) {
        if (value_ == null) throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        writer.beginObject()
        writer.name("className")
        nullableAnyAdapter.toJson(writer, value_.className)
        writer.name("data")
        listOfDataAdapter.toJson(writer, value_.values)
        writer.name("name")
        stringAdapter.toJson(writer, value_.name)
        writer.endObject()
    }
}
