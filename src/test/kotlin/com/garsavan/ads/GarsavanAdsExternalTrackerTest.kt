/*
 * Tests GarsavanAdsExternalTracker, through which a game reports ads from other networks. After an
 * attempt, a success, a revenue report and a failure on one unit, both applovinBidFloor outcomes
 * and the revenue event must be marked external. They must also share one trace id that is neither
 * empty nor starting with "Missing". After deinitialize, reports must send nothing.
 */
package com.garsavan.ads

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GarsavanAdsExternalTrackerTest : SdkTest() {
    private val ad = createGarsavanAd("ext-banner", 0.0008, "OtherNetwork", "menu", "BANNER", "creative-7")

    @Test
    fun loadAndRevenueEventsShareTheAttemptsRequestId() {
        startBackend()
        initialize()

        GarsavanAdsExternalTracker.notifyAdLoadAttempt("ext-banner")
        GarsavanAdsExternalTracker.notifyAdLoadSuccess(ad)
        GarsavanAdsExternalTracker.notifyAdRevenue(ad)
        // This failure comes after the revenue report, yet it still carries the same trace id as
        // the earlier attempt.
        GarsavanAdsExternalTracker.notifyAdLoadFailed("ext-banner", "no fill")

        val loads = awaitEvents("applovinBidFloor", 2)
        val revenue = awaitEvents("estimatedAdRevenue").single()
        // The failure's reason and the success's winning bid both come from the reported values.
        assertEquals("no fill", loads.single { it.isFilled == false }.unfilledReason)
        assertEquals(0.0008, loads.single { it.isFilled == true }.winningBidValue!!, 0.0)
        assertEquals(0.0008, revenue.totalAmount!!, 0.0)
        assertTrue((loads + revenue).all { it.isExternal == true && it.traceId == revenue.traceId })
        assertTrue(revenue.traceId.isNotEmpty() && !revenue.traceId.startsWith("Missing"))
    }

    @Test
    fun callsBeforeInitializeAreDropped() {
        startBackend()
        initialize()
        GarsavanAds.deinitialize()

        GarsavanAdsExternalTracker.notifyAdLoadAttempt("ext-banner")
        GarsavanAdsExternalTracker.notifyAdLoadSuccess(ad)
        GarsavanAdsExternalTracker.notifyAdRevenue(ad)
        // There is no event to wait for, so a fixed pause lets any stray event arrive.
        Thread.sleep(500)

        // Only the event from the earlier initialize reached the backend.
        assertEquals(listOf("sdkInitializeAttempt"), backend.events().map { it.eventType })
    }
}
