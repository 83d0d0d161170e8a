/*
 * Device details carried in each ConfigRequest: store, time zone, locale and app version.
 */
package com.garsavan.ads.backend.model

import kotlinx.serialization.Serializable

@Serializable
data class DeviceInfo(
    val appStore: AppStoreType,
    val timeZone: String,
    val locale: String,
    val appVersion: String
)
