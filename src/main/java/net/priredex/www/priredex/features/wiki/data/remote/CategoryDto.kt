/*
 * Moshi model for one page category name, empty when absent.
 */
package net.priredex.www.priredex.features.wiki.data.remote

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class CategoryDto(
    val category: String = ""
)
