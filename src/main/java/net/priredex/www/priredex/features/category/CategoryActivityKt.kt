@file:JvmName("CategoryActivityKt")

package net.priredex.www.priredex.features.category

val tabsArray = arrayOf("Info.", "Subcategorías", "Páginas", "Archivos")
/**
 * Shared file-level state: the category of the CategoryActivity opened or resumed last; the index
 * category is the default.
 */
var categoryToLoad: String? = "Categoría:Índice de categorías"
