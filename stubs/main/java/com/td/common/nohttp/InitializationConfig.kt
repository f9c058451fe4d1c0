/*
 * Stand-in for the NoHttp HTTP client library (not served by any registry here): only the members
 * the SDK calls, doing real requests over HttpURLConnection.
 */
package com.td.common.nohttp

import android.content.Context

/**
 * Settings handed to [NoHttp.initialize]; only the retry count is configurable.
 */
class InitializationConfig private constructor(val retryCount: Int) {

    class Builder internal constructor() {
        private var retryCount = 0

        /**
         * Number of extra attempts after a request fails with an IO error or timeout.
         */
        fun retry(count: Int): Builder {
            retryCount = count
            return this
        }

        fun build(): InitializationConfig = InitializationConfig(retryCount)
    }

    companion object {
        /**
         * The context is not kept: this stand-in has no cookie or cache store.
         */
        @JvmStatic
        fun newBuilder(context: Context): Builder = Builder()
    }
}
