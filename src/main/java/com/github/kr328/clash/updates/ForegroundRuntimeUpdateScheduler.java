/*
 * Each foreground call reads the injected clock and returns early if the last check started less
 * than the interval ago. Otherwise it records the time and launches a coroutine in the given scope
 * that runs the check and passes any Exception to onFailure. Tests can drive time through the
 * injected clock function.
 */
package com.github.kr328.clash.updates;

import android.content.Context;

import kotlin.Unit;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineStart;

/**
 * Runs the runtime patch check in its scope when the app comes to the foreground, at most once
 * per interval.
 */
public final class ForegroundRuntimeUpdateScheduler {
    /**
     * Thirty minutes.
     */
    public static final long DEFAULT_INTERVAL_MS = 30L * 60L * 1000L;

    private final CoroutineScope scope;
    private final long intervalMillis;
    private final Function0<Long> elapsedMillis;
    private final Function1<Exception, Unit> onFailure;
    /**
     * Null until the first call, so the first time the app comes to the foreground always triggers
     * a check.
     */
    private Long lastCheckAt;

    public ForegroundRuntimeUpdateScheduler(CoroutineScope scope, long intervalMillis,
                                            Function0<Long> elapsedMillis, Function1<Exception, Unit> onFailure) {
        this.scope = scope;
        this.intervalMillis = intervalMillis;
        this.elapsedMillis = elapsedMillis;
        this.onFailure = onFailure;
    }

    public void onForeground(Context context) {
        long now = elapsedMillis.invoke();
        if (lastCheckAt != null && now - lastCheckAt < intervalMillis) return;
        // The time is recorded before the launch, so a failing check still waits out the full
        // interval. With 30 minutes, calls at 0 and 10 minutes run one check, and a call at 30
        // minutes runs the next.
        lastCheckAt = now;
        BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (ignored, continuation) -> {
            try {
                // Only Exception is caught here, so an Error thrown by the check propagates into
                // the scope.
                RuntimePatchUpdates.INSTANCE.get$clash(context).check(false);
            } catch (Exception error) {
                onFailure.invoke(error);
            }
            return Unit.INSTANCE;
        });
    }
}
