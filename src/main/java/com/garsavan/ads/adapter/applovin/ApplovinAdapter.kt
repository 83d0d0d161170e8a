/*
 * Loads and shows AppLovin interstitial and rewarded ads, keeping one ApplovinAd per ad unit id
 * for each format and reusing it across loads. loadAd records the configured unit order, gets or
 * creates the instances and launches one job per format; the job requests every unit in parallel
 * under its own timeout and publishes the first success, or the best cached ad, to a StateFlow.
 * showAd and the cached-ad path both choose through findHighestCpmAd. Readiness checks and load
 * outcomes go to EventsRepository in coroutines launched on the shared scope. An instance learns
 * whether auto-retry is disabled only when it is created, so initialize must run before the first
 * loadAd for the disabled list to apply.
 */
package com.garsavan.ads.adapter.applovin

import android.app.Activity
import android.content.Context
import com.applovin.sdk.AppLovinSdk
import com.garsavan.ads.AdFormatType
import com.garsavan.ads.GarsavanAd
import com.garsavan.ads.adapter.ShowEvent
import com.garsavan.ads.backend.model.AdUnit
import com.garsavan.ads.createEmptyGarsavanAd
import com.garsavan.ads.repository.EventsRepository
import com.garsavan.ads.util.GarsavanLogger
import java.util.concurrent.CancellationException
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flowOf

internal class ApplovinAdapter(
    private val scope: CoroutineScope,
    private val eventsRepository: EventsRepository,
    private val initializer: ApplovinInitializer,
    private val versionParser: ApplovinVersionParser
) {

    /**
     * Entries are created on first use and never removed, so a unit keeps the same instance for
     * the adapter's lifetime; createOrGetAdInstance reaches them from the launched load job,
     * outside loadAd's lock.
     */
    private val interstitialInstances = mutableMapOf<String, ApplovinAd>()
    private val rewardedInstances = mutableMapOf<String, ApplovinAd>()

    /**
     * Repository shared by all interstitial ad instances.
     */
    private val interstitialAdRepository = ApplovinInterstitialRepository(versionParser)

    /**
     * Holds the running load for its format so the next loadAd can cancel it before storing its
     * own; volatile so other threads read the latest job.
     */
    @Volatile
    private var interstitialLoadJob: Job? = null

    @Volatile
    private var rewardedLoadJob: Job? = null

    /**
     * Until initialize runs this is empty, so any instance created earlier gets auto-retry left
     * on.
     */
    private var autoRetryDisabledAdUnits: List<AdUnit> = emptyList()

    /**
     * Unit ids in the order of the last loadAd call for each format; findHighestCpmAd uses a
     * unit's index here as its rank when revenue info is missing.
     */
    internal val interstitialAdUnitOrderList = mutableListOf<String>()
    internal val rewardedAdUnitOrderList = mutableListOf<String>()

    /**
     * Returns the first ready instance in map iteration order, not the best one, and only uses it
     * for the tracking call; with none ready the event is sent with empty strings and false.
     */
    fun isAdReady(adFormatType: AdFormatType): Boolean {
        val ad = when (adFormatType) {
            AdFormatType.INTER -> interstitialInstances.values.firstOrNull { it.isReady() }
            AdFormatType.REWARD -> rewardedInstances.values.firstOrNull { it.isReady() }
        }

        scope.launch {
            eventsRepository.trackIsAdReady(
                requestId = ad?.requestId ?: "",
                adFormat = ad?.adFormat ?: "",
                adSource = ad?.networkName ?: "",
                cpmFloorAdUnitId = ad?.adUnitId ?: "",
                isAdReady = ad != null
            )
        }

        return ad != null
    }

    fun initialize(adUnits: List<AdUnit>) {
        this.autoRetryDisabledAdUnits = adUnits
        initializer(adUnits)
    }

    @Synchronized
    fun loadAd(
        adFormatType: AdFormatType,
        context: Context,
        adUnits: List<AdUnit>,
        requestId: String
    ): StateFlow<Result<GarsavanAd>?> {
        // The order list is replaced before the job starts, so a concurrent showAd ranks against
        // the newest configuration even while requests are still running.
        createAdUnitOrderList(adFormatType, adUnits)

        val resultFlow = MutableStateFlow<Result<GarsavanAd>?>(null)
        val appLovinSdkKey = AppLovinSdk.getInstance(context).sdkKey
        GarsavanLogger.info(
            TAG,
            "Loading for $adFormatType with AppLovin key $appLovinSdkKey, has started"
        )

        val loadingJob: suspend CoroutineScope.() -> Unit = {
            // A newer load for the same format cancels this one, and its caller still gets a result.
            coroutineContext.job.invokeOnCompletion { if (resultFlow.value == null) resultFlow.value = noAdResult }
            val responses = mutableListOf<Deferred<Boolean>>()
            val cachedAds = mutableListOf<ApplovinAd>()

            // Request ads.
            for (adUnit in adUnits) {
                GarsavanLogger.info(TAG, "Loading $adFormatType ad with adUnitId: $adUnit")

                val adUnitId = adUnit.adUnitId
                val ad = createOrGetAdInstance(adFormatType, adUnitId, context, requestId)
                // A ready instance is not reloaded; it joins cachedAds and competes through
                // findHighestCpmAd once all requests have started.
                if (ad.isReady()) {
                    GarsavanLogger.info(
                        TAG, "Already cached $adFormatType ad with adUnitId: ${ad.adUnitId}, cpm: ${ad.revenue * 1000}"
                    )
                    cachedAds.add(ad)
                    continue
                }

                // Requests run as children of the load job, so cancelling the job cancels them;
                // for example timeoutSecs 5 gives each request a five-second limit.
                val result = startLoadingAdAsync(scope = this, adFormatType, ad, adUnit.timeoutSecs.toDuration(DurationUnit.SECONDS))
                responses.add(result)
                // The first request to finish with true sets the result, and later successes leave
                // it unchanged because the flow is no longer null.
                result.invokeOnCompletion { error ->
                    when {
                        error != null -> {
                            if (error !is CancellationException) {
                                GarsavanLogger.warn(
                                    TAG,
                                    "Error loading $adFormatType ad with adUnitId: ${ad.adUnitId}. Reason $error"
                                )
                            }
                        }
                        // getCompleted can be read here because the handler runs after completion
                        // and exceptional completions were handled in the branch above; a false
                        // result leaves the flow untouched.
                        resultFlow.value == null && result.getCompleted() -> {
                            resultFlow.value = Result.success(createGarsavanAdDto(ad))
                        }
                    }
                }
            }

            // If cached ads are available, the best of them becomes the result right away.
            // With revenue info the highest CPM wins, otherwise the configured ad unit order decides.
            val orderList = when (adFormatType) {
                AdFormatType.INTER -> interstitialAdUnitOrderList
                AdFormatType.REWARD -> rewardedAdUnitOrderList
            }
            findHighestCpmAd(cachedAds, orderList)?.let { ad ->
                resultFlow.value = Result.success(createGarsavanAdDto(ad))
            }

            // Wait for all ad requests to complete
            responses.awaitAll()

            // Default value if no ad was loaded successfully.
            if (resultFlow.value == null) {
                // Reached when there was no cached ad and every request returned false or timed
                // out.
                resultFlow.value = noAdResult
            }
        }

        // Cancelling the old job triggers its completion handler, which gives that caller
        // noAdResult if it had nothing yet; the lock on loadAd keeps the cancel and the swap of
        // the field together.
        when (adFormatType) {
            AdFormatType.INTER -> {
                interstitialLoadJob?.cancel()
                interstitialLoadJob = scope.launch(block = loadingJob)
            }
            AdFormatType.REWARD -> {
                rewardedLoadJob?.cancel()
                rewardedLoadJob = scope.launch(block = loadingJob)
            }
        }

        return resultFlow.asStateFlow()
    }

    /**
     * The list is cleared and refilled rather than replaced, because the field is a shared val
     * read by showAd and by running jobs; with duplicate ids indexOf ranks by the first.
     */
    private fun createAdUnitOrderList(adFormatType: AdFormatType, adUnits: List<AdUnit>) {
        val orderList = when (adFormatType) {
            AdFormatType.INTER -> interstitialAdUnitOrderList
            AdFormatType.REWARD -> rewardedAdUnitOrderList
        }

        orderList.clear()
        orderList.addAll(adUnits.map { it.adUnitId })
    }

    // Create or get same instance
    internal fun createOrGetAdInstance(
        adFormatType: AdFormatType,
        adUnitId: String,
        context: Context,
        requestId: String,
    ): ApplovinAd {

        // The context and auto-retry flag are fixed when the instance is first created; later
        // calls with another context keep using the original one.
        val ad = when (adFormatType) {
            AdFormatType.INTER -> interstitialInstances.getOrPut(adUnitId) {
                ApplovinInterstitialAd(adUnitId, interstitialAdRepository, context, autoRetryDisabledAdUnits.any { it.adUnitId == adUnitId }) }
            AdFormatType.REWARD -> rewardedInstances.getOrPut(adUnitId) { ApplovinRewardedAd(context, adUnitId, versionParser, autoRetryDisabledAdUnits.any { it.adUnitId == adUnitId })}
        }

        // Overwritten on each call, so a reused instance reports the latest load's request id in
        // events and in the result object.
        ad.requestId = requestId
        return ad
    }

    // Load ad request
    private fun startLoadingAdAsync(
        scope: CoroutineScope,
        adFormatType: AdFormatType,
        ad: ApplovinAd,
        timeout: Duration
    ): Deferred<Boolean> = scope.async {
        try {
            // On expiry withTimeout throws TimeoutCancellationException, which is a
            // CancellationException, so the catch below has to tell it apart from cancellation by
            // a newer load.
            withTimeout(timeout) {
                val isLoadSuccess = ad.loadAd()
                if (isLoadSuccess) {
                    // The logged cpm is revenue times 1000; a revenue of 0.0025 is logged as cpm
                    // 2.5.
                    GarsavanLogger.info(TAG, "Load success (${ad.latency.milliseconds}) $adFormatType ad with adUnitId: ${ad.adUnitId}, cpm: ${ad.revenue * 1000}")
                    trackAdSequentialCall(ad, true)
                } else {
                    val msg = "Load failed $adFormatType ad with adUnitId: ${ad.adUnitId}. Reason: ${ad.loadErrorMsg}"
                    GarsavanLogger.info(TAG, msg)
                    trackAdSequentialCall(ad, false, msg)
                }

               isLoadSuccess
            }
        } catch (e: Exception) {
            // Cancellation by a newer load is no failure of this unit, so it is not tracked.
            if (e is CancellationException && e !is TimeoutCancellationException) throw e
            val msg = if (e is TimeoutCancellationException) {
                "Load timeout ($timeout) $adFormatType ad with adUnitId: ${ad.adUnitId}"
            } else {
                "Load error $adFormatType ad with adUnitId: ${ad.adUnitId}. Reason: $e"
            }
            GarsavanLogger.info(TAG, msg)
            trackAdSequentialCall(ad, false, msg)
            // Errors are turned into false so the Deferred completes normally and awaitAll does
            // not fail on them.
            false
        }
    }

    fun showAd(adFormatType: AdFormatType, activity: Activity): Flow<ShowEvent> {
        val ad = when (adFormatType) {
            // Unlike isAdReady, showing ranks all ready instances and takes the best one.
            AdFormatType.INTER -> findHighestCpmAd(interstitialInstances.values.filter { it.isReady() }, interstitialAdUnitOrderList)
            AdFormatType.REWARD -> findHighestCpmAd(rewardedInstances.values.filter { it.isReady() }, rewardedAdUnitOrderList)
        }

        if (ad == null) {
            val msg = "Show error: No loaded $adFormatType ad."
            GarsavanLogger.warn(TAG, msg)
            // Having no ad is reported as a one-event flow rather than thrown.
            return flowOf(ShowEvent.Failed(createEmptyGarsavanAd(), msg))
        }

        return ad.showAd(activity)
    }

    /**
     * With revenues 0.002 and 0.005 the 0.005 ad wins; if any candidate has revenue 0.0 or less,
     * all are ranked by order list instead, so with order [b, a] ad b wins even against a with
     * 0.005. Ids missing from the list rank last, ties keep the first candidate, and an empty list
     * gives null.
     */
    internal fun findHighestCpmAd(loadedAds: List<ApplovinAd>, fallbackOrderList: List<String>): ApplovinAd? {
        return if (loadedAds.none { it.revenue <= 0.0 }) {
            loadedAds.maxByOrNull { it.revenue }
        } else {
            loadedAds.filter { it.revenue <= 0.0 }.forEach {
                GarsavanLogger.info(TAG, "Network ${it.networkName} with adUnitId ${it.adUnitId} has no revenue info. Revenue: ${it.revenue}")
            }

            loadedAds.minByOrNull { ad ->
                val index = fallbackOrderList.indexOf(ad.adUnitId)
                if (index != -1) index else Int.MAX_VALUE
            }
        }
    }

    companion object {
        private const val TAG = "ApplovinAdapter"

        /**
         * One failure instance is shared by every no-ad outcome and by cancelled loads.
         */
        internal val noAdResult = Result.failure<GarsavanAd>(Exception("No ad available"))

        /**
         * Values are copied when the object is built, so later changes to the instance, such as a
         * new requestId, do not show up in an object already emitted.
         */
        internal fun createGarsavanAdDto(adInfo: ApplovinAd) = object : GarsavanAd {
            override val adUnitId: String = adInfo.adUnitId
            override val revenue: Double = adInfo.revenue
            override val networkName: String? = adInfo.networkName
            override val placementTag: String? = adInfo.placementTag
            override val adFormat: String = adInfo.adFormat
            override var requestId: String = adInfo.requestId
            override val creativeId: String? = adInfo.creativeId
            override val latency: Long = adInfo.latency
        }
    }

    // Tracking
    internal fun trackAdSequentialCall(ad: GarsavanAd, isFilled: Boolean, loadFailMessage: String? = null) = scope.launch {
        // Launched on the adapter scope rather than the load job, so the event is still sent if
        // the load is cancelled right after; winningBidValue takes the ad's revenue even for
        // unfilled calls.
        eventsRepository.trackSequentialCall(
            requestId = ad.requestId,
            placementTag = ad.placementTag,
            adFormat = ad.adFormat,
            adSource = ad.networkName,
            cpmFloorAdUnitId = ad.adUnitId,
            isFilled = isFilled,
            unfilledReason = loadFailMessage,
            winningBidValue = ad.revenue,
            creativeId = ad.creativeId,
            isExternal = false,
            latencyMillis = ad.latency
        )
    }
}
