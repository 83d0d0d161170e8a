package com.garsavan.ads.adapter.applovin

/**
 * A missing or non-numeric part counts as 0, so "13.2" parses as 13.2.0 and "12.x.1" as 12.0.1.
 */
data class ApplovinVersionParser(
  private val applovinVersion: String,
) {
  private val versionParts = applovinVersion.split(".")
  val major: Int = versionParts.getOrNull(0)?.toIntOrNull() ?: 0
  val minor: Int = versionParts.getOrNull(1)?.toIntOrNull() ?: 0
  val micro: Int = versionParts.getOrNull(2)?.toIntOrNull() ?: 0

  /**
   * Compares major, then minor, then micro. For example, 13.1.9 fails (13, 2) and 13.2.0 passes.
   */
  fun isVersionAtLeast(
    majorVersion: Int,
    minorVersion: Int = 0,
    microVersion: Int = 0,
  ): Boolean {
    // Compare major versions
    if (this.major > majorVersion) {
      return true
    } else if (this.major < majorVersion) {
      return false
    }

    // Major versions are equal, compare minor versions
    if (this.minor > minorVersion) {
      return true
    } else if (this.minor < minorVersion) {
      return false
    }

    // Major and minor versions are equal, compare micro versions
    return this.micro >= microVersion // version is at least the target version
  }
}
