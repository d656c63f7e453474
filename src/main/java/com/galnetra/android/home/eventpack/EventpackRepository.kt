package com.galnetra.android.home.eventpack

import android.nirvana.core.async.TaskFactory
import android.os.SystemClock
import com.alibaba.fastjson.JSON
import com.alibaba.intl.android.mtop.MtopClient
import com.alibaba.intl.android.mtop.MtopException
import com.alibaba.intl.android.mtop.MtopRequestWrapper

/**
 * The signed-in user's event-pack tickets, fetched from the gateway off the main thread; the
 * callback says how long the request took and, on failure, what kind of failure it was.
 */
object EventpackRepository {

    const val API_NAME = "mtop.alibaba.intl.buyeragent.eventpack.getTickets"

    enum class FailureCategory { NOT_LOGGED_IN, NETWORK, SERVER, PARSE }

    class Ticket {
        var ticketId: String? = null
        var title: String? = null
        var qrData: String? = null
    }

    class TicketResponse {
        var tickets: List<Ticket> = emptyList()
    }

    interface Callback {
        fun onSuccess(value: TicketResponse, elapsedMs: Long)

        fun onError(message: String, category: FailureCategory, elapsedMs: Long)
    }

    private class Failure(val category: FailureCategory, message: String) : Exception(message)

    fun fetchTickets(callback: Callback) {
        val start = SystemClock.elapsedRealtime()
        TaskFactory.forJob<TicketResponse> { request() }
            .onSuccess { response -> callback.onSuccess(response, SystemClock.elapsedRealtime() - start) }
            .onError { e ->
                val category = (e as? Failure)?.category ?: FailureCategory.NETWORK
                callback.onError(e?.message ?: "", category, SystemClock.elapsedRealtime() - start)
            }
            .execute()
    }

    private fun request(): TicketResponse {
        val wrapper = MtopRequestWrapper.build(API_NAME, "1.0", "POST")
        wrapper.setNeedLogin(true)
        val response = try {
            MtopClient.syncRequest(wrapper)
        } catch (e: MtopException) {
            throw Failure(FailureCategory.NETWORK, e.message ?: "network")
        }
        if (response == null || !response.isApiSuccess) {
            val code = response?.retCode ?: ""
            val category = if (code.startsWith("FAIL_SYS_SESSION")) FailureCategory.NOT_LOGGED_IN else FailureCategory.SERVER
            throw Failure(category, response?.retMsg ?: "no response")
        }
        return try {
            val list = JSON.parseObject(response.dataAsJsonString)?.getJSONArray("tickets")
            TicketResponse().apply {
                tickets = if (list == null) emptyList() else JSON.parseArray(list.toJSONString(), Ticket::class.java)
            }
        } catch (e: Exception) {
            throw Failure(FailureCategory.PARSE, e.message ?: "parse")
        }
    }
}
