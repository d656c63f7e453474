package com.galnetra.work.feature.coordinator

/** A feature has no source to answer from (no account, link not ready, no cache). */
class FeatureUnavailableException(message: String) : IllegalStateException(message)
