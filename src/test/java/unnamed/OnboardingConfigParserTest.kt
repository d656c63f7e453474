/*
 * Parses one inline onboarding plan and checks what OnboardingConfigParser keeps. It keeps the
 * default scene and reads the workOnboardingV2 component when no V3 one is present. Text is
 * trimmed, blank samples are dropped, agents need query data, and options need an action link the
 * parser accepts. A plan without a default scene gives the shared EMPTY config.
 */
package unnamed

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

/** The home onboarding plan: V3 falls back to V2 agents, options need a usable action, colours move alpha first. */
class OnboardingConfigParserTest {

    private val plan = """
        {"data":[{"scene":"default","component":[
          {"componentName":"workOnboardingV2","componentData":{"agentData":[
            {"agentKey":" sourcing ","guideTitle":" Find ",
             "queryData":[{"categoryName":"Buy","sampleList":[{"queryText":" lamps "},{"queryText":" "}]}],
             "options":[
               {"optionName":"Site","optionId":["a"],"optionNameColor":"11223344",
                "action":{"actionType":"external_link","actionUrl":"https://example.com"}},
               {"optionName":"Bad","optionId":["b"],
                "action":{"actionType":"external_link","actionUrl":"ftp://example.com"}}]},
            {"agentKey":"empty","queryData":[]}]}}]}]}
    """

    @Test
    fun v3FallsBackToV2AndKeepsUsableOptions() {
        // The "empty" agent has no query data and is left out of the map.
        val agents = OnboardingConfigParser.parseOnboardingPlan(plan).agentDataMap
        assertEquals(setOf("sourcing"), agents.keys)
        val agent = agents.getValue("sourcing")
        assertEquals("Find", agent.guideTitle)
        assertEquals(listOf("lamps"), agent.queries.single().samples.map { it.queryText })
        // The option with an ftp link is dropped, so one option remains.
        val option = agent.options.single()
        assertEquals("Site", option.optionName)
        // The eight-digit colour 11223344 has its last two digits moved to the front as alpha,
        // giving #44112233.
        assertEquals("#44112233", option.optionNameColor)
    }

    @Test
    fun noDefaultSceneIsEmpty() {
        // assertSame requires the very same EMPTY instance, not an equal copy. The input is a bare
        // array rather than the data-wrapped object above, and it still yields EMPTY.
        assertSame(AccioWorkOnboardingConfig.EMPTY,
            OnboardingConfigParser.parseOnboardingPlan("""[{"scene":"other","component":[]}]"""))
    }
}
