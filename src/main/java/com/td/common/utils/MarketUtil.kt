package com.td.common.utils

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import com.safedk.android.utils.Logger

/**
 * Utility object for handling market and URL links in Android applications.
 * Supports opening Google Play Store links or external URLs in browsers.
 */
object MarketUtil {
    private const val GOOGLE_PLAY_PACKAGE = "com.android.vending"
    private const val MARKET_SCHEME = "market"
    private const val PLAY_HOST = "play.google.com"
    private const val MARKET_HOST = "market.android.com"
    private const val DETAILS_ID_PARAM = "details?id="
    private const val DETAILS_PARAM = "details?"
    private const val MARKET_PREFIX = "$MARKET_SCHEME://"
    private const val MARKET_DETAILS_SAMPLE = "market://details?id=com.package.name"

    /**
     * Validates if the given URL is a valid market URI.
     *
     * @param linkUrl The URL to validate
     * @return true if the URL is a valid market URI, false otherwise
     */
    private fun isMarketUri(linkUrl: String): Boolean {
        return try {
            // Uri.parse does not validate, so only the scheme is checked, and it must equal
            // "market" exactly, case included.
            linkUrl.isNotEmpty() && MARKET_SCHEME == Uri.parse(linkUrl).scheme
        } catch (e: Throwable) {
            false
        }
    }

    /**
     * Opens the Google Play Store for a given market or Play Store URL.
     *
     * @param context The context used to get the PackageManager
     * @param url The URL to open in Google Play
     * @return true if the Google Play activity was successfully launched, false otherwise
     */
    fun openMarket(context: Context, url: String): Boolean {
        return try {
            // Null only when the query throws. An empty list still goes on to launch, with no
            // package pinned.
            queryMarketActivities(context)?.let { lists ->
                url.toMarketUrl()?.takeIf { it.isNotEmpty() }?.let { marketUrl ->
                    val intent = buildMarketIntent(context).apply {
                        data = Uri.parse(marketUrl)
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }

                    // Google Play is pinned only when it is among the resolved handlers. Otherwise
                    // the system picks a handler for the market URI.
                    lists.any { info ->
                        if (info.activityInfo.packageName == GOOGLE_PLAY_PACKAGE) {
                            intent.setPackage(GOOGLE_PLAY_PACKAGE)
                            true
                        } else {
                            false
                        }
                    }

                    // If nothing handles the URI, startActivity throws, and the outer catch turns
                    // that into false.
                    safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(context, intent)
                    true
                }
            } ?: false
        } catch (e: Throwable) {
            false
        }
    }

    /**
     * Converts a market or Play Store URL to a market URI.
     *
     * @receiver The URL to convert
     * @return The market URI, or null if conversion is not possible
     */
    private fun String.toMarketUrl(): String? {
        return when {
            isMarketUri(this) -> this
            isPlayStoreHost(this) -> try {
                val detailsUrl = substring(indexOf(DETAILS_PARAM))
                "$MARKET_PREFIX$detailsUrl"
            } catch (e: Throwable) {
                null
            }

            else -> null
        }
    }

    /**
     * Queries the PackageManager for activities that can handle market intents.
     *
     * @param context The context used to get the PackageManager
     * @return A list of ResolveInfo objects representing the market activities, or null if the query fails
     */
    private fun queryMarketActivities(context: Context) = try {
        context.packageManager.queryIntentActivities(buildMarketIntent(context), 0)
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }

    /**
     * Checks if the given URL is a Play Store URL.
     *
     * @param linkUrl The URL to check
     * @return true if the URL is a Play Store URL, false otherwise
     */
    private fun isPlayStoreHost(linkUrl: String): Boolean {
        return try {
            linkUrl.takeIf { it.isNotEmpty() }?.let { url ->
                Uri.parse(url).host?.let { return it == PLAY_HOST || it == MARKET_HOST }
            } ?: false
        } catch (t: Throwable) {
            false
        }
    }

    /**
     * Builds a market intent.
     *
     * @param context The context (not used in this function)
     * @return An Intent for opening the market
     */
    private fun buildMarketIntent(context: Context): Intent {
        // context is unused. The sample URI serves only to find market handlers, and openMarket
        // replaces the data before launching.
        return Intent(Intent.ACTION_VIEW, Uri.parse(MARKET_DETAILS_SAMPLE))
    }

    /**
     * Opens the given URL in a browser or other app that can handle it.
     *
     * @param context The context to start the activity
     * @param url The URL to open
     * @return true if the URL was successfully opened, false otherwise
     */
    fun openUrl(context: Context, url: String): Boolean {
        if (url.isEmpty()) return false

        return try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }

            // With no resolved activity the intent stays implicit. startActivity then throws and
            // the fallback below runs.
            val resolveInfo = context.packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)
            resolveInfo?.let {
                intent.setClassName(it.activityInfo.packageName, it.activityInfo.name)
            }

            safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(context, intent)
            true
        } catch (e: Exception) {
            try {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                }
                safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(context, intent)
            } catch (e: Exception) {
                // Do nothing
            }
            // Returns false even when the fallback launch succeeds.
            false
        }
    }

    /**
     * Starts the activity for the given intent, reporting the call to SafeDK first.
     */
    @JvmStatic
    fun safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(context: Context, intent: Intent?) {
        // Logs on every call, including null intents, which are then ignored.
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V")
        if (intent == null) {
            return
        }
        context.startActivity(intent)
    }
}
