package com.garsavan.ads

/**
 *  This interface stores all the relevant DATA for a given ad.
 */
interface GarsavanAd {

    /**
     * Id of the ad unit
     */
    val adUnitId: String

    /**
     * revenue of the ad
     */
    val revenue: Double

    /**
     * the network of the use ad
     */
    val networkName: String?

    /**
     * name of the place where your ad was show
     */
    val placementTag: String?

    /**
     * Ad format
     */
    val adFormat: String

    /**
     * creative id
     */
    val creativeId: String?

    /**
     * ad latency
     */
    val latency: Long

    /**
     * Id of the load request this ad belongs to
     */
    var requestId: String

    fun print() =
        "GarsavanAd(" +
                "adUnitId='$adUnitId', " +
                "revenue=$revenue, " +
                "networkName='$networkName', " +
                "placementTag='$placementTag', " +
                "adFormat='$adFormat', " +
                "requestId='$requestId', " +
                "creativeId='$creativeId')"
}

/**
 * GarsavanAds common data.
 */
 fun createGarsavanAd(
    adUnitId: String,
    revenue: Double,
    networkName: String?,
    placementTag: String?,
    adFormat: String,
    creativeId: String?
): GarsavanAd{
    return object : GarsavanAd {
        override val adUnitId: String = adUnitId
        override val revenue: Double = revenue
        override val networkName: String? = networkName
        override val placementTag: String? = placementTag
        override val adFormat: String = adFormat
        override val creativeId: String? = creativeId
        /**
         * Every ad built here reports latency -1, and that value is sent with load-success events.
         */
        override val latency: Long = -1
        /**
         * Starts empty and stays mutable so the owner can assign the load request id after
         * creation.
         */
        override var requestId: String = ""
    }
}


/**
 * Get empty GarsavanAd data.
 */
fun createEmptyGarsavanAd(): GarsavanAd {
    // Revenue -1.0 and empty ids mark an ad that carries no real data.
    return createGarsavanAd(
        adUnitId = "",
        revenue = -1.0,
        networkName = null,
        placementTag = null,
        adFormat = "",
        creativeId = null
    )
}
