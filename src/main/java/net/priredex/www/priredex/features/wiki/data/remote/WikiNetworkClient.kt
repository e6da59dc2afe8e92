package net.priredex.www.priredex.features.wiki.data.remote

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.io.File
import okhttp3.Cache
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

/**
 * Builds the HTTP client and the Retrofit service for the wiki API. The DTOs use reflection
 * (generateAdapter = false), so Moshi needs KotlinJsonAdapterFactory.
 */
object WikiNetworkClient {

    /**
     * Retrofit requires a base URL ending in "/". Relative endpoint paths resolve against it.
     */
    private const val BASE_URL = "https://www.priredex.net/"
    /**
     * 10 × 1024 × 1024 = 10,485,760 bytes. OkHttp evicts cached responses beyond this size.
     */
    private const val CACHE_SIZE = 10L * 1024 * 1024

    /**
     * Each call opens its own Cache on "http_cache". OkHttp does not allow two caches on one
     * directory at the same time.
     */
    fun buildOkHttpClient(cacheDir: File): OkHttpClient =
        OkHttpClient.Builder()
            .cache(Cache(File(cacheDir, "http_cache"), CACHE_SIZE))
            .build()

    fun buildApiService(client: OkHttpClient): MediaWikiApiService =
        Retrofit.Builder()
            .baseUrl(BASE_URL)
            .client(client)
            .addConverterFactory(
                MoshiConverterFactory.create(Moshi.Builder().add(KotlinJsonAdapterFactory()).build())
            )
            .build()
            .create(MediaWikiApiService::class.java)
}
