package com.td.crash.reporter

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Process
import android.util.Log
import com.td.common.tools.NetworkTools
import com.td.common.utils.DeviceUtil
import com.td.common.utils.FileUtil
import com.td.crash.CrashConstants
import com.td.crash.ErrorReporter
import com.td.crash.ReportField
import com.td.crash.TDCrash
import com.td.crash.config.CoreConfiguration
import com.td.crash.data.CrashReportData
import com.td.crash.sender.ReportSender
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.io.PrintWriter
import java.io.StringWriter
import java.nio.charset.Charset
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * Turns exceptions into crash reports. When the config is enabled it takes uncaught exceptions,
 * keeps each report as a `.stacktrace` file, sends the files through every configured sender off
 * the main thread and deletes each file once sent.
 *
 * @param debug also logs every uncaught exception, whatever [TDCrash.DEV_LOGGING] says
 */
class DefaultErrorReporter(
    private val application: Application,
    private val config: CoreConfiguration,
    private val debug: Boolean
) : ErrorReporter, Thread.UncaughtExceptionHandler {

    private val customData = ConcurrentHashMap<String, String>()
    private val appStartDate = Date()
    private val reportDir = File(application.filesDir, REPORT_DIR)
    private val senders: List<ReportSender> = config.reportSenderFactoryClasses.map {
        it.getDeclaredConstructor().newInstance().create(application, config)
    }

    /**
     * Lets one thread at a time send the files, so no file is sent twice.
     */
    private val sendLock = Any()
    private var previousHandler: Thread.UncaughtExceptionHandler? = null

    init {
        if (config.enabled) {
            previousHandler = Thread.getDefaultUncaughtExceptionHandler()
            Thread.setDefaultUncaughtExceptionHandler(this)
            sendReports()
        }
    }

    override fun uncaughtException(thread: Thread, throwable: Throwable) {
        if (debug) {
            Log.e(TDCrash.LOG_TAG, "Uncaught exception in thread ${thread.name}", throwable)
        }
        try {
            saveReport(thread, throwable)
            // The previous handler usually ends the process, so wait a while for the sending; a
            // report not sent by then stays on disk for sendReports on the next run.
            startSending().join(SEND_TIMEOUT_MILLIS)
        } catch (e: Exception) {
            TDCrash.log.e(TDCrash.LOG_TAG, "Could not report uncaught exception", e)
        }
        val handler = previousHandler
        if (handler != null) {
            handler.uncaughtException(thread, throwable)
        } else {
            throwable.printStackTrace()
        }
    }

    override fun reportThrowable(throwable: Throwable) {
        if (!config.enabled) return
        saveReport(Thread.currentThread(), throwable)
        startSending()
    }

    /**
     * Sends, off the main thread, the report files that are still on disk.
     */
    override fun sendReports() {
        if (!config.enabled) return
        startSending()
    }

    /**
     * @return the value the key held before, or "" when none
     */
    override fun setCustomData(key: String, value: String): String {
        return customData.put(key, value) ?: ""
    }

    override fun getCustomData(key: String): String {
        return customData[key] ?: ""
    }

    /**
     * Reads now the report field whose [ReportField.keyName] is [key], for the current thread.
     */
    override fun getReportValue(key: String): String {
        val field = ReportField.values().firstOrNull { it.keyName == key }
            ?: return CrashConstants.NOT_AVAILABLE
        return readField(field, Thread.currentThread(), null).toString()
    }

    /**
     * Writes the report of [throwable] to a new file, first removing the oldest files so that at
     * most [CrashConstants.MAX_FILES] are kept.
     */
    private fun saveReport(thread: Thread, throwable: Throwable) {
        val data = CrashReportData()
        for (field in ReportField.values()) {
            data.put(field, readField(field, thread, throwable))
        }
        reportDir.mkdirs()
        val files = reportFiles()
        val surplus = files.size - CrashConstants.MAX_FILES + 1
        files.take(surplus.coerceAtLeast(0)).forEach { FileUtil.deleteFile(it) }
        val name = "${System.currentTimeMillis()}-${UUID.randomUUID()}${CrashConstants.STACKTRACE_SUFFIX}"
        FileUtil.writeText(File(reportDir, name), data.toJSON())
    }

    /**
     * Report files, oldest first (names start with the time of the report).
     */
    private fun reportFiles(): List<File> {
        return reportDir.listFiles { file -> file.name.endsWith(CrashConstants.STACKTRACE_SUFFIX) }
            ?.sortedBy { it.name }
            .orEmpty()
    }

    private fun startSending(): Thread = thread(name = "TDCrash-sender") { sendReportFiles() }

    private fun sendReportFiles() {
        synchronized(sendLock) {
            for (file in reportFiles()) {
                try {
                    val data = CrashReportData.fromJSON(file.readText(Charset.forName(CrashConstants.ENCODING)))
                    senders.forEach { it.send(application, data) }
                    FileUtil.deleteFile(file)
                } catch (e: Exception) {
                    // The file stays for a later sendReports.
                    TDCrash.log.e(TDCrash.LOG_TAG, "Could not send crash report ${file.name}", e)
                }
            }
        }
    }

    /**
     * Reads one field on the device; [CrashConstants.NOT_AVAILABLE] when it cannot be read.
     */
    private fun readField(field: ReportField, thread: Thread, throwable: Throwable?): Any {
        val value: Any? = try {
            when (field) {
                ReportField.REPORT_ID -> UUID.randomUUID().toString()
                ReportField.APP_VERSION_CODE -> packageInfo().longVersionCode
                ReportField.APP_VERSION_NAME -> packageInfo().versionName
                ReportField.PACKAGE_NAME -> application.packageName
                ReportField.APP_NAME ->
                    application.applicationInfo.loadLabel(application.packageManager).toString()
                ReportField.PHONE_MODEL -> DeviceUtil.model
                ReportField.ANDROID_VERSION -> DeviceUtil.sdkInt
                ReportField.DIRECTION -> DeviceUtil.getOrientation(application)
                ReportField.BUILD -> Build.ID
                ReportField.BRAND -> DeviceUtil.brand
                ReportField.PRODUCT -> Build.PRODUCT
                ReportField.NETWORK -> NetworkTools.getConnectionType(application)
                ReportField.USER_AGENT -> DeviceUtil.getUserAgent(application)
                ReportField.FAID -> DeviceUtil.getAdvertisingId(application)
                ReportField.TOTAL_MEM_SIZE -> memoryInfo().totalMem
                ReportField.AVAILABLE_MEM_SIZE -> memoryInfo().availMem
                ReportField.CUSTOM_DATA -> JSONObject(customData)
                ReportField.STACK_TRACE -> throwable?.let { stackTrace(it) }
                ReportField.STACK_TRACE_HASH -> throwable?.let { stackTraceHash(it) }
                ReportField.DISPLAY -> DeviceUtil.getScreenResolution(application)
                ReportField.USER_APP_START_DATE -> formatDate(appStartDate)
                ReportField.USER_CRASH_DATE -> formatDate(Date())
                ReportField.DUMPSYS_MEM_INFO -> dumpsysMemInfo()
                ReportField.THREAD_DETAILS ->
                    "id=${thread.id}\nname=${thread.name}\npriority=${thread.priority}\n" +
                        "groupName=${thread.threadGroup?.name}"
            }
        } catch (e: Exception) {
            TDCrash.log.e(TDCrash.LOG_TAG, "Could not read ${field.keyName}", e)
            null
        }
        return value ?: CrashConstants.NOT_AVAILABLE
    }

    private fun packageInfo() = application.packageManager.getPackageInfo(application.packageName, 0)

    private fun memoryInfo(): ActivityManager.MemoryInfo {
        val activityManager = application.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        return ActivityManager.MemoryInfo().also { activityManager.getMemoryInfo(it) }
    }

    private fun stackTrace(throwable: Throwable): String {
        val writer = StringWriter()
        throwable.printStackTrace(PrintWriter(writer))
        return writer.toString()
    }

    /**
     * Hash of the exception classes and stack frames of the whole cause chain, without messages,
     * so the same fault gives the same hash.
     */
    private fun stackTraceHash(throwable: Throwable): String {
        val builder = StringBuilder()
        var cause: Throwable? = throwable
        while (cause != null) {
            builder.append(cause.javaClass.name)
            for (element in cause.stackTrace) {
                builder.append(element.className).append(element.methodName)
            }
            cause = cause.cause
        }
        return Integer.toHexString(builder.toString().hashCode())
    }

    private fun formatDate(date: Date): String {
        return SimpleDateFormat(CrashConstants.DATE_FORMAT, Locale.ENGLISH).format(date)
    }

    /**
     * Output of `dumpsys meminfo` for this process.
     */
    private fun dumpsysMemInfo(): String {
        val process = Runtime.getRuntime()
            .exec(arrayOf("dumpsys", "meminfo", Process.myPid().toString()))
        val reader = BufferedReader(
            InputStreamReader(process.inputStream, CrashConstants.ENCODING),
            CrashConstants.BUFFER_SIZE
        )
        return reader.use { it.readText() }
    }

    private companion object {
        const val REPORT_DIR = "td_crash"
        const val SEND_TIMEOUT_MILLIS = 5000L
    }
}
