package com.garsavan.ads

/**
 * Interface for the callback used to notify about ad showing events.
 */
interface GarsavanShowAdCallback {

    /**
     * Called when the ad has been successfully shown.
     */
    fun onAdShowSuccess(garsavanAd: GarsavanAd)

    /**
     * Called when the user clicks on the ad.
     */
    fun onAdClicked(garsavanAd: GarsavanAd)

    /**
     * Called when the ad fails the show.
     */
    fun onAdShowFailed(garsavanAd: GarsavanAd, error: String)

    /**
     * Called when the ad was closed.
     */
    fun onAdHidden(garsavanAd: GarsavanAd)

    /**
     * Called when the ad has generated revenue.
     */
    fun onAdRevenuePaid(garsavanAd: GarsavanAd)

    /**
     * Called when the user has successfully seen the ad and earned a reward.
     */
    fun onAdRewarded(garsavanAd: GarsavanAd)
}
