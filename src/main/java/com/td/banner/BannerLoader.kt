/*
 * Fills in the banner-specific parts of BaseAdLoader: which DAO caches results and how a response
 * string becomes a TDBannerBean.
 */
package com.td.banner

import com.td.core.base.load.BaseAdLoader
import com.td.core.cache.entity.TDBannerBean
import com.td.out.TDBannerConfig

class BannerLoader(
    unitId: String,
    request: TDBannerConfig,
    loaderListener: BaseAdLoader.LoaderLoadListener<TDBannerBean>
) : BaseAdLoader<TDBannerBean, TDBannerConfig, BannerCacheDao>(
    unitId,
    request,
    loaderListener
) {
    override val dao: BannerCacheDao
        get() = BannerCacheDao

    override fun parseAd(jsonStr: String): TDBannerBean {
        val bean = TDBannerBean()
        bean.parseFromJson(placementId, jsonStr)
        return bean
    }

    /**
     * Banner-typed listener that BannerAd implements for its refresh loader.
     */
    interface LoaderListener : BaseAdLoader.LoaderLoadListener<TDBannerBean>
}
