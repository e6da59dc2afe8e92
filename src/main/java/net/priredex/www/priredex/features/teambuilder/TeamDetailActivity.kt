/*
 * Shows and edits one saved team, chosen by the "teamIndex" extra. All teams are kept as one Gson
 * JSON list under "Teams" in the "mypref" preferences. onResume reloads that list each time, so
 * changes made by PokemonFormActivity appear on return. It then rebuilds the adapter and sets
 * which of the empty state, add button and evaluate button are visible. Deleting a member edits
 * the reloaded list, writes the whole list back and notifies the adapter.
 */
package net.priredex.www.priredex.features.teambuilder

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.edit
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import net.priredex.www.priredex.R
import net.priredex.www.priredex.core.BaseActivity
import net.priredex.www.priredex.features.teambuilder.data.Team

class TeamDetailActivity : BaseActivity() {

    private lateinit var adapter: TeamPokemonAdapter
    private lateinit var pokemonList: RecyclerView
    private lateinit var emptyState: View
    private lateinit var fab: FloatingActionButton
    private lateinit var btnEvaluate: MaterialButton
    private var teamIndex: Int = -1
    private val teams = mutableListOf<Team>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.teambuilder_activity_team_detail)

        // Gives -1 when the extra is missing, which makes onResume close the screen.
        teamIndex = intent.getIntExtra("teamIndex", -1)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
        }

        pokemonList = findViewById(R.id.pokemonList)
        emptyState = findViewById(R.id.emptyState)
        fab = findViewById(R.id.fabAddPokemon)
        btnEvaluate = findViewById(R.id.btnEvaluate)

        pokemonList.layoutManager = LinearLayoutManager(this)

        // Load Pokédex + move data if not loaded yet
        if (!PrireDexDataRepository.isLoaded) PrireDexDataRepository.loadAllData()

        fab.setOnClickListener {
            val intent = Intent(this, PokemonFormActivity::class.java)
            intent.putExtra("teamIndex", teamIndex)
            // Passes -1 in place of a member position, unlike onEdit, which passes the tapped
            // row's position.
            intent.putExtra("pokemonIndex", -1)
            startActivity(intent)
        }

        btnEvaluate.setOnClickListener {
            val intent = Intent(this, TeamEvaluationActivity::class.java)
            intent.putExtra("teamIndex", teamIndex)
            startActivity(intent)
        }
    }

    override fun onResume() {
        super.onResume()
        loadTeams()
        // Checked after every reload because the stored list may have changed. With 2 saved teams,
        // an index of 2 or -1 finishes the activity.
        if (teamIndex < 0 || teamIndex >= teams.size) { finish(); return }

        val team = teams[teamIndex]
        findViewById<TextView>(R.id.textTitle).text = team.name

        // Rebuilt on each resume because teams was just replaced with freshly parsed objects.
        adapter = TeamPokemonAdapter(this, team.pokemon,
            onEdit = { position ->
                val intent = Intent(this, PokemonFormActivity::class.java)
                intent.putExtra("teamIndex", teamIndex)
                intent.putExtra("pokemonIndex", position)
                startActivity(intent)
            },
            onDelete = { position -> showDeleteDialog(position) }
        )
        pokemonList.adapter = adapter
        updateUI(team)
    }

    override fun onSupportNavigateUp(): Boolean {
        // Sends the Up arrow through the back dispatcher so it acts the same as Back.
        onBackPressedDispatcher.onBackPressed()
        return true
    }

    private fun showDeleteDialog(position: Int) {
        MaterialAlertDialogBuilder(this)
            .setMessage(R.string.eliminar_pokemon)
            .setPositiveButton(R.string.eliminar) { _, _ ->
                teams[teamIndex].pokemon.removeAt(position)
                // Saves the full list, not just this team, because all teams share one JSON
                // string.
                saveTeams()
                // Removal is reported before the range change. With 5 members and position 1, 4
                // remain, so rows 1 to 3 are rebound and their position-based callbacks are
                // refreshed.
                adapter.notifyItemRemoved(position)
                // The count covers every row from position to the end of the list.
                adapter.notifyItemRangeChanged(position, teams[teamIndex].pokemon.size - position)
                // Drives the button rules. For example, going from 3 members to 2 hides the
                // evaluate button, and dropping below 6 shows the add button again.
                updateUI(teams[teamIndex])
            }
            .setNegativeButton(R.string.cancelar, null)
            .show()
    }

    private fun updateUI(team: Team) {
        val isEmpty = team.pokemon.isEmpty()
        emptyState.visibility = if (isEmpty) View.VISIBLE else View.GONE
        pokemonList.visibility = if (isEmpty) View.GONE else View.VISIBLE
        // FAB visible only when fewer than 6 Pokémon
        fab.visibility = if (team.pokemon.size >= 6) View.GONE else View.VISIBLE
        // Evaluation needs at least 3 members, so the button shows for 3 to 6.
        btnEvaluate.visibility = if (team.pokemon.size < 3) View.GONE else View.VISIBLE
    }

    private fun loadTeams() {
        val prefs = getSharedPreferences("mypref", Context.MODE_PRIVATE)
        val teamsString = prefs.getString("Teams", null)
        // Cleared first so a reload replaces the list instead of appending to it. If nothing is
        // stored under "Teams", the list stays empty.
        teams.clear()
        teamsString?.let {
            val type = object : TypeToken<List<Team>>() {}.type
            val loaded: List<Team> = Gson().fromJson(it, type)
            teams.addAll(loaded)
        }
    }

    private fun saveTeams() {
        val prefs = getSharedPreferences("mypref", Context.MODE_PRIVATE)
        prefs.edit { putString("Teams", Gson().toJson(teams)) }
    }
}
