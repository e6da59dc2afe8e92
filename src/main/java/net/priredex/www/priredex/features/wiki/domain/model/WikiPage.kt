/*
 * Holds one wiki page as data: processed HTML, sections, categories, edit permission, redirect
 * section and a nullable etag.
 */
package net.priredex.www.priredex.features.wiki.domain.model

import net.priredex.www.priredex.core.Section

data class WikiPage(
    val title: String,
    val displayTitle: String,
    val processedHtml: String,
    val sections: List<Section>,
    val categories: List<String>,
    val userCanEdit: Boolean,
    val redirectSection: String,
    val etag: String?,
)
