/*
 * Tests the update path end to end. fetchUpdateConfig is pointed at a local server through an
 * injected connection factory, UpdateConfig parses the bracketed text, and isNewerThan compares it
 * against installed names. UpdatePrompt either opens the address or shows a toast when no browser
 * can handle it. Refused HTTP statuses, empty bodies and the 64 KiB size cap are covered too.
 */
package com.github.kr328.clash

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import com.github.kr328.clash.core.fwq.FwqPresentationConfig
import com.github.kr328.clash.updates.UpdateConfig
import com.github.kr328.clash.updates.UpdatePrompt
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class UpdateCheckTest {
    /**
     * Builds the bracketed config text the parser reads, with the given version and a fixed
     * address.
     */
    private fun config(version: String) =
        "更新[开]更新\n版本号[$version]版本号\n更新地址[https://updates.example/app.apk]更新地址\n更新内容[修复问题]内容更新"

    private fun fetch(status: Int, body: ByteArray): ByteArray {
        var fetched = ByteArray(0)
        // The factory sends every request to the local server, keeping only the path and query of
        // the requested URL.
        serve(status, body) { local ->
            fetched = FwqPresentationConfig.INSTANCE.fetchUpdateConfig(
                { url -> URL(local, url.file).openConnection() as HttpURLConnection }, 0L)
        }
        return fetched
    }

    @Test
    fun newerConfigPromptsAndOpensTheAddress() {
        val config = UpdateConfig.parse(String(fetch(200, config("1.0.10").toByteArray())))!!
        // The installed name's -meta tail is ignored, so 1.0.10 against 1.0.9 compares 10 with 9
        // as numbers and is newer.
        assertTrue(config.isNewerThan("1.0.9-meta"))
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val dialog = UpdatePrompt.INSTANCE.show(activity, config, "1.0.9-meta").apply { show() }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(Uri.parse("https://updates.example/app.apk"), opened.data)

        // Makes Robolectric refuse intents that no activity resolves, so the second click takes
        // the no-browser path and shows the toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        UpdatePrompt.INSTANCE.show(activity, config, "1.0.9").apply { show() }
            .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("未找到系统浏览器，请先安装或启用浏览器", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun olderOrUnreadableVersionsGiveNoPrompt() {
        // 1.0 equals 1.0.0 once padded with zeros, so it is not newer; an unreadable or null
        // installed name never leads to a prompt.
        assertFalse(UpdateConfig.parse(config("1.0"))!!.isNewerThan("1.0.0"))
        assertFalse(UpdateConfig.parse(config("0.9.9"))!!.isNewerThan("1.0.0"))
        assertFalse(UpdateConfig.parse(config("2.0"))!!.isNewerThan("beta"))
        assertFalse(UpdateConfig.parse(config("2.0"))!!.isNewerThan(null))
        // Unlike the installed name, the config version may not carry a non-numeric tail, and an
        // empty part fails the dotted pattern.
        assertNull(UpdateConfig.parse(config("2.0-beta")))
        assertNull(UpdateConfig.parse(config("2..0")))
        // Leading zeros are dropped when the version is printed.
        assertEquals("1.20.3", UpdateConfig.parse(config("01.20.3"))!!.version)
    }

    @Test
    fun badResponsesAreRefused() {
        assertThrows(IOException::class.java) { fetch(404, config("2.0").toByteArray()) }
        assertThrows(IOException::class.java) { fetch(200, ByteArray(0)) }
        // Exactly 64 KiB passes and one byte more fails, so the cap includes 64 * 1024 itself.
        assertThrows(IOException::class.java) { fetch(200, ByteArray(64 * 1024 + 1) { 'x'.code.toByte() }) }
        assertEquals(64 * 1024, fetch(200, ByteArray(64 * 1024) { 'x'.code.toByte() }).size)
    }
}
