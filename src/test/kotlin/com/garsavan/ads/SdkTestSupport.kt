/*
 * Shared harness for the SDK tests: app, key and holdout-user constants, a Looper-pumping wait, a
 * Recorder that logs each callback as one string, and the SdkTest base class. SdkTest's helpers
 * must run after setUpActivity: startBackend before initialize or awaitEvents, since both read the
 * backend. Both helpers wait by pumping the main Looper, so callbacks posted there only arrive
 * while they run.
 */
package com.garsavan.ads

import android.app.Activity
import android.os.Looper
import com.garsavan.ads.backend.model.AdUnit
import com.garsavan.ads.backend.model.Event
import com.garsavan.backend.BackendApp
import com.garsavan.backend.GarsavanBackend
import com.unity3d.player.UnityPlayer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

const val API_KEY = "test-api-key-0001"
const val APP_ID = "test-app"
const val HOLDOUT_USER = "holdout-user"

/** Runs the main Looper, as the game's thread does, until the condition holds. */
fun runMainLooperUntil(condition: () -> Boolean) {
    // 15 seconds in all; the deadline is checked before each pump, and on timeout it throws
    // IllegalStateException.
    val deadline = System.currentTimeMillis() + 15_000
    // The condition is tested first, so one that already holds returns without running the Looper.
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "Condition not met in time" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/** Records every SDK callback as one line, in arrival order. */
class Recorder : GarsavanAdsInitCallback, GarsavanLoadAdCallback, GarsavanShowAdCallback {
    /**
     * Filled as callbacks arrive; read it only after await or after synchronous calls.
     */
    val calls = mutableListOf<String>()

    override fun onInitialized(enabled: Boolean) { calls += "initialized $enabled" }
    override fun onFailed(reason: String) { calls += "failed $reason" }
    override fun onAdLoadSuccess(garsavanAd: GarsavanAd) { calls += "loaded ${garsavanAd.adUnitId}" }
    override fun onAdLoadFailed(error: String) { calls += "loadFailed $error" }
    override fun onAdShowSuccess(garsavanAd: GarsavanAd) { calls += "shown ${garsavanAd.adUnitId}" }
    override fun onAdClicked(garsavanAd: GarsavanAd) { calls += "clicked" }
    override fun onAdShowFailed(garsavanAd: GarsavanAd, error: String) { calls += "showFailed $error" }
    override fun onAdHidden(garsavanAd: GarsavanAd) { calls += "hidden" }
    override fun onAdRevenuePaid(garsavanAd: GarsavanAd) { calls += "revenue ${garsavanAd.revenue}" }
    override fun onAdRewarded(garsavanAd: GarsavanAd) { calls += "rewarded" }

    /**
     * Waits until at least count lines are recorded, then returns the live list, so callers
     * compare it as it stands at that moment.
     */
    fun await(count: Int = 1): List<String> {
        runMainLooperUntil { calls.size >= count }
        return calls
    }
}

/**
 * Each test gets its own backend (with its own ad unit ids), the Unity activity set, and a reset
 * SDK afterwards. An exception that would crash the game's process fails the test.
 */
abstract class SdkTest {
    lateinit var backend: GarsavanBackend
    lateinit var activity: Activity
    private val crashes = mutableListOf<Throwable>()

    @Before
    fun setUpActivity() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        UnityPlayer.currentActivity = activity
        // Collects exceptions left uncaught on other threads, so reset can fail the test instead
        // of the process dying.
        Thread.setDefaultUncaughtExceptionHandler { _, error -> crashes += error }
    }

    @After
    fun reset() {
        // The isInitialized guard covers tests that never start a backend, such as
        // emptyParametersAreRefused.
        GarsavanAds.deinitialize()
        if (::backend.isInitialized) backend.stop()
        Thread.setDefaultUncaughtExceptionHandler(null)
        // Comparing against an empty list prints the collected throwables when the assertion
        // fails.
        assertEquals(emptyList<Throwable>(), crashes)
    }

    fun startBackend(inter: List<String> = emptyList(), reward: List<String> = emptyList()) {
        // Every id becomes AdUnit(id, 5), under the keys "INTER" and "REWARD"; either list may be
        // empty.
        val units = mapOf("INTER" to inter.map { AdUnit(it, 5) }, "REWARD" to reward.map { AdUnit(it, 5) })
        // HOLDOUT_USER is this backend's only holdout user.
        backend = GarsavanBackend(listOf(BackendApp(APP_ID, API_KEY, listOf(HOLDOUT_USER), units))).start()
    }

    fun initialize(userId: String = "player-1", apiKey: String = API_KEY): List<String> {
        val recorder = Recorder()
        GarsavanAds.initialize(apiKey, APP_ID, userId, "1.0.0", backend.baseEndpoint, recorder)
        // Returns as soon as one callback, success or failure, has arrived.
        return recorder.await()
    }

    /**
     * Waits for at least count matching events, then returns every match at that moment, which may
     * be more than count; callers use single() or size to check the exact count.
     */
    fun awaitEvents(type: String, count: Int = 1, filter: (Event) -> Boolean = { true }): List<Event> {
        runMainLooperUntil { backend.events().count { it.eventType == type && filter(it) } >= count }
        return backend.events().filter { it.eventType == type && filter(it) }
    }
}
