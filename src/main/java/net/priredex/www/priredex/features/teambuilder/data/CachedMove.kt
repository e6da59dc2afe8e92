/*
 * Holds a move's three name strings together with its type and category strings.
 */
package net.priredex.www.priredex.features.teambuilder.data

data class CachedMove(
    val nameEs: String,
    val nameLatam: String,
    val nameEn: String,
    val type: String,
    val category: String
) {
    fun matchesName(name: String): Boolean {
        // Matches the whole string while ignoring case, so "Ab" matches "aB" but not "Ab " with a
        // trailing space.
        return nameEs.equals(name, ignoreCase = true) ||
               nameLatam.equals(name, ignoreCase = true) ||
               nameEn.equals(name, ignoreCase = true)
    }
}
