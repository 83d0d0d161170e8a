/*
 * Config reply whose ad units are read from the JSON key ConfigApiClient.DEFAULT_KEYS rather than
 * from the property name.
 */
package com.garsavan.ads.backend.model

import com.garsavan.ads.backend.ConfigApiClient
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ConfigResponse(
    @SerialName(ConfigApiClient.DEFAULT_KEYS)
    val adunitsApplovin: AdUnitsResponse
)
