package com.td.common.utils

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.WindowManager
import android.webkit.WebSettings
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.td.common.tools.ThreadUtils
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.NetworkInterface
import java.net.SocketException
import java.util.Locale
import kotlin.math.pow
import kotlin.math.sqrt

object DeviceUtil {
    /**
     * Guards the start of the advertising ID fetch, so only one fetch runs at a time.
     */
    private val adIdLock = Any()
    @Volatile
    private var adIdLoading = false
    @Volatile
    private var advertisingId = ""
    /**
     * Computed on first use and kept for the process, so it is not refreshed after rotation or a
     * display change.
     */
    private var screenResolution = ""

    /**
     * Retrieves the SDK version.
     *
     * @return the SDK version
     */
    val sdkInt: Int
        get() = Build.VERSION.SDK_INT

    /**
     * Retrieves the Android OS version.
     *
     * @return the release version of the Android OS
     */
    val releaseVersion: String
        get() = Build.VERSION.RELEASE

    /**
     * Retrieves the screen height of the device.
     *
     * @return the screen height in pixels
     */
    fun getScreenHeight(context: Context): Int {
        val metrics = context.resources.displayMetrics
        return metrics.heightPixels
    }

    /**
     * Retrieves the screen density (dpi) of the device.
     *
     * @return the screen density in dpi
     */
    fun getDensityDpi(context: Context): Int {
        val metrics = context.resources.displayMetrics
        return metrics.densityDpi
    }

    /**
     * Retrieves the device brand.
     *
     * @return the device brand
     */
    val brand: String
        get() = Build.BRAND

    /**
     * Retrieves the device manufacturer.
     *
     * @return the device manufacturer
     */
    val manufacturer: String
        get() = Build.MANUFACTURER

    /**
     * Retrieves the device model.
     *
     * @return the device model
     */
    val model: String
        get() = Build.MODEL

    /**
     * Retrieves the device orientation.
     *
     * @return 1 for portrait, 2 for landscape, 0 otherwise
     */
    fun getOrientation(context: Context): Int {
        return when (context.resources.configuration.orientation) {
            Configuration.ORIENTATION_PORTRAIT -> 1
            Configuration.ORIENTATION_LANDSCAPE -> 2
            else -> 0
        }
    }

    /**
     * Retrieves the screen resolution of the device.
     *
     * @return the screen resolution
     */
    fun getScreenResolution(context: Context): String {
        if (TextUtils.isEmpty(screenResolution)) {
            // Format is "width*height", for example "1080*2400".
            screenResolution = getScreenWidth(context).toString() + "*" + getScreenHeight(context)
        }
        return screenResolution
    }

    /**
     * Determines whether the device is a tablet.
     *
     * @return true if the device is a tablet, false otherwise
     */
    fun isTablet(context: Context): Boolean {
        // Both LARGE and XLARGE layouts count.
        val largeLayout = (context.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) >=
            Configuration.SCREENLAYOUT_SIZE_LARGE
        val windowManager: WindowManager =
            context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val metrics = DisplayMetrics()
        windowManager.getDefaultDisplay().getMetrics(metrics)
        // Pixels divided by physical dots per inch gives inches. For example, 1080 px / 400 xdpi =
        // 2.7.
        val widthInches = metrics.widthPixels / metrics.xdpi
        val heightInches = metrics.heightPixels / metrics.ydpi
        val diagonalInches =
            sqrt(widthInches.toDouble().pow(2.0) + heightInches.toDouble().pow(2.0))

        // 7 is compared with the diagonal in inches. With 2.7 and 6.0, sqrt(7.29 + 36) ≈ 6.58, so
        // the device is not a tablet unless the layout is large.
        return largeLayout || (diagonalInches >= 7)
    }

    /**
     * Fetches the advertising ID.
     */
    private fun fetchAdvertisingId(context: Context) {
        try {
            // This call blocks and is not allowed on the main thread, which is why
            // getAdvertisingId runs it in the background.
            val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context.applicationContext)
            advertisingId = adInfo.id.orEmpty()
            adIdLoading = false
        } catch (e: Exception) {
            e.printStackTrace()
            // Clearing the flag on failure lets the next getAdvertisingId call start a new fetch.
            adIdLoading = false
        }
    }

    /**
     * Retrieves the Android ID.
     *
     * @return the Android ID
     */
    fun getAndroidId(context: Context): String {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)
    }

    /**
     * Retrieves the country code of the device.
     *
     * @return the country code
     */
    fun getCountryCode(context: Context): String {
        val tm: TelephonyManager =
            context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        val simCountryCode = tm.getSimCountryIso()
        val networkCountryCode = tm.getNetworkCountryIso()

        // 获取系统当前语言所对应的国家代码
        val locale = context.resources.configuration.locales[0]
        val languageCountryCode = locale.country

        // Uses the SIM first, then the network, then the system locale, and converts the code to
        // three letters, for example "us" to "USA". An unknown code throws and yields "".
        return try {
            when {
                !simCountryCode.isNullOrEmpty() -> {
                    Locale("", simCountryCode).isO3Country
                }
                !networkCountryCode.isNullOrEmpty() -> {
                    Locale("", networkCountryCode).isO3Country
                }
                else -> {
                    Locale("", languageCountryCode).isO3Country
                }
            }
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * Retrieves the local IPv4 address of the device.
     *
     * @return the local IPv4 address, or an empty string if not available
     */
    val localIpv4: String
        get() {
            try {
                val enumeration = NetworkInterface.getNetworkInterfaces()
                while (enumeration.hasMoreElements()) {
                    val networkInterface = enumeration.nextElement()
                    val inetAddresses = networkInterface.inetAddresses
                    while (inetAddresses.hasMoreElements()) {
                        val inetAddress = inetAddresses.nextElement()
                        if (!inetAddress.isLoopbackAddress && inetAddress is Inet4Address) {
                            // Returns the first non-loopback IPv4 address in interface enumeration
                            // order, which the platform does not fix.
                            return inetAddress.hostAddress.orEmpty()
                        }
                    }
                }
            } catch (ex: SocketException) {
                ex.printStackTrace()
            }
            return ""
        }

    /**
     * Retrieves the local IPv6 address of the device.
     *
     * @return the local IPv6 address, or an empty string if not available
     */
    val localIpv6: String
        get() {
            try {
                val enumeration = NetworkInterface.getNetworkInterfaces()
                while (enumeration.hasMoreElements()) {
                    val networkInterface = enumeration.nextElement()
                    val inetAddresses = networkInterface.inetAddresses
                    while (inetAddresses.hasMoreElements()) {
                        val inetAddress = inetAddresses.nextElement()
                        if (!inetAddress.isLoopbackAddress && inetAddress is Inet6Address) {
                            val hostAddress = inetAddress.hostAddress
                            // "fe80::1%wlan0" becomes "fe80::1". A null hostAddress gives 0 here
                            // and ends as "".
                            val delimiterIndex = hostAddress?.indexOf("%") ?: 0
                            // Addresses without a scope suffix are returned as they are
                            if (delimiterIndex < 0) {
                                return hostAddress.orEmpty()
                            }
                            return inetAddress.hostAddress?.substring(0, delimiterIndex).orEmpty()
                        }
                    }
                }
            } catch (ex: SocketException) {
                ex.printStackTrace()
            }
            return ""
        }

    /**
     * Retrieves the screen width of the device.
     *
     * @return the screen width in pixels
     */
    fun getScreenWidth(context: Context): Int {
        val metrics = context.resources.displayMetrics
        return metrics.widthPixels
    }

    /**
     * Retrieves the advertising ID.
     *
     * @return the advertising ID
     */
    fun getAdvertisingId(context: Context): String {
        // The first call returns "" and starts a fetch, and calls return "" until that fetch
        // finishes. Once an ID is stored it is never fetched again.
        if (advertisingId.isEmpty() && !adIdLoading) {
            synchronized(adIdLock) {
                if (advertisingId.isNotEmpty() || adIdLoading) {
                    return advertisingId
                }
                adIdLoading = true
                ThreadUtils.runInBackground {
                    fetchAdvertisingId(
                        context
                    )
                }
            }
        }
        return advertisingId
    }

    /**
     * Retrieves the default user agent.
     *
     * @return the default user agent
     */
    fun getUserAgent(context: Context): String {
        var userAgent: String? = null
        try {
            // This can throw, for example when WebView is unavailable. The fallback system
            // property may be null, which becomes "".
            userAgent = WebSettings.getDefaultUserAgent(context)
        } catch (e: Exception) {
            userAgent = System.getProperty("http.agent")
        }
        return userAgent ?: ""
    }
}
