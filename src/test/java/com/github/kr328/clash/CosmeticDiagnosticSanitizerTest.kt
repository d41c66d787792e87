/*
 * Checks that the sanitizer summarizes a diagnostics response using only known keys and values. An
 * unknown state or op becomes <other>, and a null response reads as unparsed. In the per-path
 * diagnostic lines, unrecognized keys are replaced by placeholders and secret values never appear.
 */
package com.github.kr328.clash

import com.github.kr328.clash.servers.CosmeticDiagnosticSanitizer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class CosmeticDiagnosticSanitizerTest {
    @Test
    fun onlyKnownKeysAndValuesAreShown() {
        val response = JSONObject(
            """{"ok":true,"state":"mystery","token":"abc","sessionCount":-1,"handshakes":2,"a1b2c3d4e5f6a7":1,"sessions":[{"active":true}]}""")
        // The summary shows the request id as itemId and leaves out token, sessionCount and the
        // unknown keys entirely.
        assertEquals("op=diagnostics itemId=7 handshakes=2 ok=true state=<other>",
            CosmeticDiagnosticSanitizer.response(JSONObject("""{"op":"diagnostics","id":7}"""), response))
        assertEquals("op=<other> response=unparsed", CosmeticDiagnosticSanitizer.response(JSONObject("""{"op":"drop"}"""), null))
        val lines = CosmeticDiagnosticSanitizer.diagnostics(response)
        assertTrue(lines.toString(), "$.sessions[0].active type=boolean value=true" in lines)
        assertTrue(lines.toString(), "$.<redacted-key> type=string" in lines && "$.<key> type=number" in lines)
        // No line may contain the token's value or any value for the negative sessionCount.
        assertFalse(lines.toString(), lines.any { "abc" in it || "sessionCount type=number value" in it })
    }
}
