/*
 * Declares one no-argument callback, onLoadMore, for implementers to supply.
 */
package net.priredex.www.priredex

interface OnLoadMoreListener {
    fun onLoadMore()
}
