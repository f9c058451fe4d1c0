package com.td.crash

/**
 * Shared limits and formats for crash reports.
 */
object CrashConstants {
    /**
     * Maximum number of report files
     */
    const val MAX_FILES = 5

    /**
     * Date format
     */
    const val DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ"

    /**
     * Suffix of files storing serialized Reports
     */
    const val STACKTRACE_SUFFIX = ".stacktrace"

    /**
     * Placeholder for values that are not available.
     */
    const val NOT_AVAILABLE = "N/A"

    /**
     * Encoding used to write reports.
     */
    const val ENCODING = "UTF-8"

    /**
     * 8 * 1024 = 8192.
     */
    const val BUFFER_SIZE = 8 * 1024

}
