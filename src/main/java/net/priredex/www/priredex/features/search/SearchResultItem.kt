/*
 * Holds one search hit, a title plus an optional styled snippet. Equality and hashing use only the
 * title, so hits that share a title but differ in snippet compare equal.
 */
package net.priredex.www.priredex.features.search

import android.text.Spanned

class SearchResultItem(val resultName: String, val resultSnippet: Spanned?) {
    override fun equals(other: Any?): Boolean {
        if (other == null) return false
        if (other.javaClass != javaClass) return false
        return resultName == if (other is SearchResultItem) other.resultName else false
    }

    override fun hashCode(): Int {
        return resultName.hashCode()
    }
}
