/*
 * Collects one companion creative from VAST XML. The caller, positioned on each start tag, passes
 * the tag name to parseTag. It reads the element text through nextText and cleanText into
 * single-value resource and click-through fields, or appends it to the tracking lists. Every
 * Tracking element lands in createViewTrackings whatever its event attribute.
 */
package com.td.core.vast

import com.td.common.ext.cleanText
import org.xmlpull.v1.XmlPullParser

class CompanionAd : VastTagHandler {
    var staticResource: String = ""
    var htmlResource: String = ""
    var iframeResource: String = ""

    var companionClickThrough: String = ""
    var companionClickTrackings: MutableList<String> = arrayListOf()

    var createViewTrackings: MutableList<String> = arrayListOf()


    /**
     * Unrecognised tag names are ignored and their text is not read. A repeated resource or
     * CompanionClickThrough tag overwrites the earlier value, while click-tracking and Tracking
     * URLs accumulate in document order.
     */
    override fun parseTag(xmlParser: XmlPullParser, tagName: String) {
        when (tagName) {
            "StaticResource" -> staticResource = xmlParser.nextText().cleanText()
            "HTMLResource" -> htmlResource = xmlParser.nextText().cleanText()
            "IFrameResource" -> iframeResource = xmlParser.nextText().cleanText()

            "CompanionClickThrough" -> companionClickThrough = xmlParser.nextText().cleanText()
            "CompanionClickTracking" -> companionClickTrackings.add(
                xmlParser.nextText().cleanText()
            )

            "Tracking" -> createViewTrackings.add(xmlParser.nextText().cleanText())
        }
    }

    /**
     * Builds a multi-line debug description in which list entries are joined by newlines, each
     * with its own label.
     */
    override fun toString(): String {
        return "staticResource: $staticResource " +
                "\nhtmlResource: $htmlResource " +
                "\niframeResource: $iframeResource " +
                "\niconClickThrough: $staticResource " +
                "\ncompanionClickThrough: $companionClickThrough " +
                "\ncompanionClickTrackings: ${companionClickTrackings.joinToString("\n") { "companionClickTracking: $it" }} " +
                "\ncreateViewTrackings: ${createViewTrackings.joinToString("\n") { "createViewTracking: $it" }}"
    }
}
