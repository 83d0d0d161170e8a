package com.garsavan.ads.adapter.applovin

import android.app.Activity

import com.garsavan.ads.GarsavanAd
import com.garsavan.ads.adapter.ShowEvent

import kotlinx.coroutines.flow.SharedFlow

/**
 * Loads, shows and destroys an ad on top of GarsavanAd; showAd reports its progress as ShowEvent
 * values.
 */
public interface ApplovinAd : GarsavanAd {

    public val showErrorMsg: String?
    public val loadErrorMsg: String?

    public fun destroy()

    public fun isReady(): Boolean

    /**
     * @return true if load is success
     */
    public suspend fun loadAd(): Boolean

    /**
     * @return events Flow
     */
    public fun showAd(activity: Activity): SharedFlow<ShowEvent>


}
