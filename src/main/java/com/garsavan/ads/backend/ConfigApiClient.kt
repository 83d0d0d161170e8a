/*
 * Posts a config request to an app-specific endpoint and returns the decoded response wrapped in a
 * Result. The public suspend call switches to the io dispatcher and delegates to an inline generic
 * helper. That helper builds the POST with the API key header, checks the status and decodes the
 * body. The companion holds the header name, which EventsApiClient also uses, along with fixed
 * constant values.
 */
package com.garsavan.ads.backend

import com.garsavan.ads.backend.model.AdUnit
import com.garsavan.ads.backend.model.AdUnitsResponse
import com.garsavan.ads.backend.model.ConfigRequest
import com.garsavan.ads.backend.model.ConfigResponse
import com.garsavan.ads.coroutines.DispatcherProvider
import com.garsavan.ads.util.GarsavanLogger
import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.coroutines.withContext

class ConfigApiClient(
    private val apiKey: String,
    appId: String,
    baseEndpoint: String
) : BaseApiClient() {
    /**
     * Built once at construction, e.g. baseEndpoint "b" and appId "a1" give
     * "b/configs/v1/apps/a1"; a trailing slash on baseEndpoint would produce a double slash.
     */
    private val url = "$baseEndpoint/configs/v1/apps/$appId"

    suspend fun sendRequest(configRequest: ConfigRequest?): Result<ConfigResponse> {
        // A new DispatcherProvider is created on every call, and only its io dispatcher is used.
        return withContext(DispatcherProvider().io) {
            // Type arguments are explicit because the helper is reified: Response drives body
            // decoding and Request is the body type; a null configRequest is passed on unchanged.
            sendRequestBody<ConfigResponse, ConfigRequest>(
                configRequest = configRequest
            )
        }
    }

    /**
     * Success holds the decoded body only for a 2xx status. Any other status becomes a failure
     * carrying that status, and thrown exceptions go to handleApiException.
     */
    private suspend inline fun <reified Response, reified Request> sendRequestBody(
        configRequest: Request?
    ): Result<Response> {
        // The whole request is logged through its string form before sending.
        GarsavanLogger.info(TAG, "Sending config request: $configRequest")
        return try {
            val response = client.post(url) {
                contentType(contentType)
                header(API_KEY_HEADER, apiKey)
                setBody(configRequest)
            }
            if (response.status.isSuccess()) {
                Result.success(response.body<Response>())
            } else {
                GarsavanLogger.error(TAG, "Failed to fetch config: ${response.status}")
                Result.failure(Exception("Failed to fetch config: ${response.status}"))
            }
        } catch (e: Exception) {
            // The body decode runs inside the try, so decoding errors are routed here along with
            // network errors.
            handleApiException(e, TAG)
        }
    }

    companion object {
        private const val TAG = "ConfigApiClient"
        internal const val API_KEY_HEADER = "X-API-KEY"
        private val TEST_INTERSTITIAL_CONFIG_RESPONSE = ConfigResponse(
            adunitsApplovin = AdUnitsResponse(
                adUnits = listOf(
                    AdUnit(adUnitId = "AD_UNIT_ID_1", timeoutSecs = 35000),
                    AdUnit(adUnitId = "AD_UNIT_ID_2", timeoutSecs = 35000),
                    AdUnit(adUnitId = "AD_UNIT_ID_3", timeoutSecs = 35000)
                ),
                inHoldout = false
            )
        )
        internal const val DEFAULT_KEYS = "adunits_applovin"
    }
}
