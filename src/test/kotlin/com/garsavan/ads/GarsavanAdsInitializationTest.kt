/*
 * Covers GarsavanAds.initialize and deinitialize against a per-test backend. A normal user ends
 * NORMAL and enabled, and a repeat call answers at once. Deinitialize clears the state, so the
 * next call runs in full and sends a second sdkInitializeAttempt. A holdout user ends HOLDOUT with
 * loads and shows refused, and a refused key fails with 401 and leaves no state. Empty parameters
 * throw before any callback, and calls with nothing set up fail through callbacks rather than by
 * crashing.
 */
package com.garsavan.ads

import com.garsavan.ads.initialization.InitializationType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GarsavanAdsInitializationTest : SdkTest() {

    @Test
    fun normalUserIsInitializedAndASecondCallAnswersAtOnce() {
        startBackend(inter = listOf("init-inter"))

        assertEquals(listOf("initialized true"), initialize())
        assertEquals(InitializationType.NORMAL, GarsavanAds.initializationState.value)
        // awaitEvents waits for at least one event, so a size of 1 also rules out a duplicate
        // attempt at that moment.
        assertEquals(1, awaitEvents("sdkInitializeAttempt").size)

        val again = Recorder()
        GarsavanAds.initialize(API_KEY, APP_ID, "player-1", "1.0.0", backend.baseEndpoint, again)
        // The Looper is not run here, so the repeat answer is delivered synchronously during
        // initialize.
        assertEquals(listOf("initialized true"), again.calls)
    }

    @Test
    fun deinitializeResetsTheStateSoANewInitializeRunsInFull() {
        startBackend()
        initialize()

        GarsavanAds.deinitialize()
        assertNull(GarsavanAds.initializationState.value)

        val recorder = Recorder()
        GarsavanAds.initialize(API_KEY, APP_ID, "player-1", "1.0.0", backend.baseEndpoint, recorder)
        // A full initialize answers only after the backend round trip, delivered when await runs
        // the Looper.
        assertTrue(recorder.calls.isEmpty())
        assertEquals(listOf("initialized true"), recorder.await())
        assertEquals(2, awaitEvents("sdkInitializeAttempt", 2).size)
    }

    @Test
    fun holdoutUserIsNotEnabledAndItsLoadsAndShowsAreRefused() {
        startBackend(inter = listOf("holdout-inter"))

        assertEquals(listOf("initialized false"), initialize(userId = HOLDOUT_USER))
        assertEquals(InitializationType.HOLDOUT, GarsavanAds.initializationState.value)

        val recorder = Recorder()
        // Holdout refusals are synchronous: both failures are recorded without running the Looper,
        // and the refusal applies to both formats.
        GarsavanAds.loadInterstitial(recorder)
        GarsavanAds.showRewarded(recorder)
        assertEquals(
            listOf("loadFailed User in holdout group", "showFailed User in holdout group"),
            recorder.calls,
        )
    }

    @Test
    fun backendThatRefusesTheKeyFailsTheInitialization() {
        startBackend()

        // The backend knows only API_KEY, so it rejects this key.
        val calls = initialize(apiKey = "not-the-app-key")

        // The single recorded call doubles as the assertion message, so a failure shows what
        // arrived.
        assertTrue(calls.single(), calls.single().startsWith("failed") && "401" in calls.single())
        assertNull(GarsavanAds.initializationState.value)
    }

    @Test
    fun emptyParametersAreRefused() {
        val callback = Recorder()
        // Each row blanks one of apiKey, appId, userId and endpoint; a List destructures through
        // component1 to component4.
        for ((apiKey, appId, userId, endpoint) in listOf(
            listOf("", APP_ID, "player-1", "endpoint"),
            listOf(API_KEY, "", "player-1", "endpoint"),
            listOf(API_KEY, APP_ID, "", "endpoint"),
            listOf(API_KEY, APP_ID, "player-1", ""),
        )) {
            assertThrows(IllegalArgumentException::class.java) {
                GarsavanAds.initialize(apiKey, appId, userId, "1.0.0", endpoint, callback)
            }
        }
        // Validation throws before any callback runs or any state is set.
        assertTrue(callback.calls.isEmpty())
        assertNull(GarsavanAds.initializationState.value)
    }

    @Test
    fun callsBeforeAnyInitializeAreRefusedWithoutACrash() {
        // As in a new game process, where nothing was ever initialized.
        for (name in listOf("eventsRepository", "adapter")) {
            // Reflection sets these static fields of GarsavanAds to null, hence the null receiver
            // passed to set.
            GarsavanAds::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
        val recorder = Recorder()

        // The empty-key check must still throw with those fields null.
        assertThrows(IllegalArgumentException::class.java) {
            GarsavanAds.initialize("", APP_ID, "player-1", "1.0.0", "endpoint", recorder)
        }
        GarsavanAds.loadRewarded(recorder)
        GarsavanAds.showInterstitial(recorder)
        assertFalse(GarsavanAds.isInterstitialReady())
        assertFalse(GarsavanAds.isRewardedReady())

        // Readiness is false, and load and show fail through their callbacks with the same
        // message.
        assertEquals(listOf("loadFailed SDK not initialized", "showFailed SDK not initialized"), recorder.calls)
    }
}
