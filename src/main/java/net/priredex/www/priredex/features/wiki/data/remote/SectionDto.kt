/*
 * Moshi model of one contents entry: heading, anchor, nesting level.
 */
package net.priredex.www.priredex.features.wiki.data.remote

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class SectionDto(
    val line: String = "",
    val anchor: String = "",
    val toclevel: Int = 1
)
