/*
 * Retrofit endpoint fetching one page by title; a stored etag is sent as If-None-Match, and
 * Response exposes the status code.
 */
package net.priredex.www.priredex.features.wiki.data.remote

import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Query

interface MediaWikiApiService {
    @GET("api.php?action=wikidexpage&format=json&formatversion=2")
    suspend fun getWikiPage(
        @Query("title") title: String,
        @Header("If-None-Match") etag: String? = null
    ): Response<PrireDexPageResponse>
}
