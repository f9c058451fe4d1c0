/*
 * Bridges AppLovin MAX mediation to the TD ad SDK for banner, rewarded and interstitial ads. MAX
 * first calls initialize, which reads the app id and privacy flags from its server parameters and
 * starts TDSDK. The load methods then request TD ads by the placement id that MAX supplies, and
 * they connect the TD load and event callbacks to the matching MAX listener calls. Loaded rewarded
 * and interstitial ads are kept in two maps keyed by placement id, and the show methods read from
 * these maps. A show can only find an ad after a load for the same placement has completed, while
 * banners go to MAX as a view at load time and are not stored.
 */
package com.td.network.max

import android.app.Activity
import android.widget.FrameLayout
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxReward
import com.applovin.mediation.adapter.MaxAdViewAdapter
import com.applovin.mediation.adapter.MaxAdapter
import com.applovin.mediation.adapter.MaxAdapterError
import com.applovin.mediation.adapter.MaxInterstitialAdapter
import com.applovin.mediation.adapter.MaxRewardedAdapter
import com.applovin.mediation.adapter.listeners.MaxAdViewAdapterListener
import com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener
import com.applovin.mediation.adapter.listeners.MaxRewardedAdapterListener
import com.applovin.mediation.adapter.parameters.MaxAdapterInitializationParameters
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters
import com.applovin.mediation.adapters.MediationAdapterBase
import com.applovin.sdk.AppLovinSdk
import com.td.core.TDConfig
import com.td.core.TDError
import com.td.core.TDSDK
import com.td.out.TDBanner
import com.td.out.TDBannerConfig
import com.td.out.TDBannerEventListener
import com.td.out.TDBannerLoadListener
import com.td.out.TDInterstitial
import com.td.out.TDInterstitialConfig
import com.td.out.TDInterstitialEventListener
import com.td.out.TDInterstitialLoadListener
import com.td.out.TDRewardItem
import com.td.out.TDRewardVideo
import com.td.out.TDRewardVideoConfig
import com.td.out.TDRewardVideoEventListener
import com.td.out.TDRewardVideoLoadListener

/**
 * One instance implements all three MAX adapter interfaces, so the two ad maps below are shared by
 * every rewarded and interstitial call made on it.
 */
class TDMaxAdapter(sdk: AppLovinSdk): MediationAdapterBase(sdk), MaxAdViewAdapter,
    MaxRewardedAdapter, MaxInterstitialAdapter {

    /**
     * Holds loaded rewarded ads by placement id. A later successful load for the same placement
     * replaces the earlier ad. Entries stay after showing, so a repeat show reaches the same ad
     * and depends on its isReady check.
     */
    private val rewardedAdMap = mutableMapOf<String,TDRewardVideo>()
    /**
     * Uses the same keying and replacement rules as rewardedAdMap, but for interstitial ads.
     */
    private val interstitialMap = mutableMapOf<String,TDInterstitial>()


    //region 初始化

    override fun initialize(
        maxAdapterInitializationParameters: MaxAdapterInitializationParameters?,
        activity: Activity?,
        onCompletionListener: MaxAdapter.OnCompletionListener?
    ) {
        // If the parameters, their bundle or the NetworkConst.APP_ID key is missing,
        // initialization is reported as failed and the method returns before touching TDSDK.
        val appId = maxAdapterInitializationParameters?.serverParameters?.getString(NetworkConst.APP_ID)
            ?:run {
                onCompletionListener?.onCompletion(MaxAdapter.InitializationStatus.INITIALIZED_FAILURE,"appId is null")
                return@initialize
            }

        // TDSDK.init needs the activity as its context, so a null activity also ends
        // initialization with a failure status.
        activity?:run {
            onCompletionListener?.onCompletion(MaxAdapter.InitializationStatus.INITIALIZED_FAILURE,"context is null")
            return@initialize
        }

        // Every exception thrown in this block is reported with the same app-id format message,
        // whether it comes from the number conversion, from building the config or from calling
        // TDSDK.init.
        try {
            // The app id must be a decimal integer string: "12345" becomes 12345, while "abc" or
            // "12.5" throws NumberFormatException and goes to the catch below.
            val config = TDConfig.Builder()
                .setAppId(appId.toInt())

            // Each privacy flag is forwarded only when MAX supplies a non-null value, and a null
            // leaves the builder's own setting. The do-not-sell and age-restricted flags are
            // passed negated, and consent is passed as it is.
            maxAdapterInitializationParameters.isDoNotSell?.let {
                config.setCCPA(!it)
            }
            maxAdapterInitializationParameters.hasUserConsent()?.let {
                config.setGDPR(it)
            }
            maxAdapterInitializationParameters.isAgeRestrictedUser?.let {
                config.setCOPPA(!it)
            }

            // Completion is reported later, from the TD init callback, with an empty message on
            // success and the TD error message on failure.
            TDSDK.init(activity,config.build(),object :TDSDK.InitCallback{
                override fun onSDKInitSuccess() {
                    onCompletionListener?.onCompletion(MaxAdapter.InitializationStatus.INITIALIZED_SUCCESS,"")
                }

                override fun onSDKInitFail(error: TDError) {
                    onCompletionListener?.onCompletion(MaxAdapter.InitializationStatus.INITIALIZED_FAILURE,error.msg)
                }

            })

        }catch (e:Exception){
            e.printStackTrace()
            onCompletionListener?.onCompletion(MaxAdapter.InitializationStatus.INITIALIZED_FAILURE,"appId format error")
        }


    }

    /**
     * The adapter version reported to MAX comes from NetworkConst.
     */
    override fun getAdapterVersion(): String {
        return NetworkConst.NETWORK_VERSION
    }

    /**
     * Returns a fixed string instead of a value read from the TD SDK at runtime.
     */
    override fun getSdkVersion(): String {
        return "2.0.0.1"
    }

    //endregion

    //region require MaxAdViewAdapter
    override fun loadAdViewAd(
        maxAdapterResponseParameters: MaxAdapterResponseParameters?,
        maxAdFormat: MaxAdFormat?,
        activity: Activity?,
        maxAdViewAdapterListener: MaxAdViewAdapterListener?
    ) {
        // Parameters and activity are checked before any TD call. After each early return, Kotlin
        // smart-casts the value to non-null for the rest of the method.
        maxAdapterResponseParameters?: let {
            maxAdViewAdapterListener?.onAdViewAdLoadFailed(MaxAdapterError.INVALID_CONFIGURATION)
            return@loadAdViewAd
        }

        activity?:let {
            maxAdViewAdapterListener?.onAdViewAdLoadFailed(MaxAdapterError.MISSING_ACTIVITY)
            return@loadAdViewAd
        }

        // Every banner request uses the 320 by 50 size, and the maxAdFormat argument is not read.
        TDBanner.load(maxAdapterResponseParameters.thirdPartyAdPlacementId, TDBannerConfig(TDBannerConfig.BannerSize.W_320_H_50),object :
            TDBannerLoadListener {
            // The event listener is attached before the view is passed to MAX, so shown, dismissed
            // and clicked events are forwarded from the moment MAX receives the view.
            override fun onAdLoaded(ad: TDBanner) {
                ad.setEventListener(object :TDBannerEventListener{
                    override fun onAdShowed() {
                        maxAdViewAdapterListener?.onAdViewAdDisplayed()
                    }

                    override fun onAdDismissed() {
                        maxAdViewAdapterListener?.onAdViewAdHidden()
                    }

                    override fun onAdClicked() {
                        maxAdViewAdapterListener?.onAdViewAdClicked()
                    }

                })
                val view = ad.adView!!
                // Match-parent layout params make the banner fill whatever container MAX places it
                // in.
                view.layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                )
                maxAdViewAdapterListener?.onAdViewAdLoaded(view)
            }

            override fun onError(error: TDError) {
                // The TD error code and message are copied into a MaxAdapterError, so MAX sees the
                // network's own failure reason.
                maxAdViewAdapterListener?.onAdViewAdLoadFailed(MaxAdapterError(error.code,error.msg))
            }
        })
    }

    //endregion

    //region require MaxRewardedAdapter
    override fun loadRewardedAd(
        maxAdapterResponseParameters: MaxAdapterResponseParameters?,
        activity: Activity?,
        maxRewardedAdapterListener: MaxRewardedAdapterListener?
    ) {
        maxAdapterResponseParameters?: let {
            maxRewardedAdapterListener?.onRewardedAdLoadFailed(MaxAdapterError.INVALID_CONFIGURATION)
            return@loadRewardedAd
        }

        activity?:let {
            maxRewardedAdapterListener?.onRewardedAdLoadFailed(MaxAdapterError.MISSING_ACTIVITY)
            return@loadRewardedAd
        }

        // The user identifier set on the AppLovin SDK goes to TD in the reward config, and an
        // empty string is sent when none is set.
        val userId = AppLovinSdk.getInstance(activity).settings.userIdentifier ?: ""
        TDRewardVideo.load(maxAdapterResponseParameters.thirdPartyAdPlacementId,
            TDRewardVideoConfig(userId),
            object :TDRewardVideoLoadListener{
                override fun onAdLoaded(ad: TDRewardVideo) {
                    // The event listener is registered at load time, so the outcome of a later
                    // showRewardedAd call arrives here and not in the show method.
                    ad.setEventListener(object :TDRewardVideoEventListener{
                        override fun onAdShowedFail(error: TDError) {
                            maxRewardedAdapterListener?.onRewardedAdDisplayFailed(
                                MaxAdapterError(error.code,error.msg)
                            )
                        }

                        override fun onRewardedFail() {
                        }

                        // MAX expects an integer amount, so itemNumber is converted with toInt,
                        // and the TD item name becomes the label.
                        override fun onRewardedSuccess(rewardItem: TDRewardItem) {
                            maxRewardedAdapterListener?.onUserRewarded(object : MaxReward {
                                override fun getLabel(): String {
                                    return rewardItem.itemName
                                }

                                override fun getAmount(): Int {
                                    return rewardItem.itemNumber.toInt()
                                }
                            })
                        }

                        override fun onAdShowed() {
                            maxRewardedAdapterListener?.onRewardedAdDisplayed()
                        }

                        override fun onAdDismissed() {
                            maxRewardedAdapterListener?.onRewardedAdHidden()
                        }

                        override fun onAdClicked() {
                            maxRewardedAdapterListener?.onRewardedAdClicked()
                        }
                    })
                    // The ad is stored before onRewardedAdLoaded fires, so a show started from
                    // that callback already finds it.
                    rewardedAdMap[maxAdapterResponseParameters.thirdPartyAdPlacementId] = ad
                    maxRewardedAdapterListener?.onRewardedAdLoaded()
                }

                override fun onError(error: TDError) {
                    maxRewardedAdapterListener?.onRewardedAdLoadFailed(
                        MaxAdapterError(
                            error.code, error.msg
                        )
                    )
                }

            })
    }

    override fun showRewardedAd(
        maxAdapterResponseParameters: MaxAdapterResponseParameters?,
        activity: Activity?,
        maxRewardedAdapterListener: MaxRewardedAdapterListener?
    ) {
        maxAdapterResponseParameters?: let {
            maxRewardedAdapterListener?.onRewardedAdDisplayFailed(MaxAdapterError.INVALID_CONFIGURATION)
            return@showRewardedAd
        }

        // The lookup uses the placement id from the current response parameters, which must match
        // the one used in loadRewardedAd.
        val rewardedAd = rewardedAdMap[maxAdapterResponseParameters.thirdPartyAdPlacementId]

        // A missing ad and a stored ad that is no longer ready both report TDError.AD_IS_INVALID
        // to MAX. A ready ad is shown, and its display success or failure then comes through the
        // event listener set in loadRewardedAd.
        rewardedAd?.let { ad ->
            if (ad.isReady()){
                ad.show()
            }else{
                maxRewardedAdapterListener?.onRewardedAdDisplayFailed(
                    MaxAdapterError(TDError.AD_IS_INVALID.code,TDError.AD_IS_INVALID.msg)
                )
            }
        }?:let {
            maxRewardedAdapterListener?.onRewardedAdDisplayFailed(
                MaxAdapterError(TDError.AD_IS_INVALID.code,TDError.AD_IS_INVALID.msg)
            )
        }
    }


    //endregion

    //region require MaxInterstitialAdapter

    override fun loadInterstitialAd(
        maxAdapterResponseParameters: MaxAdapterResponseParameters?,
        activity: Activity?,
        maxInterstitialAdapterListener: MaxInterstitialAdapterListener?
    ) {
        maxAdapterResponseParameters?: let {
            maxInterstitialAdapterListener?.onInterstitialAdLoadFailed(MaxAdapterError.INVALID_CONFIGURATION)
            return@loadInterstitialAd
        }

        activity?:let {
            maxInterstitialAdapterListener?.onInterstitialAdLoadFailed(MaxAdapterError.MISSING_ACTIVITY)
            return@loadInterstitialAd
        }

        // Interstitials use a default TDInterstitialConfig with no user id, unlike rewarded loads.
        TDInterstitial.load(maxAdapterResponseParameters.thirdPartyAdPlacementId,
            TDInterstitialConfig(),
            object :TDInterstitialLoadListener{
                override fun onAdLoaded(ad: TDInterstitial) {
                    ad.setEventListener(object :TDInterstitialEventListener{
                        override fun onAdShowedFail(error: TDError) {
                            maxInterstitialAdapterListener?.onInterstitialAdDisplayFailed(
                                MaxAdapterError(error.code,error.msg)
                            )
                        }

                        override fun onAdShowed() {
                            maxInterstitialAdapterListener?.onInterstitialAdDisplayed()
                        }

                        override fun onAdDismissed() {
                            maxInterstitialAdapterListener?.onInterstitialAdHidden()
                        }

                        override fun onAdClicked() {
                            maxInterstitialAdapterListener?.onInterstitialAdClicked()
                        }

                    })
                    // The ad is stored before the loaded callback for the same reason as in
                    // loadRewardedAd.
                    interstitialMap[maxAdapterResponseParameters.thirdPartyAdPlacementId] = ad
                    maxInterstitialAdapterListener?.onInterstitialAdLoaded()
                }

                override fun onError(error: TDError) {
                    maxInterstitialAdapterListener?.onInterstitialAdLoadFailed(
                        MaxAdapterError(error.code,error.msg)
                    )
                }

            })
    }

    override fun showInterstitialAd(
        maxAdapterResponseParameters: MaxAdapterResponseParameters?,
        activity: Activity?,
        maxInterstitialAdapterListener: MaxInterstitialAdapterListener?
    ) {
        maxAdapterResponseParameters?: let {
            maxInterstitialAdapterListener?.onInterstitialAdDisplayFailed(MaxAdapterError.INVALID_CONFIGURATION)
            return@showInterstitialAd
        }

        // As in showRewardedAd, an ad is found only if a load for this placement id has completed,
        // and the activity argument is not passed to TD.
        val interstitialAd = interstitialMap[maxAdapterResponseParameters.thirdPartyAdPlacementId]

        // A missing ad and a not-ready ad both map to AD_IS_INVALID, and a ready ad reports its
        // outcome through the listener set at load time.
        interstitialAd?.let { ad ->
            if (ad.isReady()){
                ad.show()
            }else{
                maxInterstitialAdapterListener?.onInterstitialAdDisplayFailed(
                    MaxAdapterError(TDError.AD_IS_INVALID.code,TDError.AD_IS_INVALID.msg)
                )
            }
        }?:let {
            maxInterstitialAdapterListener?.onInterstitialAdDisplayFailed(
                MaxAdapterError(TDError.AD_IS_INVALID.code,TDError.AD_IS_INVALID.msg)
            )
        }
    }

    //endregion

    override fun onDestroy() {

    }

}
