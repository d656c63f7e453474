/*
 * Selects which environment subclass and key layout buildScopeKey expects.
 */
package com.galnetra.work.feature

enum class FeatureLinkType { PC, VPS }
