/*
 * Feeds hand-written offer JSON to AgentInstallCampaignParser.parseCampaignSelection and checks
 * the AgentInstallCampaignSelection it returns. offer wraps a CTA list in a shown campaign whose
 * content has a blank title. The first test follows the chosen CTA into its action, targets and
 * after-install steps, and then into AgentInstallStateChecker. The second test checks the reason
 * carried by each selection that cannot be shown.
 */
package com.galnetra.work.agentinstall

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import unnamed.RequestContext

/** J076 rests on reading the onboarding offer: its primary CTA decides what is installed and whether the agent opens after. */
class AgentInstallCampaignTest {

    private fun parse(json: String) = AgentInstallCampaignParser.parseCampaignSelection(json, RequestContext("scan"))

    private fun offer(cta: String) =
        """{"shouldShow":true,"campaign":{"id":"c1","name":"Trip","content":[{"title":" ","content":"Plan it","ctaList":[$cta]}]}}"""

    @Test
    fun primaryCtaOfTheActiveCampaignBecomesTheInstallAction() {
        // Escaped because bizValue and bizParams travel as JSON strings inside the offer and are
        // parsed a second time.
        val agentValue = """{\"id\":\"a1\",\"agents\":[{\"agentId\":\"a1\"},{\"id\":\"a2\"}]}"""
        val params = """{\"packageCode\":\"pk\",\"afterInstall\":[{\"type\":\"openAgent\"},{\"type\":\"dance\"}]}"""
        // The sort-0 CTA is secondary and does not count; of the primaries, sort 1 (Install, an
        // agent) beats sort 2 (Later, a plugin).
        val selection = parse(offer(
            """{"btnType":"secondary","sort":0,"bizType":"plugin","bizValue":"p0"},
               {"btnType":"primary","sort":2,"btnText":"Later","bizType":"plugin","bizValue":"p9"},
               {"btnType":"primary","sort":1,"btnText":"Install","bizType":"agent","bizValue":"$agentValue","bizParams":"$params"}"""))
        val campaign = (selection as AgentInstallCampaignSelection.Campaign).value

        // A blank content title falls back to the campaign name; the lowest-sorted primary CTA wins.
        assertEquals("Trip", campaign.title)
        assertEquals("Install", campaign.actionText)
        // Taken from the packageCode in bizParams, not from bizValue.
        assertEquals("pk", campaign.agentValue)
        val action = campaign.action as AgentInstallAction.Agent
        // a1 comes from the first entry's agentId and a2 from the second entry's id.
        assertEquals(listOf("a1", "a2"), action.targetCandidates.map { it.id })
        // The unknown dance step is dropped.
        assertEquals(listOf("openAgent"), action.afterInstall.map { it.type })
        val done = AgentInstallState.Succeeded(campaign, "a1")
        assertTrue(AgentInstallStateChecker.isReadyToOpenAgent(done, "a1", targetOpened = false, hostStarted = true))
        assertFalse(AgentInstallStateChecker.isReadyToOpenAgent(done, "a2", targetOpened = false, hostStarted = true))
    }

    @Test
    fun offersThatCannotBeShownSayWhy() {
        assertEquals(AgentInstallCampaignSelection.SuppressedByServer("should_show_false"), parse("""{"shouldShow":false}"""))
        assertEquals(AgentInstallCampaignSelection.Malformed("active_json_invalid"), parse("{oops"))
        // The offer is well-formed, but with no primary CTA it has nothing to show.
        assertEquals(AgentInstallCampaignSelection.NotRenderable("primary_cta_absent"),
            parse(offer("""{"btnType":"secondary","bizType":"plugin","bizValue":"p0"}""")))
        // Agent params without a package code reject the whole action.
        assertEquals(AgentInstallCampaignSelection.Malformed("agent_action_unresolvable"),
            parse(offer("""{"btnType":"primary","bizType":"agent","bizValue":"a1","bizParams":"{\"versionNo\":\"1\"}"}""")))
    }
}
