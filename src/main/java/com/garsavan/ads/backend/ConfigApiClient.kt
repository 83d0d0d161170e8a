package com.garsavan.ads.backend

import com.garsavan.ads.backend.model.AdUnit
import com.garsavan.ads.backend.model.AdUnitsResponse
import com.garsavan.ads.backend.model.ConfigRequest
import com.garsavan.ads.backend.model.ConfigResponse
import com.garsavan.ads.coroutines.DispatcherProvider
import kotlinx.coroutines.withContext

internal class ConfigApiClient(
    apiKey: String,
    appId: String,
    baseEndpoint: String
) : BaseApiClient() {
    private val apiKey = apiKey
    /**
     * With baseEndpoint "api" and appId "a1" this is "api/configs/v1/apps/a1"; a trailing slash on
     * baseEndpoint gives a double slash.
     */
    private val url = "$baseEndpoint/configs/v1/apps/$appId"

    suspend fun sendRequest(configRequest: ConfigRequest?): Result<ConfigResponse> {
        // The request runs on the io dispatcher, and the result comes back in the caller's
        // context.
        return withContext(DispatcherProvider().io) {
            sendRequestBody<ConfigResponse, ConfigRequest>(
                configRequest = configRequest
            )
        }
    }

    companion object {
        private const val TAG = "ConfigApiClient"
        /**
         * Internal so EventsApiClient sends the key under the same header name.
         */
        internal const val API_KEY_HEADER = "X-API-KEY"
        private val TEST_INTERSTITIAL_CONFIG_RESPONSE = ConfigResponse(
            ad_units = AdUnitsResponse(
                keys = listOf(
                    AdUnit(id = "AD_UNIT_ID_1", floor = 35000),
                    AdUnit(id = "AD_UNIT_ID_2", floor = 35000),
                    AdUnit(id = "AD_UNIT_ID_3", floor = 35000)
                ),
                priceFloor = false
            )
        )
        private const val DEFAULT_KEYS = "adunits_applovin"
    }
}
