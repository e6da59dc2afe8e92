/*
 * Moshi model of a page response; each field declares a default, used when its key is missing,
 * such as userCanEdit true.
 */
package net.priredex.www.priredex.features.wiki.data.remote

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class PrireDexPageDto(
    val title: String = "",
    val displaytitle: String = "",
    val text: String = "",
    val sections: List<SectionDto> = emptyList(),
    val categories: List<CategoryDto> = emptyList(),
    val userCanEdit: Boolean = true,
    val redirects: List<RedirectDto> = emptyList()
)
