/*
 * Serializable record of one event, as the tests read it back from the backend. In the tests,
 * traceId ties together the bid-floor, revenue, click and hidden events of one load and show, and
 * isExternal marks reports from GarsavanAdsExternalTracker.
 */
package com.garsavan.ads.backend.model

import kotlinx.serialization.Serializable

/**
 * One tracked event; the fields an event type doesn't use stay null.
 */
@Serializable
data class Event(
    val eventType: String,
    val eventId: String,
    val appId: String,
    val appVersion: String,
    val customPayload: String?,
    val traceId: String,
    val placementTag: String?,
    val sessionId: String?,
    val cpmFloorAdUnitId: String?,
    val adFormat: String?,
    val adSource: String?,
    val isFilled: Boolean?,
    val unfilledReason: String?,
    val winningBidValue: Double?,
    val timestampMillis: Long,
    val userId: String,
    val totalAmount: Double?,
    val currency: String,
    val creativeId: String?,
    val isExternal: Boolean?,
    val latencyMillis: Long?,
    val message: String?,
    val isAdReady: Boolean?
) {
    /**
     * The data class toString, indented by four spaces.
     */
    fun toStringFormatted(): String = "    $this"
}
