/*
 * Serializable wrapper holding a single ApplovinAd value under the applovin property.
 */
package com.garsavan.ads.backend.model

import kotlinx.serialization.Serializable

@Serializable
data class Ads(
    val applovin: ApplovinAd
)
