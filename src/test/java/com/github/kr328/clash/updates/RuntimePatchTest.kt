/*
 * Exercises the runtime patch update flow with Robolectric. RuntimePatchCoordinator is driven
 * through fake manifest and download lambdas, and each test asserts its state after every call.
 * NativeRuntimeUpdates is checked for writing only blobs that pass digest verification.
 * ForegroundRuntimeUpdateScheduler is checked for throttling its checks by a supplied clock. The
 * UI gate and turn-waiting helper are checked for holding the update UI back while the APK check
 * runs.
 */
package com.github.kr328.clash.updates

import android.content.ContextWrapper
import com.github.kr328.clash.common.util.NativeRuntimeUpdates
import com.github.kr328.clash.serve
import com.github.kr328.clash.updates.RuntimePatchCoordinator.DownloadPhase
import com.github.kr328.clash.updates.RuntimePatchCoordinator.Progress
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RuntimePatchTest {
    /**
     * Unconfined runs each launched coroutine in the caller until its first suspension, and
     * resumes it inside complete(). State can therefore be asserted right after each call without
     * waiting.
     */
    private val scope = CoroutineScope(Dispatchers.Unconfined)
    /**
     * Collects exceptions passed to the failure callbacks, so tests can assert what was reported
     * and in what order.
     */
    private val failures = mutableListOf<Exception>()

    @Test
    fun oneCheckAtATimeAndManualNotice() {
        val manifest = CompletableDeferred<String?>()
        var checks = 0
        val coordinator = RuntimePatchCoordinator<String>(scope, { checks++; manifest.await() }, { _, _ -> "" })
        coordinator.check()
        // The first check is still suspended on the manifest, so this call must not start a second
        // fetch. Its manual flag still makes the finished check post a notice.
        coordinator.check(manual = true)
        assertEquals(1, checks)
        assertTrue(coordinator.state.value.checking)
        manifest.complete(null)
        val notice = coordinator.state.value.notice!!
        assertEquals("当前已是最新配置补丁", notice.message)
        assertFalse(coordinator.state.value.checking)
        // The notice is cleared by its id, which is how a consumer acknowledges one specific
        // notice.
        coordinator.consumeNotice(notice.id)
        assertNull(coordinator.state.value.notice)
    }

    @Test
    fun downloadWaitsForChecksAndDropsStaleProgress() {
        var gate: CompletableDeferred<Unit>? = null
        var finish = CompletableDeferred<String>()
        var report: ((Progress) -> Unit)? = null
        val coordinator = RuntimePatchCoordinator<String>(scope, { gate?.await(); "offer" },
            { _, progress -> report = progress; finish.await() })
        // The gate is null here, so this check completes at once and yields an offer. The next
        // check then suspends on the new gate.
        coordinator.check()
        gate = CompletableDeferred()
        coordinator.check()
        // A download requested while a check is in flight is ignored rather than queued.
        coordinator.download()
        assertFalse(coordinator.state.value.downloading)
        gate.complete(Unit)
        coordinator.download()
        // Keeps the progress callback of this first download so it can be invoked after the
        // download has ended.
        val stale = report!!
        stale(Progress(5, 10, DownloadPhase.DOWNLOADING))
        assertEquals(5L, coordinator.state.value.progress?.downloadedBytes)
        finish.complete("done")
        assertEquals("done", coordinator.state.value.notice?.message)
        assertNull(coordinator.state.value.offer)
        // Progress reported after completion must not bring back a progress value.
        stale(Progress(9, 10, DownloadPhase.DOWNLOADING))
        assertNull(coordinator.state.value.progress)

        coordinator.check()
        finish = CompletableDeferred()
        coordinator.download()
        // The second download got a fresh callback, so the old one is stale and the phase stays at
        // the new download's initial PREPARING.
        stale(Progress(7, 10, DownloadPhase.VERIFYING))
        assertEquals(DownloadPhase.PREPARING, coordinator.state.value.progress?.phase)
    }

    @Test
    fun failuresAreReported() {
        var offer: String? = null
        val coordinator = RuntimePatchCoordinator<String>(scope, { offer ?: throw IOException("manifest") },
            { _, _ -> throw IOException("blob") }, { failures += it })
        // The manifest lambda throws because offer is null. A manual check turns that into a
        // failure notice and reports the exception.
        coordinator.check(manual = true)
        assertEquals("配置补丁检查失败，请稍后重试", coordinator.state.value.notice?.message)
        offer = "offer"
        coordinator.check()
        coordinator.download()
        assertEquals("下载失败，请检查网络后重试。", coordinator.state.value.downloadError)
        // Both exceptions reach the failure callback in the order they happened: manifest first,
        // then blob.
        assertEquals(listOf("manifest", "blob"), failures.map { it.message })
    }

    @Test
    fun downloadStoresOnlyAVerifiedBlob() {
        val context = RuntimeEnvironment.getApplication()
        val blob = "engine".toByteArray()
        // Lowercase hex of the SHA-256 digest, the form UpdateOffer is given as its expected hash.
        val digest = MessageDigest.getInstance("SHA-256").digest(blob).joinToString("") { "%02x".format(it) }
        val stored = File(context.filesDir, "fwq/runtime/libfwq.so")
        serve(200, blob) { url ->
            val phases = mutableListOf<NativeRuntimeUpdates.DownloadPhase>()
            NativeRuntimeUpdates.downloadAndApply(context, NativeRuntimeUpdates.UpdateOffer(url.toString(), digest)) {
                phases += it.phase
            }
            assertArrayEquals(blob, stored.readBytes())
            // Every phase is reported at least once, first appearing in enum declaration order.
            assertEquals(NativeRuntimeUpdates.DownloadPhase.values().toList(), phases.distinct())
            // Overwrites the applied blob with a marker byte to check whether a later failed
            // update replaces it.
            stored.writeBytes(ByteArray(1))
            assertThrows(IOException::class.java) {
                NativeRuntimeUpdates.downloadAndApply(context, NativeRuntimeUpdates.UpdateOffer(url.toString(), "00".repeat(32))) {}
            }
            // The verification failure threw before anything was written, so the marker byte
            // survives.
            assertArrayEquals(ByteArray(1), stored.readBytes())
        }
        stored.delete()
    }

    @Test
    fun foregroundSchedulerChecksOncePerInterval() {
        // The coordinator field on RuntimePatchUpdates is private, so it is reached by reflection,
        // first to reset it and then to observe creation.
        val coordinator = RuntimePatchUpdates::class.java.getDeclaredField("coordinator").apply { isAccessible = true }
        var now = 0L
        val scheduler = ForegroundRuntimeUpdateScheduler(scope, 1000, { now }, { failures += it })
        coordinator.set(RuntimePatchUpdates, null)
        // A context with no base fails, and the failure goes to the callback. This attempt at time
        // 0 still starts the interval.
        scheduler.onForeground(ContextWrapper(null))
        assertEquals(1, failures.size)
        // 999 − 0 < 1000, so this call is skipped and no coordinator is created.
        now = 999
        scheduler.onForeground(RuntimeEnvironment.getApplication())
        assertNull(coordinator.get(RuntimePatchUpdates))
        // 1000 − 0 reaches the interval, so this call runs and creates the coordinator.
        now = 1000
        scheduler.onForeground(RuntimeEnvironment.getApplication())
        assertNotNull(coordinator.get(RuntimePatchUpdates))
    }

    @Test
    fun uiWaitsForItsTurn() {
        val gate = RuntimePatchPresentationGate()
        // Showing is refused until the APK check is marked finished.
        assertFalse(gate.mayShow(true, false, false))
        gate.setApkCheckFinished(true)
        assertTrue(gate.mayShow(true, false, false))
        assertFalse(gate.mayShow(true, false, true))
        // Starting a new APK check closes the gate again.
        gate.beginApkCheck()
        assertFalse(gate.mayShow(true, false, false))

        val delays = mutableListOf<Long>()
        var replacements = 2
        // The predicate answers true twice and then false, so there are two waits of 200 ms each.
        runBlocking { awaitRuntimeUpdateUiTurn(true, { replacements-- > 0 }, { delays += it }) }
        assertEquals(listOf(200L, 200L), delays)
        // When the first argument is false the function returns without polling; the predicate
        // throws if it is ever called.
        runBlocking { awaitRuntimeUpdateUiTurn(false, { error("not polled") }) }
    }
}
