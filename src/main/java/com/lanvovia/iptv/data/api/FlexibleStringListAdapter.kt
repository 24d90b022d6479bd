/*
 * Moshi adapter whose annotated methods read a string list from an array, a single string or null,
 * and always write a JSON array.
 */
package com.lanvovia.iptv.data.api

import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.ToJson

/**
 * Reads a list of strings that servers send either as an array or as one string (as with
 * backdrop_path). A blank string or null gives an empty list; null entries are skipped.
 */
class FlexibleStringListAdapter {
    @FromJson
    fun fromJson(reader: JsonReader): List<String> = when (reader.peek()) {
        JsonReader.Token.BEGIN_ARRAY -> buildList {
            reader.beginArray()
            while (reader.hasNext()) {
                // Null entries are dropped; a number inside the array comes back as its text from
                // nextString.
                if (reader.peek() == JsonReader.Token.NULL) reader.skipValue() else add(reader.nextString())
            }
            reader.endArray()
        }
        // nextNull consumes the null token and yields null, which orEmpty turns into an empty
        // list.
        JsonReader.Token.NULL -> reader.nextNull<List<String>>().orEmpty()
        else -> listOfNotNull(reader.nextString().takeIf { it.isNotBlank() })
    }

    @ToJson
    fun toJson(writer: JsonWriter, value: List<String>) {
        writer.beginArray()
        value.forEach { writer.value(it) }
        writer.endArray()
    }
}
