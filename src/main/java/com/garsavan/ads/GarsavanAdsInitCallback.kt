package com.garsavan.ads

/**
 * A base interface for initialization callback methods.
 */
interface GarsavanAdsInitCallback {
    /**
     * Called when the Garsavan SDK is initialized.
     */
    fun onInitialized(enabled: Boolean)

    /**
     * Called when the initialization fails or is blocked.
     */
    fun onFailed(reason: String)
}
