/*
 * Moshi model of one redirect, keeping only its target fragment.
 */
package net.priredex.www.priredex.features.wiki.data.remote

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class RedirectDto(
    val tofragment: String = ""
)
