/*
 * The store the app ships through, serialized by its constant name.
 */
package com.garsavan.ads.backend.model

import kotlinx.serialization.Serializable

@Serializable
enum class AppStoreType {
    GooglePlayStore
}
