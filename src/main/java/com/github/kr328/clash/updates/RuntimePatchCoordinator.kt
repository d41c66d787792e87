/*
 * Checks for a patch offer, downloads it on request, and exposes the result as one observable
 * State. check runs the injected manifest lookup and stores any offer it finds. download passes
 * that stored offer to the injected downloader and clears it on success. Only one of the two jobs
 * runs at a time, because each entry point returns early while a job is active. Each finally block
 * clears its job reference and its busy flag. One-time messages are sent as a numbered Notice,
 * which the observer acknowledges through consumeNotice.
 */
package com.github.kr328.clash.updates

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

internal class RuntimePatchCoordinator<Offer : Any>(
    private val scope: CoroutineScope,
    private val checkManifest: suspend () -> Offer?,
    private val downloadOffer: suspend (Offer, (Progress) -> Unit) -> String,
    private val onFailure: (Exception) -> Unit = {},
    private val enabled: () -> Boolean = { true },
) {
    private val mutableState = MutableStateFlow(State<Offer>())
    val state: StateFlow<State<Offer>> = mutableState.asStateFlow()

    private var checkJob: Job? = null
    private var downloadJob: Job? = null
    // Set when any caller asks for a manual check. A manual request that arrives during an
    // automatic check upgrades that check, so its outcome is still announced.
    private var manualRequested = false
    // Increased once per download so that progress relayed from an earlier download can be told
    // apart from the current one.
    private var downloadGeneration = 0L

    // Last notice id issued. It is pre-incremented, so the first notice gets 1 and later ids keep
    // rising.
    private var nextNotice = 0L

    fun check(manual: Boolean = false) {
        if (!enabled() || downloadJob != null) return
        manualRequested = manualRequested || manual
        if (checkJob != null) return

        mutableState.value = state.value.copy(checking = true)
        // Started lazily so the job is stored before its body can clear it.
        val job = scope.launch(start = CoroutineStart.LAZY) {
            try {
                val offer = checkManifest()
                mutableState.value = state.value.copy(
                    offer = offer,
                    downloadError = null
                )
                if (manualRequested && offer == null) {
                    notify("当前已是最新配置补丁")
                }
            } catch (exception: CancellationException) {
                // Rethrown so that cancelling the scope is neither passed to onFailure nor
                // announced as a failed check.
                throw exception
            } catch (exception: Exception) {
                onFailure(exception)
                if (manualRequested) notify("配置补丁检查失败，请稍后重试")
            } finally {
                // Reset after every outcome, so the next check is automatic unless a caller asks
                // for a manual one.
                manualRequested = false
                checkJob = null
                mutableState.value = state.value.copy(checking = false)
            }
        }
        checkJob = job
        job.start()
    }

    private fun notify(message: String) {
        mutableState.value = state.value.copy(
            notice = Notice(
                ++nextNotice,
                message
            )
        )
    }

    fun consumeNotice(id: Long) {
        val notice = state.value.notice ?: return
        // Clears the notice only when the ids match. If notice 4 was posted before notice 3 is
        // acknowledged, consumeNotice(3) leaves notice 4 in place.
        if (notice.id == id) mutableState.value = state.value.copy(notice = null)
    }

    fun download() {
        if (!enabled()) return
        val offer = state.value.offer ?: return
        if (checkJob != null || downloadJob != null) return

        val generation = ++downloadGeneration
        mutableState.value = state.value.copy(
            downloading = true,
            progress = Progress(
                0,
                0,
                DownloadPhase.PREPARING
            ),
            downloadError = null
        )
        // Started lazily so the job is stored before its body can clear it.
        val job = scope.launch(start = CoroutineStart.LAZY) {
            try {
                // Each progress report is written back through a new coroutine. By the time that
                // coroutine runs, a newer download may have started or this one may have finished,
                // which is why the guard inside is needed.
                val message = downloadOffer(offer) { progress ->
                    scope.launch {
                        // Ignore progress from an older download or after it finished.
                        if (generation == downloadGeneration && state.value.downloading) {
                            mutableState.value = state.value.copy(progress = progress)
                        }
                    }
                }
                // Download succeeded; the offer has been consumed.
                mutableState.value = state.value.copy(offer = null)
                notify(message)
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                onFailure(exception)
                // The offer is kept, so download can be retried without running another check.
                mutableState.value = state.value.copy(downloadError = "下载失败，请检查网络后重试。")
            } finally {
                downloadJob = null
                mutableState.value = state.value.copy(
                    downloading = false,
                    progress = null
                )
            }
        }
        downloadJob = job
        job.start()
    }

    internal data class Notice(
        val id: Long,
        val message: String,
    )

    // Immutable snapshot. Every change replaces the whole value through copy on the backing flow.
    data class State<out Offer>(
        val offer: Offer? = null,
        val checking: Boolean = false,
        val downloading: Boolean = false,
        val progress: Progress? = null,
        val downloadError: String? = null,
        val notice: Notice? = null,
    )

    // Byte counts as reported to the callback from downloadOffer. The PREPARING entry that
    // download sets first starts at 0 of 0.
    data class Progress(
        val downloadedBytes: Long,
        val totalBytes: Long,
        val phase: DownloadPhase,
    )

    enum class DownloadPhase { PREPARING, DOWNLOADING, VERIFYING }

}
