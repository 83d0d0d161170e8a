/*
 * Provides the SDK's static entry points for a Unity host: initialization, and loading, showing
 * and readiness checks for interstitial and rewarded ads. initialize validates its inputs, builds
 * the events and config repositories, the AppLovin adapter and one AdLoader per format, then
 * launches a job that fetches remote config and sets the shared initialization state to NORMAL or
 * HOLDOUT. Every load and show checks that state first, so initialize must succeed before ads can
 * be used, and holdout users are refused. A show collects the adapter's flow of events, records
 * tracking events in the shared scope and posts callbacks through a Handler.
 */
package com.garsavan.ads

import android.os.Handler
import com.applovin.sdk.AppLovinSdk
import com.garsavan.ads.adapter.ShowEvent
import com.garsavan.ads.adapter.applovin.ApplovinAdapter
import com.garsavan.ads.adapter.applovin.ApplovinInitializer
import com.garsavan.ads.adapter.applovin.ApplovinVersionParser
import com.garsavan.ads.backend.ConfigApiClient
import com.garsavan.ads.backend.EventsApiClient
import com.garsavan.ads.coroutines.DispatcherProvider
import com.garsavan.ads.initialization.InitializationType
import com.garsavan.ads.repository.ConfigRepository
import com.garsavan.ads.repository.EventsRepository
import com.garsavan.ads.service.AdLoader
import com.garsavan.ads.service.CountryCodeProvider
import com.garsavan.ads.service_locator.SdkServiceLocator
import com.garsavan.ads.util.AndroidHandler
import com.garsavan.ads.util.GarsavanLogger
import com.garsavan.ads.util.TestUserUtil
import com.unity3d.player.UnityPlayer
import java.util.Locale
import java.util.TimeZone
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Main entry point for the Garsavan Ads SDK.
 */
object GarsavanAds {
    private const val TAG = "GarsavanAds"

    /**
     * Besides being logged and tracked, this text is handed to load and show callbacks as the
     * error when initialize has not succeeded.
     */
    internal const val SDK_NOT_INITIALIZED_MSG = "SDK not initialized"
    /**
     * Reported to callers when the fetched config puts the user in holdout; ads are never loaded
     * or shown in that case.
     */
    internal const val USER_IN_HOLDOUT_MSG = "User in holdout group"

    /**
     * Set by initialize; reading any of these before then throws, which is why other methods check
     * isInitialized or wrap access in runCatching.
     */
    private lateinit var configRepository: ConfigRepository
    private lateinit var eventsRepository: EventsRepository
    private lateinit var adapter: ApplovinAdapter

    /**
     * Holds the config-fetch job; while it is active, a second initialize call returns early.
     */
    private var initJob: Job? = null

    private lateinit var interstitialAdLoader: AdLoader
    private lateinit var rewardedAdLoader: AdLoader

    /**
     * Null until the config fetch succeeds and again after deinitialize; it is internal, so code
     * in this module can set it while callers only get the read-only view below.
     */
    internal val _initializationState = MutableStateFlow<InitializationType?>(null)

    /**
     * Represents the current state of SDK initialization.
     */
    @JvmStatic
    val initializationState: StateFlow<InitializationType?>
        get() = _initializationState.asStateFlow()

    /**
     * Read from UnityPlayer on every access, so each use gets whichever activity is current at
     * that moment rather than one captured at initialization.
     */
    private val activity
        get() = UnityPlayer.currentActivity

    /**
     * Coroutine scope used for asynchronous operations within the SDK.
     */
    private val scope = CoroutineScope(DispatcherProvider().unconfined + SupervisorJob())

    /**
     * Initializes the Garsavan Ads SDK.
     *
     * @param apiKey The API key.
     * @param appId The application ID.
     * @param userId The user ID of the current user.
     * @param version The application version.
     * @param baseEndpoint The base URL endpoint for Garsavan backend services.
     * @param callback Callback to notify when initialization is complete or fails.
     */
    @JvmStatic
    @Synchronized
    fun initialize(
        apiKey: String,
        appId: String,
        userId: String,
        version: String,
        baseEndpoint: String,
        callback: GarsavanAdsInitCallback,
    ) {
        // If already initialized, notify immediately.
        initializationState.value?.let { type ->
            GarsavanLogger.info(TAG, "SDK already initialized")
            // Only NORMAL reports true; a holdout user is initialized but told false.
            callback.onInitialized(type == InitializationType.NORMAL)
            return
        }

        // A call made while the fetch is still running returns without invoking its own callback;
        // only the callback given to the first call receives the result.
        if (initJob?.isActive == true) {
            GarsavanLogger.info(TAG, "SDK initialization already in progress")
            return
        }

        // The id passes through TestUserUtil.resolvePlayerId, and the resolved value, not the raw
        // argument, is what gets validated, logged and given to both repositories.
        val resolvedUserId = TestUserUtil.resolvePlayerId(userId)
        // Throws IllegalArgumentException on the first empty parameter, before any field of this
        // call is assigned; on the very first call no events repository exists yet, so nothing is
        // tracked.
        checkInitializationParameters(apiKey, appId, resolvedUserId, baseEndpoint)
        GarsavanLogger.info(TAG, "user id: $resolvedUserId")
        eventsRepository =
            EventsRepository(
                eventsApiClient =
                    EventsApiClient(
                        apiKey = apiKey,
                        baseEndpoint = baseEndpoint,
                    ),
                appId = appId,
                timeProvider = SdkServiceLocator.timeProvider,
                userId = resolvedUserId,
                version = version,
            ).also {
                // Also stored in SdkServiceLocator, replacing any instance set by an earlier
                // initialize.
                SdkServiceLocator.eventsRepository = it
            }

        configRepository =
            ConfigRepository(
                configApiClient =
                    ConfigApiClient(
                        apiKey = apiKey,
                        appId = appId,
                        baseEndpoint = baseEndpoint,
                    ),
                countryCodeProvider =
                    CountryCodeProvider {
                        // Evaluated when the repository asks for a country code, using AppLovin's
                        // configuration for the activity current at that time.
                        AppLovinSdk.getInstance(activity).configuration.countryCode
                    },
                userId = resolvedUserId,
                version = version,
                timeZone = TimeZone.getDefault(),
                locale = Locale.getDefault(),
            )

        // In holdout the adapter is still constructed, but the job never calls its initialize.
        adapter =
            ApplovinAdapter(
                scope = scope,
                eventsRepository = eventsRepository,
                initializer = ApplovinInitializer(activity),
                versionParser = ApplovinVersionParser(AppLovinSdk.VERSION),
            )

        // Both loaders share the same repositories, adapter, scope and request id generator; only
        // the format differs, and loadAd picks between them.
        interstitialAdLoader =
            AdLoader(
                eventsRepository = eventsRepository,
                configRepository = configRepository,
                adapter = adapter,
                adFormatType = AdFormatType.INTER,
                scope = scope,
                requestIdGenerator = SdkServiceLocator.requestIdGenerator,
            )

        rewardedAdLoader =
            AdLoader(
                eventsRepository = eventsRepository,
                configRepository = configRepository,
                adapter = adapter,
                adFormatType = AdFormatType.REWARD,
                scope = scope,
                requestIdGenerator = SdkServiceLocator.requestIdGenerator,
            )

        // Callbacks from the job go through the handler passed here rather than running on
        // whatever thread the job happens to resume on.
        initJob =
            initializeJob(
                handler = AndroidHandler.createHandler(),
                callback = callback,
                apiKey = apiKey,
                appId = appId,
                baseEndpoint = baseEndpoint,
            )
    }

    /**
     * Performs remote configuration fetch and initializes the Applovin adapter.
     *
     * @param handler The handler used to post callbacks.
     * @param callback The SDK initialization callback.
     */
    private fun initializeJob(
        handler: Handler,
        callback: GarsavanAdsInitCallback,
        apiKey: String,
        appId: String,
        baseEndpoint: String,
    ) = scope.launch {
        // Runs in the SDK scope, whose SupervisorJob keeps one failed child from cancelling the
        // others; the attempt is tracked before the config request is made.
        eventsRepository.trackSdkInitializeAttempt()

        configRepository
            .initializeGarsavan()
            .onFailure {
                // Failure leaves the initialization state null, so a later initialize call is not
                // short-circuited and rebuilds every component.
                val message = it.message ?: "Unknown error"
                GarsavanLogger.warn(TAG, "Failed to initialize Garsavan ads: $message", it)

                eventsRepository.trackSdkInitializeFailed(message = message)

                handler.post { callback.onFailed(message) }
            }.onSuccess { config ->
                val type =
                    if (config.inHoldout) {
                        InitializationType.HOLDOUT
                    } else {
                        InitializationType.NORMAL
                    }

                // The state is set before the adapter starts and before the callback is posted, so
                // loads issued from inside the callback already pass validation.
                _initializationState.value = type

                if (type == InitializationType.NORMAL) {
                    // The ad units from the config reach the adapter only here, and only for
                    // NORMAL users.
                    adapter.initialize(config.adUnits)
                }

                handler.post { callback.onInitialized(type == InitializationType.NORMAL) }

                // The key is masked as its first four characters, stars, then its last four; for a
                // 20-character key that gives 4 characters, 12 stars and 4 characters.
                GarsavanLogger.info(
                    TAG,
                    "SDK initialized successfully with:\n" +
                        "  - API Key: ${apiKey.take(4)}${"*".repeat((apiKey.length - 8).coerceAtLeast(0))}${apiKey.takeLast(4)}\n" +
                        "  - App ID: $appId\n" +
                        "  - Base Endpoint: $baseEndpoint\n" +
                        "  - Initialization type: $type",
                )
            }
    }

    private fun checkInitializationParameters(
        apiKey: String,
        appId: String,
        userId: String,
        baseEndpoint: String,
    ) {
        if (apiKey.isEmpty()) {
            val error = "Initialization failed: ApiKey is empty"
            GarsavanLogger.error(TAG, error)
            // Each empty parameter is tracked as a failure (once a repository exists) and then
            // thrown. The check order decides which error is reported when several are empty.
            if (::eventsRepository.isInitialized) scope.launch { eventsRepository.trackSdkInitializeFailed(message = error) }
            throw IllegalArgumentException("ApiKey must be set before initializing")
        }

        if (appId.isEmpty()) {
            val error = "Initialization failed: AppId is empty"
            GarsavanLogger.error(TAG, error)
            if (::eventsRepository.isInitialized) scope.launch { eventsRepository.trackSdkInitializeFailed(message = error) }
            throw IllegalArgumentException("AppId must be set before initializing")
        }

        if (userId.isEmpty()) {
            val error = "Initialization failed: UserId is empty"
            GarsavanLogger.error(TAG, error)
            if (::eventsRepository.isInitialized) scope.launch { eventsRepository.trackSdkInitializeFailed(message = error) }
            throw IllegalArgumentException("UserId must be set before initializing")
        }

        if (baseEndpoint.isEmpty()) {
            val error = "Initialization failed: BaseEndpoint is empty"
            GarsavanLogger.error(TAG, error)
            if (::eventsRepository.isInitialized) scope.launch { eventsRepository.trackSdkInitializeFailed(message = error) }
            throw IllegalArgumentException("BaseEndpoint must be set before initializing")
        }
    }

    /**
     * Cancels pending jobs and resets the initialization state.
     */
    fun deinitialize() {
        // runCatching absorbs the UninitializedPropertyAccessException raised when the loaders
        // were never set, so deinitialize can be called before initialize.
        runCatching { initJob?.cancel() }
        runCatching { interstitialAdLoader.loadJob?.cancel() }
        runCatching { rewardedAdLoader.loadJob?.cancel() }

        // Clearing the state lets the next initialize proceed and makes loads and shows fail with
        // the not-initialized message; the built components stay assigned.
        _initializationState.value = null
    }

    /**
     * Starts loading an interstitial ad.
     *
     * @param callback Listener to notify when loading finishes or fails.
     */
    @JvmStatic
    @Synchronized
    fun loadInterstitial(callback: GarsavanLoadAdCallback) = loadAd(AdFormatType.INTER, callback)

    /**
     * Attempts to show a previously loaded interstitial ad.
     *
     * @param callback Listener to notify when showing finishes or fails.
     */
    @JvmStatic
    fun showInterstitial(callback: GarsavanShowAdCallback) = showAd(AdFormatType.INTER, callback)

    /**
     * Checks if an interstitial ad is ready to be shown.
     *
     * @return True if an interstitial ad is loaded and ready.
     */
    @JvmStatic
    fun isInterstitialReady(): Boolean = ::adapter.isInitialized && adapter.isAdReady(AdFormatType.INTER)

    /**
     * Starts loading a rewarded ad.
     *
     * @param callback Listener to notify when loading finishes or fails.
     */
    @JvmStatic
    @Synchronized
    fun loadRewarded(callback: GarsavanLoadAdCallback) = loadAd(AdFormatType.REWARD, callback)

    /**
     * Attempts to show a previously loaded rewarded ad.
     *
     * @param callback Listener to notify when showing finishes or fails.
     */
    @JvmStatic
    fun showRewarded(callback: GarsavanShowAdCallback) = showAd(AdFormatType.REWARD, callback)

    /**
     * Checks if a rewarded ad is ready to be shown.
     *
     * @return True if a rewarded ad is loaded and ready.
     */
    @JvmStatic
    fun isRewardedReady(): Boolean = ::adapter.isInitialized && adapter.isAdReady(AdFormatType.REWARD)

    /**
     * Internal helper for loading ads of the given type.
     */
    private fun loadAd(
        adFormatType: AdFormatType,
        callback: GarsavanLoadAdCallback,
    ) {
        // Before initialize the state is null, so the error is SDK_NOT_INITIALIZED_MSG; after a
        // holdout config it is USER_IN_HOLDOUT_MSG; only NORMAL gives null and lets the load
        // continue.
        val validationError =
            when (initializationState.value) {
                null -> SDK_NOT_INITIALIZED_MSG
                InitializationType.HOLDOUT -> USER_IN_HOLDOUT_MSG
                InitializationType.NORMAL -> null
            }
        validationError?.let { error ->
            // Before the first initialize there is no repository to track with.
            if (::eventsRepository.isInitialized) scope.launch {
                eventsRepository.trackSequentialCall(
                    "",
                    null,
                    adFormatType.name,
                    null,
                    "",
                    false,
                    error,
                    null,
                    null,
                    false,
                    null,
                )
            }

            // Called directly on the calling thread, unlike the callbacks on the show path, which
            // are posted through a handler.
            callback.onAdLoadFailed(error)
            return
        }

        val adLoader =
            when (adFormatType) {
                AdFormatType.INTER -> interstitialAdLoader
                AdFormatType.REWARD -> rewardedAdLoader
            }

        // The activity is read at this moment, so the load uses whichever activity is current when
        // it is requested.
        adLoader.load(activity, callback)
    }

    /**
     * Internal helper for showing ads of the given type.
     */
    private fun showAd(
        adFormatType: AdFormatType,
        callback: GarsavanShowAdCallback,
    ) {
        val validationError =
            when (initializationState.value) {
                null -> SDK_NOT_INITIALIZED_MSG
                InitializationType.HOLDOUT -> USER_IN_HOLDOUT_MSG
                InitializationType.NORMAL -> null
            }
        validationError?.let { error ->
            if (::eventsRepository.isInitialized) scope.launch {
                eventsRepository.trackAdShowFailed(
                    requestId = "",
                    type = adFormatType.name,
                    source = "",
                    creativeId = null,
                    false,
                    errorMsg = "Show failed for ${adFormatType.name}, Error: $error",
                    cpmFloorAdUnitId = "",
                )
            }

            // No ad exists at this point, so a placeholder from createEmptyGarsavanAd goes with
            // the error.
            callback.onAdShowFailed(createEmptyGarsavanAd(), error)
            return
        }

        // Created before launching, so every callback of this show is posted through one handler
        // obtained on the caller's side rather than inside the coroutine.
        val handler = AndroidHandler.createHandler()

        scope.launch {
            // The coroutine passes its own context down, so terminal events can cancel exactly
            // this show session.
            val showFlow = adapter.showAd(adFormatType, activity)
            showAdImpl(handler, callback, showFlow, adFormatType, coroutineContext)
        }
    }

    private suspend fun showAdImpl(
        handler: Handler,
        callback: GarsavanShowAdCallback,
        showFlow: Flow<ShowEvent>,
        adFormatType: AdFormatType,
        coroutineContext: CoroutineContext,
    ) {
        // Collection continues until a Hidden or Failed event cancels the context; each event maps
        // to one callback, and clicks, revenue, hides and failures are also tracked.
        showFlow.collect { event ->
            when (event) {
                is ShowEvent.Success -> {
                    handler.post { callback.onAdShowSuccess(event.garsavanAd) }
                }

                is ShowEvent.Clicked -> {
                    val garsavanAd = event.garsavanAd
                    // Tracking runs in the shared scope, not in this show coroutine, so it still
                    // completes after a later Hidden event cancels the show.
                    scope.launch {
                        eventsRepository.trackAdClicked(
                            requestId = garsavanAd.requestId,
                            placementTag = garsavanAd.placementTag,
                            cpmFloorAdUnitId = garsavanAd.adUnitId,
                            adFormat = garsavanAd.adFormat,
                            source = garsavanAd.networkName.orEmpty(),
                            creativeId = garsavanAd.creativeId,
                            false,
                        )
                    }
                    handler.post { callback.onAdClicked(garsavanAd) }
                }

                is ShowEvent.Revenue -> {
                    scope.launch {
                        val garsavanAd = event.garsavanAd
                        eventsRepository.trackAdRevenue(
                            requestId = garsavanAd.requestId,
                            placementTag = garsavanAd.placementTag,
                            cpmFloorAdUnitId = garsavanAd.adUnitId,
                            type = garsavanAd.adFormat,
                            source = garsavanAd.networkName.orEmpty(),
                            totalAmount = garsavanAd.revenue,
                            creativeId = garsavanAd.creativeId,
                            false,
                        )
                    }
                    // The callback receives the same ad object whose revenue amount was just
                    // tracked.
                    handler.post { callback.onAdRevenuePaid(event.garsavanAd) }
                }

                is ShowEvent.Reward -> {
                    // Reward events for interstitials are dropped; only rewarded shows forward
                    // them.
                    if (adFormatType == AdFormatType.REWARD) {
                        handler.post { callback.onAdRewarded(event.garsavanAd) }
                    }
                }

                is ShowEvent.Hidden -> {
                    val garsavanAd = event.garsavanAd
                    scope.launch {
                        eventsRepository.trackAdHidden(
                            requestId = garsavanAd.requestId,
                            placementTag = garsavanAd.placementTag,
                            cpmFloorAdUnitId = garsavanAd.adUnitId,
                            adFormat = garsavanAd.adFormat,
                            source = garsavanAd.networkName.orEmpty(),
                            creativeId = garsavanAd.creativeId,
                            false,
                        )
                    }
                    handler.post { callback.onAdHidden(garsavanAd) }
                    // Ends the show coroutine, so collection stops once the ad is dismissed; the
                    // callback has already been posted.
                    coroutineContext.cancel()
                }

                is ShowEvent.Failed -> {
                    val garsavanAd = event.garsavanAd
                    // Tracked inline rather than launched, so the failure event is recorded before
                    // the callback is posted and the coroutine is cancelled.
                    eventsRepository.trackAdShowFailed(
                        requestId = garsavanAd.requestId,
                        type = adFormatType.name,
                        source = garsavanAd.networkName.orEmpty(),
                        creativeId = garsavanAd.creativeId,
                        false,
                        errorMsg = "Show failed for ${adFormatType.name}, Error: ${event.error}",
                        cpmFloorAdUnitId = garsavanAd.adUnitId,
                    )
                    handler.post { callback.onAdShowFailed(garsavanAd, event.error) }
                    coroutineContext.cancel()
                }
            }
        }
    }
}
