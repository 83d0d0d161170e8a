/*
 * Checks that an ApplovinIlrd subscribed before initialize turns the revenue paid on a rewarded
 * show into an estimatedAdRevenue event. That event carries format REWARD, the unit's revenue,
 * unit id and source AppLovin, under a trace id other than the load's. The file also checks that
 * ApplovinVersionParser compares major, then minor, then micro numbers.
 */
package com.garsavan.ads

import com.applovin.sdk.AppLovinSdk
import com.garsavan.ads.adapter.applovin.ApplovinIlrd
import com.garsavan.ads.adapter.applovin.ApplovinVersionParser
import com.garsavan.ads.backend.EventsApiClient
import com.garsavan.ads.repository.EventsRepository
import com.garsavan.ads.service.RequestIdGenerator
import com.garsavan.ads.service.TimeProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
@Suppress("DEPRECATION")
class ApplovinIlrdTest : SdkTest() {

    @Test
    fun revenueMessagesBecomeRevenueEventsWithRewardedReportedAsReward() {
        AppLovinSdk.setRevenue("ilrd-reward", 0.003)
        startBackend(reward = listOf("ilrd-reward"))
        // Cancelled in finally, so nothing launched in this scope outlives the test, even when an
        // assertion fails.
        val scope = CoroutineScope(Dispatchers.Unconfined)
        val eventsRepository =
            EventsRepository(EventsApiClient(API_KEY, backend.baseEndpoint), APP_ID, TimeProvider(), "player-1", "1.0.0")
        ApplovinIlrd(scope, eventsRepository, ApplovinVersionParser(AppLovinSdk.VERSION), RequestIdGenerator())
            .subscribe(activity)
        try {
            initialize()
            val recorder = Recorder()
            GarsavanAds.loadRewarded(recorder)
            recorder.await()
            GarsavanAds.showRewarded(recorder)
            // Six callbacks in all: the load's one, then shown, revenue, clicked, rewarded and
            // hidden.
            recorder.await(6)

            val forwarded = awaitEvents("estimatedAdRevenue") { it.adFormat == "REWARD" }.single()
            assertEquals(0.003, forwarded.totalAmount!!, 0.0)
            assertEquals("ilrd-reward", forwarded.cpmFloorAdUnitId)
            assertEquals("AppLovin", forwarded.adSource)
            // Unlike the SDK's own show events in showAndTrack, this forwarded event does not
            // reuse the trace id of the load's bid-floor event.
            assertFalse(forwarded.traceId == awaitEvents("applovinBidFloor").single().traceId)
        } finally {
            scope.cancel()
        }
    }

    @Test
    fun versionParsingComparesMajorMinorMicroWithMissingPartsAsZero() {
        // A missing micro counts as 0, so "13.2" equals 13.2.0.
        assertTrue(ApplovinVersionParser("13.2").isVersionAtLeast(13, 2))
        // Minor is compared before micro: 1 < 2 decides, and 9 is never looked at.
        assertFalse(ApplovinVersionParser("13.1.9").isVersionAtLeast(13, 2))
        assertTrue(ApplovinVersionParser("14.0.0").isVersionAtLeast(13, 2))
        // The non-numeric "x" reads as 0, so 12.0.1 falls below 12.0.2.
        assertFalse(ApplovinVersionParser("12.x.1").isVersionAtLeast(12, 0, 2))
        assertEquals(listOf(12, 0, 1), ApplovinVersionParser("12.x.1").let { listOf(it.major, it.minor, it.micro) })
    }
}
