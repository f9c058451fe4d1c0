/*
 * Turns a reward-video ad response into a ready-to-play bean. parseAd builds the bean from JSON.
 * loadAd parses the bean's VAST XML and checks that a linear creative with a media URL exists,
 * then preloads a blurred first frame through Glide and reports success once the video is in
 * VideoCache. Missing content or an exception inside the try block reports AD_NO_CONTENT with
 * false. A failed download reports NETWORK_ERROR with true through RewardDownloadListener.
 * getExtraParams adds the 320 by 480 video size.
 */
package com.td.rewardvideo

import android.net.Uri
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.td.common.glide.transformation.BlurTransformation
import com.td.core.TDError
import com.td.core.base.load.BaseAdLoader
import com.td.core.cache.entity.TDRewardVideoBean
import com.td.core.context.AppContext
import com.td.core.vast.VastDocument
import com.td.out.TDRewardVideoConfig
import com.td.playercommon.video.TDVideoDownloadService
import com.td.playercommon.video.VideoCache

private const val initWidth = 320
private const val initHigh = 480

class RewardVideoLoader(
    unitId: String,
    request: TDRewardVideoConfig,
    loaderListener: BaseAdLoader.LoaderLoadListener<TDRewardVideoBean>
) : BaseAdLoader<TDRewardVideoBean, TDRewardVideoConfig, RewardVideoDao>(unitId, request, loaderListener) {
    interface RewardVideoLoadListener : BaseAdLoader.LoaderLoadListener<TDRewardVideoBean>


    override fun parseAd(jsonStr: String): TDRewardVideoBean {
        return TDRewardVideoBean().apply {
            parseFromJson(placementId, jsonStr)
        }
    }

    override val dao: RewardVideoDao
        get() = RewardVideoDao

    override fun loadAd(
        bean: TDRewardVideoBean,
        successCallback: (TDRewardVideoBean) -> Unit,
        failCallback: (TDError, Boolean) -> Unit
    ) {
        try {
            // Each of the three checks below ends the callback with AD_NO_CONTENT, so no preload
            // or download starts for a document without playable media.
            VastDocument.parseFromXml(bean.vast){
                if(it == null){
                    failCallback(TDError.AD_NO_CONTENT, false)
                    return@parseFromXml
                }
                val linear = it.linear
                if (linear == null){
                    failCallback(TDError.AD_NO_CONTENT, false)
                    return@parseFromXml
                }
                if (linear.mediaUrl.isEmpty()){
                    failCallback(TDError.AD_NO_CONTENT, false)
                    return@parseFromXml
                }
                // Stored before either success path so the bean handed to successCallback carries
                // the parsed document.
                bean.vastBean = it
                val uri = Uri.parse(linear.mediaUrl)

                // frame(0L) asks Glide for the frame at time zero of the video URL, and the blur
                // transformation makes the preloaded bitmap a blurred version of that frame.
                Glide.with(AppContext.getContext()).applyDefaultRequestOptions(RequestOptions().frame(0L))
                    .load(linear.mediaUrl).apply(RequestOptions.bitmapTransform(BlurTransformation(AppContext.getContext()))).preload()
                // download the video only when it is not cached yet
                val cached = VideoCache.isCached(AppContext.getContext(), uri)
                if (!cached) {

                    TDVideoDownloadService.download(
                        AppContext.getContext(),
                        uri,
                        RewardDownloadListener(successCallback, bean, failCallback)
                    )
                } else {
                    successCallback(bean)
                }

            }
        }catch (e:Exception){
            failCallback(TDError.AD_NO_CONTENT, false)
        }
    }

    /**
     * Builds a new map on each call, holding the file-level constants 320 and 480.
     */
    override fun getExtraParams(): MutableMap<String, Any> {
        return HashMap<String, Any>().apply {
            put("videoWidth", initWidth)
            put("videoHigh", initHigh)
        }
    }

}
