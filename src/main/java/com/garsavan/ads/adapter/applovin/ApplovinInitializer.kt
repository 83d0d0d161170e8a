/*
 * Tells the AppLovin SDK, through its extra settings parameter, which ad unit ids to exclude from
 * b2b.
 */
package com.garsavan.ads.adapter.applovin

import android.content.Context

import com.applovin.sdk.AppLovinSdk
import com.garsavan.ads.backend.model.AdUnit
import com.garsavan.ads.util.GarsavanLogger

public class ApplovinInitializer(private val context: Context) {


    public operator fun invoke(adUnits: List<AdUnit>) {
        GarsavanLogger.info(TAG, "Calling `AppLovinSdk.getInstance(context)` +++")
        val inst = AppLovinSdk.getInstance(context)
        // For example, ids "a" and "b" become "a,b", and an empty list gives an empty string.
        val adUnitsString = adUnits.joinToString(",") { it.adUnitId }
        // Each call replaces the value set under this key with the current list.
        inst.settings.setExtraParameter("disable_b2b_ad_unit_ids", adUnitsString)
        GarsavanLogger.info(TAG, "Calling `AppLovinSdk.getInstance(context)` disabled B2b for ad units $adUnitsString ---")
    }

    public companion object {
        private const val TAG = "ApplovinInitializer"
    }
}
