/*
 * Caches a splash ad in td_splash as an image URL plus its width and height. Only a non-empty
 * imageUrl makes it extra-valid.
 */
package com.td.core.cache.entity

import com.td.common.iso.annotation.Column
import com.td.common.iso.annotation.TableName
import com.td.core.base.bean.AdBean
import org.json.JSONObject

/**
 * 开屏广告缓存数据
 */
@TableName(tableName = "td_splash")
data class TDSplashBean(
    @Column(name = "image_url")
    var imageUrl: String = "",
    @Column(name = "image_width")
    var imageWidth: Double = 0.0,
    @Column(name = "image_height")
    var imageHeight: Double = 0.0
) : AdBean() {

    override val isExtraValid: Boolean
        get() = imageUrl.isNotEmpty()

    override fun parseExtras(jsonObj: JSONObject) {
        imageUrl = jsonObj.optString("imageUrl")
        // optDouble returns NaN for a missing or non-numeric key, so a missing size becomes NaN
        // rather than the 0.0 default.
        imageWidth = jsonObj.optDouble("imageWidth")
        imageHeight = jsonObj.optDouble("imageHeight")
    }
}
