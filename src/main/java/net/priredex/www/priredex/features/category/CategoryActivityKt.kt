@file:JvmName("CategoryActivityKt")

package net.priredex.www.priredex.features.category

internal var mNightMode = false
val tabsArray = arrayOf("Info.", "Subcategorías", "Páginas", "Archivos")
/**
 * Shared file-level state: the last category opened by any CategoryActivity; the index category is
 * the default.
 */
var categoryToLoad: String? = "Categoría:Índice de categorías"
