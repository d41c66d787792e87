/*
 * Keeps one process-wide ForegroundRuntimeUpdateScheduler, built once when the class loads, and
 * hands it out through the singleton's getForeground accessor. The scheduler runs on the immediate
 * main dispatcher, uses the scheduler's default interval and reads time from elapsed realtime.
 * Callback failures are logged as warnings.
 */
package com.github.kr328.clash.updates;

import android.os.SystemClock;
import android.util.Log;

import kotlin.Unit;

import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.SupervisorKt;

public final class NativeRuntimeUpdateScheduling {

    public static final NativeRuntimeUpdateScheduling INSTANCE = new NativeRuntimeUpdateScheduling();

    private NativeRuntimeUpdateScheduling() {
    }

    /**
     * SupervisorJob keeps one failing child from cancelling the whole scope. Elapsed realtime
     * keeps counting during sleep and ignores wall-clock changes.
     */
    private static final ForegroundRuntimeUpdateScheduler foreground = new ForegroundRuntimeUpdateScheduler(
            CoroutineScopeKt.CoroutineScope(
                    SupervisorKt.SupervisorJob(null)
                            .plus(Dispatchers.getMain().getImmediate())
            ),
            ForegroundRuntimeUpdateScheduler.DEFAULT_INTERVAL_MS,
            SystemClock::elapsedRealtime,
            error -> logForegroundFailure(error)
    );

    /**
     * Returns Unit so the lambda fits the Kotlin function type the scheduler expects.
     */
    private static Unit logForegroundFailure(Exception error) {
        Log.w("RuntimeUpdate", "Foreground update callback failed", error);
        return Unit.INSTANCE;
    }

    public ForegroundRuntimeUpdateScheduler getForeground() {
        return foreground;
    }
}
