package net.priredex.www.priredex.features.wiki.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** Top-level Moshi wrapper around a wiki page. */
@JsonClass(generateAdapter = false)
data class PrireDexPageResponse(
    @Json(name = "wikidexpage") val wikidexpage: PrireDexPageDto,
)
