package com.garsavan.ads

import com.garsavan.ads.coroutines.DispatcherProvider
import com.garsavan.ads.service.RequestIdGenerator
import com.garsavan.ads.service_locator.SdkServiceLocator
import com.garsavan.ads.util.GarsavanLogger
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Tracking class that can be used to track ads from external ad
 * networks.
 */
object GarsavanAdsExternalTracker {

    private const val TAG = "GarsavanAdsExternalTracker"

    /**
     * Unconfined: each launched block starts on the caller's thread and runs there until its first
     * suspension.
     */
    private val scope = CoroutineScope(DispatcherProvider().unconfined)
    private val requestIdGenerator: RequestIdGenerator = SdkServiceLocator.requestIdGenerator
    /**
     * Keyed by ad unit id. A later load attempt for the same unit replaces the earlier request id,
     * and entries are never removed. Concurrent, because each call runs on its caller's thread.
     */
    private val externalRequestIdMap = ConcurrentHashMap<String, String>()

    /**
     * Call this method prior to starting a third party ad load to start tracking the associated events.
     */
    @JvmStatic
    fun notifyAdLoadAttempt(adUnitId: String) {
        scope.launch {
            // Calls made before initialization are dropped, not queued.
            if (!checkInitialization("notifyAdLoadAttempt")) return@launch
            val requestId = requestIdGenerator()
            externalRequestIdMap[adUnitId] = requestId
            GarsavanLogger.info(TAG, "Started tracking external ad: $adUnitId, requestId: $requestId")
        }
    }

    /**
     * Call this method after a third party ad has successfully loaded to report it to Garsavan.
     */
    @JvmStatic
    fun notifyAdLoadSuccess(ad: GarsavanAd) {
        scope.launch {
            if (!checkInitialization("notifyAdLoadSuccess")) return@launch
            // Uses the id from the latest notifyAdLoadAttempt for this ad unit, so success,
            // failure and revenue events share that request.
            val requestId = getRequestIdForAdUnit(ad.adUnitId)
            SdkServiceLocator.eventsRepository.trackSequentialCall(
                requestId = requestId,
                placementTag = ad.placementTag,
                adFormat = ad.adFormat,
                adSource = ad.networkName,
                cpmFloorAdUnitId = ad.adUnitId,
                isFilled = true,
                unfilledReason = null,
                winningBidValue = ad.revenue,
                creativeId = ad.creativeId,
                isExternal = true,
                latencyMillis = ad.latency
            )
            GarsavanLogger.info(
                TAG,
                "Tracked external ad load success: ${ad.adUnitId}, requestId: $requestId, creativeId: ${ad.creativeId}"
            )
        }
    }

    /**
     * Call this method after a third party ad has failed to load to report it to Garsavan.
     */
    @JvmStatic
    fun notifyAdLoadFailed(adUnitId: String, message: String) {
        scope.launch {
            if (!checkInitialization("notifyAdLoadFailed")) return@launch
            val requestId = getRequestIdForAdUnit(adUnitId)
            SdkServiceLocator.eventsRepository.trackSequentialCall(
                requestId = requestId,
                placementTag = null,
                adFormat = "",
                adSource = null,
                cpmFloorAdUnitId = adUnitId,
                isFilled = false,
                unfilledReason = message,
                winningBidValue = null,
                creativeId = null,
                isExternal = true,
                latencyMillis = null
            )
            GarsavanLogger.info(TAG, "Tracked external ad load failure: $adUnitId, requestId: $requestId - $message")
        }
    }

    /**
     * Call this method after a third party ad has generated revenue to report it to Garsavan.
     */
    @JvmStatic
    fun notifyAdRevenue(ad: GarsavanAd) {
        scope.launch {
            if (!checkInitialization("notifyAdRevenue")) return@launch
            val requestId = getRequestIdForAdUnit(ad.adUnitId)
            SdkServiceLocator.eventsRepository.trackAdRevenue(
                requestId = requestId,
                placementTag = ad.placementTag,
                cpmFloorAdUnitId = ad.adUnitId,
                type = ad.adFormat,
                source = ad.networkName ?: "",
                totalAmount = ad.revenue,
                creativeId = ad.creativeId,
                isExternal = true
            )
            GarsavanLogger.info(
                TAG,
                "Tracked external ad revenue: ${ad.adUnitId}, requestId: $requestId, creativeId: ${ad.creativeId} - $${ad.revenue}"
            )
        }
    }

    /**
     * Checks whether the Garsavan SDK has been initialized.
     */
    private fun checkInitialization(methodName: String): Boolean {
        // A null state means not initialized. Any non-null state lets tracking proceed.
        if (GarsavanAds.initializationState.value == null) {
            GarsavanLogger.warn(
                TAG,
                "$methodName was called prior to initialization. Please call [GarsavanAds.initialize] first."
            )
            return false
        }
        return true
    }

    /**
     * Returns the requestId to be used for a given adUnitId. If no request id exists, a
     * dummy is used as fallback.
     */
    private fun getRequestIdForAdUnit(adUnitId: String): String {
        // With no recorded attempt, this placeholder text is sent as the request id, so the event
        // is still tracked rather than dropped.
        return externalRequestIdMap[adUnitId] ?: run {
            GarsavanLogger.info(
                TAG,
                "$adUnitId is not part of the external tracking map. Please call notifyAdLoadAttempt first."
            )
            "Missing request id. Was `notifyAdLoadAttempt` called?"
        }
    }
}
