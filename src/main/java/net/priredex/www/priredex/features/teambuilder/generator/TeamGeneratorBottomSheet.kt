/*
 * A bottom sheet that asks an AI generator for a team, using optional criteria text and the team
 * count passed in through arguments. Each attempt goes from the generate or retry button through a
 * confirmation dialog showing the current token status, then to a loading view while shared
 * repository data is loaded if needed, and then to TeamGeneratorViewModel.generate. The result
 * callback either hands the team to onTeamGenerated and dismisses the sheet, or switches back to
 * the idle or error view and refreshes the token display. The three show*State methods decide
 * which views are visible and whether the sheet can be dismissed.
 */
package net.priredex.www.priredex.features.teambuilder.generator

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.analytics.FirebaseAnalytics
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import net.priredex.www.priredex.R
import net.priredex.www.priredex.features.teambuilder.PrireDexDataRepository
import net.priredex.www.priredex.features.teambuilder.ai.AITokenManager
import net.priredex.www.priredex.features.teambuilder.data.Team

/**
 * BottomSheet para generar equipos usando IA.
 *
 * Flujo:
 * 1. Usuario escribe criterios opcionales
 * 2. Dialog de confirmación de tokens
 * 3. Loading durante la generación
 * 4. Verifica que hay datos cargados
 * 5. Devuelve el equipo generado via callback
 */
class TeamGeneratorBottomSheet : BottomSheetDialogFragment() {

    companion object {
        const val TAG = "TeamGeneratorBottomSheet"
        private const val ARG_TEAM_COUNT = "team_count"

        /**
         * Puts the count in the arguments Bundle rather than a constructor, so it survives
         * fragment recreation; onViewCreated reads it back.
         */
        fun newInstance(teamCount: Int): TeamGeneratorBottomSheet {
            return TeamGeneratorBottomSheet().apply {
                arguments = Bundle().apply {
                    putInt(ARG_TEAM_COUNT, teamCount)
                }
            }
        }
    }

    /**
     * Lazy so requireContext runs only at the first logEvent, which happens after the view exists
     * and the fragment is attached.
     */
    private val analytics: FirebaseAnalytics by lazy {
        FirebaseAnalytics.getInstance(requireContext())
    }

    /**
     * The host sets this directly, so it is not stored in arguments. Calls use ?. so a null
     * callback just skips delivery.
     */
    var onTeamGenerated: ((Team, isPartial: Boolean) -> Unit)? = null

    private var teamCount = 0

    // Views
    private lateinit var inputLayout: TextInputLayout
    private lateinit var inputCriteria: TextInputEditText
    private lateinit var txtTokensInfo: TextView
    private lateinit var btnGenerate: MaterialButton
    private lateinit var loadingState: LinearLayout
    private lateinit var errorState: LinearLayout
    private lateinit var txtError: TextView
    private lateinit var btnRetry: MaterialButton

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.bottom_sheet_team_generator, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        inputLayout = view.findViewById(R.id.inputLayout)
        inputCriteria = view.findViewById(R.id.inputCriteria)
        txtTokensInfo = view.findViewById(R.id.txtTokensInfo)
        btnGenerate = view.findViewById(R.id.btnGenerate)
        loadingState = view.findViewById(R.id.loadingState)
        errorState = view.findViewById(R.id.errorState)
        txtError = view.findViewById(R.id.txtError)
        btnRetry = view.findViewById(R.id.btnRetry)

        // Missing arguments or a missing key both end up as 0.
        teamCount = arguments?.getInt(ARG_TEAM_COUNT) ?: 0
        updateTokensInfo()

        btnGenerate.setOnClickListener {
            showConfirmationDialog()
        }

        btnRetry.setOnClickListener {
            showConfirmationDialog()
        }
    }

    /**
     * Unlimited status wins over any count. Otherwise a count of 0 or below disables the button;
     * for example, available = 3 shows the count and keeps the button enabled. It returns early
     * when detached, since it needs a context for the token lookup.
     */
    private fun updateTokensInfo() {
        val context = context ?: return
        val status = AITokenManager.getTokenStatus(context, "team_generator")
        if (status.isUnlimited) {
            txtTokensInfo.text = getString(R.string.eval_tokens_ilimitado)
            btnGenerate.isEnabled = true
        } else if (status.available <= 0) {
            txtTokensInfo.text = getString(R.string.gen_sin_usos)
            btnGenerate.isEnabled = false
        } else {
            txtTokensInfo.text = getString(R.string.gen_tokens_info, status.available)
            btnGenerate.isEnabled = true
        }
    }

    /**
     * Status is read again here rather than cached, so the dialog shows the count as of this
     * attempt. Generate and retry both route through this method.
     */
    private fun showConfirmationDialog() {
        val context = context ?: return
        val status = AITokenManager.getTokenStatus(context, "team_generator")

        val message = if (status.isUnlimited) {
            getString(R.string.gen_confirmar_ilimitado)
        } else {
            getString(R.string.gen_confirmar_mensaje, status.available)
        }

        MaterialAlertDialogBuilder(context)
            .setTitle(R.string.gen_confirmar_titulo)
            .setMessage(message)
            .setPositiveButton(R.string.gen_boton) { _, _ ->
                executeGeneration()
            }
            .setNegativeButton(R.string.cancelar, null)
            .show()
    }

    private fun executeGeneration() {
        val context = context ?: return
        // Empty criteria are allowed and passed on as "".
        val userText = inputCriteria.text?.toString() ?: ""

        // Analítica: inicio de generación
        analytics.logEvent("ai_generation_started", Bundle().apply {
            putBoolean("has_criteria", userText.isNotBlank())
        })

        // The loading view is shown before branching so both the immediate and the deferred path
        // display it. It also makes the sheet non-cancelable until a result or error arrives.
        showLoadingState()

        // When data is already present, generation starts synchronously. Otherwise loading is
        // started and its state flow is watched.
        if (PrireDexDataRepository.isLoaded) {
            // Datos ya cargados — proceder directamente
            callLlm(context, userText)
        } else {
            // Cargar datos primero con feedback visual
            PrireDexDataRepository.loadAllData()
            lifecycleScope.launch {
                // Collection only runs while the view lifecycle is at least STARTED. Emissions
                // arriving in the background are handled once the sheet returns, so UI updates
                // never run while it is stopped.
                repeatOnLifecycle(Lifecycle.State.STARTED) {
                    // Each emission is checked, so while loading is unfinished nothing happens and
                    // the loading view stays up. The first finished state ends this collector, so
                    // neither a replay on returning to STARTED nor a later attempt's load can call
                    // callLlm again.
                    PrireDexDataRepository.loadingState.collect { loadState ->
                        if (loadState.isFinished) this@launch.cancel()
                        if (loadState.isFinished && !loadState.isError) {
                            callLlm(context, userText)
                        } else if (loadState.isFinished && loadState.isError) {
                            // Falls back to a fixed message when the repository gives no error
                            // text.
                            showErrorState(loadState.errorMessage ?: "Error al cargar los datos. Intenta de nuevo.")
                        }
                        // Si no hay error y no ha terminado, seguir mostrando loading
                    }
                }
            }
        }
    }

    private fun callLlm(context: Context, userText: String) {
        // The teamCount read from arguments is passed along with the criteria. Each of the four
        // result kinds maps to one UI outcome.
        TeamGeneratorViewModel.generate(context, userText, teamCount) { result ->
            when (result) {
                is GeneratorResult.Success -> {
                    // Analítica: generación completada (éxito)
                    analytics.logEvent("ai_generation_completed", Bundle().apply {
                        putBoolean("is_partial", false)
                        putInt("pokemon_count", result.team.pokemon.size)
                        putString("llm", result.llm)
                    })
                    // Only logged when a limited budget has just reached exactly 0. Unlimited
                    // status or any remaining count skips it.
                    if (!result.tokenStatus.isUnlimited && result.tokenStatus.available == 0) {
                        analytics.logEvent("ai_token_limit_reached", Bundle().apply {
                            putString("source", "generation")
                        })
                    }
                    // The host receives the team before the sheet closes. false marks a complete
                    // result.
                    onTeamGenerated?.invoke(result.team, false)
                    dismiss()
                }
                is GeneratorResult.PartialSuccess -> {
                    // Analítica: generación completada (parcial)
                    analytics.logEvent("ai_generation_completed", Bundle().apply {
                        putBoolean("is_partial", true)
                        putInt("pokemon_count", result.team.pokemon.size)
                        putString("llm", result.llm)
                    })
                    if (!result.tokenStatus.isUnlimited && result.tokenStatus.available == 0) {
                        analytics.logEvent("ai_token_limit_reached", Bundle().apply {
                            putString("source", "generation")
                        })
                    }
                    // Same delivery as success, but flagged partial so the host can treat the team
                    // differently.
                    onTeamGenerated?.invoke(result.team, true)
                    dismiss()
                }
                is GeneratorResult.NoTokens -> {
                    // Returns to input, and the token refresh disables the button if the count is
                    // now 0 or below.
                    showIdleState()
                    updateTokensInfo()
                }
                is GeneratorResult.Error -> {
                    // The token display is refreshed because an attempt may have changed the count
                    // even though it failed.
                    showErrorState(result.message)
                    updateTokensInfo()
                }
            }
        }
    }

    // ── Estados de UI ────────────────────────────────────────

    private fun showLoadingState() {
        inputLayout.visibility = View.GONE
        btnGenerate.visibility = View.GONE
        errorState.visibility = View.GONE
        loadingState.visibility = View.VISIBLE
        // This blocks back-press and outside-tap dismissal while a request is pending.
        isCancelable = false
    }

    private fun showIdleState() {
        inputLayout.visibility = View.VISIBLE
        btnGenerate.visibility = View.VISIBLE
        loadingState.visibility = View.GONE
        errorState.visibility = View.GONE
        isCancelable = true
    }

    /**
     * The generate button stays hidden, so retry is the only way to try again. The input stays
     * visible so the criteria can be edited first.
     */
    private fun showErrorState(message: String) {
        inputLayout.visibility = View.VISIBLE
        btnGenerate.visibility = View.GONE
        loadingState.visibility = View.GONE
        errorState.visibility = View.VISIBLE
        txtError.text = message
        isCancelable = true
    }

    override fun onResume() {
        super.onResume()
        // Refreshes on every return to the foreground, so token changes made elsewhere show up
        // here.
        updateTokensInfo()
    }
}
