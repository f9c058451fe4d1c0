/*
 * Loads a splash ad. parseAd fills a bean from JSON with the placement id, and loadAd starts a
 * Glide preload of the bean's image before reporting success.
 */
package com.td.splash

import com.bumptech.glide.Glide
import com.td.core.TDError
import com.td.core.base.load.BaseAdLoader
import com.td.core.cache.entity.TDSplashBean
import com.td.core.context.AppContext
import com.td.out.TDSplashConfig

class SplashLoader(
    unitId: String,
    request: TDSplashConfig,
    loaderListener: BaseAdLoader.LoaderLoadListener<TDSplashBean>
) : BaseAdLoader<TDSplashBean, TDSplashConfig, SplashBeanDao>(unitId, request, loaderListener) {
    interface SplashLoadListener : BaseAdLoader.LoaderLoadListener<TDSplashBean>


    override fun parseAd(jsonStr: String): TDSplashBean {
        return TDSplashBean().also {
            it.parseFromJson(placementId, jsonStr)
        }
    }

    override val dao: SplashBeanDao
        get() = SplashBeanDao

    override fun loadAd(
        bean: TDSplashBean,
        successCallback: (TDSplashBean) -> Unit,
        failCallback: (TDError, Boolean) -> Unit
    ) {
        // preload the picture
        Glide.with(AppContext.getContext()).load(bean.imageUrl).listener(SplashImageListener()).preload()
        // Called right after the preload is queued, without waiting for the image, so the bean
        // counts as loaded even if the image later fails.
        successCallback(bean)
    }

    override fun getExtraParams(): MutableMap<String, Any> {
        // Preferred and minimum image sizes are both 720 by 1280, in a new map on each call.
        return HashMap<String, Any>().also {
            it["imageWidth"] = 720
            it["imageHigh"] = 1280
            it["imageWidthMin"] = 720
            it["imageHighMin"] = 1280
        }
    }

}
