/*
 * Single-method callback for requesting that more items be loaded.
 */
package net.priredex.www.priredex.core

interface OnLoadMoreListener {
    fun onLoadMore()
}
