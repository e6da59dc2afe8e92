package net.priredex.www.priredex.features.teambuilder

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback

import com.android.volley.toolbox.JsonObjectRequest
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.net.URLEncoder

import net.priredex.www.priredex.R
import net.priredex.www.priredex.core.BaseActivity
import net.priredex.www.priredex.core.VolleyS
import net.priredex.www.priredex.features.teambuilder.data.Move
import net.priredex.www.priredex.features.teambuilder.data.MoveCategory
import net.priredex.www.priredex.features.teambuilder.data.Team
import net.priredex.www.priredex.features.teambuilder.data.TeamPokemon
import net.priredex.www.priredex.features.teambuilder.data.Type

class PokemonFormActivity : BaseActivity() {

    private lateinit var inputName: AutoCompleteTextView
    private lateinit var inputGenderGroup: RadioGroup
    private lateinit var inputLevel: TextInputEditText
    private lateinit var inputType1: AutoCompleteTextView
    private lateinit var inputType2: AutoCompleteTextView
    private lateinit var inputAbility: AutoCompleteTextView
    private lateinit var inputItem: AutoCompleteTextView
    private lateinit var inputMove1: AutoCompleteTextView
    private lateinit var inputMove2: AutoCompleteTextView
    private lateinit var inputMove3: AutoCompleteTextView
    private lateinit var inputMove4: AutoCompleteTextView
    private lateinit var formScrollView: ScrollView

    private var isFormDirty = false

    // Índice del pokémon a editar (-1 = crear nuevo)
    private var teamIndex: Int = -1
    private var pokemonIndex: Int = -1

    private var teams: MutableList<Team> = ArrayList()

    // URL de imagen obtenida automáticamente de PrireDex al seleccionar un Pokémon.
    // No se muestra en el formulario pero se guarda junto con el TeamPokemon.
    private var currentImageUrl: String = ""

    // Mapeo campo → valor seleccionado del dropdown.
    // Si el texto del campo coincide con el valor seleccionado, la selección es válida.
    // Si difiere (autocorrección, borrado manual), la selección se descarta.
    private val validSelections = LinkedHashMap<AutoCompleteTextView, String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.teambuilder_activity_pokemon_form)

        // Leer índices pasados por Extras
        teamIndex = intent.getIntExtra("teamIndex", -1)
        pokemonIndex = intent.getIntExtra("pokemonIndex", -1)

        setSupportActionBar(findViewById(R.id.toolbar))

        val textTitle = findViewById<TextView>(R.id.textTitle)
        val title = if (pokemonIndex == -1) getString(R.string.anadir_pokemon) else getString(R.string.editar_pokemon)
        textTitle.text = title

        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
        }

        // Initialize Views
        inputName = findViewById(R.id.inputName)
        inputGenderGroup = findViewById(R.id.inputGenderGroup)
        inputLevel = findViewById(R.id.inputLevel)
        inputType1 = findViewById(R.id.inputType1)
        inputType2 = findViewById(R.id.inputType2)
        inputAbility = findViewById(R.id.inputAbility)
        inputItem = findViewById(R.id.inputItem)
        inputMove1 = findViewById(R.id.inputMove1)
        inputMove2 = findViewById(R.id.inputMove2)
        inputMove3 = findViewById(R.id.inputMove3)
        inputMove4 = findViewById(R.id.inputMove4)
        formScrollView = findViewById(R.id.formScrollView)

        // Setup auto-complete adapters
        val pokemonAdapter = WikiAutoCompleteAdapter(this, listPage = "Lista de Pokémon por nombre")
        setupAutoComplete(inputName, pokemonAdapter) { selected ->
            fetchPokemonImage(selected)
            fetchPokemonTypes(selected)
        }

        val itemAdapter = WikiAutoCompleteAdapter(this, listPage = "Lista de objetos")
        setupAutoComplete(inputItem, itemAdapter)

        // Mark form as dirty on active input
        inputLevel.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                isFormDirty = true
            }
            override fun afterTextChanged(s: Editable?) {}
        })

        inputGenderGroup.setOnCheckedChangeListener { _, _ ->
            isFormDirty = true
        }

        // Cargar datos existentes si es edición
        loadTeams()
        // Both indices are bounds-checked against the stored teams. An out-of-range index leaves
        // the form empty, as when creating a new entry.
        if (pokemonIndex >= 0 && teamIndex >= 0 && teamIndex < teams.size) {
            val team = teams[teamIndex]
            if (pokemonIndex < team.pokemon.size) {
                val pokemon = team.pokemon[pokemonIndex]
                setValidText(inputName, pokemon.name)

                when (pokemon.gender) {
                    getString(R.string.macho) -> inputGenderGroup.check(R.id.genderMale)
                    getString(R.string.hembra) -> inputGenderGroup.check(R.id.genderFemale)
                    else -> inputGenderGroup.check(R.id.genderNone)
                }

                inputLevel.setText(pokemon.level.toString())
                setValidText(inputType1, pokemon.type1)
                setValidText(inputType2, pokemon.type2)
                setValidText(inputAbility, pokemon.ability)
                setValidText(inputItem, pokemon.item)
                setValidText(inputMove1, pokemon.move1)
                setValidText(inputMove2, pokemon.move2)
                setValidText(inputMove3, pokemon.move3)
                setValidText(inputMove4, pokemon.move4)

                // Cargar URL de imagen guardada
                currentImageUrl = pokemon.imageUrl
            }
        }

        // Reset dirty flag after populating the fields so it doesn't trigger
        // a "Discard Changes?" warning unless the user actually modifies something
        isFormDirty = false

        // Ask for confirmation before leaving with unsaved changes
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (isFormDirty) {
                    showExitConfirmationDialog()
                } else {
                    finish()
                }
            }
        })

        // Tipos, habilidad y movimientos usan listas locales completas
        setupLocalAdapters()
    }

    private fun setupLocalAdapters() {
        // Type 1 y Type 2: lista completa de Type
        val typeAdapter1 = LocalAutoCompleteAdapter(this, dataProvider = { PrireDexDataRepository.getTypes() })
        setupAutoComplete(inputType1, typeAdapter1)

        // Type 2 gets a separate adapter instance from type 1 for the same reason as the moves.
        val typeAdapter2 = LocalAutoCompleteAdapter(this, dataProvider = { PrireDexDataRepository.getTypes() })
        setupAutoComplete(inputType2, typeAdapter2)

        // Ability: lista completa
        val abilityAdapter = LocalAutoCompleteAdapter(
            this,
            dataProvider = { PrireDexDataRepository.getAbilities() },
            aliasProvider = { PrireDexDataRepository.getAbilityLatamAliases() + PrireDexDataRepository.getAbilityEnglishAliases() }
        )
        setupAutoComplete(inputAbility, abilityAdapter)

        // Moves: lista completa
        val moveAdapter = {
            LocalAutoCompleteAdapter(
                this,
                dataProvider = { PrireDexDataRepository.getAllMoves() },
                aliasProvider = { PrireDexDataRepository.getMoveLatamAliases() + PrireDexDataRepository.getMoveEnglishAliases() }
            )
        }

        setupAutoComplete(inputMove1, moveAdapter()) { selected ->
            fetchMoveData(selected)
        }

        setupAutoComplete(inputMove2, moveAdapter()) { selected ->
            fetchMoveData(selected)
        }

        setupAutoComplete(inputMove3, moveAdapter()) { selected ->
            fetchMoveData(selected)
        }

        setupAutoComplete(inputMove4, moveAdapter()) { selected ->
            fetchMoveData(selected)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_pokemon_form, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_save -> {
                savePokemon()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        // Up navigation goes through the back dispatcher, so it shows the same unsaved-changes
        // confirmation as the back button.
        onBackPressedDispatcher.onBackPressed()
        return true
    }

    private fun showExitConfirmationDialog() {
        MaterialAlertDialogBuilder(this)
            .setTitle("Descartar cambios")
            .setMessage("¿Quieres salir sin guardar? Se perderán los cambios.")
            .setNegativeButton("Cancelar", null)
            .setPositiveButton("Salir") { _, _ -> finish() }
            .show()
    }

    private fun fetchMoveData(moveName: String) {
        val prefs = getSharedPreferences("mypref", MODE_PRIVATE)
        // regionSelection is read from the same "mypref" file as the teams and defaults to 0 when
        // unset. It selects which naming the repository lookups use.
        val regionSelection = prefs.getInt("regionSelection", 0)
        val typeSpanish = PrireDexDataRepository.getMoveType(moveName, regionSelection)
        val categorySpanish = PrireDexDataRepository.getMoveCategory(moveName, regionSelection)

        val typeEnum = typeSpanish?.let { Type.fromSpanish(it) }
        val catEnum = categorySpanish?.let { MoveCategory.fromSpanish(it) }

        val move = Move(moveName, typeEnum, catEnum)

        // When the type is missing, the method returns here, so the category check and its message
        // are skipped.
        if (move.type == null) {
            Toast.makeText(this, "No se pudo obtener el tipo de \"$moveName\"", Toast.LENGTH_SHORT).show()
            return
        }

        if (move.category == null) {
            Toast.makeText(this, "No se pudo obtener la categoría de \"$moveName\"", Toast.LENGTH_SHORT).show()
        }
    }

    // Obtiene la miniatura de la página del Pokémon y la guarda como imagen del TeamPokemon.
    private fun fetchPokemonImage(pageName: String) {
        // URLEncoder applies form encoding, so spaces in the page name become "+", which the query
        // string accepts.
        val apiUrl = "https://www.priredex.net/api.php?action=query&titles=" + URLEncoder.encode(pageName, "UTF-8") +
            "&prop=pageimages&pithumbsize=200&format=json"

        // The previous species' image is dropped first, so a failed request or a page without a
        // thumbnail leaves the new species with no image.
        currentImageUrl = ""
        val request = JsonObjectRequest(apiUrl, null,
            { response ->
                val pages = response.optJSONObject("query")?.optJSONObject("pages")
                if (pages != null) {
                    // The response holds one entry per requested title under "pages". Only the
                    // first key is read. A missing thumbnail or empty source leaves
                    // currentImageUrl empty.
                    val source = pages.optJSONObject(pages.keys().next())
                        ?.optJSONObject("thumbnail")?.optString("source", "") ?: ""
                    if (source.isNotEmpty()) {
                        currentImageUrl = source
                    }
                }
            },
            { }
        )
        VolleyS.getInstance(this)?.requestQueue?.add(request)
    }

    // Lee tipo1 y tipo2 del wikitext de la primera sección de la página del Pokémon.
    private fun fetchPokemonTypes(pageName: String) {
        val apiUrl = "https://www.priredex.net/api.php?action=parse&page=" + URLEncoder.encode(pageName, "UTF-8") +
            "&prop=wikitext&section=0&format=json"

        val request = JsonObjectRequest(apiUrl, null,
            { response ->
                val wikitext = response.optJSONObject("parse")?.optJSONObject("wikitext")
                    ?.optString("*", "") ?: ""
                // "." does not match line breaks, so each capture takes the rest of that template
                // line, later trimmed. A missing parameter yields "", which clears the field
                // without recording a selection.
                val type1Regex = Regex("""\|\s*tipo1\s*=\s*(.+)""")
                val type2Regex = Regex("""\|\s*tipo2\s*=\s*(.+)""")
                val type1 = type1Regex.find(wikitext)?.groupValues?.get(1)?.trim() ?: ""
                val type2 = type2Regex.find(wikitext)?.groupValues?.get(1)?.trim() ?: ""
                // These calls go through setValidText, so the types filled from the wiki count as
                // valid selections, just like dropdown picks.
                setValidText(inputType1, type1)
                setValidText(inputType2, type2)
            },
            // A failed request clears both types, so the previous species' types are not saved.
            {
                setValidText(inputType1, "")
                setValidText(inputType2, "")
            }
        )
        VolleyS.getInstance(this)?.requestQueue?.add(request)
    }

    private fun savePokemon() {
        val name = getValidText(inputName)
        if (name.isEmpty()) {
            inputName.error = getString(R.string.nombre_requerido)
            return
        }

        val checked = inputGenderGroup.checkedRadioButtonId
        // -1 means no radio button is checked. The gender is stored as the button's visible label,
        // and on load it is matched back against R.string.macho and R.string.hembra. Any other
        // stored value selects genderNone.
        val gender = if (checked != -1) {
            findViewById<RadioButton>(checked).text.toString()
        } else {
            getString(R.string.sin_sexo)
        }

        val levelStr = inputLevel.text.toString()
        // Any non-numeric or empty input becomes 100, and numbers are clamped. For example, "150"
        // becomes 100, "0" becomes 1 and "abc" becomes 100.
        val levelInt = levelStr.toIntOrNull()?.coerceIn(1, 100) ?: 100

        val t1 = getValidText(inputType1)
        val t2 = getValidText(inputType2)
        val m1 = getValidText(inputMove1)
        val m2 = getValidText(inputMove2)
        val m3 = getValidText(inputMove3)
        val m4 = getValidText(inputMove4)
        val ability = getValidText(inputAbility)
        val item = getValidText(inputItem)

        val pokemon = TeamPokemon(
            name, gender, levelInt, t1, t2, m1, m2, m3, m4, ability, item, currentImageUrl
        )

        // Guardar o actualizar según sea creación o edición
        loadTeams()
        // With a teamIndex outside the stored list, nothing is written, but the activity still
        // finishes.
        if (teamIndex >= 0 && teamIndex < teams.size) {
            val team = teams[teamIndex]
            // A pokemonIndex of -1, or one past the end of the list, appends instead of replacing.
            if (pokemonIndex >= 0 && pokemonIndex < team.pokemon.size) {
                // Edición: reemplazar en la posición existente
                team.pokemon[pokemonIndex] = pokemon
            } else {
                // Creación: agregar al equipo
                team.pokemon.add(pokemon)
            }
            saveTeams()
        }

        finish()
    }

    /**
     * Configura un AutoCompleteTextView con un adapter.
     * Registra la selección del dropdown en [validSelections].
     * Si el usuario edita el texto después de seleccionar, la selección se invalida.
     * Opcionalmente ejecuta [onSelected] cuando el usuario selecciona una opción.
     */
    private fun setupAutoComplete(
        field: AutoCompleteTextView,
        adapter: ArrayAdapter<String>,
        onSelected: ((String) -> Unit)? = null
    ) {
        field.setAdapter(adapter)
        field.setOnItemClickListener { _, _, position, _ ->
            val selected = field.adapter.getItem(position) as String
            validSelections[field] = selected
            isFormDirty = true
            onSelected?.invoke(selected)
        }
        field.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                isFormDirty = true
            }
            override fun afterTextChanged(s: Editable?) {
                // Si el texto cambia con respecto a la selección guardada, invalidar
                val saved = validSelections[field]
                // An entry is dropped only when the text differs from it. Retyping the exact same
                // string keeps the selection valid; any other edit, including autocorrection,
                // clears it.
                if (saved != null && saved != s?.toString()) {
                    validSelections.remove(field)
                }
            }
        })
    }

    /**
     * Establece texto manualmente en un AutoCompleteTextView
     * y registra el valor como selección válida.
     */
    private fun setValidText(field: AutoCompleteTextView, value: String) {
        // The text is set before the value is recorded. Any watcher that runs during setText
        // compares against the old entry and may drop it. The new value is then recorded, so the
        // field ends up valid. An empty value records nothing, so the field reads as empty in
        // getValidText.
        field.setText(value)
        if (value.isNotEmpty()) {
            validSelections[field] = value
        }
    }

    /**
     * Devuelve el texto de un campo si fue seleccionado desde el dropdown,
     * o vacío si el texto fue editado después (incluyendo autocorrección).
     */
    private fun getValidText(field: AutoCompleteTextView): String {
        // Validity depends only on the field having an entry, but the value returned is the
        // field's current text, trimmed. Text and entry match, because the watcher removes the
        // entry whenever they differ.
        return if (validSelections.containsKey(field)) {
            field.text.toString().trim()
        } else {
            ""
        }
    }

    private fun loadTeams() {
        val prefs = getSharedPreferences("mypref", MODE_PRIVATE)
        val json = prefs.getString("Teams", null)
        // The list is cleared before refilling, so a missing "Teams" key leaves it empty rather
        // than stale.
        teams.clear()
        if (json != null) {
            // A TypeToken is needed so Gson builds a MutableList<Team>, keeping the generic type
            // that a plain class argument would lose.
            val type = object : TypeToken<MutableList<Team>>() {}.type
            teams.addAll(Gson().fromJson(json, type))
        }
    }

    private fun saveTeams() {
        val prefs = getSharedPreferences("mypref", MODE_PRIVATE)
        // apply() writes asynchronously. The in-memory list is already updated, and finish()
        // follows immediately.
        prefs.edit().putString("Teams", Gson().toJson(teams)).apply()
    }
}
