/*
 * Checks that WsMessage.parse turns inbound websocket text into typed messages and that
 * createPullRangeRequest builds an outbound event frame. The first test parses one raw string per
 * case and checks the type it maps to: Heartbeat, Unknown holding the raw text, or a typed payload
 * for events, device unpairing and sandbox status. Unknown is used both for input that is not JSON
 * and for an unlisted type. The second test reads the produced request back with fastjson and
 * checks each field.
 */
package com.galnetra.work.sdk.aichat.remote.websocket

import com.alibaba.fastjson.JSON
import com.galnetra.work.sdk.aichat.remote.model.VpsSandboxStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import unnamed.SeqRange

class WsMessageTest {
    @Test
    fun inboundFramesMapToTheirTypes() {
        // assertSame rather than assertEquals: a heartbeat frame parses to the one shared
        // Heartbeat object, not a new instance.
        assertSame(WsMessage.Heartbeat, WsMessage.parse("""{"type":"heartbeat"}"""))
        assertEquals(WsMessage.Unknown("not json"), WsMessage.parse("not json"))
        assertEquals(WsMessage.Unknown("""{"type":"nope"}"""), WsMessage.parse("""{"type":"nope"}"""))

        val event = WsMessage.parse("""{"type":"event","method":"row.delta","payload":{"rowId":"r1"}}""") as WsMessage.Event
        assertEquals("row.delta", event.payload.method)
        assertEquals("r1", event.payload.payload!!.getString("rowId"))

        // The top-level targetDeviceId wins over the mapped payload field.
        val unpaired = WsMessage.parse("""{"type":"device_unpaired","targetDeviceId":"pc-9","deviceName":"Desk"}""") as WsMessage.DeviceUnpaired
        assertEquals("pc-9", unpaired.payload.targetDeviceId)
        assertEquals("Desk", unpaired.payload.deviceName)

        val sandbox = WsMessage.parse("""{"type":"sandbox_active","vpsDeviceId":12,"sessionId":"s1"}""") as WsMessage.SandboxStatusChanged
        // A sandbox status frame takes its status from the frame's own type string.
        assertEquals(VpsSandboxStatus.fromValue("sandbox_active"), sandbox.payload.status)
        assertEquals(12L, sandbox.payload.vpsDeviceId)
        // The frame has no timestamp field, so the payload's timestamp comes out as 0.
        assertEquals(0L, sandbox.payload.timestamp)
    }

    @Test
    fun pullRangeRequestEncodesEachRangeAsPair() {
        val json = JSON.parseObject(WsMessage.createPullRangeRequest("req", listOf(SeqRange(3, 5), SeqRange(9, 9)), 100, 2048, "pc-1"))
        assertEquals("event", json.getString("type"))
        assertEquals(WsMessage.METHOD_MESSAGE_PULL_RANGE, json.getString("method"))
        assertEquals("pc-1", json.getString("targetDeviceId"))
        val payload = json.getJSONObject("payload")
        // Each SeqRange becomes a two-element array of start and end, so a one-seq range such as
        // (9, 9) still encodes as a pair.
        assertEquals("[[3,5],[9,9]]", payload.getJSONArray("ranges").toJSONString())
        assertEquals(100, payload.getIntValue("maxUnits"))
        // With no device id passed, the request has no targetDeviceId key at all, not a key with a
        // null value.
        assertTrue(!JSON.parseObject(WsMessage.createPullRangeRequest("req", emptyList(), 1, 1)).containsKey("targetDeviceId"))
    }
}
