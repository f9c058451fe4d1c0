/*
 * Caches an interstitial ad in td_interstitial as a VAST string, adm markup, or both. isExtraValid
 * accepts it when either is present.
 */
package com.td.core.cache.entity

import com.td.common.iso.annotation.Column
import com.td.common.iso.annotation.TableName
import com.td.core.base.bean.AdBean
import com.td.core.vast.VastDocument
import org.json.JSONObject

/**
 * 插屏广告缓存数据
 */
@TableName(tableName = "td_interstitial")
data class TDInterstitialBean(
    @Column(name = "vast")
    var vast: String = "",
    @Column(name = "adm")
    var adm: String = ""
) : AdBean() {

    var vastBean: VastDocument? = null

    override val isExtraValid: Boolean
        get() = vast.isNotEmpty() || adm.isNotEmpty()

    override fun parseExtras(jsonObj: JSONObject) {
        vast = jsonObj.optString("videoVast")
        adm = jsonObj.optString("adm")
    }
}
