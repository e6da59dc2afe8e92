/*
 * Shows each team member in a RecyclerView as a card, filling the views in onBindViewHolder from
 * the TeamPokemon at that position. Empty fields hide their views. Names, types, abilities, items
 * and moves become tappable. Taps start MainActivity with a "page" extra, or SearchActivity for
 * some moves. The edit and delete buttons pass the bound position to the caller's callbacks. The
 * adapter reads the list it was given on every bind and count, so list changes appear only after
 * the caller notifies the adapter.
 */
package net.priredex.www.priredex.features.teambuilder

import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

import net.priredex.www.priredex.R
import net.priredex.www.priredex.features.main.MainActivity
import net.priredex.www.priredex.features.search.SearchActivity
import net.priredex.www.priredex.features.teambuilder.data.TeamPokemon
import net.priredex.www.priredex.features.teambuilder.data.Type

/**
 * onEdit and onDelete receive the adapter position of the tapped card, not the TeamPokemon itself.
 */
class TeamPokemonAdapter(
    private val context: Context,
    private val pokemonList: List<TeamPokemon>,
    private val onEdit: (Int) -> Unit,
    private val onDelete: (Int) -> Unit
) : RecyclerView.Adapter<TeamPokemonAdapter.ViewHolder>() {

    /**
     * Each view is looked up once when the holder is created, so binding a recycled card does no
     * further findViewById calls.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val pokemonImage: ImageView = view.findViewById(R.id.pokemonImage)
        val pokemonName: TextView = view.findViewById(R.id.pokemonName)
        val pokemonGender: ImageView = view.findViewById(R.id.pokemonGender)
        val pokemonLevel: TextView = view.findViewById(R.id.pokemonLevel)
        val typeImage1: ImageView = view.findViewById(R.id.typeImage1)
        val typeImage2: ImageView = view.findViewById(R.id.typeImage2)
        val typeText1: TextView = view.findViewById(R.id.typeText1)
        val typeText2: TextView = view.findViewById(R.id.typeText2)
        val abilityRow: View = view.findViewById(R.id.abilityRow)
        val ability: TextView = view.findViewById(R.id.ability)
        val itemRow: View = view.findViewById(R.id.itemRow)
        val item: TextView = view.findViewById(R.id.item)
        val move1: TextView = view.findViewById(R.id.move1)
        val move2: TextView = view.findViewById(R.id.move2)
        val move3: TextView = view.findViewById(R.id.move3)
        val move4: TextView = view.findViewById(R.id.move4)
        val editBtn: ImageButton = view.findViewById(R.id.editBtn)
        val deleteBtn: ImageButton = view.findViewById(R.id.deleteBtn)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false because RecyclerView adds the item view to the parent itself.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.teambuilder_item_team_pokemon, parent, false)
        return ViewHolder(view)
    }

    /**
     * Removes every space-led parenthesised group up to the first closing parenthesis, then trims,
     * so "Foo (bar) baz" becomes "Foo baz"; text without parentheses is returned trimmed.
     */
    private fun stripParentheses(text: String): String =
        text.replace(Regex("\\s*\\([^)]*\\)"), "").trim()

    /**
     * Opens the wiki page [pageName] in MainActivity when [textView] is clicked.
     */
    private fun setWikiLink(textView: TextView, pageName: String) {
        // Each call replaces the view's earlier listener, so rebinding a recycled view never keeps
        // a link to the previous Pokémon.
        textView.setOnClickListener {
            val intent = Intent(context, MainActivity::class.java).apply {
                putExtra("page", pageName)
            }
            context.startActivity(intent)
        }
    }

    private fun bindOptionalLink(textView: TextView, value: String, pagePrefix: String = "") {
        if (value.isNotEmpty()) {
            textView.text = stripParentheses(value)
            textView.visibility = View.VISIBLE
            setWikiLink(textView, pagePrefix + value)
        } else {
            textView.visibility = View.GONE
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val pokemon = pokemonList[position]

        if (pokemon.imageUrl.isNotEmpty()) {
            // The placeholder shows while Glide loads; an empty URL sets the same drawable
            // directly so a recycled card drops its old picture.
            Glide.with(context).load(pokemon.imageUrl).placeholder(R.drawable.ic_team_builder).into(holder.pokemonImage)
        } else {
            holder.pokemonImage.setImageResource(R.drawable.ic_team_builder)
        }

        // Name + wiki link — page name = wikiName if set, else Spanish name
        holder.pokemonName.text = pokemon.name
        // With wikiName "" and name "X", the link opens page "X"; any non-empty wikiName wins.
        val linkPage = pokemon.wikiName.ifEmpty { pokemon.name }
        setWikiLink(holder.pokemonName, linkPage)

        // Gender
        // Gender is compared against the localized strings, so a value saved under another
        // locale's text hides the icon.
        when (pokemon.gender) {
            // The localized strings are fetched on every bind and compared exactly, so case or
            // spacing differences fall to the hidden branch.
            context.getString(R.string.macho) -> {
                holder.pokemonGender.setImageResource(R.drawable.ic_male)
                holder.pokemonGender.visibility = View.VISIBLE
            }
            context.getString(R.string.hembra) -> {
                holder.pokemonGender.setImageResource(R.drawable.ic_female)
                holder.pokemonGender.visibility = View.VISIBLE
            }
            else -> holder.pokemonGender.visibility = View.GONE
        }

        // The level is passed as a format argument to the nv string resource.
        holder.pokemonLevel.text = context.getString(R.string.nv, pokemon.level)

        // Types — image when a URL is known, otherwise the type name as text
        fun bindTypeImage(imageView: ImageView, textView: TextView, typeName: String) {
            if (typeName.isNotEmpty()) {
                // A null result means no known image for this name, which selects the text
                // fallback below.
                val imageUrl = Type.imageUrlFromSpanish(typeName)
                if (imageUrl != null) {
                    imageView.visibility = View.VISIBLE
                    textView.visibility = View.GONE
                    Glide.with(context).load(imageUrl).into(imageView)
                } else {
                    // No image available — show text, hide image
                    textView.text = typeName
                    textView.visibility = View.VISIBLE
                    imageView.visibility = View.GONE
                    // Clears any type image left from an earlier binding of this recycled view.
                    imageView.setImageDrawable(null)
                }
                val navToType = View.OnClickListener {
                    val intent = Intent(context, MainActivity::class.java).apply {
                        // The page is "Tipo " plus the stored name, e.g. "Fuego" gives "Tipo
                        // Fuego", whether the image or the text is showing.
                        putExtra("page", "Tipo ${typeName}")
                    }
                    context.startActivity(intent)
                }
                imageView.setOnClickListener(navToType)
                textView.setOnClickListener(navToType)
            } else {
                imageView.visibility = View.GONE
                textView.visibility = View.GONE
                // Listeners are cleared as well as hidden so a recycled empty slot cannot open a
                // previous type.
                imageView.setOnClickListener(null)
                textView.setOnClickListener(null)
            }
        }

        bindTypeImage(holder.typeImage1, holder.typeText1, pokemon.type1)
        bindTypeImage(holder.typeImage2, holder.typeText2, pokemon.type2)

        // Ability — hide row if empty; shown without the parenthetical suffix,
        // linked to the full saved name.
        if (pokemon.ability.isNotEmpty()) {
            holder.abilityRow.visibility = View.VISIBLE
            holder.ability.text = stripParentheses(pokemon.ability)
            // The link uses the full saved name including any parenthetical, while the label shows
            // the stripped form.
            setWikiLink(holder.ability, pokemon.ability)
        } else {
            holder.abilityRow.visibility = View.GONE
        }

        // Item — hide row if empty; shown without the parenthetical suffix, linked to the full saved name
        if (pokemon.item.isNotEmpty()) {
            holder.itemRow.visibility = View.VISIBLE
            holder.item.text = stripParentheses(pokemon.item)
            setWikiLink(holder.item, pokemon.item)
        } else {
            holder.itemRow.visibility = View.GONE
        }

        // Moves — once the data is loaded, a move with no local type entry opens search
        // instead of the wiki directly.
        fun bindMoveLink(textView: TextView, moveName: String) {
            if (moveName.isNotEmpty()) {
                textView.text = moveName
                textView.visibility = View.VISIBLE
                // True when the repository is not loaded yet, or when it knows the move's type;
                // only a loaded repository with no type entry sends the move to search.
                val hasWikiPage = !PrireDexDataRepository.isLoaded ||
                        PrireDexDataRepository.getMoveType(moveName) != null
                if (hasWikiPage) {
                    // The label shows the stored move name, but the wiki page is its
                    // translateEnToEs result.
                    setWikiLink(textView, PrireDexDataRepository.translateEnToEs(moveName))
                } else {
                    textView.setOnClickListener {
                        val intent = Intent(context, SearchActivity::class.java).apply {
                            // The untranslated move name is passed as the search query.
                            putExtra(SearchManager.QUERY, moveName)
                        }
                        context.startActivity(intent)
                    }
                }
            } else {
                textView.visibility = View.GONE
                // Clearing the listener keeps a hidden move slot from opening a move from an
                // earlier binding.
                textView.setOnClickListener(null)
            }
        }
        bindMoveLink(holder.move1, pokemon.move1)
        bindMoveLink(holder.move2, pokemon.move2)
        bindMoveLink(holder.move3, pokemon.move3)
        bindMoveLink(holder.move4, pokemon.move4)

        // Edit / Delete
        holder.editBtn.setOnClickListener { onEdit(position) }
        // Both buttons capture the position this holder was bound at, and the callbacks receive
        // that value.
        holder.deleteBtn.setOnClickListener { onDelete(position) }
    }

    /**
     * The count is read from the list on each call, so it reflects the list's current size.
     */
    override fun getItemCount() = pokemonList.size
}
