/*
 * Runs the preferences repository against the app's real data store, which is emptied before each
 * test. Results are read back as the first value of the state flow. One test checks the cap and
 * order of the saved-preset list. The other checks that clearing the active media depends on which
 * file was deleted.
 */
package `in`.torrelia.ayatrepeat.data

import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import `in`.torrelia.ayatrepeat.domain.LoopPreset
import `in`.torrelia.ayatrepeat.domain.SavedLoopPreset
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class PreferencesRepositoryTest {
    private val repo = PreferencesRepository(ApplicationProvider.getApplicationContext())

    @Before
    fun clear() = runBlocking<Unit> { ApplicationProvider.getApplicationContext<android.app.Application>().ayatDataStore.edit { it.clear() } }

    private fun preset(id: String, name: String = id) = SavedLoopPreset(id, name, "file:///a.wav", "a", false, 0, 1_000, "CUSTOM", true, 0)

    @Test
    fun keepsTheNewestFiftyPresetsAndUpdatesInPlace() = runBlocking {
        (1..51).forEach { repo.addOrUpdateSavedPreset(preset("p$it")) }
        // After 51 adds the list runs newest first, p51 down to p2, and p1 is dropped. Saving p30
        // again renames it in its slot at index 21 (51 minus 30) instead of moving it to the
        // front.
        repo.addOrUpdateSavedPreset(preset("p30", "renamed"))
        val saved = repo.stateFlow.first().savedPresets
        assertEquals(50, saved.size)
        assertEquals(listOf("p51", "p50"), saved.take(2).map { it.id })
        assertEquals("p2", saved.last().id)
        assertEquals("renamed", saved.first { it.id == "p30" }.name)
        assertEquals(21, saved.indexOfFirst { it.id == "p30" })
    }

    @Test
    fun clearsTheActiveMediaOnlyWhenTheDeletedFileIsIt() = runBlocking {
        repo.saveActiveMedia("file:///data/imported_media/a.wav", "a.wav", "sub", 9_000, false, true, 1_000, 4_000, LoopPreset.SEC_5)
        repo.clearActiveMediaIfMatches("file:///data/imported_media/b.wav")
        assertEquals("a.wav", repo.stateFlow.first().mediaTitle)
        // A bare path matching the stored file URI counts as the same file. Clearing keeps the
        // loop start, end and preset and puts every other field back to its default.
        repo.clearActiveMediaIfMatches("/data/imported_media/a.wav")
        val state = repo.stateFlow.first()
        assertEquals(PersistedSessionState(loopStartMs = 1_000, loopEndMs = 4_000, selectedPreset = LoopPreset.SEC_5), state)
    }
}
