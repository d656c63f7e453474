package com.galnetra.work.runtime

/**
 * Collects the runtime's session state flow for as long as the calling scope lives.
 */
internal suspend fun observeSessionStatus(): Unit =
  AccioWorkRuntime.sessionStateFlow.collect { }
