/*
 * Maps stored grouping keys to sidebar grouping modes, and falls back to AGENT for null or unknown
 * keys.
 */
package com.galnetra.work.home.model

enum class SidebarGroupBy(val key: String) {
  AGENT("agent"),
  DATE("date"),
  PROJECT("project"),
  ;

  companion object {
    fun fromKey(key: String?): SidebarGroupBy = entries.find { it.key == key } ?: AGENT
  }
}
