/*
 * Caches a rewarded video ad in td_rewardvideo as the VAST string taken from the videoVast key.
 * The ad is extra-valid only when that string is non-empty.
 */
package com.td.core.cache.entity

import com.td.common.iso.annotation.Column
import com.td.common.iso.annotation.TableName
import com.td.core.base.bean.AdBean
import com.td.core.vast.VastDocument
import org.json.JSONObject

/**
 * 激励视频广告缓存数据
 */
@TableName(tableName = "td_rewardvideo")
data class TDRewardVideoBean(
    @Column(name = "vast")
    var vast: String = ""
) : AdBean() {

    var vastBean: VastDocument? = null

    override val isExtraValid: Boolean
        get() = vast.isNotEmpty()

    override fun parseExtras(jsonObj: JSONObject) {
        vast = jsonObj.optString("videoVast")
    }
}
