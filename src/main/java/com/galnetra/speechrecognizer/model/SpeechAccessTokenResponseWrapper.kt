package com.galnetra.speechrecognizer.model

/** The answer of the voice-token request: the bearer token of the recognition gateway. */
class SpeechAccessTokenResponseWrapper {
    var token: String? = null

    override fun toString(): String = "SpeechAccessTokenResponseWrapper(token=${if (token.isNullOrEmpty()) token else "***"})"
}
