/*
 * Any thread may append events to the concurrent deque. wake submits a drain job to a
 * single-thread executor, so two drains never run at once. Each drain polls the deque until it is
 * empty, skips the events the retention filter rejects, and logs the rest under the Usage tag.
 */
package com.github.kr328.clash.usage;

import android.util.Log;

import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Reports queued usage events to the log on a usage thread; no usage server is known.
 */
public final class UsageReporter {
    public final ConcurrentLinkedDeque<UsageEvent> events = new ConcurrentLinkedDeque<UsageEvent>();
    private final ExecutorService executor = Executors.newSingleThreadExecutor(new UsageThreadFactory());

    public Future<?> wake() {
        // The returned Future lets tests block until the drain has finished.
        return executor.submit(this::report);
    }

    private void report() {
        // The filter is built once with the drain's start time, so every event in one pass is
        // judged against the same moment.
        UsageEventRetentionFilter dropped = new UsageEventRetentionFilter(System.currentTimeMillis());
        // Each event is removed whether it is logged or dropped, so it is seen at most once.
        for (UsageEvent event = events.pollFirst(); event != null; event = events.pollFirst()) {
            if (dropped.invoke(event)) continue;
            Log.i("Usage", "session id=" + event.id + " startedAt=" + event.startedAt);
        }
    }
}
