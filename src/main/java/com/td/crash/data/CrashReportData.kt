package com.td.crash.data

import com.td.crash.ReportField
import org.json.JSONObject

/**
 * The values of one crash report, keyed by [ReportField.keyName].
 */
class CrashReportData {

    private val content = LinkedHashMap<String, Any?>()

    fun put(field: ReportField, value: Any?) {
        content[field.keyName] = value
    }

    /**
     * A copy of the values, as the request parameters of the crash URL.
     */
    fun toMap(): Map<String, Any?> = LinkedHashMap(content)

    /**
     * The report as JSON text, the form it takes in a report file.
     */
    fun toJSON(): String = JSONObject(content).toString()

    companion object {

        /**
         * Reads a report back from the text that [toJSON] wrote.
         */
        fun fromJSON(json: String): CrashReportData {
            val data = CrashReportData()
            val jsonObject = JSONObject(json)
            for (key in jsonObject.keys()) {
                data.content[key] = jsonObject.get(key)
            }
            return data
        }
    }
}
