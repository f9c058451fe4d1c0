/*
 * Calls the shared utilities on Robolectric's default device without initializing the SDK.
 * SdkTestBase supplies only the context, the android id set before each test and waitUntil. The
 * tests cover device info, permission checks, log gating by the debug flag, writing and deleting a
 * file, and RetryTask both on the main looper and in the background. They also cover Base64
 * serialization and its null results, and the intents built for store and plain URLs, including
 * how a store activity that handles market links changes the target package.
 */
package com.td.common

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import com.td.SdkTestBase
import com.td.common.tools.retry.RetryException
import com.td.common.tools.retry.RetryTask
import com.td.common.utils.DeviceUtil
import com.td.common.utils.FileUtil
import com.td.common.utils.LogUtil
import com.td.common.utils.MarketUtil
import com.td.common.utils.PermissionUtil
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper

class UtilTest : SdkTestBase() {

    @Test
    fun utilityCalls() {
        // This is the id that pointSdkAtBackend writes into the secure settings.
        assertEquals("test-device", DeviceUtil.getAndroidId(context))
        assertEquals("${DeviceUtil.getScreenWidth(context)}*${DeviceUtil.getScreenHeight(context)}",
            DeviceUtil.getScreenResolution(context))
        // 1 is Configuration.ORIENTATION_PORTRAIT, Robolectric's default orientation.
        assertEquals(1, DeviceUtil.getOrientation(context))
        // The three-letter country code of the default locale is expected.
        assertEquals("USA", DeviceUtil.getCountryCode(context))
        assertFalse(DeviceUtil.isTablet(context))
        // The advertising id arrives asynchronously and is empty until then, hence the wait.
        assertTrue(waitUntil { DeviceUtil.getAdvertisingId(context).isNotEmpty() })

        // With no permissions listed, the check holds.
        assertTrue(PermissionUtil.hasPermissions(context))
        shadowOf(context).grantPermissions(Manifest.permission.INTERNET)
        assertTrue(PermissionUtil.hasPermissions(context, Manifest.permission.INTERNET))
        // The check holds only when every listed permission is granted; CAMERA was never granted.
        assertFalse(PermissionUtil.hasPermissions(context, Manifest.permission.INTERNET, Manifest.permission.CAMERA))

        LogUtil.setDebug(false)
        LogUtil.d("hidden")
        LogUtil.e("error")
        LogUtil.setDebug(true)
        LogUtil.d("debug")
        LogUtil.setDebug(false)
        // With debug off, d is dropped and e is still written, so only the error line and the
        // debug-mode line remain.
        assertEquals(listOf("error", "debug"), ShadowLog.getLogsForTag(LogUtil.TAG).map { it.msg })

        val file = File(context.filesDir, "note.txt")
        // The non-ASCII character makes the test check that writing and readText agree on
        // encoding.
        FileUtil.writeText(file, "héllo")
        assertEquals("héllo", file.readText())
        FileUtil.deleteFile(file)
        assertFalse(file.exists())
    }

    @Test
    fun retryTaskRunsAtMostRetryCountTimes() {
        var runs = 0
        val task = RetryTask(3)
        // executeAsync runs on the main looper; each run throws RetryException, and idling runs
        // the retries until the count of 3 is used up.
        task.executeAsync { runs++; throw RetryException() }
        ShadowLooper.idleMainLooper()
        assertEquals(3, runs)
        // Once its retries are exhausted, the same task does not run a new block, so runs stays at
        // 3.
        task.executeAsync { runs++ }
        ShadowLooper.idleMainLooper()
        assertEquals(3, runs)

        val background = AtomicInteger()
        // The first background run throws and the second succeeds, so the count ends at 2 with no
        // third run.
        RetryTask(3).execute { if (background.incrementAndGet() < 2) throw RetryException() }
        assertTrue(waitUntil { background.get() == 2 })
    }

    @Test
    fun fileUtilBase64RoundTripAndNullCases() {
        val list = arrayListOf("a", "b")
        val text = FileUtil.serializeToBase64(list)!!
        assertEquals(list, FileUtil.deserializeFromBase64(ArrayList::class.java, text))
        // Asking for the wrong type gives null rather than a cast failure.
        assertNull(FileUtil.deserializeFromBase64(HashMap::class.java, text))
        assertNull(FileUtil.deserializeFromBase64(ArrayList::class.java, null))
        // Text that does not hold a serialized object gives null.
        assertNull(FileUtil.deserializeFromBase64(ArrayList::class.java, "AAAA"))
        // Any does not implement Serializable, so serializing the list fails and gives null.
        assertNull(FileUtil.serializeToBase64(arrayListOf<Any>(Any())))
    }

    @Test
    fun marketUtilUrlHandling() {
        val app = shadowOf(context)
        assertTrue(MarketUtil.openMarket(context, "market://details?id=com.x"))
        assertEquals("market://details?id=com.x", app.nextStartedActivity.dataString)
        // A Play Store https link is rewritten to the market scheme with its whole query kept, and
        // with no package set while no store activity is registered.
        assertTrue(MarketUtil.openMarket(context, "https://play.google.com/store/apps/details?id=com.x&hl=en"))
        val play = app.nextStartedActivity
        assertEquals("market://details?id=com.x&hl=en", play.dataString)
        assertNull(play.`package`)
        // A store link without an id and a link to another host both return false and start
        // nothing.
        assertFalse(MarketUtil.openMarket(context, "https://play.google.com/store"))
        assertFalse(MarketUtil.openMarket(context, "https://example.com/app"))
        assertNull(app.nextStartedActivity)

        val store = ComponentName("com.android.vending", "Store")
        shadowOf(context.packageManager).addActivityIfNotPresent(store)
        // With an activity registered for VIEW market links in that package, openMarket is
        // expected to aim its intent at that package.
        shadowOf(context.packageManager).addIntentFilterForActivity(store, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("market")
        })
        assertTrue(MarketUtil.openMarket(context, "market://details?id=com.y"))
        assertEquals("com.android.vending", app.nextStartedActivity.`package`)

        // An empty URL returns false; a plain https URL opens as given.
        assertFalse(MarketUtil.openUrl(context, ""))
        assertTrue(MarketUtil.openUrl(context, "https://example.com/a"))
        assertEquals("https://example.com/a", app.nextStartedActivity.dataString)
    }
}
