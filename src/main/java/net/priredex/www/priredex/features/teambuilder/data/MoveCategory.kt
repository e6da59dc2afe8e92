/*
 * Turns free-text category labels into one of three move categories, each of which carries its
 * Spanish label.
 */
package net.priredex.www.priredex.features.teambuilder.data

import java.util.Locale

enum class MoveCategory(val spanish: String) {
    PHYSICAL("Físico"), SPECIAL("Especial"), STATUS("Estado");

    companion object {
        fun fromSpanish(name: String): MoveCategory? {
            val normalized = name.trim().lowercase(Locale.ROOT)
            return when {
                // Substring checks run in this order and the first hit wins: "Ataque físico" gives
                // PHYSICAL, and text containing both "special" and "status" gives SPECIAL.
                normalized.contains("físico") || normalized.contains("fisico") || normalized.contains("physical") -> PHYSICAL
                normalized.contains("especial") || normalized.contains("special") -> SPECIAL
                normalized.contains("estado") || normalized.contains("status") -> STATUS
                else -> null
            }
        }
    }
}
