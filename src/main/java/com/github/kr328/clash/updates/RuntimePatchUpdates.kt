/*
 * Lazily builds and caches one RuntimePatchCoordinator for native runtime update offers, wiring in
 * a check step, a download-and-apply step, an error logger and a final `{ false }` argument. The
 * check and download steps both run on Dispatchers.IO, while the coordinator itself gets a scope
 * on the main dispatcher. Download progress from NativeRuntimeUpdates is translated into the
 * coordinator's own Progress type and passed to the callback the coordinator supplies. Once the
 * coordinator is built, every later get call returns that same instance.
 */
package com.github.kr328.clash.updates

import android.content.Context
import android.util.Log
import com.github.kr328.clash.common.util.NativeRuntimeUpdates
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext

object RuntimePatchUpdates {
    /**
     * SupervisorJob keeps one failing child coroutine from cancelling the others in this shared
     * scope, and Main.immediate runs work started on the main thread without a redispatch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var coordinator: RuntimePatchCoordinator<NativeRuntimeUpdates.UpdateOffer>? = null

    internal fun get(context: Context): RuntimePatchCoordinator<NativeRuntimeUpdates.UpdateOffer> {
        coordinator?.let { return it }
        // Only the application context is captured by the lambdas, so the cached coordinator does
        // not keep the caller's Context.
        val applicationContext = context.applicationContext
        return RuntimePatchCoordinator<NativeRuntimeUpdates.UpdateOffer>(
            scope,
            {
                withContext(Dispatchers.IO) {
                    // The native check only honours cancellation and reports no offer.
                    if (Thread.currentThread().isInterrupted) {
                        // Throwing cancellation instead of returning null lets the caller tell an
                        // interrupted check apart from one that found no offer.
                        throw CancellationException("原生更新检查已取消")
                    }
                    null
                }
            },
            { offer, progress ->
                withContext(Dispatchers.IO) {
                    NativeRuntimeUpdates.downloadAndApply(applicationContext, offer) { downloadProgress ->
                        val phase =
                            when (downloadProgress.phase) {
                                // The when is exhaustive with no else branch, so a new native
                                // phase will not compile until it is mapped here.
                                NativeRuntimeUpdates.DownloadPhase.PREPARING ->
                                    RuntimePatchCoordinator.DownloadPhase.PREPARING
                                NativeRuntimeUpdates.DownloadPhase.DOWNLOADING ->
                                    RuntimePatchCoordinator.DownloadPhase.DOWNLOADING
                                NativeRuntimeUpdates.DownloadPhase.VERIFYING ->
                                    RuntimePatchCoordinator.DownloadPhase.VERIFYING
                            }
                        // Byte counts pass through unchanged, so the coordinator sees exactly the
                        // downloaded and total values the native layer reports.
                        progress(
                            RuntimePatchCoordinator.Progress(
                                downloadProgress.downloadedBytes,
                                downloadProgress.totalBytes,
                                phase,
                            ),
                        )
                    }
                }
            },
            { error ->
                Log.w("RuntimeUpdate", "Configuration patch operation failed", error)
            },
            { false },
        ).also { coordinator = it }
    }
}
