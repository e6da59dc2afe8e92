/*
 * Enumerates eighteen types, each pairing its Spanish display name with the address of its icon
 * image. The companion object maps free Spanish text back to a constant, and from there to the
 * icon address. Matching ignores case and surrounding spaces and accepts text that merely contains
 * a type name. The accent may be present or missing for the three names that carry one.
 */
package net.priredex.www.priredex.features.teambuilder.data

enum class Type(
    val spanish: String,
    val imageUrl: String
) {
    NORMAL(
        "Normal",
        "https://images.media-cdn.example/mwuploads/site/9/99/latest/20221208180705/Tipo_normal_EP.png"
    ),
    FIRE(
        "Fuego",
        "https://images.media-cdn.example/mwuploads/site/c/c0/latest/20221208180625/Tipo_fuego_EP.png"
    ),
    WATER(
        "Agua",
        "https://images.media-cdn.example/mwuploads/site/5/59/latest/20221208180426/Tipo_agua_EP.png"
    ),
    ELECTRIC(
        "Eléctrico",
        "https://images.media-cdn.example/mwuploads/site/3/38/latest/20221208180452/Tipo_el%C3%A9ctrico_EP.png"
    ),
    GRASS(
        "Planta",
        "https://images.media-cdn.example/mwuploads/site/a/a7/latest/20221208180710/Tipo_planta_EP.png"
    ),
    ICE(
        "Hielo",
        "https://images.media-cdn.example/mwuploads/site/1/17/latest/20221208180641/Tipo_hielo_EP.png"
    ),
    FIGHTING(
        "Lucha",
        "https://images.media-cdn.example/mwuploads/site/5/5f/latest/20221208180651/Tipo_lucha_EP.png"
    ),
    POISON(
        "Veneno",
        "https://images.media-cdn.example/mwuploads/site/1/11/latest/20221208180751/Tipo_veneno_EP.png"
    ),
    GROUND(
        "Tierra",
        "https://images.media-cdn.example/mwuploads/site/c/c9/latest/20221208180742/Tipo_tierra_EP.png"
    ),
    FLYING(
        "Volador",
        "https://images.media-cdn.example/mwuploads/site/9/9a/latest/20221208180800/Tipo_volador_EP.png"
    ),
    PSYCHIC(
        "Psíquico",
        "https://images.media-cdn.example/mwuploads/site/9/9b/latest/20221208180717/Tipo_ps%C3%ADquico_EP.png"
    ),
    BUG(
        "Bicho",
        "https://images.media-cdn.example/mwuploads/site/5/5d/latest/20221208180434/Tipo_bicho_EP.png"
    ),
    ROCK(
        "Roca",
        "https://images.media-cdn.example/mwuploads/site/8/88/latest/20221208180726/Tipo_roca_EP.png"
    ),
    GHOST(
        "Fantasma",
        "https://images.media-cdn.example/mwuploads/site/0/03/latest/20221208180503/Tipo_fantasma_EP.png"
    ),
    DRAGON(
        "Dragón",
        "https://images.media-cdn.example/mwuploads/site/b/b8/latest/20221208180443/Tipo_drag%C3%B3n_EP.png"
    ),
    DARK(
        "Siniestro",
        "https://images.media-cdn.example/mwuploads/site/d/de/latest/20221208180734/Tipo_siniestro_EP.png"
    ),
    STEEL(
        "Acero",
        "https://images.media-cdn.example/mwuploads/site/5/52/latest/20221208180543/Tipo_acero_EP.png"
    ),
    FAIRY(
        "Hada",
        "https://images.media-cdn.example/mwuploads/site/9/97/latest/20221208180633/Tipo_hada_EP.png"
    );

    companion object {
        /**
         * Matches by substring, not equality, so "Tipo Fuego" yields FIRE. Returns null when no
         * name is found, as for an empty or blank string.
         */
        fun fromSpanish(name: String): Type? {
            // Trimming strips outer spaces and lowercase() lowers accented capitals too, so "
            // ELÉCTRICO " becomes "eléctrico" and hits the accented check.
            val normalizedName = name.trim().lowercase()

            // Branches are tried top to bottom and the first hit wins. Text naming two types
            // therefore resolves to the one listed earlier: "Planta/Agua" gives WATER, because the
            // agua branch runs before planta.
            return when {
                normalizedName.contains("normal") -> NORMAL
                normalizedName.contains("fuego") -> FIRE
                normalizedName.contains("agua") -> WATER
                // Both spellings are checked because "electrico" does not contain "eléctrico"; the
                // psíquico and dragón branches below follow the same pattern.
                normalizedName.contains("eléctrico") || normalizedName.contains("electrico") -> ELECTRIC
                normalizedName.contains("planta") -> GRASS
                normalizedName.contains("hielo") -> ICE
                normalizedName.contains("lucha") -> FIGHTING
                normalizedName.contains("veneno") -> POISON
                normalizedName.contains("tierra") -> GROUND
                normalizedName.contains("volador") -> FLYING
                normalizedName.contains("psíquico") || normalizedName.contains("psiquico") -> PSYCHIC
                normalizedName.contains("bicho") -> BUG
                normalizedName.contains("roca") -> ROCK
                normalizedName.contains("fantasma") -> GHOST
                normalizedName.contains("dragón") || normalizedName.contains("dragon") -> DRAGON
                normalizedName.contains("siniestro") -> DARK
                normalizedName.contains("acero") -> STEEL
                normalizedName.contains("hada") -> FAIRY
                else -> null
            }
        }

        /**
         * Yields null whenever fromSpanish finds no type; otherwise it yields the matched
         * constant's imageUrl.
         */
        fun imageUrlFromSpanish(name: String): String? {
            return fromSpanish(name)?.imageUrl
        }
    }
}
