/*
 * Counts app sessions from activity lifecycle events, using a shared set of started activities in
 * UsageSessionState. A session starts when the set goes from empty to one entry. When the last
 * activity stops or is destroyed, the background time is stored, or cleared if the activity is
 * only changing configuration. Each counted session adds a timestamped event with a random id to
 * the reporter's deque and then wakes the reporter.
 */
package com.github.kr328.clash.usage;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.SystemClock;

import java.util.HashSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedDeque;

public final class UsageActivityCallbacks implements Application.ActivityLifecycleCallbacks {
    private final UsageSessionState sessions;
    private final UsageReporter reporter;

    public UsageActivityCallbacks(UsageSessionState sessions, UsageReporter reporter) {
        this.sessions = sessions;
        this.reporter = reporter;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        long elapsed = SystemClock.elapsedRealtime();
        boolean changingConfigurations = activity.isChangingConfigurations();
        HashSet<Activity> activities = sessions.activities;

        // remove returns false if onActivityStopped already removed this activity, so a later
        // destroy does not overwrite backgroundAt.
        if (activities.remove(activity) && activities.isEmpty()) {
            // A null value means a restart caused by rotation is not counted as a new session.
            sessions.backgroundAt = changingConfigurations ? null : Long.valueOf(elapsed);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        long elapsed = SystemClock.elapsedRealtime();
        HashSet<Activity> activities = sessions.activities;

        // add returns false for an activity already in the set, so a repeated start never opens a
        // session.
        boolean sessionStarted =
                activities.add(activity) && activities.size() == 1;

        boolean recordUsage = false;

        if (sessionStarted) {
            recordUsage = true;

            // After the first session, only count a new one once the app was in background for at least 750 ms.
            if (sessions.counted) {
                Long backgroundAt = sessions.backgroundAt;
                // Example: backgroundAt 10,000 and elapsed 10,500 gives 500, which is under 750,
                // so no event. Elapsed 10,800 gives 800, which records one.
                recordUsage = backgroundAt != null && elapsed - backgroundAt >= 750;
            }

            // Marking the state as counted here means the first session of the process always
            // records an event.
            sessions.counted = true;
            sessions.backgroundAt = null;
        }

        if (recordUsage) {
            UsageEvent event = new UsageEvent(
                    System.currentTimeMillis(),
                    UUID.randomUUID().toString()
            );

            ConcurrentLinkedDeque<UsageEvent> events = reporter.events;
            events.addLast(event);
            // Dropping from the front removes the oldest events first and keeps at most 128.
            while (events.size() > 128) {
                events.pollFirst();
            }
            reporter.wake();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        long elapsed = SystemClock.elapsedRealtime();
        boolean changingConfigurations = activity.isChangingConfigurations();
        HashSet<Activity> activities = sessions.activities;

        // Same rule as onActivityDestroyed; whichever callback empties the set sets backgroundAt.
        if (activities.remove(activity) && activities.isEmpty()) {
            sessions.backgroundAt = changingConfigurations ? null : Long.valueOf(elapsed);
        }
    }
}
