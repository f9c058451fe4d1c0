/*
 * Caches a banner ad in td_banner as an adm string read from JSON. The ad is extra-valid only when
 * adm is non-empty.
 */
package com.td.core.cache.entity

import com.td.common.iso.annotation.Column
import com.td.common.iso.annotation.TableName
import com.td.core.base.bean.AdBean
import org.json.JSONObject

/**
 * Banner 广告缓存数据
 */
@TableName(tableName = "td_banner")
data class TDBannerBean(
    @Column(name = "adm")
    var adm: String = ""
) : AdBean() {

    override val isExtraValid: Boolean
        get() = adm.isNotEmpty()

    override fun parseExtras(jsonObj: JSONObject) {
        adm = jsonObj.optString("adm")
    }
}
