/*
 * Keeps the user's teams in one in-memory list that mirrors a JSON array stored under "Teams" in
 * the "mypref" SharedPreferences file. onCreate initialises the AI config and the data repository
 * and asks it to load. A loading overlay then follows the repository's loading-state Flow until it
 * reports success, and only then are the teams read from preferences and shown. Every change
 * (create, rename, delete, file or QR import, generation) edits the list, writes the whole list
 * back with saveTeams, sends the matching adapter notification and refreshes the empty state. File
 * export and import run through activity-result launchers held as fields, so the export target's
 * index is kept in a field between launch and callback.
 */
package net.priredex.www.priredex.features.teambuilder

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.Toolbar
import androidx.core.content.edit
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import kotlinx.coroutines.launch

import net.priredex.www.priredex.R
import net.priredex.www.priredex.core.BaseActivity
import net.priredex.www.priredex.features.teambuilder.ai.AIConfig
import net.priredex.www.priredex.features.teambuilder.ai.UnlockManager
import net.priredex.www.priredex.features.teambuilder.data.Team
import net.priredex.www.priredex.features.teambuilder.generator.TeamGeneratorBottomSheet
import net.priredex.www.priredex.features.teambuilder.qr.QrExportBottomSheet
import net.priredex.www.priredex.features.teambuilder.qr.QrPayload
import net.priredex.www.priredex.features.teambuilder.qr.QrScannerActivity

/**
 * Lista de equipos de Pokémon del usuario. Desde aquí se crean, renombran,
 * eliminan, importan y exportan equipos, y se abre el generador de equipos.
 *
 * Tiene dos fases de pantalla: un overlay de carga mientras [PrireDexDataRepository]
 * carga los datos, y luego el contenido real (lista de equipos o estado vacío con
 * su FAB). Los equipos se guardan como un único JSON bajo la clave "Teams" en
 * SharedPreferences.
 */
/** The characters that a team's name loses in the names of the files made from it. */
internal val UNSAFE_FILE_NAME_CHARS = Regex("[^a-zA-Z0-9áéíóúñÁÉÍÓÚÑ _-]")

class TeamBuilderActivity : BaseActivity() {

    // Declared as a val and only changed in place (add, addAll, removeAt, clear), so the list
    // handed to TeamAdapter in onCreate stays the same object; each change must be followed by a
    // notify call for the adapter to show it.
    private val teams = mutableListOf<Team>()
    private lateinit var adapter: TeamAdapter
    private lateinit var teamList: RecyclerView
    private lateinit var emptyState: View
    private lateinit var fab: FloatingActionButton

    private lateinit var loadingOverlay: View
    private lateinit var loadingTitle: TextView
    private lateinit var loadingProgressBar: LinearProgressIndicator
    private lateinit var loadingProgressText: TextView
    private lateinit var loadingTaskText: TextView
    private lateinit var rateLimitWarning: LinearLayout
    private lateinit var loadingErrorText: TextView
    private lateinit var btnRetry: MaterialButton

    // Índice del equipo a exportar, para usarlo luego en el callback del launcher de exportación.
    private var exportTeamIndex = -1

    // Only a RESULT_OK result carrying a non-null "qr_value" string extra reaches
    // importTeamFromQr; a cancelled scan or a missing extra is ignored without any message.
    private val qrScannerLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == RESULT_OK) {
            val rawValue = result.data?.getStringExtra("qr_value")
            if (rawValue != null) importTeamFromQr(rawValue)
        }
    }

    // The index is checked against teams.indices, so the initial -1 or an index that no longer
    // exists writes nothing. The team is wrapped in a one-element list so the file has the same
    // JSON-array shape that importFileLauncher parses and saveTeams stores.
    private val exportFileLauncher = registerForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
        if (uri != null && exportTeamIndex in teams.indices) {
            try {
                val json = Gson().toJson(listOf(teams[exportTeamIndex]))
                contentResolver.openOutputStream(uri)?.bufferedWriter()?.use { it.write(json) }
                Toast.makeText(this, R.string.exportar_exito, Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                Toast.makeText(this, R.string.exportar_error, Toast.LENGTH_SHORT).show()
            }
        }
    }

    // Reads the whole document as text. A read exception shows importar_error, and a null stream
    // returns with no message. The text must be a JSON array of teams, which are appended after
    // the existing ones without renaming. For example, 3 existing teams plus a file of 2 gives
    // notifyItemRangeInserted(3, 2) and a toast with the count 2.
    private val importFileLauncher = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) {
            val json = try {
                contentResolver.openInputStream(uri)?.bufferedReader()?.use { it.readText() }
            } catch (e: Exception) {
                Toast.makeText(this, R.string.importar_error, Toast.LENGTH_SHORT).show()
                return@registerForActivityResult
            }
            if (json == null) return@registerForActivityResult
            try {
                // The TypeToken carries the generic List<Team> type, so Gson builds Team objects
                // rather than generic maps; an empty or null result falls through to the error
                // toast below.
                val importedTeams = Gson().fromJson<List<Team>>(json, object : TypeToken<List<Team>>() {}.type)
                if (!importedTeams.isNullOrEmpty()) {
                    val previousSize = teams.size
                    teams.addAll(importedTeams)
                    saveTeams()
                    adapter.notifyItemRangeInserted(previousSize, importedTeams.size)
                    updateEmptyState()
                    Toast.makeText(this, getString(R.string.importar_exito, importedTeams.size), Toast.LENGTH_SHORT).show()
                    return@registerForActivityResult
                }
                Toast.makeText(this, R.string.importar_error, Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                Toast.makeText(this, R.string.importar_error, Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.teambuilder_activity)

        // Both singletons are initialised before loadAllData is requested. The load is requested
        // on every creation, and the isLoaded check further down only decides whether to show the
        // overlay and observe progress.
        AIConfig.init(this)
        PrireDexDataRepository.init(this)
        PrireDexDataRepository.loadAllData()

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        findViewById<TextView>(R.id.textTitle).text = getString(R.string.teambuilder)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
        }

        teamList = findViewById(R.id.teamList)
        emptyState = findViewById(R.id.emptyState)
        fab = findViewById(R.id.fabAddTeam)
        loadingOverlay = findViewById(R.id.loadingOverlay)
        loadingTitle = findViewById(R.id.loadingTitle)
        loadingProgressBar = findViewById(R.id.loadingProgressBar)
        loadingProgressText = findViewById(R.id.loadingProgressText)
        loadingTaskText = findViewById(R.id.loadingTaskText)
        rateLimitWarning = findViewById(R.id.rateLimitWarning)
        loadingErrorText = findViewById(R.id.loadingErrorText)
        btnRetry = findViewById(R.id.btnRetry)

        teamList.layoutManager = LinearLayoutManager(this)

        // Every callback works with a position in teams; the detail screen is given the index as
        // the "teamIndex" extra, not the team itself.
        adapter = TeamAdapter(
            teams,
            onClick = { position ->
                val intent = Intent(this, TeamDetailActivity::class.java)
                intent.putExtra("teamIndex", position)
                startActivity(intent)
            },
            onRename = { position -> showRenameDialog(position) },
            onDelete = { position -> showDeleteDialog(position) },
            onExport = { position -> exportTeam(position) },
            onQrExport = { position -> showQrExport(position) }
        )
        teamList.adapter = adapter

        // resetForRetry runs before a new loadAllData. showLoading brings back the progress views
        // that the error state hid, and startLoad launches a new collector on the loading Flow.
        btnRetry.setOnClickListener {
            PrireDexDataRepository.resetForRetry()
            PrireDexDataRepository.loadAllData()
            showLoading()
            startLoad()
        }

        fab.setOnClickListener { showNewTeamDialog() }

        // When data is already loaded, the teams are not read here; onResume, which follows
        // onCreate, calls loadTeams and fills the list.
        if (PrireDexDataRepository.isLoaded) {
            showContent()
        } else {
            showLoading()
            startLoad()
        }

        analytics.logEvent("teambuilder_opened", null)
    }

    // Re-reads the stored list on every resume, so the screen shows whatever is stored under
    // "Teams" at that moment. Before the repository has loaded, this is skipped and
    // renderLoadingState does the first read.
    override fun onResume() {
        super.onResume()
        if (PrireDexDataRepository.isLoaded) {
            loadTeams()
            adapter.notifyDataSetChanged()
            updateEmptyState()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_team_builder, menu)
        // El inspector de caché solo es visible con límites ilimitados.
        menu.findItem(R.id.action_cache_inspector)?.isVisible = UnlockManager.isUnlimited(this)
        // QR solo si el dispositivo tiene cualquier módulo de cámara.
        val hasCamera = packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)
        menu.findItem(R.id.action_import_qr)?.isVisible = hasCamera
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_generate -> {
                showGeneratorBottomSheet()
                true
            }
            R.id.action_import -> {
                importFileLauncher.launch(arrayOf("application/json", "*/*"))
                true
            }
            R.id.action_import_qr -> {
                qrScannerLauncher.launch(Intent(this, QrScannerActivity::class.java))
                true
            }
            R.id.action_cache_inspector -> {
                startActivity(Intent(this, CacheInspectorActivity::class.java))
                true
            }
            R.id.action_refresh_data -> {
                // Vaciamos la caché y recargamos los datos
                PrireDexDataRepository.clearCache()
                PrireDexDataRepository.loadAllData()
                showLoading()
                startLoad()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressedDispatcher.onBackPressed()
        return true
    }

    private fun startLoad() {
        // Observa el Flow del repositorio mientras la activity está en STARTED (repeatOnLifecycle para y reanuda la recolección).
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                PrireDexDataRepository.loadingState.collect { state ->
                    renderLoadingState(state)
                }
            }
        }
    }

    // Success needs isFinished and no error. Any state with isError shows the error view whether
    // or not it is finished, and every other state is treated as progress.
    private fun renderLoadingState(state: LoadingState) {
        when {
            state.isFinished && !state.isError -> {
                loadTeams()
                adapter.notifyDataSetChanged()
                updateEmptyState()
                showContent()
            }
            state.isError -> {
                // Estado de error: ocultamos la barra de progreso y mostramos el mensaje con el
                // botón de reintentar.
                loadingProgressBar.visibility = View.GONE
                loadingProgressText.visibility = View.GONE
                loadingTaskText.visibility = View.GONE
                rateLimitWarning.visibility = View.GONE
                loadingTitle.text = "No se pudo cargar"
                loadingErrorText.text = state.errorMessage
                loadingErrorText.visibility = View.VISIBLE
                btnRetry.visibility = View.VISIBLE
            }
            else -> {
                // Estado de progreso: setProgressCompat anima el cambio de la barra
                val pct = (state.progress * 100).toInt()
                loadingProgressBar.setProgressCompat(pct, true)
                loadingProgressText.text = "$pct%"
                loadingTaskText.text = state.currentTask
                rateLimitWarning.visibility = if (state.isRateLimited) View.VISIBLE else View.GONE
            }
        }
    }

    /** Oculta la pantalla de carga y muestra el contenido principal. */
    private fun showContent() {
        loadingOverlay.visibility = View.GONE
        teamList.visibility = View.VISIBLE
        fab.visibility = View.VISIBLE
        // The list was just made visible, but updateEmptyState hides it again and shows the empty
        // view when there are no teams.
        updateEmptyState()
    }

    /** Muestra la pantalla de carga y oculta el resto de la interfaz. */
    private fun showLoading() {
        loadingOverlay.visibility = View.VISIBLE
        loadingProgressBar.visibility = View.VISIBLE
        loadingProgressText.visibility = View.VISIBLE
        loadingTaskText.visibility = View.VISIBLE
        loadingErrorText.visibility = View.GONE
        btnRetry.visibility = View.GONE
        rateLimitWarning.visibility = View.GONE
        loadingTitle.text = "Cargando datos..."
        teamList.visibility = View.GONE
        emptyState.visibility = View.GONE
        fab.visibility = View.GONE
    }

    private fun showGeneratorBottomSheet() {
        analytics.logEvent("ai_generator_opened", null)
        val sheet = TeamGeneratorBottomSheet.newInstance(teams.size)
        sheet.onTeamGenerated = { team, partial ->
            team.isAutoGenerated = true
            teams.add(team)
            saveTeams()
            adapter.notifyItemInserted(teams.size - 1)
            updateEmptyState()
            teamList.scrollToPosition(teams.size - 1)
            // Root view for Snackbar
            val rootView = findViewById<View>(android.R.id.content)
            if (partial) {
                // A partial result gets a long Snackbar that shows how many Pokémon the team
                // actually got; a full result gets a short one.
                Snackbar.make(rootView, getString(R.string.gen_exito_parcial, team.pokemon.size), Snackbar.LENGTH_LONG).show()
            } else {
                Snackbar.make(rootView, getString(R.string.gen_exito), Snackbar.LENGTH_SHORT).show()
            }
        }
        sheet.show(supportFragmentManager, TeamGeneratorBottomSheet.TAG)
    }

    private fun showNewTeamDialog() {
        val input = EditText(this).apply {
            hint = getString(R.string.nombre_del_equipo)
            setPadding(48, 32, 48, 16)
        }
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.nuevo_equipo)
            .setView(input)
            .setPositiveButton(R.string.crear) { _, _ ->
                val name = input.text.toString().trim()
                // A name that is empty after trimming closes the dialog without creating anything;
                // a new Team is always appended at the end.
                if (name.isNotEmpty()) {
                    teams.add(Team(name))
                    saveTeams()
                    adapter.notifyItemInserted(teams.size - 1)
                    updateEmptyState()
                    analytics.logEvent("team_created", null)
                }
            }
            .setNegativeButton(R.string.cancelar, null)
            .show()
    }

    // The field is prefilled with the current name. The position is captured when the dialog
    // opens, and a blank name leaves the team unchanged.
    private fun showRenameDialog(position: Int) {
        val input = EditText(this).apply {
            setText(teams[position].name)
            setPadding(48, 32, 48, 16)
        }
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.renombrar)
            .setView(input)
            .setPositiveButton(R.string.guardar) { _, _ ->
                val name = input.text.toString().trim()
                if (name.isNotEmpty()) {
                    teams[position].name = name
                    saveTeams()
                    adapter.notifyItemChanged(position)
                }
            }
            .setNegativeButton(R.string.cancelar, null)
            .show()
    }

    private fun showDeleteDialog(position: Int) {
        MaterialAlertDialogBuilder(this)
            .setMessage(R.string.eliminar_equipo)
            .setPositiveButton(R.string.eliminar) { _, _ ->
                teams.removeAt(position)
                saveTeams()
                adapter.notifyItemRemoved(position)
                // After removeAt, every row past position has moved up one, so the tail is
                // rebound. For example, 5 teams and deleting index 1 leaves 4, and rows 1 through
                // 3 are refreshed (4 - 1 = 3 items).
                adapter.notifyItemRangeChanged(position, teams.size - position)
                updateEmptyState()
            }
            .setNegativeButton(R.string.cancelar, null)
            .show()
    }

    private fun exportTeam(position: Int) {
        // The index is stored before launching because exportFileLauncher's callback only receives
        // the chosen URI.
        exportTeamIndex = position
        // Suggests a file name built from the team name. For example, "Equipo #1!" loses "#" and
        // "!" and becomes "Equipo 1.json".
        val safeName = teams[position].name.replace(UNSAFE_FILE_NAME_CHARS, "")
        exportFileLauncher.launch("$safeName.json")
    }

    private fun showQrExport(position: Int) {
        val team = teams[position]
        // The Team object itself goes to the QR sheet, which builds the payload from it.
        QrExportBottomSheet.newInstance(team).show(supportFragmentManager, QrExportBottomSheet.TAG)
    }

    /** Decodifica un valor escaneado del QR, valida el [Team] resultante, lo deduplica
     *  por nombre y lo añade a la lista. */
    private fun importTeamFromQr(rawValue: String) {
        // A payload that QrPayload cannot decode and JSON that Gson cannot turn into a usable Team
        // produce two different messages: qr_error_invalido and qr_error_formato.
        val json = try {
            QrPayload.decode(rawValue)
        } catch (e: Exception) {
            Toast.makeText(this, R.string.qr_error_invalido, Toast.LENGTH_LONG).show()
            return
        }
        val importedTeam = try {
            Gson().fromJson(json, Team::class.java)
        } catch (e: Exception) {
            null
        }
        // Gson puede parsear un JSON arbitrario con éxito dejando los campos no nulos de Kotlin
        // a null (los campos ausentes se quedan null, no lanzan), así que validamos que el
        // resultado sea de verdad un Team importable y no simplemente un objeto parseado.
        if (importedTeam == null || importedTeam.name.isNullOrBlank()) {
            Toast.makeText(this, R.string.qr_error_formato, Toast.LENGTH_LONG).show()
            return
        }
        // Deduplicación por nombre antes de añadir.
        val existingNames = teams.map { it.name }.toSet()
        if (importedTeam.name in existingNames) {
            var counter = 2
            while ("${importedTeam.name} ($counter)" in existingNames) counter++
            importedTeam.name = "${importedTeam.name} ($counter)"
        }
        teams.add(importedTeam)
        saveTeams()
        adapter.notifyItemInserted(teams.size - 1)
        updateEmptyState()
        teamList.scrollToPosition(teams.size - 1)
        Toast.makeText(this, R.string.qr_importado, Toast.LENGTH_SHORT).show()
    }

    // Switches only between the list and the empty view; the FAB's visibility is set by
    // showContent and showLoading.
    private fun updateEmptyState() {
        if (teams.isEmpty()) {
            emptyState.visibility = View.VISIBLE
            teamList.visibility = View.GONE
        } else {
            emptyState.visibility = View.GONE
            teamList.visibility = View.VISIBLE
        }
    }

    // Replaces the list contents in place. A missing "Teams" key leaves the list empty, and
    // because any row may differ afterwards, callers follow this with notifyDataSetChanged.
    private fun loadTeams() {
        val prefs = getSharedPreferences("mypref", Context.MODE_PRIVATE)
        val json = prefs.getString("Teams", null)
        teams.clear()
        if (json != null) {
            val type = object : TypeToken<List<Team>>() {}.type
            val loaded: List<Team> = Gson().fromJson(json, type)
            teams.addAll(loaded)
        }
    }

    // Writes the whole list as one JSON array on every change. The core-ktx edit block applies
    // asynchronously by default, and loadTeams reads the same file and key.
    private fun saveTeams() {
        val prefs = getSharedPreferences("mypref", Context.MODE_PRIVATE)
        prefs.edit { putString("Teams", Gson().toJson(teams)) }
    }
}
