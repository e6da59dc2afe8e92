/*
 * Declares how a wiki page is fetched by title, as a Flow of Resource states with forceRefresh off
 * by default.
 */
package net.priredex.www.priredex.features.wiki.domain.repository

import kotlinx.coroutines.flow.Flow
import net.priredex.www.priredex.features.wiki.domain.model.Resource
import net.priredex.www.priredex.features.wiki.domain.model.WikiPage

interface WikiRepository {
    fun getPage(title: String, forceRefresh: Boolean = false): Flow<Resource<WikiPage>>
}
