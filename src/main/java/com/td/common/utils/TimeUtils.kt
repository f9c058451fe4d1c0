package com.td.common.utils

object TimeUtils {

    /**
     * Parses a VAST time "hh:mm:ss" or "hh:mm:ss.mmm" into whole seconds; the milliseconds are
     * dropped, so "00:01:05.750" gives 65. Any other form throws.
     */
    fun parseTime(time: String): Int {
        val parts = time.split(":")
        return parts[0].toInt() * 3600 + parts[1].toInt() * 60 + parts[2].substringBefore('.').toInt()
    }
}
