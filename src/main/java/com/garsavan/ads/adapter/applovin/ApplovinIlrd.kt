/*
 * Forwards AppLovin communicator revenue messages to the events repository as ad revenue events.
 * subscribe registers one callback under the max_revenue_events topic. Each message that arrives
 * while scope is active starts a coroutine that maps the bundle's fields into trackAdRevenue, so
 * no events are sent before subscribe runs.
 */
package com.garsavan.ads.adapter.applovin

import android.content.Context
import android.os.Bundle

import com.applovin.communicator.AppLovinCommunicator
import com.applovin.communicator.AppLovinCommunicatorMessage
import com.applovin.communicator.AppLovinCommunicatorSubscriber
import com.garsavan.ads.repository.EventsRepository
import com.garsavan.ads.service.RequestIdGenerator

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Superseded by custom API call.
 */
@Deprecated(message = "Superseded by custom API call. [GarsavanAdsExternalTracker.notifyAdShowSuccess]")
public class ApplovinIlrd(
    private val scope: CoroutineScope,
    private val eventsRepository: EventsRepository,
    private val versionParser: ApplovinVersionParser,
    private val requestIdGenerator: RequestIdGenerator
) {
    private val callback = object : AppLovinCommunicatorSubscriber {
        override fun onMessageReceived(message: AppLovinCommunicatorMessage) {
            // Messages that arrive after scope is cancelled are dropped, not queued.
            if (!scope.isActive) return
            // The bundle is read on the delivering thread and the same object is handed to the
            // coroutine.
            val messageData = message.messageData
            scope.launch {
                sendRevenueEvent(messageData)
            }
        }

        // Returns a fixed id for this subscriber.
        override fun getCommunicatorId(): String {
            return "Garsavan"
        }
    }

    /**
     * Serializes concurrent subscribe calls on this instance.
     */
    @Synchronized
    public fun subscribe(context: Context) {
        // When the parser reports at least 13.2 the context-free getInstance is used; otherwise
        // the context overload is used.
        val communicator = if (versionParser.isVersionAtLeast(13, 2)) {
            AppLovinCommunicator.getInstance()
        } else {
            AppLovinCommunicator.getInstance(context)
        }
        communicator.subscribe(callback, MAX_REVENUE_EVENTS)
    }

    private suspend fun sendRevenueEvent(data: Bundle): Result<Boolean> {
        // Bundle.getDouble yields 0.0 when the key is missing, and missing strings become empty
        // via orEmpty.
        val revenue = data.getDouble("revenue")
        val mediatorName = data.getString("network_name").orEmpty()
        val adUnit = data.getString("max_ad_unit_id").orEmpty()
        // Any rewarded format is reported as "REWARD"
        val format = data.getString("ad_format")
            ?.let { if (it.startsWith("REWARDED", ignoreCase = true)) "REWARD" else it }
            .orEmpty()

        // Each message gets its own fresh request id.
        val requestId = requestIdGenerator()

        // These messages carry no placement or creative id, so those stay null, and the event is
        // not external.
        return eventsRepository.trackAdRevenue(
            requestId = requestId,
            placementTag = null,
            cpmFloorAdUnitId = adUnit,
            type = format,
            source = mediatorName,
            totalAmount = revenue,
            creativeId = null,
            isExternal = false
        )
    }

    public companion object {
        private const val TAG = "ApplovinIlrd"
        private const val MAX_REVENUE_EVENTS = "max_revenue_events"
    }
}
