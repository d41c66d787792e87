/*
 * Suspends until the runtime update UI may proceed. When the UI is ready, it polls
 * isReplacementActive every 200 ms until that returns false, and it checks for cancellation before
 * every exit.
 */
package com.github.kr328.clash.updates

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive

internal suspend fun awaitRuntimeUpdateUiTurn(
    uiReady: Boolean,
    isReplacementActive: () -> Boolean,
    delayForRetry: suspend (Long) -> Unit = { delay(it) },
) {
    if (!uiReady) {
        currentCoroutineContext().ensureActive()
        return
    }

    while (isReplacementActive()) {
        currentCoroutineContext().ensureActive()
        delayForRetry(200)
    }
    currentCoroutineContext().ensureActive()
}
