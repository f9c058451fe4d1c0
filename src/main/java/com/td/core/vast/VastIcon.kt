/*
 * Holds one icon's image, click target and tracking URLs, filled tag by tag through parseTag from
 * a parser positioned on each start tag. Every value passes through nextText and cleanText.
 */
package com.td.core.vast

import com.td.common.ext.cleanText
import org.xmlpull.v1.XmlPullParser

class VastIcon : VastTagHandler {
    var staticResource: String = ""
    var iconClickThrough: String = ""
    var iconClickTrackings: MutableList<String> = arrayListOf()
    var iconViewTracking: String = ""

    /**
     * Only IconClickTracking accumulates; a repeated StaticResource, IconClickThrough or
     * IconViewTracking replaces the earlier value. Other tags are ignored without reading their
     * text.
     */
    override fun parseTag(xmlParser: XmlPullParser, tagName: String) {
        when (tagName) {
            "StaticResource" -> staticResource = xmlParser.nextText().cleanText()

            "IconClickThrough" -> iconClickThrough = xmlParser.nextText().cleanText()
            "IconClickTracking" -> iconClickTrackings.add(
                xmlParser.nextText().cleanText()
            )

            "IconViewTracking" -> iconViewTracking = xmlParser.nextText().cleanText()
        }
    }

    override fun toString(): String {
        return "staticResource: $staticResource " +
                "\niconClickThrough: $iconClickThrough " +
                "\niconViewTracking: $iconViewTracking " +
                "\niconClickTrackings: ${iconClickTrackings.joinToString("\n") { "iconClickTracking: $it" }}"
    }
}
