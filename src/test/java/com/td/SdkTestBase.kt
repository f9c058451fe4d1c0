package com.td

import android.app.Application
import android.provider.Settings
import com.td.core.TDConfig
import com.td.core.TDError
import com.td.core.TDSDK
import com.td.stub.backend.StubBackend
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

/**
 * What every SDK test shares: the backend stand-in (one per test class, as each class runs in its
 * own JVM), the setting that points the SDK at it, a device id, and waits that run the main looper.
 */
@RunWith(RobolectricTestRunner::class)
abstract class SdkTestBase {

    companion object {
        val backend: StubBackend by lazy { StubBackend().start() }
    }

    val context: Application
        get() = RuntimeEnvironment.getApplication()

    @Before
    fun pointSdkAtBackend() {
        System.setProperty("td.config.url", backend.configUrl)
        backend.clearRequests()
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "test-device")
    }

    /**
     * Runs the main looper until [done] holds; false after [timeoutMs] of real time.
     */
    fun waitUntil(timeoutMs: Long = 10_000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            if (System.currentTimeMillis() > end) return false
            ShadowLooper.idleMainLooper()
            Thread.sleep(10)
        }
        return true
    }

    /**
     * Calls TDSDK.init and waits for its answer: null on success, else the error.
     */
    fun initSdk(appId: Int = 7): TDError? {
        var answered = false
        var failure: TDError? = null
        TDSDK.init(context, TDConfig.Builder().setAppId(appId).build(), object : TDSDK.InitCallback {
            override fun onSDKInitSuccess() {
                answered = true
            }

            override fun onSDKInitFail(error: TDError) {
                failure = error
                answered = true
            }
        })
        waitUntil { answered }
        return failure
    }
}
