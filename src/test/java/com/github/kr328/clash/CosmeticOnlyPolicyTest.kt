/*
 * Checks that enforce either rewrites a request in place to its cosmetic-only form or throws
 * IllegalStateException. Feature mode is forced to beautifyOnly, the named settings switches are
 * turned off and the distance key is removed, while unrelated settings such as hud pass through.
 * Requests that switch features off are accepted; frame and probe operations, a game overlay
 * source and an enabled weapon feature are refused.
 */
package com.github.kr328.clash

import com.github.kr328.clash.servers.CosmeticOnlyPolicy
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class CosmeticOnlyPolicyTest {
    /**
     * also hands back the same JSONObject after enforce has changed it, so assertions read the
     * rewritten fields.
     */
    private fun request(json: String) = JSONObject(json).also { CosmeticOnlyPolicy.enforce(it) }

    @Test
    fun requestsAreRewrittenToCosmeticOnly() {
        val mode = request("""{"op":"feature-mode","beautifyOnly":false,"nativeDrawing":true}""")
        assertEquals(true, mode.getBoolean("beautifyOnly"))
        assertEquals(false, mode.getBoolean("nativeDrawing"))
        val settings = request("""{"op":"other-features","settings":{"wideAngleEnabled":true,"frame185":true,"wideAngleDistance":3,"hud":true}}""")
            .getJSONObject("settings")
        assertEquals("""{"wideAngleEnabled":false,"frame185":false,"hud":true}""", settings.toString())
        // These two requests must pass without throwing.
        request("""{"op":"overlay-source","source":"off"}""")
        request("""{"op":"lua-weapon-features","noRecoil":false}""")
    }

    @Test
    fun otherFeaturesAreRefused() {
        for (json in listOf("""{"op":"overlay-frame"}""", """{"op":"sdk-lua-probe"}""",
                """{"op":"overlay-source","source":"game"}""", """{"op":"lua-weapon-features","antiShake":true}""")) {
            assertThrows(json, IllegalStateException::class.java) { request(json) }
        }
    }
}
