/*
 * Models the WebSocket client's connection states as a sealed hierarchy: fixed objects for
 * disconnected, connecting and connected, an attempt count while reconnecting, and a failure
 * carrying a reason, an error code and correlation ids. Each Failed takes a number from a shared
 * sequence when built, so repeated failures with the same payload are unequal. isSameState ignores
 * that number, for callers that want identical failures collapsed.
 */
package com.galnetra.work.sdk.aichat.remote.websocket

import com.galnetra.work.sdk.aichat.remote.model.RemoteErrorCode
import unnamed.ConnectionStateSequence

/**
 * WebSocket 客户端连接状态。
 */
sealed interface WsConnectionState {
    /**
     * 已断开。
     */
    data object Disconnected : WsConnectionState {
        // Entered only on an intentional close: a normal close code and no failure reason.
        val code: Int get() = 1000
        val reason: String get() = ""
    }

    /**
     * 建链进行中。
     */
    data object Connecting : WsConnectionState

    /**
     * 已连接，收到 on_open 后进入。
     */
    data object Connected : WsConnectionState

    /**
     * 正在重连，[attempt] 为重连次数。
     */
    data class Reconnecting(
        val attempt: Int,
    ) : WsConnectionState

    /**
     * 连接失败。
     *
     * [seq] 是进程内单调递增的序号，参与 equals/hashCode，使 payload 相同的两次失败仍被视为不同状态。
     */
    data class Failed(
        val reason: String,
        val errorCode: RemoteErrorCode? = null,
        val connectionCycleId: String? = null,
        val prepareRequestId: String? = null,
    ) : WsConnectionState {
        /**
         * Set in the class body at construction, so copy() also draws a new value and the copy is
         * not equal to its source.
         */
        val seq: Long = ConnectionStateSequence.counter.incrementAndGet()

        /**
         * Written by hand because seq sits outside the primary constructor, so the generated
         * equals would ignore it.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Failed) return false
            // seq is checked first; when it differs, the payload fields are never compared.
            return seq == other.seq &&
                reason == other.reason &&
                errorCode == other.errorCode &&
                connectionCycleId == other.connectionCycleId &&
                prepareRequestId == other.prepareRequestId
        }

        /**
         * Mixes in seq last with the usual 31 multiplier, keeping hashCode consistent with equals,
         * which also uses seq.
         */
        override fun hashCode(): Int {
            var result = reason.hashCode()
            result = 31 * result + (errorCode?.hashCode() ?: 0)
            result = 31 * result + (connectionCycleId?.hashCode() ?: 0)
            result = 31 * result + (prepareRequestId?.hashCode() ?: 0)
            result = 31 * result + seq.hashCode()
            return result
        }

        /**
         * Written out so seq appears; the generated toString lists only constructor properties.
         */
        override fun toString(): String =
            "Failed(reason=$reason, errorCode=$errorCode, connectionCycleId=$connectionCycleId, prepareRequestId=$prepareRequestId, seq=$seq)"
    }

    companion object {
        /**
         * 判断两次连接状态是否应视为同一状态。
         *
         * 两个实例都是 [Failed] 时只比较 reason、errorCode、connectionCycleId 与 prepareRequestId，
         * 忽略 [Failed.seq]；其他状态按相等性比较。
         */
        fun isSameState(previous: WsConnectionState, next: WsConnectionState): Boolean =
            when {
                // For example, Failed("timeout") built twice gives two values unequal under ==
                // because their seq differs, yet this branch returns true.
                previous is Failed && next is Failed ->
                    previous.reason == next.reason &&
                        previous.errorCode == next.errorCode &&
                        previous.connectionCycleId == next.connectionCycleId &&
                        previous.prepareRequestId == next.prepareRequestId
                else -> previous == next
            }
    }
}
