/*
 * Wraps an AppLovin MAX interstitial so callers can await a load as a suspend call and observe
 * show lifecycle events as a flow. The SDK ad object is fetched lazily from the repository on
 * first use and wired to two listeners. Load callbacks complete a state flow that loadAd waits on.
 * Display, click, hide and revenue callbacks emit ShowEvents into a shared flow from a long-lived
 * scope. The cached MaxAd and error fields back the metadata getters and are cleared at the start
 * of each load.
 */
package com.garsavan.ads.adapter.applovin

import android.app.Activity
import android.content.Context
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxInterstitialAd
import com.garsavan.ads.AdFormatType
import com.garsavan.ads.adapter.ShowEvent
import com.garsavan.ads.coroutines.DispatcherProvider
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class ApplovinInterstitialAd(
    override val adUnitId: String,
    private val interstitialRepository: ApplovinInterstitialRepository,
    context: Context,
    private val disableAutoRetry: Boolean
) : ApplovinAd {

    @Volatile
    private var maxAdInfo: MaxAd? = null

    @Volatile
    private var maxAdLoadErrorInfo: MaxError? = null

    @Volatile
    private var maxAdShowErrorInfo: MaxError? = null

    private val adFormatType: AdFormatType = AdFormatType.INTER

    /**
     * Created with no replay and no buffer, so emit suspends until every current subscriber has
     * taken the event, and events emitted while nobody collects are dropped.
     */
    internal val showFlow = MutableSharedFlow<ShowEvent>()

    /**
     * Listeners are attached the first time ad is touched, whether by isReady, loadAd or showAd;
     * the extra parameter is set only when disableAutoRetry is true.
     */
    private val ad: MaxInterstitialAd by lazy {
        interstitialRepository.getOrCreate(adUnitId, context).apply {
            setListener(loadShowCallback)
            setRevenueListener(revenueCallback)
            if (disableAutoRetry) {
                setExtraParameter("disable_auto_retries", "true")
            }
        }
    }

    // null while a load is in flight, then true on success or false on failure
    private val _loadState = MutableStateFlow<Boolean?>(null)

    /**
     * One scope serves every load and show of this instance and is cancelled only in destroy.
     */
    private val scope: CoroutineScope = CoroutineScope(DispatcherProvider().unconfined)

    /**
     * Read at emit time by each callback, so a value set before showAd tags that show's events.
     */
    override var requestId: String = ""

    private val loadShowCallback = object : MaxAdListener {
        override fun onAdLoaded(maxAd: MaxAd) {
            maxAdInfo = maxAd
            _loadState.value = true
        }

        override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
            maxAdLoadErrorInfo = error
            _loadState.value = false
        }

        override fun onAdDisplayFailed(maxAd: MaxAd, error: MaxError) {
            maxAdShowErrorInfo = error
            // Emitting inside a coroutine lets a non-suspending SDK callback hand off an emit that
            // may suspend on slow collectors.
            scope.launch {
                showFlow.emit(
                    ShowEvent.Failed(maxAd.toGarsavanAd(requestId), error.message)
                )
            }
        }

        override fun onAdDisplayed(maxAd: MaxAd) {
            maxAdInfo = maxAd
            scope.launch {
                showFlow.emit(
                    ShowEvent.Success(maxAd.toGarsavanAd(requestId))
                )
            }
        }

        override fun onAdClicked(maxAd: MaxAd) {
            scope.launch {
                showFlow.emit(
                    ShowEvent.Clicked(maxAd.toGarsavanAd(requestId))
                )
            }
        }

        override fun onAdHidden(maxAd: MaxAd) {
            scope.launch {
                showFlow.emit(
                    ShowEvent.Hidden(maxAd.toGarsavanAd(requestId))
                )
            }
        }
    }

    private val revenueCallback = MaxAdRevenueListener {
        scope.launch {
            showFlow.emit(ShowEvent.Revenue(it.toGarsavanAd(requestId)))
        }
    }

    /**
     * The -1.0 here and the -1L for latency mean no ad info, e.g. before the first successful load
     * or right after loadAd resets.
     */
    override val revenue: Double
        get() = maxAdInfo?.revenue ?: -1.0

    override val networkName: String?
        get() = maxAdInfo?.networkName

    override val placementTag: String?
        get() = maxAdInfo?.placement

    override val adFormat: String
        get() = adFormatType.name

    override val creativeId: String?
        get() = maxAdInfo?.creativeId

    override val latency: Long
        get() = maxAdInfo?.requestLatencyMillis ?: -1L

    override fun isReady(): Boolean = ad.isReady

    override suspend fun loadAd(): Boolean {
        // Resetting to null first keeps first() below from returning the previous load's result,
        // and clearing the fields stops old errors from being reported.
        _loadState.value = null
        maxAdInfo = null
        maxAdLoadErrorInfo = null
        maxAdShowErrorInfo = null
        ad.loadAd()
        // Suspends until onAdLoaded or onAdLoadFailed sets a non-null value; if neither fires,
        // this waits until the caller's coroutine is cancelled.
        return _loadState.filterNotNull().first()
    }

    /**
     * The returned flow is a read-only view of the shared showFlow; events emitted before
     * collection starts are not replayed.
     */
    override fun showAd(activity: Activity): SharedFlow<ShowEvent> {
        ad.showAd(activity)
        return showFlow.asSharedFlow()
    }

    override val loadErrorMsg: String?
        get() = maxAdLoadErrorInfo?.let { "${it.message}. Latency ${it.requestLatencyMillis.toDuration(DurationUnit.MILLISECONDS)}" }

    override val showErrorMsg: String?
        get() = maxAdShowErrorInfo?.message

    /**
     * Cancelling the scope stops pending emits, and any later callback launches into a cancelled
     * scope, so its emit does not run.
     */
    override fun destroy() {
        scope.cancel()
    }

    companion object {
        private const val TAG = "ApplovinInterstitialAd"
    }
}
