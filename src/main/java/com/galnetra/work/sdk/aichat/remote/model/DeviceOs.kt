/*
 * Names device platforms by their lowercase string codes.
 */
package com.galnetra.work.sdk.aichat.remote.model

enum class DeviceOs(val os: String) {
  ANDROID("android"),
  IOS("ios"),
  WIN("win"),
  MAC("mac"),
  VPS("vps");

  companion object {
    private val map = values().associateBy(DeviceOs::os)
    /**
     * Case-insensitive lookup: "IOS" finds IOS, and unknown codes return null.
     */
    fun fromOs(os: String) = map[os.lowercase()]
  }
}
