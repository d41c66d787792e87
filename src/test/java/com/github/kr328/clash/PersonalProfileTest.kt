/*
 * Robolectric tests of PersonalProfileStore against fwq/personal-profile.json in the app's files
 * folder. A missing file reads as defaults without creating the file, and a legacy record is
 * migrated, written back once and then left alone. Empty or oversized files are refused. persist
 * writes only valid profiles and bumps the changes counter once per success, and applyNativeSafely
 * falls back to defaults or null when the profile is rejected.
 */
package com.github.kr328.clash

import com.github.kr328.clash.common.util.PersonalProfileOptions
import com.github.kr328.clash.core.fwq.PersonalProfileStore
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PersonalProfileTest {
    private val context get() = RuntimeEnvironment.getApplication()
    /**
     * A getter, so the path follows the current test's application.
     */
    private val file get() = File(context.filesDir, "fwq/personal-profile.json")

    private fun store(text: String) {
        // store writes the file directly, bypassing PersonalProfileStore, so it must create the
        // folder itself.
        file.parentFile!!.mkdirs()
        file.writeText(text)
    }

    @Test
    fun missingProfileReadsDefaults() {
        assertEquals(PersonalProfileOptions.defaults().toString(), PersonalProfileStore.INSTANCE.read(context).toString())
        assertFalse(file.exists())
    }

    @Test
    fun legacyProfileIsMigratedAndWrittenBackOnce() {
        // After migration the name reads as the default name and gold as 9_999_999, while diamond
        // 12 and the unknown rank key are kept.
        store("""{"name":"CL美化@SampleAuthor","gold":99999,"diamond":12,"rank":"gold"}""")
        val read = PersonalProfileStore.INSTANCE.read(context)
        assertEquals("CL美化", read.getString("name"))
        assertEquals(9_999_999L, read.getLong("gold"))
        assertEquals(12, read.getInt("diamond"))
        assertEquals("gold", read.getString("rank"))
        assertEquals(read.toString(), file.readText())
        // Setting a known modification time and reading again proves that the second read does not
        // rewrite the file.
        file.setLastModified(1000)
        assertEquals(read.toString(), PersonalProfileStore.INSTANCE.read(context).toString())
        assertEquals(1000, file.lastModified())
    }

    @Test
    fun emptyOrOversizedProfileIsRefused() {
        store("")
        assertThrows(IllegalArgumentException::class.java) { PersonalProfileStore.INSTANCE.read(context) }
        store("""{"name":"${"x".repeat(16 * 1024)}"}""")
        assertThrows(IllegalArgumentException::class.java) { PersonalProfileStore.INSTANCE.read(context) }
    }

    @Test
    fun persistWritesValidProfilesOnly() {
        val before = PersonalProfileStore.changes.value
        // The saved result is the validated profile, so battleNameEnabled comes from defaults.
        val saved = PersonalProfileStore.persist(context, JSONObject().put("name", "玩家").put("gold", 5))
        assertEquals(before + 1, PersonalProfileStore.changes.value)
        assertEquals(saved.toString(), file.readText())
        assertEquals(true, saved.getBoolean("battleNameEnabled"))
        // Each fails one rule in validated: gold above 9_999_999, a fractional diamond, a string
        // switch and a blank name.
        for (invalid in listOf(JSONObject().put("gold", 10_000_000), JSONObject().put("diamond", 1.5),
                JSONObject().put("battleNameEnabled", "yes"), JSONObject().put("name", " "))) {
            assertThrows(IllegalArgumentException::class.java) { PersonalProfileStore.persist(context, invalid) }
        }
        // Failed persists leave both the file and the counter unchanged.
        assertEquals(saved.toString(), file.readText())
        assertEquals(before + 1, PersonalProfileStore.changes.value)
    }

    @Test
    fun rejectedProfileFallsBackToDefaults() {
        // An object whose text is a JSON array rather than an object, so applying it is refused.
        val notAnObject = object : JSONObject() {
            override fun toString() = "[]"
        }
        // With true the fallback applies and the defaults are returned; with false the result is
        // null.
        val applied = PersonalProfileStore.applyNativeSafely(notAnObject, true)
        assertEquals(PersonalProfileOptions.defaults().toString(), applied.toString())
        assertNull(PersonalProfileStore.applyNativeSafely(notAnObject, false))
    }
}
