package com.galnetra.work.sdk.aichat.store

/** The streaming state of conversations is kept in [SessionStatusStore]. */
typealias StreamingStateStore = SessionStatusStore
