/*
 * Runs the media manager inside a Robolectric app. Importing copies a document URI into the app's
 * imported_media folder. Inspection turns bad input into error results with fixed reasons.
 * Deletion is refused for anything outside that folder. Source files come from a per-test
 * temporary folder, while imports land in the app's files directory.
 */
package `in`.torrelia.ayatrepeat.data

import android.net.Uri
import androidx.test.ext.junit.runners.AndroidJUnit4
import `in`.torrelia.ayatrepeat.AppHost
import `in`.torrelia.ayatrepeat.data.LocalMediaManager.MediaLoadResult
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class LocalMediaManagerTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private val manager = LocalMediaManager(AppHost.app)
    /**
     * A getter, so it is rebuilt from the files directory on each read; every import and delete
     * check looks at this folder.
     */
    private val imported get() = File(AppHost.app.filesDir, "imported_media")

    /**
     * Sends the test file through AppHost.documentUri, so the manager receives a document URI
     * rather than a plain path.
     */
    private fun copy(file: File) = runBlocking { manager.copySafUriToAppStorage(AppHost.documentUri(file)) }

    @Test
    fun copiesGetACleanNameWithATimeSuffix_andAnUnplayableCopyIsRemoved() {
        // The name loses its accented letters, spaces and brackets to underscores while keeping
        // the hyphen. Then an underscore and a run of digits come before .wav, so "Sūrah al-Fātiḥa
        // (1)" gives S_rah_al-F_ti_a__1__ plus digits.
        val copied = copy(AppHost.writeWav(tmp.newFile("Sūrah al-Fātiḥa (1).wav"), 1_000)) as MediaLoadResult.Success
        val name = File(Uri.parse(copied.media.uriString).path!!).name
        assertTrue(name, name.matches(Regex("S_rah_al-F_ti_a__1__\\d+\\.wav")))
        assertEquals("App Offline Copy", copied.media.subtitle)
        assertEquals(1_000L, copied.media.durationMs)

        // A copy whose contents are not audio gives an error. The folder listing that follows
        // holds only the earlier copy, so the failed copy did not stay behind.
        val broken = copy(tmp.newFile("broken.wav").apply { writeText("not a wave") })
        assertTrue(broken is MediaLoadResult.Error)
        assertEquals(listOf(name), imported.list()!!.toList())
    }

    @Test
    fun inspectionRefusesMissingUnsupportedAndCorruptFiles() = runBlocking {
        fun reason(result: MediaLoadResult) = (result as MediaLoadResult.Error).reason
        assertEquals("No audio file selected.", reason(manager.inspectAndValidate(" ")))
        assertEquals(
            "Saved audio file is missing or empty. Please re-select the recording.",
            reason(manager.inspectAndValidate(Uri.fromFile(File(tmp.root, "gone.wav")).toString()))
        )
        val text = tmp.newFile("notes.txt").apply { writeText("x") }
        assertTrue(reason(manager.inspectAndValidate(Uri.fromFile(text).toString())).startsWith("Unsupported file format."))
        val corrupt = tmp.newFile("corrupt.mp3").apply { writeText("x") }
        assertTrue(reason(manager.inspectAndValidate(Uri.fromFile(corrupt).toString())).startsWith("Corrupted or unsupported media encoding."))
    }

    @Test
    fun onlyFilesInsideTheImportFolderAreDeleted() = runBlocking {
        // One file inside the folder, one in a sibling folder whose name begins with the same
        // text, and one beside the folder. Only the first may be deleted.
        val inside = File(imported.apply { mkdirs() }, "a.wav").apply { writeText("a") }
        val sibling = File(imported.parentFile, "imported_media_old/a.wav").apply { parentFile!!.mkdirs(); writeText("a") }
        val outside = File(imported.parentFile, "secret.txt").apply { writeText("a") }
        // This path starts inside the folder but climbs out with "..", and it is refused just like
        // the sibling path and the folder itself.
        assertFalse(manager.deleteAppOwnedMedia("${imported.path}/../secret.txt"))
        assertFalse(manager.deleteAppOwnedMedia(sibling.path))
        assertFalse(manager.deleteAppOwnedMedia(imported.path))
        assertTrue(outside.exists() && sibling.exists())
        assertTrue(manager.deleteAppOwnedMedia(Uri.fromFile(inside).toString()))
        assertFalse(inside.exists())
    }
}
