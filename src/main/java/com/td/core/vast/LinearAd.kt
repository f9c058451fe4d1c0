/*
 * Turns the elements of a VAST linear creative into playback data: media URL, duration in seconds,
 * click targets and tracking URLs. parseTag is called once per start tag. Timed events (start,
 * quartiles, complete, progress offsets) become second positions grouped in
 * linearProgressTracking, while state events such as mute or skip go to flat lists. Quartile and
 * percentage positions read mediaDuration when their Tracking tag arrives, so Duration must be
 * parsed before those tags.
 */
package com.td.core.vast

import com.td.common.ext.cleanText
import com.td.common.utils.TimeUtils
import org.xmlpull.v1.XmlPullParser
import kotlin.text.Regex

class LinearAd : VastTagHandler {
    var mediaUrl: String = ""
    /**
     * Stays -1 until a Duration tag is parsed. While it is -1, integer division puts
     * firstQuartile, midpoint and thirdQuartile at second 0 and complete at -1.
     */
    var mediaDuration: Int = -1
    var clickThrough: String = ""

    /**
     * Keys are seconds from the start of playback; values are the tracking URLs for that second in
     * the order read. Start and creativeView share key 0.
     */
    val linearProgressTracking: MutableMap<Int, MutableList<String>> = mutableMapOf()
    val muteTrackings: MutableList<String> = arrayListOf()
    val unmuteTrackings: MutableList<String> = arrayListOf()
    val pauseTrackings: MutableList<String> = arrayListOf()
    val resumeTrackings: MutableList<String> = arrayListOf()
    val skipTrackings: MutableList<String> = arrayListOf()
    val closeLinearTrackings: MutableList<String> = arrayListOf()
    val clickTrackings: MutableList<String> = arrayListOf()

    /**
     * parseTag never adds to this list.
     */
    var icons: MutableList<VastIcon> = arrayListOf()

    /**
     * Each handled tag's text goes through nextText and cleanText. Duration, ClickThrough and
     * MediaFile overwrite earlier values, ClickTracking appends, and unknown tags are ignored
     * without reading their text.
     */
    override fun parseTag(xmlParser: XmlPullParser, tagName: String) {
        when (tagName) {
            "Duration" -> mediaDuration =
                TimeUtils.parseTime(xmlParser.nextText().cleanText())

            "ClickThrough" -> clickThrough = xmlParser.nextText().cleanText()
            "ClickTracking" -> clickTrackings.add(xmlParser.nextText().cleanText())

            "MediaFile" -> mediaUrl = xmlParser.nextText().cleanText()

            "Tracking" -> xmlParser.let { eventParser ->
                val attrCount = eventParser.attributeCount
                // A Tracking element with no attributes is skipped before nextText, so its text is
                // left unread.
                if (attrCount > 0) {
                    // Attributes are read by name, in any order.
                    val eventName = eventParser.getAttributeValue(null, "event")
                    //progress事件会有offset属性
                    var eventOffset = eventParser.getAttributeValue(null, "offset")
                    // Attributes can only be read while the parser sits on the start tag, so they
                    // are fetched before nextText moves it to the end tag.
                    val trackingUrl = eventParser.nextText().cleanText()

                    // A missing event attribute, or an event name not listed below, discards the
                    // URL after its text has already been consumed.
                    eventName?.let {
                        // Offsets are whole seconds. Integer division runs before the multiply, so
                        // a duration of 30 puts thirdQuartile at 30/4*3 = 21.
                        when (eventName) {
                            "progress" -> {
                                // Only hh:mm:ss and 1-3 digit percentages are accepted. "25%" of a
                                // 20 s duration gives 5. Anything else yields -1 and is
                                // dropped.
                                val formatSeconds = Regex("^\\d{2}:\\d{2}:\\d{2}$")
                                val formatPercent = Regex("^\\d{1,3}%$")

                                // Progress needs both an event and an offset attribute; without an
                                // offset nothing is recorded.
                                if (attrCount >= 2 && eventOffset != null) {
                                    // Percentages are truncated toward zero: "10%" of a 95 s
                                    // duration is 9.5 and becomes 9. Values over 100% still match,
                                    // so "150%" of 20 s gives 30.
                                    val offsetSeconds: Int = if (formatSeconds.matches(eventOffset)) {
                                        TimeUtils.parseTime(eventOffset)
                                    } else if (formatPercent.matches(eventOffset)) {
                                        //百分比是按照媒体时长的百分比
                                        (eventOffset.dropLast(1).toFloat() / 100 * mediaDuration).toInt()
                                    } else {
                                        -1
                                    }
                                    if (offsetSeconds >= 0) addProgressTracking(offsetSeconds, trackingUrl)
                                }
                            }

                            "creativeView", "start" -> addProgressTracking(0, trackingUrl)
                            "firstQuartile" -> addProgressTracking(mediaDuration / 4, trackingUrl)
                            "midpoint" -> addProgressTracking(mediaDuration / 2, trackingUrl)
                            "thirdQuartile" -> addProgressTracking(mediaDuration / 4 * 3, trackingUrl)
                            "complete" -> addProgressTracking(mediaDuration, trackingUrl)
                            "mute" -> muteTrackings.add(trackingUrl)
                            "unmute" -> unmuteTrackings.add(trackingUrl)
                            "pause" -> pauseTrackings.add(trackingUrl)
                            "resume" -> resumeTrackings.add(trackingUrl)
                            "skip" -> skipTrackings.add(trackingUrl)
                            "closeLinear" -> closeLinearTrackings.add(trackingUrl)
                        }
                    }
                }
            }
        }
    }

    // Groups tracking urls by their playback position
    private fun addProgressTracking(progress: Int, tracking: String) {
        // If a list already exists for this second the URL is appended, otherwise a one-element
        // list is created. Duplicate URLs are kept.
        linearProgressTracking[progress]?.add(tracking) ?: linearProgressTracking.put(progress, mutableListOf(tracking))
    }

    /**
     * The progress map prints in the map's default form, such as {0=[a], 5=[b]}.
     */
    override fun toString(): String {
        return "mediaUrl: $mediaUrl \n" +
                "mediaDuration: $mediaDuration \n" +

                "clickThrough: $clickThrough \n" +
                "linearProgressTracking: $linearProgressTracking \n" +
                "muteTrackings: ${muteTrackings.joinToString("\n") { "muteTracking: $it" }} \n" +
                "unmuteTrackings: ${unmuteTrackings.joinToString("\n") { "unmuteTracking: $it" }} \n" +
                "pauseTrackings: ${pauseTrackings.joinToString("\n") { "pauseTracking: $it" }} \n" +
                "resumeTrackings: ${resumeTrackings.joinToString("\n") { "resumeTracking: $it" }} \n" +
                "skipTrackings: ${skipTrackings.joinToString("\n") { "skipTracking: $it" }} \n" +
                "closeLinearTrackings: ${closeLinearTrackings.joinToString("\n") { "closeLinearTrackings: $it" }} \n" +
                "clickTrackings: ${clickTrackings.joinToString("\n") { "clickTracking: $it" }} \n" +

                "icons: ${icons.joinToString("\n") { "icon: $it" }}"
    }
}
