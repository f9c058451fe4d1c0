/*
 * Parses a VAST XML string on a background thread into a VastDocument holding its linear ad,
 * companion ads, title, description, error text and impression URLs. parseDocument walks the
 * pull-parser events and keeps one current VastTagHandler, and every start tag is handed to that
 * handler. Linear, CompanionAds and Icon start tags first swap in a fresh handler object. Their
 * matching end tags attach the finished object to its parent and restore the parent as handler.
 * The resulting document, or null on any exception, goes to the callback.
 */
package com.td.core.vast

import android.util.Xml
import com.td.common.ext.cleanText
import com.td.common.tools.ThreadUtils
import com.td.core.vast.VastConstants.VastTags
import java.io.ByteArrayInputStream
import java.io.IOException
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

class VastDocument : VastTagHandler {

    /**
     * Stays "0.0" when the VAST element has no attributes.
     */
    var version = "0.0"
    /**
     * Only the last Linear element to close is kept, because each one replaces the previous one.
     */
    var linear: LinearAd? = null
    var title = ""
    var description = ""
    var error = ""
    val companionAds = mutableListOf<CompanionAd>()
    val impressionTrackings = mutableListOf<String>()

    override fun toString() =
        "version: $version \ntitle: $title \ndescription: $description \nerror: $error \nlinear: $linear \n" +
            "${companionAds.joinToString("\n") { "companionBean: $it" }} \n" +
            "impressionTrackings: ${impressionTrackings.joinToString("\n") { "impressionTracking: $it" }}"

    @Throws(IOException::class, XmlPullParserException::class)
    override fun parseTag(xmlParser: XmlPullParser, tagName: String) {
        // The receiver string is ignored; this reads the current element's text with nextText,
        // which moves the parser to that element's end tag.
        fun String.parseText(): String {
            return xmlParser.nextText().cleanText()
        }

        when (tagName) {
            VastTags.VAST -> if (xmlParser.attributeCount != 0) {
                version = xmlParser.getAttributeValue(0)
            }
            VastTags.ADTITLE -> title = VastTags.ADTITLE.parseText()
            VastTags.DESCRIPTION -> description = VastTags.DESCRIPTION.parseText()
            // Each Impression element adds an entry, so repeated ones are all kept in document
            // order.
            VastTags.IMPRESSION -> impressionTrackings += VastTags.IMPRESSION.parseText()
            VastTags.ERROR -> error = VastTags.ERROR.parseText()
        }
    }

    companion object {
        /**
         * Parses a vast document from its xml form
         *
         * @param xmlString The xml representation of vast document
         * @param callback Listener notified when parsing is done, may be invoked on a background thread
         */
        fun parseFromXml(xmlString: String, callback: (VastDocument?) -> Unit) {
            // Returns at once; parsing and the callback both run inside the block given to
            // ThreadUtils.runInBackground.
            ThreadUtils.runInBackground { parseDocument(xmlString, callback) }
        }

        private fun parseDocument(xmlString: String, callback: (VastDocument?) -> Unit) {
            try {
                val inputStream = ByteArrayInputStream(xmlString.toByteArray(Charsets.UTF_8))
                val parser = Xml.newPullParser()
                parser.setInput(inputStream, "utf-8")
                var eventType = parser.eventType
                //标签内部内容上一个开始标签
                var lastStartTag: String? = null
                // This is the handler that receives every start tag. It is set to the document on
                // START_DOCUMENT and switches to the nested object while inside Linear,
                // CompanionAds or Icon.
                var lastStartTagObj: VastTagHandler? = null
                var vastDocument: VastDocument? = null
                var vastLinear: LinearAd? = null
                var vastCompanionAd: CompanionAd? = null
                var vastIcon: VastIcon? = null

                while (eventType != XmlPullParser.END_DOCUMENT) {
                    when (eventType) {
                        XmlPullParser.START_DOCUMENT -> {
                            vastDocument = VastDocument()
                            lastStartTagObj = vastDocument
                        }
                        XmlPullParser.START_TAG -> {
                            lastStartTag = parser.name
                            when (lastStartTag) {
                                VastTags.LINEAR -> {
                                    vastLinear = LinearAd()
                                    lastStartTagObj = vastLinear
                                }
                                VastTags.COMPANIONADS -> {
                                    vastCompanionAd = CompanionAd()
                                    lastStartTagObj = vastCompanionAd
                                }
                                VastTags.ICON -> {
                                    vastIcon = VastIcon()
                                    lastStartTagObj = vastIcon
                                }
                            }

                            // The new handler also receives its own opening tag, so it can read
                            // that element's attributes.
                            if (null != lastStartTagObj) {
                                lastStartTagObj.parseTag(parser, lastStartTag!!)
                            }
                        }
                        XmlPullParser.END_TAG -> {
                            when (parser.name) {
                                // An Icon outside any open Linear is dropped, and the handler then
                                // falls back to null. Start tags are then skipped until another
                                // Linear, CompanionAds or Icon opens.
                                VastTags.ICON -> {
                                    if (vastIcon != null && vastLinear != null) {
                                        vastLinear.icons.add(vastIcon)
                                    }
                                    vastIcon = null
                                    lastStartTagObj = vastLinear
                                }
                                VastTags.LINEAR -> {
                                    if (vastLinear != null && vastDocument != null) {
                                        vastDocument.linear = vastLinear
                                    }
                                    vastLinear = null
                                    lastStartTagObj = vastDocument
                                }
                                // Each CompanionAds element, not each Companion, becomes one
                                // CompanionAd, and they are appended in order.
                                VastTags.COMPANIONADS -> {
                                    if (vastCompanionAd != null && vastDocument != null) {
                                        vastDocument.companionAds.add(vastCompanionAd)
                                    }
                                    vastCompanionAd = null
                                    lastStartTagObj = vastDocument
                                }
                            }
                        }
                    }
                    eventType = parser.next()
                }
                // Reached after END_DOCUMENT; any parse or IO exception skips this line and
                // reports null below instead.
                callback(vastDocument)
            } catch (e: Exception) {
                e.printStackTrace()
                callback(null)
            }
        }
    }
}
