/*
 * Runs both example flows inside one Robolectric test against a local StubBackend. run first fixes
 * ANDROID_ID and registers a fake AVC decoder, then launches ExampleActivity with the backend's
 * config URL. After that it alternates runFor and printReceived, once for the direct SDK flow and
 * once for MaxHostExample. runFor pumps the main looper and hosts whatever activity the SDK
 * starts, while printReceived summarizes and then clears the recorded requests. The backend starts
 * when the test instance is built and stops at the end of run, so both helpers rely on it still
 * being up.
 */
package com.td.example

import android.app.Activity
import android.content.Intent
import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaFormat
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import com.td.stub.backend.StubBackend
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import java.time.Duration

/**
 * Runs the example under Robolectric: starts the backend stand-in, launches [ExampleActivity],
 * then [MaxHostExample], and prints what the stand-in received. It prints; it asserts nothing.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleRun {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Started at construction, so it is already listening when run begins; run stops it as its
     * last step.
     */
    private val backend = StubBackend().start()
    /**
     * The one SDK-launched activity currently hosted; shownUntil holds the looper uptime at which
     * runFor closes it.
     */
    private var shown: ActivityController<out Activity>? = null
    private var shownUntil = 0L

    @Test
    fun run() {
        println("[run] backend stand-in on ${backend.baseUrl}")
        // A fixed ANDROID_ID, so any device id the SDK derives from it is the same on every run.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "example-device")
        // Registered before the activity starts so a video player finds an H.264 decoder in the
        // codec list.
        addPassThroughAvcDecoder("example.avc.decoder")
        val intent = Intent(app, ExampleActivity::class.java).putExtra(ExampleActivity.EXTRA_CONFIG_URL, backend.configUrl)
        val activity = Robolectric.buildActivity(ExampleActivity::class.java, intent).setup().get()
        // As the window manager does on a device; Robolectric leaves the window's visibility GONE.
        activity.window.decorView.viewRootImpl.dispatchAppVisibility(true)
        runFor(28)
        printReceived()
        MaxHostExample(activity).run()
        runFor(20)
        printReceived()
        backend.stop()
    }

    /**
     * Runs [seconds] of clock, launching each activity the SDK starts and closing it 8 s later.
     * HTTP runs in real time, so the clock moves only after 200 ms without a request.
     */
    private fun runFor(seconds: Int) {
        val looper = shadowOf(Looper.getMainLooper())
        val end = SystemClock.uptimeMillis() + seconds * 1000L
        var received = -1
        var quietSince = 0L
        // The end is measured on the looper clock, which only idleFor moves. When quiet, each
        // iteration of about 20 ms real time moves it 50 ms, so 28 s of clock take about 560
        // iterations.
        while (SystemClock.uptimeMillis() < end) {
            looper.idle()
            Thread.sleep(20)
            // A change in the request count counts as network activity and restarts the quiet
            // period from the wall clock.
            if (backend.requests().size != received) {
                received = backend.requests().size
                quietSince = System.currentTimeMillis()
            }
            // The clock advances only after more than 200 ms of real quiet. A request seen at t=0
            // lets it move again after about 220 ms, so timeouts do not fire while responses are
            // in flight.
            if (System.currentTimeMillis() - quietSince > 200) looper.idleFor(Duration.ofMillis(50))
            // Closes the hosted activity once its 8 s of clock have passed, taking it through
            // pause, stop and destroy.
            shown?.takeIf { SystemClock.uptimeMillis() > shownUntil }?.let {
                println("[run] closing ${it.get().javaClass.simpleName}")
                it.pause().stop().destroy()
                shown = null
            }
            // Only one launched activity is hosted at a time; later starts stay queued in the
            // shadow application until the current one is closed.
            val next = if (shown == null) shadowOf(app).nextStartedActivity else null
            if (next != null) {
                println("[run] launching ${next.component!!.shortClassName}")
                // Builds the class named by the intent's component and takes it through setup
                // (create, start, resume, visible).
                shown = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next).setup()
                shownUntil = SystemClock.uptimeMillis() + 8_000
            }
        }
    }

    private fun printReceived() {
        val requests = backend.requests()
        println("[backend] received ${requests.size} requests:")
        // Counts requests per method and path, e.g. three POSTs to one path print as a single line
        // ending x3.
        requests.groupingBy { it.method + " " + it.path }.eachCount().forEach { (path, n) -> println("[backend]   $path x$n") }
        // Only event posts are parsed as JSON; optString turns a missing field into "", and trim
        // then removes the leftover space.
        val events = requests.filter { it.path == StubBackend.EVENT_PATH }.map { JSONObject(it.body) }
            .map { it.optString("eventType") + " " + it.optString("placementId") }
        println("[backend] event types: ${events.joinToString { it.trim() }}")
        // Cleared so the second printReceived shows only the requests of the MAX phase.
        backend.clearRequests()
    }

    /**
     * An H.264 decoder that copies its input to its output, for ExoPlayer.
     */
    private fun addPassThroughAvcDecoder(name: String) {
        // Advertises video/avc up to 1920x1080 in the flexible YUV420 color format.
        val capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
            .setMediaFormat(MediaFormat.createVideoFormat("video/avc", 1920, 1080))
            .setColorFormats(intArrayOf(CodecCapabilities.COLOR_FormatYUV420Flexible)).build()
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setCapabilities(capabilities).build())
        // Input and output buffers of 64,000 bytes each; the lambda copies every input buffer into
        // the output unchanged.
        ShadowMediaCodec.addDecoder(name, ShadowMediaCodec.CodecConfig(64_000, 64_000) { input, output -> output.put(input) })
    }
}
