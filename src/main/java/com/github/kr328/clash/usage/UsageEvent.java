/*
 * Immutable usage record: a start time in milliseconds and an id, which the reporter judges
 * against the current wall-clock time.
 */
package com.github.kr328.clash.usage;

public final class UsageEvent {
    public final long startedAt;
    public final String id;

    public UsageEvent(long startedAt, String id) {
        this.startedAt = startedAt;
        this.id = id;
    }
}
