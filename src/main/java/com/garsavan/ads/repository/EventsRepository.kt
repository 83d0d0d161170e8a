/*
 * Turns SDK startup and ad lifecycle moments into analytics events and posts each one to the
 * backend through the events API client. Every public track method maps its arguments onto named
 * fields of one private builder. The builder stamps the constructor's app, user and version values
 * plus a fresh id and timestamp. A sender then wraps the event in a one-item request. Calls share
 * no mutable state, so they can be made in any order or concurrently, and each suspends only for
 * the send.
 */
package com.garsavan.ads.repository

import com.garsavan.ads.backend.EventsApiClient
import com.garsavan.ads.backend.model.Event
import com.garsavan.ads.backend.model.EventsRequest
import com.garsavan.ads.service.TimeProvider
import java.util.UUID

/**
 * The constructor values are copied into every event built here, so one instance reports for a
 * single app, user and app version.
 */
class EventsRepository(
    private val eventsApiClient: EventsApiClient,
    private val appId: String,
    private val timeProvider: TimeProvider,
    private val userId: String,
    private val version: String
) {
    
    /**
     * Sets no per-request context: the event carries only the startup event type plus the
     * constructor values.
     */
    suspend fun trackSdkInitializeAttempt(): Result<Boolean> {
        val event = createEvent(
            eventType = "sdkInitializeAttempt",
            requestId = ""
        )
        
        return sendEvent(event)
    }

    /**
     * A null message is passed straight through, so the event goes out with no message set.
     */
    suspend fun trackSdkInitializeFailed(message: String?): Result<Boolean> {
        val event = createEvent(
            eventType = "sdkInitializeFailed",
            requestId = "",
            message = message
        )
        
        return sendEvent(event)
    }
    suspend fun trackSequentialCall(
        requestId: String,
        placementTag: String?,
        adFormat: String,
        adSource: String?,
        cpmFloorAdUnitId: String,
        isFilled: Boolean,
        unfilledReason: String?,
        winningBidValue: Double?,
        creativeId: String?,
        isExternal: Boolean,
        latencyMillis: Long?
    ): Result<Boolean> {
        // Sent under an event type string that differs from the method name. This is the only
        // caller that sets the filled flag, the winning bid and the latency.
        val event = createEvent(
            eventType = "applovinBidFloor",
            requestId = requestId,
            placementTag = placementTag,
            cpmFloorAdUnitId = cpmFloorAdUnitId,
            adFormat = adFormat,
            adSource = adSource,
            isFilled = isFilled,
            unfilledReason = unfilledReason,
            winningBidValue = winningBidValue,
            creativeId = creativeId,
            isExternal = isExternal,
            latencyMillis = latencyMillis
        )
        
        return sendEvent(event)
    }

    suspend fun trackIsAdReady(
        requestId: String,
        adFormat: String,
        adSource: String,
        cpmFloorAdUnitId: String,
        isAdReady: Boolean
    ): Result<Boolean> {
        // The isAdReady field is set by this method alone; every other event leaves it null.
        val event = createEvent(
            eventType = "isAdReady",
            requestId = requestId,
            adFormat = adFormat,
            adSource = adSource,
            cpmFloorAdUnitId = cpmFloorAdUnitId,
            isAdReady = isAdReady
        )
        return sendEvent(event)
    }

    suspend fun trackAdShowFailed(
        requestId: String,
        type: String,
        source: String,
        creativeId: String?,
        isExternal: Boolean,
        errorMsg: String?,
        cpmFloorAdUnitId: String
    ): Result<Boolean> {
        // The error text goes into unfilledReason rather than message, so anyone reading show
        // failures must look there. The type and source arguments fill adFormat and adSource.
        val event = createEvent(
            eventType = "adShowFailed",
            requestId = requestId,
            cpmFloorAdUnitId = cpmFloorAdUnitId,
            adFormat = type,
            adSource = source,
            unfilledReason = errorMsg,
            creativeId = creativeId,
            isExternal = isExternal
        )
        return sendEvent(event)
    }

    suspend fun trackAdClicked(
        requestId: String,
        placementTag: String?,
        cpmFloorAdUnitId: String,
        adFormat: String,
        source: String,
        creativeId: String?,
        isExternal: Boolean
    ): Result<Boolean> {
        // Clicked and hidden events carry the same field set and differ only in event type.
        val event = createEvent(
            eventType = "adClicked",
            requestId = requestId,
            placementTag = placementTag,
            cpmFloorAdUnitId = cpmFloorAdUnitId,
            adFormat = adFormat,
            adSource = source,
            creativeId = creativeId,
            isExternal = isExternal
        )
        return sendEvent(event)
    }

    suspend fun trackAdHidden(
        requestId: String,
        placementTag: String?,
        cpmFloorAdUnitId: String,
        adFormat: String,
        source: String,
        creativeId: String?,
        isExternal: Boolean
    ): Result<Boolean> {
        val event = createEvent(
            eventType = "adHidden",
            requestId = requestId,
            placementTag = placementTag,
            cpmFloorAdUnitId = cpmFloorAdUnitId,
            adFormat = adFormat,
            adSource = source,
            creativeId = creativeId,
            isExternal = isExternal
        )
        return sendEvent(event)
    }

    suspend fun trackAdRevenue(
        requestId: String,
        placementTag: String?,
        cpmFloorAdUnitId: String,
        type: String,
        source: String,
        totalAmount: Double?,
        creativeId: String?,
        isExternal: Boolean
    ): Result<Boolean> {
        // totalAmount may be null, and the builder still tags the event with a fixed currency.
        val event = createEvent(
            eventType = "estimatedAdRevenue",
            requestId = requestId,
            placementTag = placementTag,
            cpmFloorAdUnitId = cpmFloorAdUnitId,
            adFormat = type,
            adSource = source,
            totalAmount = totalAmount,
            creativeId = creativeId,
            isExternal = isExternal
        )
        return sendEvent(event)
    }

    /**
     * Every optional field defaults to null, so each track method names only the fields it knows
     * and the rest stay unset on the event.
     */
    private fun createEvent(
        eventType: String,
        requestId: String,
        placementTag: String? = null,
        sessionId: String? = null,
        cpmFloorAdUnitId: String? = null,
        adFormat: String? = null,
        adSource: String? = null,
        isFilled: Boolean? = null,
        unfilledReason: String? = null,
        winningBidValue: Double? = null,
        totalAmount: Double? = null,
        customPayload: String? = null,
        creativeId: String? = null,
        isExternal: Boolean? = null,
        latencyMillis: Long? = null,
        message: String? = null,
        isAdReady: Boolean? = null
    ): Event {
        // A new random id on each call means repeating the same track call produces a second,
        // distinct event rather than a copy of the first.
        val eventId = UUID.randomUUID().toString()
        val timestampMillis = System.currentTimeMillis()
        
        // requestId is stored as traceId, which links the events of one ad request. The currency
        // is hard-coded to USD for every event type, not only revenue.
        return Event(
            eventType = eventType,
            eventId = eventId,
            appId =  appId,
            appVersion =  version,
            customPayload = customPayload,
            traceId = requestId,
            placementTag = placementTag,
            sessionId = sessionId,
            cpmFloorAdUnitId = cpmFloorAdUnitId,
            adFormat = adFormat,
            adSource = adSource,
            isFilled = isFilled,
            unfilledReason = unfilledReason,
            winningBidValue = winningBidValue,
            timestampMillis = timestampMillis,
            userId = userId,
            totalAmount = totalAmount,
            currency = "USD",
            creativeId = creativeId,
            isExternal = isExternal,
            latencyMillis = latencyMillis,
            message = message,
            isAdReady = isAdReady
        )
    }

    /**
     * Each event is sent in its own one-element request. The client's Result is returned
     * unchanged, with no retry or queueing here, so callers decide what a failure means.
     */
    private suspend fun sendEvent(event: Event): Result<Boolean> {
        val request = EventsRequest(listOf(event))
        return eventsApiClient.sendEvents(request)
    }
}
