/*
 * Drives activity lifecycles under Robolectric with a controlled clock and counts Usage log lines
 * after waking MainApplication's reporter. A session counts on the first start, and again only
 * after at least 750 ms in the background; 749 ms is not enough. A recreate does not count as a
 * new session even when five seconds pass during it. The second test queues events directly and
 * checks that only the one inside the retention window is logged.
 */
package com.github.kr328.clash

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.github.kr328.clash.usage.UsageEvent
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class UsageSessionsTest {
    /**
     * The cast holds because Robolectric builds the application class the manifest names.
     */
    private val application get() = RuntimeEnvironment.getApplication() as MainApplication

    private fun reported(): Int {
        // get blocks until the drain finishes, so the log count is final when it is read.
        application.usageReporter.wake().get()
        return ShadowLog.getLogsForTag("Usage").size
    }

    @Test
    fun sessionsCountOnlyAfterEnoughTimeInBackground() {
        val controller = Robolectric.buildActivity(Activity::class.java).setup()
        // The first resume counts as one session.
        assertEquals(1, reported())
        controller.pause().stop()
        // 749 ms is one short of the threshold, so coming back adds nothing.
        ShadowSystemClock.advanceBy(Duration.ofMillis(749))
        controller.restart().resume()
        assertEquals(1, reported())
        controller.pause().stop()
        // Exactly 750 ms reaches the threshold, so a second session is reported.
        ShadowSystemClock.advanceBy(Duration.ofMillis(750))
        controller.restart().resume()
        assertEquals(2, reported())

        // Time passes between the old activity's stop and the new one's start, yet no session counts.
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityDestroyed(activity: Activity) = ShadowSystemClock.advanceBy(Duration.ofSeconds(5))
            override fun onActivityCreated(activity: Activity, state: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, state: Bundle) {}
        })
        // recreate destroys and rebuilds the activity, so the extra callback advances the clock
        // partway through the recreate.
        controller.recreate()
        assertEquals(2, reported())
    }

    @Test
    fun expiredAndFutureEventsAreDropped() {
        val now = System.currentTimeMillis()
        // Only the six-day-old event survives the filter; the eight-day-old event and the one six
        // minutes in the future are both dropped.
        application.usageReporter.events.addAll(listOf(
            UsageEvent(now - Duration.ofDays(8).toMillis(), "expired"),
            UsageEvent(now + Duration.ofMinutes(6).toMillis(), "future"),
            UsageEvent(now - Duration.ofDays(6).toMillis(), "kept")))
        assertEquals(1, reported())
        assertEquals(true, ShadowLog.getLogsForTag("Usage").single().msg.contains("id=kept"))
    }
}
