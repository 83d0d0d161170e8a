/*
 * Turns a MaxAd into a GarsavanAd that the show callbacks put into each ShowEvent. The fields are
 * copied once when the call runs, so the result does not follow later changes to the MaxAd. Only
 * requestId can be reassigned.
 */
package com.garsavan.ads.adapter.applovin

import com.applovin.mediation.MaxAd
import com.garsavan.ads.GarsavanAd

@Suppress("NewApi")
internal fun MaxAd.toGarsavanAd(requestId: String): GarsavanAd {
  return object : GarsavanAd {
    override val adUnitId: String = this@toGarsavanAd.adUnitId
    override val revenue: Double = this@toGarsavanAd.revenue
    override val networkName: String? = this@toGarsavanAd.networkName
    override val placementTag: String? = this@toGarsavanAd.placement
    /**
     * Uses the format's label text rather than the fixed REWARD name that ApplovinRewardedAd
     * reports as adFormat.
     */
    override val adFormat: String = this@toGarsavanAd.format.label
    override var requestId: String = requestId
    override val creativeId: String? = this@toGarsavanAd.creativeId
    override val latency: Long = this@toGarsavanAd.requestLatencyMillis
  }
}
