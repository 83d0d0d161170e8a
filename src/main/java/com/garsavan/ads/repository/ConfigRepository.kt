/*
 * Builds config requests from fixed device details (Google Play store, time zone id, locale
 * language tag, version) and sends them through the API client to get Applovin ad unit data. Both
 * public calls build their request through createRequest. Only fetchAdUnitIds asks the country
 * code provider, and it turns an empty ad unit list into a failure.
 */
package com.garsavan.ads.repository

import com.garsavan.ads.AdFormatType
import com.garsavan.ads.backend.ConfigApiClient
import com.garsavan.ads.backend.model.AdUnit
import com.garsavan.ads.backend.model.AdUnitsResponse
import com.garsavan.ads.backend.model.Ads
import com.garsavan.ads.backend.model.AppStoreType
import com.garsavan.ads.backend.model.ApplovinAd
import com.garsavan.ads.backend.model.ConfigRequest
import com.garsavan.ads.backend.model.DeviceInfo
import com.garsavan.ads.service.CountryCodeProvider
import java.util.ArrayList
import java.util.Locale
import java.util.TimeZone

class ConfigRepository(
    private val configApiClient: ConfigApiClient,
    private val countryCodeProvider: CountryCodeProvider,
    private val userId: String,
    private val version: String,
    private val timeZone: TimeZone,
    private val locale: Locale,
) {
    /**
     * Returns the whole Applovin ad units response, even when its list is empty, and always asks
     * for the INTER format.
     */
    suspend fun initializeGarsavan(): Result<AdUnitsResponse> {
        // Initial request with an empty country code and the "init" request id
        val initRequest = createRequest(AdFormatType.INTER, "", "init")
        return configApiClient.sendRequest(initRequest).map { it.adunitsApplovin }
    }

    /**
     * fold passes API failures through unchanged and also fails on an empty list, so a success
     * always holds at least one ad unit.
     */
    suspend fun fetchAdUnitIds(adFormatType: AdFormatType, requestId: String): Result<List<AdUnit>> {
        val request = createRequest(adFormatType, countryCodeProvider.invoke(), requestId)
        return configApiClient.sendRequest(request).fold(
            onSuccess = { response ->
                if (response.adunitsApplovin.adUnits.isEmpty()) {
                    Result.failure(Exception("Garsavan backend did *not* return AdUnitIds"))
                } else {
                    Result.success(response.adunitsApplovin.adUnits)
                }
            },
            onFailure = { Result.failure(it) },
        )
    }

    /**
     * Fills the request from constructor values; adFormatType.name gives the enum constant's name,
     * e.g. INTER, and the platform is always "android".
     */
    private fun createRequest(
        adFormatType: AdFormatType,
        countryCode: String,
        requestId: String,
    ) = ConfigRequest(
        userId,
        DeviceInfo(
            AppStoreType.GooglePlayStore,
            timeZone.id,
            locale.toLanguageTag(),
            version,
        ),
        Ads(
            ApplovinAd(
                adFormatType.name,
                countryCode,
                "android",
                requestId,
            ),
        ),
    )

    // Builds a fixed list of debug ad units; currently not used
    private fun addDebugAdUnits() {
        ArrayList<AdUnit>().apply {
            add(
                AdUnit(
                    "YOUR_AD_UNIT_ID_1",
                    120L,
                ),
            )
            add(
                AdUnit(
                    "YOUR_AD_UNIT_ID_2",
                    120L,
                ),
            )
        }
    }

    companion object {
        private const val TAG = "ConfigRepository"
    }
}
