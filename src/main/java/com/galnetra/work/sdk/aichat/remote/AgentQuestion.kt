package com.galnetra.work.sdk.aichat.remote

import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/** A question an agent asks the user over the remote link ([WsMessage.Question]). */
data class AgentQuestion(
    val requestId: String,
    val question: String,
    val context: Context?,
    val options: List<String>,
    val enabled: Boolean,
    val questionId: String?,
    val shouldCreateFvcRequest: Boolean,
    val questions: JSONArray?,
) {
    /** Where the question's material lies (an OSS key or url). */
    data class Context(val oss: String?)
}

/** Where an agent's question stands. */
enum class RequestStatus {
    ASK_RECEIVED_WAITING_DEVICE_ACTION,
    ANSWER_SENT,
}

/** Hands agent questions to whoever listens (the chat screen). */
object AgentQuestionBus {
    private val flow = MutableSharedFlow<AgentQuestion>(extraBufferCapacity = 16)
    val questions: SharedFlow<AgentQuestion> = flow.asSharedFlow()

    fun publish(question: AgentQuestion) {
        flow.tryEmit(question)
    }
}

/** Answers given on another device ([WsMessage.Answers]), handed to whoever listens. */
object AgentAnswerReceiver {
    data class Answers(
        val requestId: String,
        val answers: JSONObject?,
        val cancelled: Boolean,
        val targetDeviceId: String?,
        val submitMode: String?,
        val questionAnnotations: JSONObject?,
    )

    private val flow = MutableSharedFlow<Answers>(extraBufferCapacity = 16)
    val answers: SharedFlow<Answers> = flow.asSharedFlow()

    fun receiveAnswers(
        requestId: String,
        answers: JSONObject?,
        cancelled: Boolean,
        targetDeviceId: String?,
        submitMode: String?,
        questionAnnotations: JSONObject?,
    ) {
        flow.tryEmit(Answers(requestId, answers, cancelled, targetDeviceId, submitMode, questionAnnotations))
    }
}
