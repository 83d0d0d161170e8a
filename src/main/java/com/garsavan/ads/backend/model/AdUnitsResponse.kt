/*
 * Serializable container pairing a list of AdUnit entries with a holdout flag.
 */
package com.garsavan.ads.backend.model

import kotlinx.serialization.Serializable

@Serializable
data class AdUnitsResponse(
    val adUnits: List<AdUnit>,
    val inHoldout: Boolean
)
