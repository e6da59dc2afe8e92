/*
 * Shows a scored breakdown of one saved team and lets the user request an extra AI analysis of it.
 * onCreate reads the team list from shared preferences as Gson JSON and picks the entry at the
 * index passed in the intent. If the shared repository is already loaded, it evaluates at once;
 * otherwise it shows a loading overlay driven by the repository's loading state until loading
 * finishes. Each team goes through the validator first and then the evaluator, whose result is
 * rendered as text sections and kept for the AI request. Token status decides whether the AI
 * button is enabled, and a successful AI reply is cached so later taps reuse it.
 */
package net.priredex.www.priredex.features.teambuilder

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle

import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import kotlinx.coroutines.launch

import net.priredex.www.priredex.R
import net.priredex.www.priredex.core.BaseActivity
import net.priredex.www.priredex.features.teambuilder.data.Team
import net.priredex.www.priredex.features.teambuilder.data.Type
import net.priredex.www.priredex.features.teambuilder.evaluation.TeamEvaluation
import net.priredex.www.priredex.features.teambuilder.evaluation.TeamEvaluator
import net.priredex.www.priredex.features.teambuilder.evaluation.TeamValidator
import net.priredex.www.priredex.features.teambuilder.evaluation.ValidationResult

class TeamEvaluationActivity : BaseActivity() {

    private lateinit var evaluationScrollView: View

    private lateinit var scoreText: TextView
    private lateinit var scoreProgress: ProgressBar
    private lateinit var scoreCard: CardView
    private lateinit var warningsCard: CardView
    private lateinit var warningsText: TextView
    private lateinit var defensiveText: TextView
    private lateinit var offensiveText: TextView
    private lateinit var balanceText: TextView
    private lateinit var redundancyText: TextView
    private lateinit var btnAIAnalysis: MaterialButton
    private lateinit var aiProgress: ProgressBar
    private lateinit var aiResultText: TextView
    private lateinit var aiErrorText: TextView
    /**
     * HTML feedback from the last successful AI reply; once set, taps on the AI button render it
     * again instead of asking for confirmation or sending a new request.
     */
    private var cachedAIResult: String? = null

    /**
     * Set only by runEvaluation; stays null when validation blocks the team or loading has not
     * finished, and then the AI button click does nothing.
     */
    private var currentEvaluation: TeamEvaluation? = null

    // Loading UI
    private lateinit var loadingOverlay: View
    private lateinit var loadingProgressBar: LinearProgressIndicator
    private lateinit var loadingProgressText: TextView
    private lateinit var loadingTaskText: TextView
    private lateinit var rateLimitWarning: View
    private lateinit var loadingErrorText: TextView
    private lateinit var btnRetry: MaterialButton

    /**
     * Guards the loading observer so that a finished state delivered more than once runs
     * validation and evaluation a single time; the retry button clears it before reloading.
     */
    private var hasEvaluated = false

    private var teams = mutableListOf<Team>()
    /**
     * Position in the stored list taken from the intent; -1 when the extra is absent, which makes
     * onCreate close the screen.
     */
    private var teamIndex = -1
    /**
     * Assigned in onCreate before any observer starts, because renderLoadingState reads it when
     * loading finishes.
     */
    private lateinit var team: Team

    // === LIFECYCLE ===

    override fun onCreate(savedInstanceState: Bundle?) {
        // Order matters here: loadTeams fills the list the index is checked against, and team must
        // be assigned before either branch below, since both the direct evaluation and the loading
        // observer use it.
        super.onCreate(savedInstanceState)
        setContentView(R.layout.teambuilder_activity_evaluation)

        teamIndex = intent.getIntExtra("teamIndex", -1)

        setSupportActionBar(findViewById(R.id.toolbar))
        findViewById<TextView>(R.id.textTitle).text = getString(R.string.eval_titulo)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
        }

        bindViews()
        loadTeams()

        // Validar el índice del equipo antes de mostrar nada
        if (teamIndex < 0 || teamIndex >= teams.size) {
            // An index outside the list, for example 3 with only three teams stored, closes the
            // screen, and return keeps the lateinit team from being read unassigned.
            finish()
            return
        }
        team = teams[teamIndex]

        // When the repository already reports loaded, the overlay is hidden at once and the
        // observer is never started, so hasEvaluated stays false on this path.
        if (PrireDexDataRepository.isLoaded) {
            showContent()
            runValidationAndEvaluation(team)
        } else {
            startDataLoadObserver()
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressedDispatcher.onBackPressed()
        return true
    }

    // === SETUP ===

    private fun bindViews() {
        // Every lateinit view field is assigned here; reading any of them before this call would
        // throw.
        scoreText = findViewById(R.id.scoreText)
        scoreProgress = findViewById(R.id.scoreProgress)
        scoreCard = findViewById(R.id.scoreCard)
        warningsCard = findViewById(R.id.warningsCard)
        warningsText = findViewById(R.id.warningsText)
        defensiveText = findViewById(R.id.defensiveText)
        offensiveText = findViewById(R.id.offensiveText)
        balanceText = findViewById(R.id.balanceText)
        redundancyText = findViewById(R.id.redundancyText)
        btnAIAnalysis = findViewById(R.id.btnAIAnalysis)
        aiProgress = findViewById(R.id.aiProgress)
        aiResultText = findViewById(R.id.aiResultText)
        aiErrorText = findViewById(R.id.aiErrorText)
        evaluationScrollView = findViewById(R.id.evaluationScrollView)

        // Loading views
        loadingOverlay = findViewById(R.id.loadingOverlay)
        loadingProgressBar = findViewById(R.id.loadingProgressBar)
        loadingProgressText = findViewById(R.id.loadingProgressText)
        loadingTaskText = findViewById(R.id.loadingTaskText)
        rateLimitWarning = findViewById(R.id.rateLimitWarning)
        loadingErrorText = findViewById(R.id.loadingErrorText)
        btnRetry = findViewById(R.id.btnRetry)

        btnAIAnalysis.setOnClickListener { onAIAnalysisClick() }

        // Retry resets the repository, clears hasEvaluated so the next finished state evaluates
        // again, starts a new load and subscribes to its loading state.
        btnRetry.setOnClickListener {
            PrireDexDataRepository.resetForRetry()
            hasEvaluated = false
            PrireDexDataRepository.loadAllData()
            startDataLoadObserver()
        }
    }

    // === VALIDATION + EVALUATION ===

    private fun runValidationAndEvaluation(team: Team) {
        // Valid and Warning both go on to evaluation, with Warning also filling the warnings card;
        // Blocked shows a dialog that cannot be cancelled and closes the screen when acknowledged.
        val validation = TeamValidator.validate(this, team)
        when (validation) {
            is ValidationResult.Valid -> {
                runEvaluation(team)
            }
            is ValidationResult.Warning -> {
                showWarnings(validation.messages)
                runEvaluation(team)
            }
            is ValidationResult.Blocked -> {
                MaterialAlertDialogBuilder(this)
                    .setTitle(getString(R.string.eval_error))
                    .setMessage(validation.reason)
                    .setPositiveButton(getString(R.string.eval_entendido)) { _, _ ->
                        finish()
                    }
                    .setCancelable(false)
                    .show()
                // Returning here skips updateTokenUI and leaves currentEvaluation null, so AI
                // analysis cannot run for a blocked team.
                return
            }
        }

        updateTokenUI()
    }

    private fun showWarnings(messages: List<String>) {
        warningsCard.visibility = View.VISIBLE
        // Each message becomes its own bullet line, so two messages give two lines joined by a
        // single newline.
        warningsText.text = messages.joinToString("\n") { "\u2022 $it" }
    }

    private fun runEvaluation(team: Team) {
        // Stores the result before rendering so the AI analysis can later send the same
        // evaluation, then logs the score as an analytics event.
        val evaluation = TeamEvaluator.evaluate(this, team)
        currentEvaluation = evaluation
        displayEvaluation(evaluation)
        val bundle = android.os.Bundle()
        bundle.putDouble("score", evaluation.score)
        analytics.logEvent("team_evaluated", bundle)
    }

    // === DISPLAY ===

    private fun displayEvaluation(eval: TeamEvaluation) {
        // Score
        val scoreColor = when {
            // Scores below 4.0 take the first colour, 4.0 up to below 7.0 the second, and 7.0 or
            // more the third; a score of 6.5 falls in the middle band and sets the bar's progress
            // to 65, since it is fed the score times ten.
            eval.score < 4.0 -> Color.parseColor("#F44336")
            eval.score < 7.0 -> Color.parseColor("#FF9800")
            else -> Color.parseColor("#4CAF50")
        }
        scoreText.text = "${eval.score}/10"
        scoreText.setTextColor(scoreColor)
        scoreProgress.progress = (eval.score * 10).toInt()

        // Defensive
        val defText = buildString {
            // Critical weaknesses list the names of the affected Pokémon, while moderate ones
            // below show only the count.
            val weaknesses = eval.defensiveCoverage.criticalWeaknesses
            if (weaknesses.isNotEmpty()) {
                appendLine("Debilidades cr\u00edticas (3+ Pok\u00e9mon d\u00e9biles):")
                weaknesses.forEach { w ->
                    appendLine("  \u2022 ${typeSpanish(w.type)}: ${w.weakCount} d\u00e9biles (${w.weakPokemon.joinToString(", ")})")
                }
            }
            val moderate = eval.defensiveCoverage.moderateWeaknesses
            if (moderate.isNotEmpty()) {
                appendLine("Debilidades moderadas (2 Pok\u00e9mon d\u00e9biles):")
                moderate.forEach { w ->
                    appendLine("  \u2022 ${typeSpanish(w.type)}: ${w.weakCount} d\u00e9biles")
                }
            }
            val noResist = eval.defensiveCoverage.noResist
            if (noResist.isNotEmpty()) {
                appendLine("Tipos sin resistencia en el equipo:")
                appendLine("  \u2022 ${noResist.joinToString(", ") { typeSpanish(it) }}")
            }
            val immunities = eval.defensiveCoverage.immunities
            if (immunities.isNotEmpty()) {
                appendLine("Inmunidades:")
                immunities.forEach { (type, names) ->
                    appendLine("  \u2022 ${typeSpanish(type)}: ${names.joinToString(", ")}")
                }
            }
            // isEmpty checks the builder itself, so the fallback line is written only when none of
            // the four sections above added anything.
            if (isEmpty()) appendLine("Sin debilidades significativas detectadas.")
        }
        // trimEnd drops the trailing newline left by the last appendLine.
        defensiveText.text = defText.trimEnd()

        // Offensive
        val offText = buildString {
            // The coverage line is always written, so this text is never empty; the branch below
            // adds either the uncovered type names or the all-covered message.
            appendLine("Cobertura: ${eval.offensiveCoverage.coveragePercent}% de tipos cubiertos")
            if (eval.offensiveCoverage.uncoveredTypes.isNotEmpty()) {
                appendLine("Tipos sin cubrir:")
                // uncoveredTypes holds Type values, so their spanish property is read directly,
                // unlike the string type names elsewhere that go through typeSpanish.
                appendLine("  \u2022 ${eval.offensiveCoverage.uncoveredTypes.joinToString(", ") { it.spanish }}")
            } else {
                appendLine("\u00a1Todos los tipos cubiertos!")
            }
        }
        offensiveText.text = offText.trimEnd()

        // Balance
        val mb = eval.moveBalance
        // Status share to one decimal place: with 10 physical, 8 special and 6 status moves the
        // total is 24, and 6/24 × 1000 = 250 gives 25.0; with 1 of 3 it gives 333.33, rounded to
        // 333, then 33.3. A zero total yields 0.0.
        val statusPercent = mb.let { balance ->
            val total = balance.physical + balance.special + balance.status
            if (total > 0) Math.round(balance.status.toDouble() / total * 1000.0) / 10.0 else 0.0
        }
        val balText = buildString {
            appendLine("F\u00edsicos: ${mb.physical} (${mb.physicalPercent}%)")
            appendLine("Especiales: ${mb.special} (${mb.specialPercent}%)")
            // append instead of appendLine leaves no trailing newline, so this text needs no
            // trimEnd; the percentage is added only when at least one move exists.
            append("Estado: ${mb.status}")
            if (mb.physical + mb.special + mb.status > 0) {
                append(" (${statusPercent}%)")
            }
        }
        balanceText.text = balText

        // Redundancy
        val red = eval.redundancy
        val redText = buildString {
            if (red.repeatedTypes.isNotEmpty()) {
                appendLine("Tipos repetidos:")
                // repeatedTypes is destructured into type name and count pairs, as immunities is
                // above.
                red.repeatedTypes.forEach { (type, count) ->
                    appendLine("  \u2022 ${typeSpanish(type)}: $count Pok\u00e9mon")
                }
            }
            if (red.sharedWeaknesses3Plus.isNotEmpty()) {
                appendLine("Debilidades compartidas (3+):")
                red.sharedWeaknesses3Plus.forEach { w ->
                    appendLine("  \u2022 ${typeSpanish(w.type)}: ${w.weakCount} Pok\u00e9mon")
                }
            }
            // As in the defensive section, the fallback appears only when neither list added a
            // line.
            if (isEmpty()) append("Sin redundancias significativas.")
        }
        redundancyText.text = redText.trimEnd()
    }

    // === TOKEN UI ===

    private fun updateTokenUI() {
        // The button is enabled for unlimited accounts or when at least one use remains; on a
        // limited account with uses left the label shows used over limit, for example "(2/5)"
        // after two of five uses.
        val status = net.priredex.www.priredex.features.teambuilder.ai.AITokenManager.getTokenStatus(this)
        btnAIAnalysis.isEnabled = status.isUnlimited || status.available > 0
        if (!btnAIAnalysis.isEnabled) {
            btnAIAnalysis.text = getString(R.string.eval_sin_tokens)
            return
        }
        if (!status.isUnlimited) {
            btnAIAnalysis.text = "${getString(R.string.eval_btn_analisis_ia)} (${status.used}/${status.limit})"
        } else {
            btnAIAnalysis.text = getString(R.string.eval_btn_analisis_ia)
        }
    }

    // === AI ANALYSIS ===

    private fun onAIAnalysisClick() {
        // Without an evaluation there is nothing to send, so the tap is ignored.
        val eval = currentEvaluation ?: return

        cachedAIResult?.let {
            // FROM_HTML_MODE_LEGACY needs API 24 (N); older devices use the deprecated
            // one-argument fromHtml.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                aiResultText.text = android.text.Html.fromHtml(it, android.text.Html.FROM_HTML_MODE_LEGACY)
            } else {
                @Suppress("DEPRECATION")
                aiResultText.text = android.text.Html.fromHtml(it)
            }
            // Showing the cached reply returns early, so repeat taps trigger no dialog, request or
            // token use.
            aiResultText.visibility = View.VISIBLE
            return
        }

        // Limited accounts are told that one of their remaining uses will be spent.
        val status = net.priredex.www.priredex.features.teambuilder.ai.AITokenManager.getTokenStatus(this)
        val confirmMessage = if (status.isUnlimited) getString(R.string.eval_confirmar_ia_ilimitado)
                             else getString(R.string.gen_confirmar_mensaje, status.available)

        // The request runs only when the user confirms; cancelling leaves the screen unchanged.
        MaterialAlertDialogBuilder(this)
            .setMessage(confirmMessage)
            .setPositiveButton(getString(R.string.eval_continuar)) { _, _ ->
                executeAIAnalysis(eval)
            }
            .setNegativeButton(getString(R.string.cancelar), null)
            .show()
    }

    /**
     * Disables the button and hides earlier result and error text while the request is pending, so
     * a second request cannot start from this button until a result handler turns it back on.
     */
    private fun executeAIAnalysis(eval: TeamEvaluation) {
        analytics.logEvent("ai_analysis_requested", null)

        btnAIAnalysis.isEnabled = false
        aiProgress.visibility = View.VISIBLE
        aiErrorText.visibility = View.GONE
        aiResultText.visibility = View.GONE

        net.priredex.www.priredex.features.teambuilder.ai.AIClientManager.requestAnalysis(
            this,
            eval
        ) { result ->
            runOnUiThread {
                // The result handler runs inside runOnUiThread, because the views below may only
                // be changed on the main thread; the spinner is hidden for every outcome.
                aiProgress.visibility = View.GONE
                when (result) {
                    is net.priredex.www.priredex.features.teambuilder.ai.AIAnalysisResult.Success -> {
                        cachedAIResult = result.feedback

                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                            aiResultText.text = android.text.Html.fromHtml(result.feedback, android.text.Html.FROM_HTML_MODE_LEGACY)
                        } else {
                            @Suppress("DEPRECATION")
                            aiResultText.text = android.text.Html.fromHtml(result.feedback)
                        }
                        aiResultText.visibility = View.VISIBLE

                        val bundle = android.os.Bundle()
                        bundle.putString("llm", result.llm)
                        analytics.logEvent("ai_analysis_completed", bundle)

                        // When this reply used the last use of a limited account, a separate
                        // limit-reached event is logged with the evaluation screen as its source.
                        if (!result.tokenStatus.isUnlimited && result.tokenStatus.available == 0) {
                            val limitBundle = android.os.Bundle()
                            limitBundle.putString("source", "evaluation")
                            analytics.logEvent("ai_token_limit_reached", limitBundle)
                        }

                        // updateTokenUI re-enables the button only if uses remain; otherwise it
                        // shows the no-tokens label and keeps the button disabled.
                        updateTokenUI()
                    }
                    is net.priredex.www.priredex.features.teambuilder.ai.AIAnalysisResult.NoTokens -> {
                        aiErrorText.text = getString(R.string.eval_sin_tokens)
                        aiErrorText.visibility = View.VISIBLE
                        // Refreshing from the current token status decides whether the button
                        // stays disabled and which label it shows.
                        updateTokenUI()
                    }
                    is net.priredex.www.priredex.features.teambuilder.ai.AIAnalysisResult.Error -> {
                        val isUnlimited = net.priredex.www.priredex.features.teambuilder.ai.AITokenManager.getTokenStatus(this).isUnlimited
                        // Limited accounts see a general failure text. Only unlimited accounts see the
                        // raw error message.
                        aiErrorText.text = if (isUnlimited) result.message else "No se pudo completar el análisis. Intenta de nuevo."
                        aiErrorText.visibility = View.VISIBLE
                        // Unlike the other outcomes, an error re-enables the button directly,
                        // without a token check, so the user can try again.
                        btnAIAnalysis.isEnabled = true
                    }
                }
            }
        }
    }

    // === HELPERS ===

    private fun typeSpanish(enumName: String): String {
        // Type.valueOf throws for a name that matches no constant, and the catch returns the raw
        // name so an unknown type still shows as text.
        return try {
            Type.valueOf(enumName).spanish
        } catch (_: Exception) {
            enumName
        }
    }

    // === LOADING STATE OBSERVER ===

    private fun startDataLoadObserver() {
        // Collection runs only while the activity is at least STARTED and restarts each time it
        // returns there, so a finished state can arrive again; hasEvaluated prevents a repeated
        // evaluation.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                PrireDexDataRepository.loadingState.collect { state ->
                    renderLoadingState(state)
                }
            }
        }
    }

    private fun renderLoadingState(state: LoadingState) {
        // The finished-without-error case is checked first; any error state shows the message and
        // retry button; every other state is treated as in progress.
        when {
            state.isFinished && !state.isError -> {
                if (!hasEvaluated) {
                    hasEvaluated = true
                    showContent()
                    runValidationAndEvaluation(team)
                }
            }
            state.isError -> {
                loadingErrorText.text = state.errorMessage
                loadingErrorText.visibility = View.VISIBLE
                btnRetry.visibility = View.VISIBLE
                rateLimitWarning.visibility = View.GONE
            }
            else -> {
                // progress is multiplied by 100 and truncated, so 0.427 shows as 42%.
                val percent = (state.progress * 100).toInt()
                loadingProgressBar.setProgressCompat(percent, true)
                loadingProgressText.text = "$percent%"
                loadingTaskText.text = state.currentTask
                rateLimitWarning.visibility = if (state.isRateLimited) View.VISIBLE else View.GONE
                loadingErrorText.visibility = View.GONE
                btnRetry.visibility = View.GONE
            }
        }
    }

    /**
     * Hides the loading overlay and reveals the evaluation content; called only once loading is
     * known to be done.
     */
    private fun showContent() {
        loadingOverlay.visibility = View.GONE
        evaluationScrollView.visibility = View.VISIBLE
    }

    // === DATA ACCESS ===

    private fun loadTeams() {
        // Reads the JSON list stored under "Teams" in the "mypref" preferences; when no value is
        // stored the list stays empty and onCreate closes the screen.
        val prefs = getSharedPreferences("mypref", MODE_PRIVATE)
        val json = prefs.getString("Teams", null)
        teams.clear()
        if (json != null) {
            val type = object : TypeToken<List<Team>>() {}.type
            // The TypeToken carries the full List<Team> type to Gson, so the elements come back as
            // Team objects rather than generic maps.
            val list: List<Team> = Gson().fromJson(json, type)
            teams.addAll(list)
        }
    }
}
