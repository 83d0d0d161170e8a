package com.garsavan.ads.backend.model

import kotlinx.serialization.Serializable

/**
 * The AppLovin part of a config request: which format, for which country, platform and request.
 */
@Serializable
data class ApplovinAd(
    val adFormat: String,
    val countryCode: String,
    val platform: String,
    val requestId: String
)
