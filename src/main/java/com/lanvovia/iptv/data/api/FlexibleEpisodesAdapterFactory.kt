/*
 * Moshi factory that claims only unannotated Map types whose values are lists of Episode, and
 * wraps the adapter Moshi would otherwise use. A JSON object goes to that next adapter. An array
 * is flattened recursively into one list and grouped by season. Writing always goes through the
 * next adapter, so the output is a keyed object.
 */
package com.lanvovia.iptv.data.api

import com.lanvovia.iptv.data.model.Episode
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.WildcardType

/**
 * Parses Map<String, List<Episode>> from an object keyed by season ({"1":[...]}) or from an array
 * of episodes, possibly nested per season; array episodes are grouped by their own season field.
 */
class FlexibleEpisodesAdapterFactory : JsonAdapter.Factory {
    override fun create(type: Type, annotations: Set<Annotation>, moshi: Moshi): JsonAdapter<*>? {
        // Returning null lets Moshi try the next factory; any annotation or a raw type other than
        // Map is declined.
        if (annotations.isNotEmpty() || Types.getRawType(type) != Map::class.java) return null
        // Kotlin can emit wildcard types for declaration-site variance, so these are reduced to
        // their upper bound before the comparison below.
        val valueType = (type as? ParameterizedType)?.actualTypeArguments?.getOrNull(1)?.let(::plain) ?: return null
        val elementType = (valueType as? ParameterizedType)?.actualTypeArguments?.firstOrNull()?.let(::plain)
        if (Types.getRawType(valueType) != List::class.java || elementType != Episode::class.java) return null
        // nextAdapter skips this factory, so the object form is parsed by the adapter Moshi would
        // choose without it, and the call does not recurse back here.
        val keyed = moshi.nextAdapter<Map<String, List<Episode>>>(this, type, annotations)
        val episode = moshi.adapter(Episode::class.java)
        return object : JsonAdapter<Map<String, List<Episode>>>() {
            override fun fromJson(reader: JsonReader): Map<String, List<Episode>>? {
                if (reader.peek() != JsonReader.Token.BEGIN_ARRAY) return keyed.fromJson(reader)
                val all = mutableListOf<Episode>()
                readArray(reader, all)
                // Example: three episodes whose season values print as 1, 1 and 2 give key "1"
                // with two episodes and key "2" with one; an empty array gives an empty map.
                return all.groupBy { it.season.toString() }
            }

            private fun readArray(reader: JsonReader, into: MutableList<Episode>) {
                reader.beginArray()
                while (reader.hasNext()) {
                    // Nested arrays, such as one per season, are read by recursion into the same
                    // list, so nesting of any depth is flattened.
                    if (reader.peek() == JsonReader.Token.BEGIN_ARRAY) readArray(reader, into)
                    else episode.fromJson(reader)?.let(into::add)
                }
                reader.endArray()
            }

            // Writing keeps the keyed form, so data read from an array is written back as an
            // object.
            override fun toJson(writer: JsonWriter, value: Map<String, List<Episode>>?) = keyed.toJson(writer, value)
        }
    }

    /**
     * Takes the first upper bound, which for ? extends T is T.
     */
    private fun plain(type: Type): Type = if (type is WildcardType) type.upperBounds[0] else type
}
