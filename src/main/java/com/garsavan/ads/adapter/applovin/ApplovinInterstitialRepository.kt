package com.garsavan.ads.adapter.applovin

import android.content.Context
import com.applovin.mediation.ads.MaxInterstitialAd

/**
 * Keeps one MaxInterstitialAd per ad unit, shared by all interstitial instances.
 */
class ApplovinInterstitialRepository(
    private val versionParser: ApplovinVersionParser,
) {
    private val ads = mutableMapOf<String, MaxInterstitialAd>()

    @Synchronized
    fun getOrCreate(adUnitId: String, context: Context): MaxInterstitialAd =
        ads.getOrPut(adUnitId) {
            // From 13.2 on, the ad is created without the context.
            if (versionParser.isVersionAtLeast(13, 2)) {
                MaxInterstitialAd(adUnitId)
            } else {
                MaxInterstitialAd(adUnitId, context)
            }
        }
}
