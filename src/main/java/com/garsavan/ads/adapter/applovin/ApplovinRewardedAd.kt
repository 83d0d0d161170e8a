/*
 * Wraps an AppLovin MAX rewarded ad for this ads layer. A lazily created MaxRewardedAd reports to
 * two listeners, which record the latest ad or error in volatile fields and publish results. Load
 * results go into a nullable state flow that loadAd resets and then waits on. Display, click,
 * reward, hide and revenue callbacks become ShowEvents on a shared flow, and showAd hands callers
 * that flow.
 */
package com.garsavan.ads.adapter.applovin

import android.app.Activity
import android.content.Context

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.mediation.ads.MaxRewardedAd
import com.garsavan.ads.AdFormatType
import com.garsavan.ads.adapter.ShowEvent
import com.garsavan.ads.coroutines.DispatcherProvider

import kotlin.time.DurationUnit
import kotlin.time.toDuration

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first

internal class ApplovinRewardedAd(
  private val context: Context,
  override val adUnitId: String,
  private val versionParser: ApplovinVersionParser,
  private val disableAutoRetry: Boolean,
) : ApplovinAd {

  companion object {
    private const val TAG = "ApplovinRewardedAd"
  }

  @Volatile
  private var maxAdInfo: MaxAd? = null

  @Volatile
  private var maxAdLoadErrorInfo: MaxError? = null

  @Volatile
  private var maxAdShowErrorInfo: MaxError? = null
  private val adFormatType: AdFormatType = AdFormatType.REWARD
  internal val showFlow = MutableSharedFlow<ShowEvent>()

  /**
   * Built on first use by isReady, loadAd or showAd, so listeners and the retry flag are attached
   * before any load; from SDK 13.2 on, the overload without a Context is used, e.g. "13.1.0" still
   * passes context.
   */
  private val ad: MaxRewardedAd by lazy {
    val adInstance =
      if (versionParser.isVersionAtLeast(13, 2)) {
        MaxRewardedAd.getInstance(adUnitId)
      } else {
        MaxRewardedAd.getInstance(adUnitId, context)
      }

    adInstance.setListener(loadShowCallback)
    adInstance.setRevenueListener(revenueCallback)
    if (disableAutoRetry) {
      adInstance.setExtraParameter("disable_auto_retries", "true")
    }

    adInstance
  }

  /**
   * Null means a load is pending, true means loaded and false means failed.
   */
  private val _loadState: MutableStateFlow<Boolean?> = MutableStateFlow(null)

  /**
   * Lets the non-suspending SDK callbacks call suspending emit; after destroy cancels it, later
   * launches do not run.
   */
  private val scope = CoroutineScope(DispatcherProvider().unconfined)

  /**
   * Read when each callback fires, so events carry whatever value is set at that moment.
   */
  override var requestId: String = ""

  /**
   * Show callbacks keep no replay: with zero replay, events emitted while nothing collects
   * showFlow are dropped.
   */
  private val loadShowCallback: MaxRewardedAdListener =
    object : MaxRewardedAdListener {
      override fun onAdLoaded(maxAd: MaxAd) {
        maxAdInfo = maxAd
        _loadState.value = true
      }

      override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
        maxAdLoadErrorInfo = error
        _loadState.value = false
      }

      override fun onAdDisplayFailed(maxAd: MaxAd, error: MaxError) {
        maxAdShowErrorInfo = error
        scope.launch {
          showFlow.emit(
            ShowEvent.Failed(
              garsavanAd = maxAd.toGarsavanAd(requestId),
              error = error.message,
            )
          )
        }
      }

      override fun onAdDisplayed(maxAd: MaxAd) {
        maxAdInfo = maxAd
        scope.launch { showFlow.emit(ShowEvent.Success(maxAd.toGarsavanAd(requestId))) }
      }

      override fun onAdClicked(maxAd: MaxAd) {
        scope.launch { showFlow.emit(ShowEvent.Clicked(maxAd.toGarsavanAd(requestId))) }
      }

      override fun onUserRewarded(maxAd: MaxAd, reward: MaxReward) {
        scope.launch { showFlow.emit(ShowEvent.Reward(maxAd.toGarsavanAd(requestId))) }
      }

      override fun onAdHidden(maxAd: MaxAd) {
        scope.launch { showFlow.emit(ShowEvent.Hidden(maxAd.toGarsavanAd(requestId))) }
      }
    }

  private val revenueCallback = MaxAdRevenueListener { maxAd ->
    scope.launch { showFlow.emit(ShowEvent.Revenue(maxAd.toGarsavanAd(requestId))) }
  }

  /**
   * Gives -1.0 until a loaded or displayed ad has been recorded; after loadAd resets the fields,
   * the value is -1.0 again until a callback fires.
   */
  override val revenue: Double
    get() = maxAdInfo?.revenue ?: -1.0

  override val networkName: String?
    get() = maxAdInfo?.networkName

  override val placementTag: String?
    get() = maxAdInfo?.placement

  override val adFormat: String
    get() = adFormatType.name

  override val creativeId: String?
    get() = maxAdInfo?.creativeId

  override val latency: Long
    get() = maxAdInfo?.requestLatencyMillis ?: -1L

  /**
   * For message "No fill" and latency 1500 ms, this gives "No fill. Latency 1.5s".
   */
  override val loadErrorMsg: String?
    get() =
      maxAdLoadErrorInfo?.let {
        "${it.message}. Latency ${it.requestLatencyMillis.toDuration(DurationUnit.MILLISECONDS)}"
      }
  override val showErrorMsg: String?
    get() = maxAdShowErrorInfo?.message

  override fun isReady(): Boolean = ad.isReady

  /**
   * Clearing the state to null first makes the wait below ignore an earlier load's result; it then
   * suspends until onAdLoaded or onAdLoadFailed sets a value.
   */
  override suspend fun loadAd(): Boolean {
    _loadState.value = null
    maxAdInfo = null
    maxAdLoadErrorInfo = null
    maxAdShowErrorInfo = null
    ad.loadAd()
    return _loadState.filterNotNull().first()
  }

  /**
   * Collectors that subscribe after this returns see only events emitted from then on.
   */
  override fun showAd(activity: Activity): SharedFlow<ShowEvent> {
    ad.showAd(activity)
    return showFlow.asSharedFlow()
  }

  override fun destroy() {
    scope.cancel()
  }
}
