/*
 * Posts a batch of events to the ingest endpoint and reports only whether the server accepted it.
 * It follows the same request shape as ConfigApiClient, including that class's API key header
 * name, but never reads the response body.
 */
package com.garsavan.ads.backend

import com.garsavan.ads.backend.model.EventsRequest
import com.garsavan.ads.coroutines.DispatcherProvider
import com.garsavan.ads.util.GarsavanLogger
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.coroutines.withContext

class EventsApiClient(
    private val apiKey: String,
    baseEndpoint: String
) : BaseApiClient() {
    /**
     * With baseEndpoint "b" this is "b/ingest/v1/events"; the events URL takes no app id.
     */
    private val url = "$baseEndpoint/ingest/v1/events"

    suspend fun sendEvents(eventsRequest: EventsRequest?): Result<Boolean> {
        return withContext(DispatcherProvider().io) {
            GarsavanLogger.info(TAG, "Sending events: $eventsRequest")
            try {
                val response = client.post(url) {
                    contentType(contentType)
                    header(ConfigApiClient.API_KEY_HEADER, apiKey)
                    setBody(eventsRequest)
                }
                if (response.status.isSuccess()) {
                    // Any 2xx status yields true; the success value carries no server data.
                    Result.success(true)
                } else {
                    GarsavanLogger.error(TAG, "Failed to send events: ${response.status}")
                    Result.failure(Exception("Failed to send events: ${response.status}"))
                }
            } catch (e: Exception) {
                // Exceptions are not rethrown; the value returned by handleApiException becomes
                // the Result.
                handleApiException(e, TAG)
            }
        }
    }

    companion object {
        private const val TAG = "EventsApiClient"
    }
}
