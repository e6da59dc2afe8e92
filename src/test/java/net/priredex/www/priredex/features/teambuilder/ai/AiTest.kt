/*
 * Checks how a team analysis request moves through the AI providers and how use is counted against
 * daily quotas that a wrong unlock code leaves in place. Each test sets up the network and the
 * data repository first, then builds its two-member evaluation lazily on first use. A helper turns
 * the asynchronous callback of AIClientManager.requestAnalysis into a plain return value by
 * polling until the result arrives. Global state (the static Groq key and the running hosts) is
 * changed only inside try/finally blocks, so it is restored even when an assertion fails.
 */
package net.priredex.www.priredex.features.teambuilder.ai

import android.content.Context
import net.priredex.www.priredex.features.teambuilder.PrireDexDataRepository
import net.priredex.www.priredex.features.teambuilder.data.Team
import net.priredex.www.priredex.features.teambuilder.data.TeamPokemon
import net.priredex.www.priredex.features.teambuilder.evaluation.TeamEvaluator
import net.priredex.www.priredex.features.teambuilder.generator.GeneratorResult
import net.priredex.www.priredex.features.teambuilder.generator.TeamGeneratorViewModel
import net.priredex.www.priredex.online
import net.priredex.www.priredex.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.StandIns

/** The AI providers' cascade and the daily quotas, behind the unlock code. */
@RunWith(RobolectricTestRunner::class)
class AiTest {

    private val ctx: Context = RuntimeEnvironment.getApplication()
    private val evaluation by lazy {
        TeamEvaluator.evaluate(ctx, Team("Dúo", mutableListOf(TeamPokemon("Pikachu", type1 = "Eléctrico"), TeamPokemon("Squirtle", type1 = "Agua"))))
    }

    @Before
    fun start() {
        // Networking is set up before the repository is initialised, and this happens again before
        // every test.
        online()
        PrireDexDataRepository.init(ctx)
    }

    @Test
    fun theAnalysisFallsThroughToTheNextProviderWhenOneAnswersAnErrorAndFailsOnlyWhenAllDo() {
        // Groq refuses a request without a key (HTTP 401); Cerebras answers instead.
        val groqKey = AIConfig::class.java.getDeclaredField("groqApiKey").apply { isAccessible = true }
        // The static field is read with get(null) so the finally block can restore it and later
        // tests see the original key.
        val key = groqKey.get(null)
        groqKey.set(null, "")
        try {
            val result = analyse() as AIAnalysisResult.Success
            // The winning provider is reported as "provider/model", which shows the cascade moved
            // on to the second provider.
            assertEquals("cerebras/${AIConfig.cerebrasEvaluatorModel}", result.llm)
            assertTrue(result.feedback.startsWith("<b>⚠️ Problemas</b>"))
            // A successful analysis consumes exactly one use.
            assertEquals(1, result.tokenStatus.used)
        } finally {
            groqKey.set(null, key)
        }

        // With every host down, all three providers fail, and no use is counted.
        StandIns.stop()
        // The hosts are started again in finally, so the next test has them even if the cast
        // throws.
        val error = try { analyse() as AIAnalysisResult.Error } finally { StandIns.start() }
        // The error holds one "Name: ..." line per provider, in the order they were tried.
        assertEquals(listOf("Groq", "Cerebras", "Gemini"), error.message.lines().map { it.substringBefore(':') })
        // Still 1 from the earlier success, so a failed analysis costs nothing.
        assertEquals(1, AITokenManager.getTokenStatus(ctx).used)
    }

    @Test
    fun aWrongUnlockCodeLeavesTheDailyQuotasWhichCountDownAndRefuseAtZero() {
        assertFalse(UnlockManager.unlock(ctx, "PRIREDEX-2024"))
        assertFalse(UnlockManager.isUnlimited(ctx))

        // The daily quota starts at 5, and each successful consume lowers the available count by
        // one.
        for (left in 5 downTo 1) {
            assertEquals(left, AITokenManager.getTokenStatus(ctx).available)
            assertTrue(AITokenManager.consumeToken(ctx))
        }
        // The sixth use is refused once available reaches zero.
        assertFalse(AITokenManager.consumeToken(ctx))
        assertEquals(AITokenManager.TokenStatus(5, 5, 0, false), AITokenManager.getTokenStatus(ctx))
        // With the analysis quota spent, the request ends in NoTokens.
        assertTrue(analyse() is AIAnalysisResult.NoTokens)

        // The generator counts its own uses.
        repeat(10) { assertTrue(AITokenManager.consumeToken(ctx, "team_generator")) }
        var generated: GeneratorResult? = null
        TeamGeneratorViewModel.generate(ctx, "", 0) { generated = it }
        // No wait is needed here, which shows the callback fires before generate returns when no
        // uses are left.
        assertEquals(0, (generated as GeneratorResult.NoTokens).tokenStatus.available)
    }

    private fun analyse(): AIAnalysisResult {
        var result: AIAnalysisResult? = null
        AIClientManager.requestAnalysis(ctx, evaluation) { result = it }
        waitUntil { result != null }
        return result!!
    }
}
