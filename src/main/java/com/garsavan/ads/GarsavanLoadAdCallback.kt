package com.garsavan.ads

/**
 * Interface for the callback used to notify about ad loading events.
 */
interface GarsavanLoadAdCallback {

    /**
     * Called when the ad has loaded successfully.
     */
    fun onAdLoadSuccess(garsavanAd: GarsavanAd)

    /**
     * Called when the ad has failed to be loaded.
     */
    fun onAdLoadFailed(error: String)
}
