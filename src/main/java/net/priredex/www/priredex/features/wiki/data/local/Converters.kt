/*
 * Room type converters that turn lists of sections and lists of strings into Gson JSON text and
 * back, so list values can be stored as text columns.
 */
package net.priredex.www.priredex.features.wiki.data.local

import androidx.room.TypeConverter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import net.priredex.www.priredex.core.Section

class Converters {
    private val gson = Gson()

    @TypeConverter
    fun sectionsToJson(sections: List<Section>): String = gson.toJson(sections)

    @TypeConverter
    fun jsonToSections(json: String): List<Section> {
        // The anonymous TypeToken subclass keeps the element type, which erasure would otherwise
        // drop, so Gson builds Section objects rather than maps.
        val type = object : TypeToken<List<Section>>() {}.type
        // Stored JSON "null" makes fromJson return null, which becomes an empty list here.
        return gson.fromJson(json, type) ?: emptyList()
    }

    @TypeConverter
    fun stringsToJson(strings: List<String>): String = gson.toJson(strings)

    @TypeConverter
    fun jsonToStrings(json: String): List<String> {
        val type = object : TypeToken<List<String>>() {}.type
        return gson.fromJson(json, type) ?: emptyList()
    }
}
