package com.garsavan.ads.service

import android.content.Context
import android.os.Handler
import com.garsavan.ads.AdFormatType
import com.garsavan.ads.GarsavanLoadAdCallback
import com.garsavan.ads.adapter.applovin.ApplovinAdapter
import com.garsavan.ads.repository.ConfigRepository
import com.garsavan.ads.repository.EventsRepository
import com.garsavan.ads.util.AndroidHandler
import com.garsavan.ads.util.GarsavanLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch

/**
 * Loads ads for a given format using the adapter.
 * Fetches ad unit IDs from backend in a single call, then loads the ad via the adapter.
 * Only one active load job is allowed per instance; concurrent [load][load] calls are ignored.
 */
internal class AdLoader(
    private val eventsRepository: EventsRepository,
    private val configRepository: ConfigRepository,
    private val adapter: ApplovinAdapter,
    private val adFormatType: AdFormatType,
    private val scope: CoroutineScope,
    private val requestIdGenerator: RequestIdGenerator
) {
    var loadJob: Job? = null
    private var requestId: String = ""

    /**
     * Starts loading an ad if no load is already in progress.
     * If a job exists and is still active, this call is ignored.
     *
     * @param context Android context used by the adapter
     * @param callback Receives success or failure result through the handler
     */
    @Synchronized
    fun load(context: Context, callback: GarsavanLoadAdCallback) {
        // A finished or cancelled job reports inactive, so a new load may start once the previous
        // one ends. The check and the assignment both run under the lock, so two overlapping calls
        // cannot both launch.
        if (loadJob?.isActive == true) {
            GarsavanLogger.info(TAG, "$adFormatType ad load already in progress")
            return
        }

        loadJob = startLoadJob(AndroidHandler.createHandler(), context, callback)
    }

    private fun startLoadJob(handler: Handler, context: Context, callback: GarsavanLoadAdCallback): Job =
        scope.launch {
            // A fresh ID for each load, shared by the fetch, the tracked event and the adapter
            // call so they can be correlated.
            requestId = requestIdGenerator()
            val adUnitIdsResult = configRepository.fetchAdUnitIds(adFormatType, requestId)

            // On fetch failure the adapter is never called. The failure is tracked, reported once,
            // and the job ends.
            adUnitIdsResult.exceptionOrNull()?.let { error ->
                val errMessage = error.message ?: "Unknown error"
                eventsRepository.trackSequentialCall(
                    requestId,
                    placementTag = null,
                    adFormatType.name,
                    adSource = null,
                    cpmFloorAdUnitId = "",
                    isFilled = false,
                    "Fetching ad units for $adFormatType failed from BE. $errMessage",
                    winningBidValue = null,
                    creativeId = null,
                    isExternal = false,
                    latencyMillis = null
                )
                handler.post {
                    callback.onAdLoadFailed(errMessage)
                }

                return@launch
            }

            // Cannot throw here, because the failure case returned above.
            val adUnitIds = adUnitIdsResult.getOrThrow()
            GarsavanLogger.info(TAG, "AdUnitIds to be used for fetching $adFormatType $adUnitIds")
            val adResultFlow = adapter.loadAd(adFormatType, context, adUnitIds, requestId)
            // Take the first non-null result the adapter emits
            val adResult = adResultFlow.firstOrNull { it != null }

            // Forward the result to the callback through the handler
            handler.post {
                if (adResult == null) {
                    callback.onAdLoadFailed("No result available for `adapter.loadAd`")
                    return@post
                }

                // An error without a message is reported as "Unknown error", matching the
                // fetch-failure path.
                adResult.fold(
                    onSuccess = { callback.onAdLoadSuccess(it) },
                    onFailure = { error ->
                        val errorMessage = error.message ?: "Unknown error"
                        callback.onAdLoadFailed(errorMessage)
                    }
                )
            }
        }


    companion object {
        private const val TAG = "AdLoader"
    }
}
