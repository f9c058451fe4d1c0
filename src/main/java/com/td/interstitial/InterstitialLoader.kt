/*
 * Turns a served interstitial response into a TDInterstitialBean and prepares its media before the
 * load counts as finished, plugging into BaseAdLoader through the extra request parameters, the
 * parser, the dao and loadAd. Every request asks for one portrait creative size, chosen once from
 * the screen and kept in bestSize. For a bean with VAST markup, loadAd parses the XML, attaches
 * the result to the bean, warms a blurred first frame and makes sure the video is cached,
 * downloading it when needed. A bean without markup succeeds at once.
 */
package com.td.interstitial

import android.net.Uri
import com.td.common.utils.DeviceUtil
import com.td.common.utils.LogUtil
import com.td.common.utils.SizeSelector
import com.td.common.utils.SizeSelector.Size
import com.td.core.TDError
import com.td.core.base.load.BaseAdLoader
import com.td.core.cache.entity.TDInterstitialBean
import com.td.core.context.AppContext
import com.td.core.vast.VastDocument
import com.td.out.TDInterstitialConfig
import com.td.playercommon.video.TDVideoDownloadService
import com.td.playercommon.video.VideoCache

class InterstitialLoader(
    unitId: String,
    request: TDInterstitialConfig,
    loaderListener: BaseAdLoader.LoaderLoadListener<TDInterstitialBean>
) : BaseAdLoader<TDInterstitialBean, TDInterstitialConfig, InterstitialBeanDao>(
    unitId, request, loaderListener
) {

    interface LoaderListener : BaseAdLoader.LoaderLoadListener<TDInterstitialBean>
    /**
     * Null until getBestSize first runs; after that the same size is reused for every request this
     * loader makes.
     */
    private var bestSize: Size? = null

    /**
     * Picks from five fixed portrait sizes by the device's screen width and height; the pick is
     * computed once and cached, while the log line runs on every call.
     */
    private fun getBestSize(): Size {
        if (bestSize == null) {
            bestSize = SizeSelector.pickBest(
                DeviceUtil.getScreenWidth(AppContext.getContext()),
                DeviceUtil.getScreenHeight(AppContext.getContext()),
                listOf(
                    Size(320, 480),
                    Size(300, 600),
                    Size(768, 1024),
                    Size(720, 1280),
                    Size(720, 1600)
                )
            )
        }
        LogUtil.d("best size is $bestSize")
        return bestSize!!
    }

    override fun getExtraParams(): Map<String, Any> {
        val map: HashMap<String, Any> = HashMap()
        val size = getBestSize()
        // The chosen size is sent both as the wanted and as the minimum dimensions, so a 720x1280
        // pick gives imageWidth and imageWidthMin of 720 and imageHigh and imageHighMin of 1280.
        map["imageWidth"] = size.width
        map["imageHigh"] = size.height
        map["imageWidthMin"] = size.width
        map["imageHighMin"] = size.height
        return map
    }

    override fun parseAd(jsonStr: String): TDInterstitialBean {
        val bean = TDInterstitialBean()
        bean.parseFromJson(placementId, jsonStr)
        return bean
    }

    override val dao = InterstitialBeanDao

    override fun loadAd(
        bean: TDInterstitialBean,
        successCallback: (TDInterstitialBean) -> Unit,
        failCallback: (TDError, Boolean) -> Unit,
    ) {
        if (bean.vast.isNotEmpty()) {
            try {
                VastDocument.parseFromXml(bean.vast) {
                    it?.let { vast ->
                        val linear = vast.linear ?: return@let failCallback(TDError.AD_NO_CONTENT, false)
                        if (linear.mediaUrl.isEmpty()) {
                            failCallback(TDError.AD_NO_CONTENT, false)
                            return@parseFromXml
                        }
                        // Stored before any download starts, so the bean handed to successCallback
                        // carries the parsed document.
                        bean.vastBean = vast
                        val videoUri = Uri.parse(linear.mediaUrl)
                        // Glide decodes frame 0 of the video URL, blurs it and preloads it;
                        // nothing waits on this, and it does not decide success or failure.
                        com.bumptech.glide.Glide.with(AppContext.getContext())
                            .applyDefaultRequestOptions(com.bumptech.glide.request.RequestOptions().frame(0L))
                            .load(linear.mediaUrl)
                            .apply(
                                com.bumptech.glide.request.RequestOptions.bitmapTransform(
                                    com.td.common.glide.transformation.BlurTransformation(AppContext.getContext())
                                )
                            )
                            .preload()

                        // A video already in VideoCache succeeds without a download.
                        if (VideoCache.isCached(AppContext.getContext(), videoUri)) {
                            successCallback(bean)
                            return@parseFromXml
                        }

                        TDVideoDownloadService.download(
                            AppContext.getContext(),
                            videoUri,
                            object : TDVideoDownloadService.DownloadListener {
                                override fun onDownloadFailed(reason: String) {
                                    // Download failure passes true, unlike the content errors
                                    // above, which pass false.
                                    failCallback(TDError.NETWORK_ERROR, true)
                                }

                                override fun onDownloadSuccess() {
                                    successCallback(bean)
                                }
                            })
                    }
                            ?: failCallback(TDError.AD_NO_CONTENT, false)
                }
            } catch (e: Exception) {
                // Exceptions thrown while the parse call runs end here as AD_NO_CONTENT.
                failCallback(TDError.AD_NO_CONTENT, false)
            }
        } else {
            successCallback(bean)
        }
    }

}
