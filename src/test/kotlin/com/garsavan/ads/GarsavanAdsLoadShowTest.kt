/*
 * Tests load and show through GarsavanAds, against a backend whose units each test sets and
 * AppLovinSdk's setRevenue and setNoFill controls. A load reports the first unit to fill but
 * tracks every unit under one trace id, and readiness lasts only until a show. Shows forward their
 * callbacks in order and tag their events with the load's trace id. The tests also cover how
 * missing units and no-fill fail, that a second load of a format ends the first with noAdResult,
 * and which cached ad wins.
 */
package com.garsavan.ads

import com.applovin.sdk.AppLovinSdk
import com.garsavan.ads.adapter.applovin.ApplovinAdapter
import com.garsavan.ads.adapter.applovin.ApplovinInitializer
import com.garsavan.ads.adapter.applovin.ApplovinVersionParser
import com.garsavan.ads.backend.model.AdUnit
import com.garsavan.ads.coroutines.DispatcherProvider
import com.garsavan.ads.service_locator.SdkServiceLocator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GarsavanAdsLoadShowTest : SdkTest() {

    /**
     * Passes a fresh Recorder to the given load function and returns its one line; single throws
     * if more than one callback has arrived by then.
     */
    private fun load(loadAd: (GarsavanLoadAdCallback) -> Unit): String {
        val recorder = Recorder()
        loadAd(recorder)
        return recorder.await().single()
    }

    @Test
    fun loadGivesTheFirstFillAndTracksEachUnit() {
        startBackend(inter = listOf("load-inter-1", "load-inter-2"))
        initialize()

        // The first unit in configured order is reported, yet both units get a bid-floor event.
        assertEquals("loaded load-inter-1", load(GarsavanAds::loadInterstitial))

        val outcomes = awaitEvents("applovinBidFloor", 2)
        assertEquals(setOf("load-inter-1", "load-inter-2"), outcomes.map { it.cpmFloorAdUnitId }.toSet())
        assertTrue(outcomes.all { it.isFilled == true && it.adFormat == "INTER" && it.isExternal == false })
        // All outcomes of one load share a single trace id.
        assertEquals(1, outcomes.map { it.traceId }.distinct().size)
    }

    @Test
    fun readinessHoldsOnlyWhileALoadedAdWaits() {
        startBackend(inter = listOf("ready-inter"))
        initialize()
        assertFalse(GarsavanAds.isInterstitialReady())

        load(GarsavanAds::loadInterstitial)
        assertTrue(GarsavanAds.isInterstitialReady())
        assertFalse(GarsavanAds.isRewardedReady())

        val recorder = Recorder()
        GarsavanAds.showInterstitial(recorder)
        // Interstitial shows give four callbacks: shown, revenue, clicked and hidden.
        recorder.await(4)
        assertFalse(GarsavanAds.isInterstitialReady())
        // An isAdReady event with true names the INTER format and the loaded unit.
        val ready = awaitEvents("isAdReady") { it.isAdReady == true }.single()
        assertEquals("INTER", ready.adFormat)
        assertEquals("ready-inter", ready.cpmFloorAdUnitId)
    }

    /**
     * Sets 0.002 revenue for the unit, loads it, takes the trace id from its single bid-floor
     * event, shows it and compares the callbacks in order. It then checks that the revenue, click
     * and hidden events each appear exactly once with that trace id and unit.
     */
    private fun showAndTrack(
        loadAd: (GarsavanLoadAdCallback) -> Unit,
        showAd: (GarsavanShowAdCallback) -> Unit,
        adUnitId: String,
        expectedCalls: List<String>,
    ) {
        AppLovinSdk.setRevenue(adUnitId, 0.002)
        load(loadAd)
        val requestId = awaitEvents("applovinBidFloor").single().traceId

        val recorder = Recorder()
        showAd(recorder)
        assertEquals(expectedCalls, recorder.await(expectedCalls.size))

        for (type in listOf("estimatedAdRevenue", "adClicked", "adHidden")) {
            val event = awaitEvents(type).single()
            assertEquals(requestId, event.traceId)
            assertEquals(adUnitId, event.cpmFloorAdUnitId)
        }
        // The revenue event carries the value set for the unit above.
        assertEquals(0.002, awaitEvents("estimatedAdRevenue").single().totalAmount)
    }

    @Test
    fun showInterstitialPassesOnItsCallbacksInOrderAndTracksThem() {
        startBackend(inter = listOf("show-inter"))
        initialize()

        showAndTrack(
            GarsavanAds::loadInterstitial, GarsavanAds::showInterstitial, "show-inter",
            listOf("shown show-inter", "revenue 0.002", "clicked", "hidden"),
        )
    }

    @Test
    fun showRewardedAlsoRewardsTheUser() {
        startBackend(reward = listOf("show-reward"))
        initialize()

        // Rewarded shows add "rewarded" between "clicked" and "hidden", making five callbacks.
        showAndTrack(
            GarsavanAds::loadRewarded, GarsavanAds::showRewarded, "show-reward",
            listOf("shown show-reward", "revenue 0.002", "clicked", "rewarded", "hidden"),
        )
    }

    @Test
    fun loadFailsWhenTheBackendHasNoUnitsOrNoUnitFills() {
        AppLovinSdk.setNoFill("nofill-inter-1", true)
        AppLovinSdk.setNoFill("nofill-inter-2", true)
        startBackend(inter = listOf("nofill-inter-1", "nofill-inter-2"))
        initialize()

        // No rewarded units are configured, so the load fails before any unit is tried.
        assertEquals("loadFailed Garsavan backend did *not* return AdUnitIds", load(GarsavanAds::loadRewarded))
        // Both interstitial units are set to no fill, so no unit succeeds.
        assertEquals("loadFailed No ad available", load(GarsavanAds::loadInterstitial))

        // Three failures: one REWARD failure with the missing-id reason, and one INTER failure for
        // each unit whose reason starts with "Load failed".
        val failures = awaitEvents("applovinBidFloor", 3) { it.isFilled == false }
        assertEquals(1, failures.count { it.adFormat == "REWARD" && it.unfilledReason!!.contains("AdUnitIds") })
        assertEquals(2, failures.count { it.adFormat == "INTER" && it.unfilledReason!!.startsWith("Load failed") })
    }

    @Test
    fun aNewerLoadOfTheSameFormatEndsTheEarlierOneWithoutAFalseFailure() {
        startBackend(inter = listOf("again-inter"))
        initialize()
        // A separate adapter on an unconfined SupervisorJob scope, sharing the SDK's events
        // repository, so that loadAd can be called directly; SupervisorJob keeps one failed child
        // from cancelling the others.
        val adapter = ApplovinAdapter(
            CoroutineScope(DispatcherProvider().unconfined + SupervisorJob()), SdkServiceLocator.eventsRepository,
            ApplovinInitializer(activity), ApplovinVersionParser(AppLovinSdk.VERSION),
        )
        val units = listOf(AdUnit("again-inter", 5))

        // Each result's value stays null until that load ends.
        val first = adapter.loadAd(AdFormatType.INTER, activity, units, "first")
        val second = adapter.loadAd(AdFormatType.INTER, activity, units, "second")
        // Only the second load is awaited; the first has already been ended by then.
        runMainLooperUntil { second.value != null }

        assertEquals(ApplovinAdapter.noAdResult, first.value)
        assertTrue(second.value!!.isSuccess)
        awaitEvents("applovinBidFloor")
        // One filled bid-floor event and no unfilled one: the superseded load reports no failure.
        assertEquals(listOf(true), backend.events().filter { it.eventType == "applovinBidFloor" }.map { it.isFilled })
    }

    @Test
    fun showWithNothingLoadedFailsAndIsTracked() {
        startBackend(inter = listOf("unloaded-inter"))
        initialize()

        val recorder = Recorder()
        GarsavanAds.showInterstitial(recorder)

        // The callback error names the format, and the adShowFailed event wraps that same text in
        // "Show failed for INTER, Error: ...".
        assertEquals(listOf("showFailed Show error: No loaded INTER ad."), recorder.await())
        assertEquals(
            "Show failed for INTER, Error: Show error: No loaded INTER ad.",
            awaitEvents("adShowFailed").single().unfilledReason,
        )
    }

    /**
     * Interstitial: the first load reports cached-inter-low, the first unit in order, and the
     * second reports cached-inter-high, whose 0.004 beats 0.001. Rewarded: cached-reward-first has
     * no revenue, so both loads report it even though the second unit pays 0.004.
     */
    @Test
    fun bestCachedAdWinsByRevenueElseByTheConfiguredOrder() {
        AppLovinSdk.setRevenue("cached-inter-low", 0.001)
        AppLovinSdk.setRevenue("cached-inter-high", 0.004)
        // cached-reward-first has no revenue info, so the configured order decides.
        AppLovinSdk.setRevenue("cached-reward-second", 0.004)
        startBackend(
            inter = listOf("cached-inter-low", "cached-inter-high"),
            reward = listOf("cached-reward-first", "cached-reward-second"),
        )
        initialize()

        assertEquals("loaded cached-inter-low", load(GarsavanAds::loadInterstitial))
        assertEquals("loaded cached-inter-high", load(GarsavanAds::loadInterstitial))
        assertEquals("loaded cached-reward-first", load(GarsavanAds::loadRewarded))
        assertEquals("loaded cached-reward-first", load(GarsavanAds::loadRewarded))
    }
}
