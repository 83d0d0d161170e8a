/*
 * Sealed set of display events, each carrying the GarsavanAd it concerns; only Failed adds an
 * error text, and a when over ShowEvent can cover every case without an else branch.
 */
package com.garsavan.ads.adapter

import com.garsavan.ads.GarsavanAd

public sealed class ShowEvent {
    public data class Success(val garsavanAd: GarsavanAd) : ShowEvent()
    public data class Failed(val garsavanAd: GarsavanAd, val error: String) : ShowEvent()
    public data class Clicked(val garsavanAd: GarsavanAd) : ShowEvent()
    public data class Hidden(val garsavanAd: GarsavanAd) : ShowEvent()
    public data class Reward(val garsavanAd: GarsavanAd) : ShowEvent()
    public data class Revenue(val garsavanAd: GarsavanAd) : ShowEvent()
}
