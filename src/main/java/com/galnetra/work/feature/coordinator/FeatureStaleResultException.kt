package com.galnetra.work.feature.coordinator

/** A feature answer came back after its request was superseded (another account, link or refresh), so it is dropped. */
class FeatureStaleResultException : IllegalStateException("stale feature result")
