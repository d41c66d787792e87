/*
 * Boots MainActivity under Robolectric and polls the main looper for up to 30 seconds, until an
 * update dialog appears or an UpdateCheck log line is written. It prints the dialog's title and
 * message, or the logged reason. It then checks that Global holds the application, that onStart
 * created the runtime patch coordinator, and that applying the profile logged no PersonalProfile
 * warnings.
 */
package com.github.kr328.clash

import android.app.Dialog
import android.os.Looper
import android.util.Log
import android.widget.TextView
import com.github.kr328.clash.common.Global
import com.github.kr328.clash.updates.RuntimePatchUpdates
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

/** The start: boots the Application and the launcher, then prints what the screen shows. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun launcherRunsTheStartJobs() {
        // The coordinator is cleared first, so finding it set afterwards can only come from this
        // launch.
        val field = RuntimePatchUpdates::class.java.getDeclaredField("coordinator").apply { isAccessible = true }
        field.set(RuntimePatchUpdates, null)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // MainApplication.onCreate ran before the activity was created, so Global already holds
        // the same instance.
        assertSame(activity.application, Global.getApplication())

        var dialog: Dialog? = null
        var reason: ShadowLog.LogItem? = null
        val deadline = System.currentTimeMillis() + 30_000
        // The update check runs on its own thread, so the loop waits by wall clock and idles the
        // looper to run the dialog the worker posts.
        while (dialog == null && reason == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
            dialog = ShadowDialog.getLatestDialog()
            reason = ShadowLog.getLogsForTag("UpdateCheck").firstOrNull()
        }
        if (dialog != null) {
            println("screen: ${dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text}")
            println("screen: ${dialog.findViewById<TextView>(android.R.id.message)?.text}")
        } else {
            println("screen: no update prompt; ${reason?.msg}")
        }
        // Either outcome passes; the test only needs the check to finish one way or the other.
        assertTrue(dialog != null || reason != null)
        // onStart handed the runtime patch check to the foreground scheduler.
        assertNotNull(field.get(RuntimePatchUpdates))
        assertTrue(ShadowLog.getLogsForTag("PersonalProfile").none { it.type == Log.WARN })
    }
}
