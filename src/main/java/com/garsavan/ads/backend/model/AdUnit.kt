/*
 * Serializable record of an ad unit ID paired with a timeout in seconds.
 */
package com.garsavan.ads.backend.model

import kotlinx.serialization.Serializable

@Serializable
data class AdUnit(
    val adUnitId: String,
    val timeoutSecs: Long
)
