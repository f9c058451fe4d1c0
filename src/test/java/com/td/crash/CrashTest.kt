/*
 * Checks crash reporting after initSdk. An uncaught exception given to the default handler is
 * posted once, with every ReportField key, custom data and thread details. Afterwards no
 * .stacktrace file remains. A second test seeds unreadable report files to check that only five
 * are kept and that only the new report is posted.
 */
package com.td.crash

import com.td.SdkTestBase
import com.td.common.utils.DeviceUtil
import com.td.core.context.AppContext
import com.td.stub.backend.StubBackend
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class CrashTest : SdkTestBase() {

    private fun reportDir() = File(AppContext.getContext().filesDir, "td_crash")

    private fun reportFiles() =
        reportDir().listFiles { file -> file.name.endsWith(".stacktrace") }.orEmpty().map { it.name }.sorted()

    @Test
    fun uncaughtExceptionIsPostedAsOneReport() {
        assertNull(initSdk())
        backend.clearRequests()
        TDCrash.setCustomData("level", "7")
        // Calls the installed handler directly on a named thread instead of throwing, so the JVM's
        // own handling never runs.
        val handler = Thread.getDefaultUncaughtExceptionHandler()!!
        val crashing = Thread { handler.uncaughtException(Thread.currentThread(), IllegalStateException("boom")) }
        crashing.name = "crashing"
        crashing.start()
        crashing.join(10_000)
        assertTrue(waitUntil { backend.requests(StubBackend.CRASH_PATH).isNotEmpty() })
        val report = JSONObject(backend.requests(StubBackend.CRASH_PATH).single().body)
        // Every key of ReportField must be present, not only the ones checked below.
        assertTrue(ReportField.values().all { report.has(it.keyName) })
        assertTrue(report.getString("stackTrace").contains("IllegalStateException: boom"))
        assertEquals("7", report.getJSONObject("customData").getString("level"))
        assertEquals(DeviceUtil.model, report.getString("phoneModel"))
        assertEquals(context.packageName, report.getString("packageName"))
        assertTrue(report.getString("threadDetails").contains("name=crashing"))
        // A report that was posted leaves no .stacktrace file behind.
        assertTrue(reportFiles().isEmpty())
    }

    @Test
    fun atMostFiveReportFilesAreKept() {
        assertNull(initSdk())
        backend.clearRequests()
        // Seven unreadable files with names that sort in creation order.
        val unreadable = (1..7).map { "000000000000$it-old.stacktrace" }
        reportDir().mkdirs()
        unreadable.forEach { File(reportDir(), it).writeText("not a report") }
        try {
            // Eight files are trimmed to five by dropping the three lowest names; the new report
            // is then posted and removed, leaving files 4 to 7. The unreadable files are never
            // posted.
            TDCrash.errorReporter!!.reportThrowable(RuntimeException("handled"))
            assertTrue(waitUntil { backend.requests(StubBackend.CRASH_PATH).size == 1 })
            assertTrue(waitUntil { reportFiles() == unreadable.drop(3) })
        } finally {
            // Clears the directory so the seeded files cannot affect later tests.
            reportDir().listFiles()?.forEach { it.delete() }
        }
    }
}
