/*
 * Checks the JSON helpers for saved presets and the update manifest. Presets survive an encode and
 * decode. Unreadable or null text decodes to an empty list. Manifest parsing gives null unless the
 * name, code and https APK URL are all acceptable.
 */
package `in`.torrelia.ayatrepeat.domain

import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class JsonSerializersTest {
    private val preset = SavedLoopPreset("id-1", "Fajr", "file:///a.wav", "a.wav", true, 1_000, 4_000, "SEC_5", false, 1_700_000_000_000)

    @Test
    fun presetsRoundTripAndBadEntriesAreDroppedOrMended() {
        assertEquals(listOf(preset), JsonSerializers.decodeSavedPresets(JsonSerializers.encodeSavedPresets(listOf(preset))))
        assertEquals(emptyList<SavedLoopPreset>(), JsonSerializers.decodeSavedPresets("{not json"))
        assertEquals(emptyList<SavedLoopPreset>(), JsonSerializers.decodeSavedPresets(null))
        // The number, the empty id and the empty mediaUri entries are dropped. The last entry is
        // kept with defaults for its missing fields, and its end of 5,000 is before its start, so
        // the end is raised to start plus 1 ms, which is 12,001.
        val decoded = JsonSerializers.decodeSavedPresets(
            """[1, {"id":"","mediaUri":"u"}, {"id":"x","mediaUri":""}, {"id":"x","mediaUri":"u","startMs":12000,"endMs":5000}]"""
        )
        assertEquals(
            listOf(SavedLoopPreset("x", "Saved Loop", "u", "Audio", false, 12_000, 12_001, "CUSTOM", true, 0)),
            decoded
        )
    }

    @Test
    fun aManifestNeedsANameAPositiveCodeAndAnHttpsApk() {
        val manifest = JsonSerializers.parseUpdateManifest(
            """{"versionName":" 1.2 ","versionCode":3,"apkUrl":"https://d.example/a.apk","sha256":"ab","fileSizeBytes":9}"""
        )
        // The version name loses its surrounding spaces, and the third field, absent from the
        // input, becomes an empty string.
        assertEquals(UpdateManifest("1.2", 3, "", "https://d.example/a.apk", "ab", 9), manifest)
        listOf(
            """{"versionCode":3,"apkUrl":"https://d.example/a.apk"}""",
            """{"versionName":"1.2","versionCode":0,"apkUrl":"https://d.example/a.apk"}""",
            """{"versionName":"1.2","versionCode":3,"apkUrl":"http://d.example/a.apk"}""",
            "[1]",
            "",
        ).forEach { assertNull(it, JsonSerializers.parseUpdateManifest(it)) }
    }
}
