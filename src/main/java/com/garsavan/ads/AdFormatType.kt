package com.garsavan.ads

/**
 *  Enum class defining all the ad format type supported by Garsavan.
 */
enum class AdFormatType {
    /**
     * GarsavanAd.adFormat is a plain String, so these names are not enforced there.
     */
    INTER,

    REWARD;
}
