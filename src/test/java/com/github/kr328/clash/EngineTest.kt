/*
 * Robolectric tests that drive the real native engine through NativePackets. The first starts an
 * engine, shows that a second start fails, and reads the diagnostics screen's sanitized log lines.
 * It then swaps the capability file and later stops the engine, expecting a specific error type
 * each time. The second resets the probe's one-time flag and checks the overlay packet counters,
 * and the third checks that the export screen finishes at once.
 */
package com.github.kr328.clash

import android.app.Activity
import android.os.Looper
import com.github.kr328.clash.core.fwq.CosmeticNativeProbe
import com.github.kr328.clash.core.fwq.NativePackets
import com.github.kr328.clash.servers.BattleRecordExportActivity
import com.github.kr328.clash.servers.CosmeticDiagnosticsActivity
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class EngineTest {
    private val engine = NativePackets.INSTANCE
    /**
     * A getter, so each use reads the files folder of the current test's application.
     */
    private val filesDir get() = RuntimeEnvironment.getApplication().filesDir

    /**
     * Builds the diagnostics screen, then sleeps and idles the main looper until the activity
     * finishes itself or ten seconds pass. Returns only log lines whose tag starts with Cosmetic,
     * formatted as "tag: msg".
     */
    private fun runDiagnosticsScreen(): List<String> {
        ShadowLog.clear()
        val activity: Activity = Robolectric.buildActivity(CosmeticDiagnosticsActivity::class.java).setup().get()
        // Uses a wall-clock deadline because the screen's work runs off the main thread. The loop
        // both waits and delivers the results that work posts back.
        val deadline = System.currentTimeMillis() + 10_000
        while (!activity.isFinishing && System.currentTimeMillis() < deadline) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertTrue(activity.isFinishing)
        return ShadowLog.getLogs().filter { it.tag.startsWith("Cosmetic") }.map { "${it.tag}: ${it.msg}" }
    }

    @Test
    fun diagnosticsScreenReadsTheEngineOverItsControlPort() {
        val proxy = engine.start(filesDir.path, "", 35, "", false, false)
        // A nonzero handle means the engine started.
        assertNotEquals(0L, proxy)
        try {
            // A second start while the first is running returns 0, and error(0) then mentions the
            // control port.
            assertEquals(0L, engine.start(filesDir.path, "", 35, "", false, false))
            assertTrue(engine.error(0).contains("control port"))
            val logs = runDiagnosticsScreen()
            assertTrue(logs.toString(), logs[0].startsWith("CosmeticResponse: op=diagnostics ") && "ok=true" in logs[0])
            assertTrue(logs.toString(), "CosmeticDiag: $.sessionCount type=number value=1" in logs)
            assertTrue(logs.toString(), "CosmeticDiag: $.state type=string value=ready" in logs)

            // Overwriting the capability file while the engine runs makes the screen's request
            // fail with IOException.
            File(filesDir, "fwq/capability").writeText("0".repeat(64))
            assertEquals(listOf("CosmeticDiag: diagnosticErrorType=IOException"), runDiagnosticsScreen())
        } finally {
            // Stopping in finally ensures the engine never outlives the test, even when an
            // assertion fails.
            engine.stop(proxy)
        }
        // With the engine stopped, nothing accepts the connection, so the screen reports
        // ConnectException.
        assertEquals(listOf("CosmeticDiag: diagnosticErrorType=ConnectException"), runDiagnosticsScreen())
    }

    @Test
    fun probeLoadsAndOverlaysCountPackets() {
        // Reflection clears the private attempted flag, so install runs again even if another test
        // already triggered it.
        CosmeticNativeProbe::class.java.getDeclaredField("attempted").apply { isAccessible = true }.set(null, false)
        CosmeticNativeProbe.install()
        // An empty CosmeticNative log is the success signal here.
        assertTrue(ShadowLog.getLogsForTag("CosmeticNative").isEmpty())

        val overlay = engine.overlayCreate()
        engine.overlaySubmit(overlay, ByteArray(3), 7, 0, "blue", "red", "match", "record")
        engine.overlaySubmit(overlay, ByteArray(5), 9, 0, "blue", "red", "match", "record")
        // Two submits of 3 and 5 bytes at ticks 7 and 9 give packets 2, bytes 8 and lastTick 9.
        assertEquals("{\"packets\":2,\"bytes\":8,\"lastTick\":9}", engine.overlayDiagnostics(overlay))
        assertFalse(engine.overlayDraw(overlay, null, 0, 0, 1, 1, 1, 1, 1f, 1, 0, FloatArray(4)))
        engine.overlayClear(overlay)
        // Clear resets all three counters to 0.
        assertEquals("{\"packets\":0,\"bytes\":0,\"lastTick\":0}", engine.overlayDiagnostics(overlay))
        engine.overlayDestroy(overlay)
    }

    @Test
    fun battleRecordExportScreenClosesAtOnce() {
        val controller = Robolectric.buildActivity(BattleRecordExportActivity::class.java).setup()
        assertTrue(controller.get().isFinishing)
        // Drives the rest of the lifecycle so the finished activity is torn down.
        controller.pause().stop().destroy()
    }
}
