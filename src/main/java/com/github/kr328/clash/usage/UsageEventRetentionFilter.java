/*
 * A predicate that returns true for events to discard: those started more than seven days before
 * the reference time or more than five minutes after it.
 */
package com.github.kr328.clash.usage;

import kotlin.jvm.functions.Function1;

public final class UsageEventRetentionFilter implements Function1<UsageEvent, Boolean> {
    private final long referenceTime;

    public UsageEventRetentionFilter(long referenceTime) {
        this.referenceTime = referenceTime;
    }

    @Override
    public Boolean invoke(UsageEvent usageEvent) {
        // 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms. The comparisons are strict, so an event
        // exactly on a bound is kept.
        long expiredBeforeTime = referenceTime - 7L * 24L * 60L * 60L * 1000L;
        // 5 × 60 × 1000 = 300,000 ms past the reference time.
        long invalidAfterTime = referenceTime + 5L * 60L * 1000L;

        return usageEvent.startedAt < expiredBeforeTime
                || usageEvent.startedAt > invalidAfterTime;
    }
}
