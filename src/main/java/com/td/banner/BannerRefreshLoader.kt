/*
 * Timed counterpart of BannerLoader: it passes the interval in milliseconds and the refresh
 * interceptor on to RefreshLoader, and supplies the same DAO and JSON parsing.
 */
package com.td.banner

import com.td.core.base.load.BaseAdLoader
import com.td.core.base.load.RefreshLoader
import com.td.core.cache.entity.TDBannerBean
import com.td.out.TDBannerConfig

class BannerRefreshLoader(
    interval: Long,
    unitId: String,
    request: TDBannerConfig,
    loaderListener: BaseAdLoader.LoaderLoadListener<TDBannerBean>,
    refreshInterceptor: () -> Boolean
) : RefreshLoader<TDBannerBean, TDBannerConfig, BannerCacheDao>(
    interval,
    unitId,
    request,
    loaderListener,
    refreshInterceptor
) {

    override val dao: BannerCacheDao
        get() = BannerCacheDao

    /**
     * Each response yields a new bean parsed against this loader's placementId.
     */
    override fun parseAd(jsonStr: String): TDBannerBean {
        val bannerBean = TDBannerBean()
        bannerBean.parseFromJson(placementId, jsonStr)
        return bannerBean
    }
}
