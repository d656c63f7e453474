/*
 * Plain JUnit checks, with no Robolectric, of helpers that work on literal input. The region check
 * decides whether a connection is blocked, the parsers turn raw JSON into model and skill lists,
 * and the multiplier formatter labels a model. Each test compares the resulting ids, reasons or
 * flags.
 */
package unnamed

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PcRegionAndModelListTest {

    @Test
    fun pcInAnotherRegionBlocksButMissingOrUnknownRegionsFailOpen() {
        // The first argument is the app region and the second the PC region. " cn " is trimmed and
        // upper-cased to CN, as the telemetry shows, so against GLOBAL it is blocked with
        // region_mismatch.
        val mismatch = RegionValidator.checkRegions(" cn ", "GLOBAL")
        assertTrue(mismatch.blocked)
        assertEquals("region_mismatch", mismatch.reason)
        // CN against cn differs only in case, so it is not blocked.
        assertFalse(RegionValidator.isBlocked("CN", "cn"))
        // A null PC region and an app region outside the accepted set, EU here, both let the
        // connection through, each with its own reason.
        assertEquals("missing_pc_region_fail_open", RegionValidator.checkRegions("CN", null).reason)
        assertEquals("invalid_app_region_fail_open", RegionValidator.checkRegions("EU", "CN").reason)
        assertTrue(mismatch.formatTelemetry("connect", "c1").contains("appRegion=CN appRegionValidity=valid blocked=true"))
    }

    @Test
    fun modelListHidesInvisibleAndAutoModelsDedupesAndKeepsTheDefaultFirst() {
        // M1 repeats m1 apart from case, hidden is not visible, and auto:x is an auto model. The
        // last entry has only modelName, which still gives the id m2.
        val raw = """{"data":{"providers":[{"provider":"p","providerDisplayName":"P","modelList":[
            {"modelCode":"m1","modelDisplayName":"One","freeUse":false},
            {"modelCode":"M1","modelDisplayName":"Dup"},
            {"modelCode":"hidden","visible":false},
            {"modelCode":"auto:x"},
            {"modelName":"m2","usageMultiple":"2.5"}]}]}}"""
        val models = ModelListParser.parseModelList(raw)
        // "auto" leads the list although no entry has that id, and the case-insensitive duplicate
        // keeps its first entry.
        assertEquals(listOf("auto", "m1", "m2"), models.map { it.id })
        assertEquals("P", models[1].providerName)
        // freeUse false on m1 makes it REQUIRES_UPGRADE when getAvailability is passed true.
        assertEquals(com.galnetra.work.runtime.vo.ModelAvailability.REQUIRES_UPGRADE, models[1].getAvailability(true))
        assertEquals("2.5x", ModelMultiplierCalculator.formatMultiplier(ModelMultiplierCalculator.resolveMultiplier(models[2])!!))
        // Unparseable input falls back to ModelVO.ALL rather than an empty list or an exception.
        assertEquals(ModelVO.ALL, ModelListParser.parseModelList("not json"))
    }

    @Test
    fun skillListTakesIdsAndNamesFromRemoteMetaAndDropsUnnamedSkills() {
        // s1 takes its id and name from remoteMeta. s2 has no name and is dropped. enabled "0"
        // reads as false, a blank groupId as null, and official 1 as true.
        val raw = """{"data":{"result":[{"remoteMeta":{"skillId":"s1","displayName":"Search"},"enabled":"0","groupId":" "},
            {"id":"s2"},{"id":"s3","name":"Quote","official":1}]}}"""
        val skills = SkillListParser.parseSkills(raw)
        assertEquals(listOf("s1", "s3"), skills.map { it.id })
        assertEquals("Search", skills[0].name)
        assertFalse(skills[0].enabled)
        assertEquals(null, skills[0].groupId)
        assertTrue(skills[1].official)
    }

    @Test
    fun skillListUnderDataIsFoundWhenResultHoldsSomethingElse() {
        // result holds a string instead of skills, so the skills are looked up under data.
        val raw = """{"result":["ok"],"data":[{"id":"s1","name":"Search"}]}"""
        assertEquals(listOf("s1"), SkillListParser.parseSkills(raw).map { it.id })
    }
}
