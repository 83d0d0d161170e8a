/*
 * Serializable list of events whose toString prints each event's formatted text, comma-and-newline
 * separated, inside brackets.
 */
package com.garsavan.ads.backend.model

import kotlinx.serialization.Serializable

@Serializable
data class EventsRequest(
    val events: List<Event>,
) {
    override fun toString(): String = """
        |EventsRequest:
        |  events: [
        |${events.joinToString(",\n") { it.toStringFormatted() }}
        |  ]
        """.trimMargin()
}
