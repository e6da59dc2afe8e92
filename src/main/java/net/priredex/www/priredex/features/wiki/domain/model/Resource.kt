/*
 * Wraps a result in three states, where Loading and Error may still carry earlier cached data.
 */
package net.priredex.www.priredex.features.wiki.domain.model

sealed class Resource<T> {
    data class Success<T>(val data: T) : Resource<T>()
    data class Loading<T>(val cachedData: T? = null) : Resource<T>()
    data class Error<T>(val message: String, val cachedData: T? = null) : Resource<T>()
}
