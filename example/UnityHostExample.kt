/*
 * Drives the SDK end to end as a game host would: it starts a backend from a JSON file, sets the
 * Unity activity, sets per-unit revenue in AppLovinSdk, then initializes, loads and shows an
 * interstitial and a rewarded ad, and reports a banner from another network. After each SDK call,
 * runMainLooperUntilDone pumps the main Looper until a callback that passes last=true to report
 * sets the shared done flag. It then clears the flag. So the steps must stay in this order: each
 * one starts only after the previous step's final callback has arrived.
 */
import android.app.Activity
import android.os.Looper
import com.applovin.sdk.AppLovinSdk
import com.garsavan.ads.GarsavanAd
import com.garsavan.ads.GarsavanAds
import com.garsavan.ads.GarsavanAdsExternalTracker
import com.garsavan.ads.GarsavanAdsInitCallback
import com.garsavan.ads.GarsavanLoadAdCallback
import com.garsavan.ads.GarsavanShowAdCallback
import com.garsavan.ads.createGarsavanAd
import com.garsavan.backend.GarsavanBackend
import com.unity3d.player.UnityPlayer
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The game's part, run under Robolectric, which stands in for the device: it calls the SDK as a
 * Unity game does and prints each callback as it arrives. Run it with `mvn -Pexample test`.
 */
@RunWith(RobolectricTestRunner::class)
class UnityHostExample {
    /**
     * Set by report when a callback ends the current step, and cleared after each wait so that
     * every step needs a fresh callback.
     */
    private var done = false

    /**
     * Polls the condition for at most 20 seconds, running queued main-Looper work every 10 ms; the
     * final check throws IllegalStateException if it still fails, so a lost callback stops the run
     * instead of hanging it.
     */
    private fun runMainLooperUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            // Runs the tasks posted to the main Looper so far; callbacks posted there are
            // delivered during this call.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        check(condition()) { "Nothing arrived in time" }
    }

    private fun runMainLooperUntilDone() {
        runMainLooperUntil { done }
        // Without this reset, every later wait would return at once on the flag left by the
        // previous step.
        done = false
    }

    /**
     * Success and failure both end a load step, so a failed load does not stall the run; the
     * following show still runs.
     */
    private val loadCallback = object : GarsavanLoadAdCallback {
        override fun onAdLoadSuccess(garsavanAd: GarsavanAd) = report("onAdLoadSuccess ${garsavanAd.print()}", true)
        override fun onAdLoadFailed(error: String) = report("onAdLoadFailed $error", true)
    }

    /**
     * Only a show failure or the hidden callback ends a show step; shown, clicked, revenue and
     * rewarded arrive before hidden and are only printed.
     */
    private val showCallback = object : GarsavanShowAdCallback {
        override fun onAdShowSuccess(garsavanAd: GarsavanAd) = report("onAdShowSuccess ${garsavanAd.print()}")
        override fun onAdClicked(garsavanAd: GarsavanAd) = report("onAdClicked ${garsavanAd.print()}")
        override fun onAdShowFailed(garsavanAd: GarsavanAd, error: String) = report("onAdShowFailed $error", true)
        override fun onAdHidden(garsavanAd: GarsavanAd) = report("onAdHidden ${garsavanAd.print()}", true)
        override fun onAdRevenuePaid(garsavanAd: GarsavanAd) = report("onAdRevenuePaid ${garsavanAd.print()}")
        override fun onAdRewarded(garsavanAd: GarsavanAd) = report("onAdRewarded ${garsavanAd.print()}")
    }

    /**
     * Prints the callback line, and marks the step done when the callback is terminal for its
     * step.
     */
    private fun report(line: String, last: Boolean = false) {
        println("[game] $line")
        if (last) done = true
    }

    @Test
    fun run() {
        // The running backend's baseEndpoint is the endpoint handed to initialize below.
        val backend = GarsavanBackend.fromFile(File("stubs/backend-apps.json")).start()
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // What the ad networks pay for each unit's fills, in the AppLovin stand-in.
        AppLovinSdk.setRevenue("example-inter-high", 0.004)
        AppLovinSdk.setRevenue("example-inter-low", 0.001)
        AppLovinSdk.setRevenue("example-rewarded", 0.012)

        // The arguments are the API key, app id, player id, app version and endpoint;
        // onInitialized and onFailed both end the wait.
        GarsavanAds.initialize(
            "example-api-key-0001", "example-app", "player-42", "1.0.0", backend.baseEndpoint,
            object : GarsavanAdsInitCallback {
                override fun onInitialized(enabled: Boolean) = report("onInitialized enabled=$enabled", true)
                override fun onFailed(reason: String) = report("onFailed $reason", true)
            },
        )
        runMainLooperUntilDone()
        // The tests show NORMAL for a served user, HOLDOUT for a holdout user and null when
        // nothing is initialized.
        println("[game] initializationState=${GarsavanAds.initializationState.value}")

        GarsavanAds.loadInterstitial(loadCallback)
        runMainLooperUntilDone()
        println("[game] isInterstitialReady=${GarsavanAds.isInterstitialReady()}")
        GarsavanAds.showInterstitial(showCallback)
        runMainLooperUntilDone()

        GarsavanAds.loadRewarded(loadCallback)
        runMainLooperUntilDone()
        println("[game] isRewardedReady=${GarsavanAds.isRewardedReady()}")
        GarsavanAds.showRewarded(showCallback)
        runMainLooperUntilDone()

        // A banner from another network, reported to Garsavan by the game.
        val banner = createGarsavanAd("other-network-banner", 0.0008, "OtherNetwork", "menu", "BANNER", "creative-7")
        GarsavanAdsExternalTracker.notifyAdLoadAttempt(banner.adUnitId)
        GarsavanAdsExternalTracker.notifyAdLoadSuccess(banner)
        GarsavanAdsExternalTracker.notifyAdRevenue(banner)
        println("[game] reported the third-party banner")

        // Events go out in the background: wait until the backend has the last ones.
        runMainLooperUntil { backend.events().count { it.eventType == "adHidden" || it.isExternal == true } >= 4 }
        // Gives events still in flight time to arrive before they are counted.
        Thread.sleep(500)
        println("[game] the backend received ${backend.events().size} events")
        // Resets the SDK before the backend stops, in the same order that SdkTest.reset uses.
        GarsavanAds.deinitialize()
        backend.stop()
    }
}
