package com.td.common.tools

import android.content.Context
import com.td.common.utils.DeviceUtil

object OaidHelper {

    /**
     * Starts the advertising id fetch in the background, so the id is ready by the first request.
     */
    fun init(context: Context) {
        DeviceUtil.getAdvertisingId(context)
    }
}
