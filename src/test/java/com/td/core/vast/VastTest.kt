/*
 * Checks VastDocument parsing, which reports its result through a callback. One test parses the
 * resource XML files as they are and checks every tracker, icon and companion field. The other
 * feeds inline XML to check how progress offsets become seconds. The parse helper blocks on a
 * latch, so each test reads the result synchronously.
 */
package com.td.core.vast

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VastTest {

    /**
     * Blocks until the callback runs, failing after 5 s, and returns whatever it delivered, null
     * included.
     */
    private fun parse(xml: String): VastDocument? {
        val done = CountDownLatch(1)
        var result: VastDocument? = null
        VastDocument.parseFromXml(xml) { doc ->
            result = doc
            done.countDown()
        }
        assertTrue(done.await(5, TimeUnit.SECONDS))
        return result
    }

    /**
     * Raw resource text, so the {base} placeholder stays as written; only the backend replaces it
     * when serving.
     */
    private fun standIn(name: String) = javaClass.getResource("/stub-backend/$name")!!.readText()

    @Test
    fun parsesTheStandInsVast() {
        val doc = parse(standIn("vast-interstitial.xml"))!!
        val track = "{base}/track/vast/interstitial_video/"
        assertEquals("3.0", doc.version)
        assertEquals("Stub interstitial_video", doc.title)
        assertEquals(track + "error", doc.error)
        assertEquals(listOf(track + "impression"), doc.impressionTrackings)

        val linear = doc.linear!!
        assertEquals(3, linear.mediaDuration)
        assertEquals("{base}/media/video.mp4", linear.mediaUrl)
        assertEquals("{base}/landing/interstitial_video", linear.clickThrough)
        assertEquals(listOf(track + "click"), linear.clickTrackings)
        val progress = linear.linearProgressTracking.mapValues { (_, urls) -> urls.map { it.removePrefix(track) } }
        // Keys are seconds into a 3-second video: quartile offsets fall to whole seconds, so
        // firstQuartile and thirdQuartile sit at 0, while midpoint and 50% of 3 (1.5) sit at 1.
        assertEquals(
            mapOf(
                0 to listOf("creativeView", "start", "firstQuartile", "thirdQuartile"),
                1 to listOf("midpoint", "progress-1s", "progress-50"),
                3 to listOf("complete")
            ),
            progress
        )
        assertEquals(
            listOf("mute", "unmute", "pause", "resume", "skip", "closeLinear").map { listOf(track + it) },
            listOf(linear.muteTrackings, linear.unmuteTrackings, linear.pauseTrackings, linear.resumeTrackings,
                linear.skipTrackings, linear.closeLinearTrackings)
        )
        val icon = linear.icons.single()
        assertEquals("{base}/media/icon.png", icon.staticResource)
        assertEquals(listOf(track + "iconClick"), icon.iconClickTrackings)
        assertEquals(track + "iconView", icon.iconViewTracking)

        val companion = doc.companionAds.single()
        assertEquals("{base}/media/image.png", companion.staticResource)
        assertEquals("{base}/landing/interstitial_video-endcard", companion.companionClickThrough)
        assertEquals(listOf(track + "companionView"), companion.createViewTrackings)
        // The reward file's companion carries an HTML resource instead of an image.
        assertTrue(parse(standIn("vast-reward.xml"))!!.companionAds.single().htmlResource.startsWith("<html>"))
    }

    @Test
    fun offsetsQuartilesAndPercentProgress() {
        // Duration 30 s; the media URL inside CDATA is surrounded by whitespace that must be
        // trimmed.
        val linear = parse(
            """
            <VAST version="2.0"><Ad><InLine><Creatives><Creative><Linear>
              <Duration>00:00:30</Duration>
              <MediaFiles><MediaFile>
                 <![CDATA[http://media/v.mp4]]>
              </MediaFile></MediaFiles>
              <TrackingEvents>
                <Tracking event="firstQuartile">q1</Tracking>
                <Tracking event="midpoint">mid</Tracking>
                <Tracking event="thirdQuartile">q3</Tracking>
                <Tracking event="complete">end</Tracking>
                <Tracking event="progress" offset="25%">p25</Tracking>
                <Tracking event="progress" offset="00:00:12">p12</Tracking>
                <Tracking offset="00:00:05" event="progress">p5</Tracking>
                <Tracking event="progress" offset="12s">bad</Tracking>
                <Tracking event="progress">none</Tracking>
              </TrackingEvents>
            </Linear></Creative></Creatives></InLine></Ad></VAST>
            """.trimIndent()
        )!!.linear!!
        assertEquals("http://media/v.mp4", linear.mediaUrl)
        // 25% of 30 s is 7.5, kept as 7 and grouped with firstQuartile; "00:00:12" becomes 12;
        // complete lands at the full 30.
        assertEquals(
            mapOf(7 to listOf("q1", "p25"), 15 to listOf("mid"), 21 to listOf("q3"), 30 to listOf("end"), 12 to listOf("p12"), 5 to listOf("p5")),
            linear.linearProgressTracking
        )
        // Malformed XML yields null through the callback rather than an exception.
        assertNull(parse("""<VAST version="3.0"><Ad></VAST>"""))
    }
}
