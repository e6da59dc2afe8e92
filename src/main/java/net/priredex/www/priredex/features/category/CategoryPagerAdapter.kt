package net.priredex.www.priredex.features.category

/**
 * Tab count for the category pager.
 */
private const val NUM_TABS = 4
