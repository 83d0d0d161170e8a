/*
 * Gives subclasses one shared Ktor HTTP client that sends and parses JSON, retries failed requests
 * and enforces a request timeout, plus a helper that logs a caught exception and turns it into a
 * failed Result. Subclasses issue calls through client, using contentType and json, and route
 * exceptions to handleApiException.
 */
package com.garsavan.ads.backend

import com.garsavan.ads.util.GarsavanLogger
import io.ktor.client.HttpClient
import io.ktor.client.engine.android.Android
import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.plugins.HttpRequestRetry
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.http.ContentType
import io.ktor.serialization.kotlinx.json.json
import java.net.SocketTimeoutException
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.serialization.json.Json

abstract class BaseApiClient {
    companion object {
        private const val RETRY_ATTEMPTS = 3
        internal val REQUEST_TIMEOUT = 3.toDuration(DurationUnit.SECONDS)
        internal val RETRY_DELAY = 200.toDuration(DurationUnit.MILLISECONDS)
    }

    protected val contentType = ContentType.Application.Json
    protected val json = Json {
        // Response fields with no matching property are skipped instead of failing decoding.
        ignoreUnknownKeys = true
    }

    protected val client = HttpClient(Android) {
        install(HttpRequestRetry) {
            // Retries on exceptions or server error responses, so one request can be tried up to
            // four times, 200 ms apart.
            retryOnExceptionOrServerErrors(maxRetries = RETRY_ATTEMPTS)
            constantDelay(RETRY_DELAY.inWholeMilliseconds)
        }
        install(ContentNegotiation) {
            json(this@BaseApiClient.json)
        }
        install(HttpTimeout) {
            requestTimeoutMillis = REQUEST_TIMEOUT.inWholeMilliseconds
        }
    }

    /**
     * Timeouts are logged as warnings, other exceptions as errors with the exception attached;
     * either way the same exception comes back as a failure typed to whatever the caller expects.
     */
    protected fun <T> handleApiException(e: Exception, tag: String): Result<T> {
        val isTimeout =
            e is HttpRequestTimeoutException || e is SocketTimeoutException || e is ConnectTimeoutException
        if (isTimeout) {
            GarsavanLogger.warn(tag, "Request timed out: ${e.message}")
        } else {
            GarsavanLogger.error(tag, "Error sending a request. ${e.message}", e)
        }
        return Result.failure(e)
    }
}
