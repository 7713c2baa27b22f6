/*
 * Keeps the player's session in a Preferences DataStore reached through context.ayatDataStore, and
 * exposes it as a Flow of PersistedSessionState alongside suspend writers. Each writer runs a
 * single edit transaction that touches only its own keys, and stateFlow then emits a fresh full
 * snapshot in which absent keys take default values. Saved presets live as one JSON string under a
 * single key, so changing them means decoding the list, modifying it and re-encoding it inside the
 * same edit.
 */
package `in`.torrelia.ayatrepeat.data

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import `in`.torrelia.ayatrepeat.domain.JsonSerializers
import `in`.torrelia.ayatrepeat.domain.LoopPreset
import `in`.torrelia.ayatrepeat.domain.SavedLoopPreset
import `in`.torrelia.ayatrepeat.domain.SourceMode
import java.io.IOException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map

class PreferencesRepository(private val context: Context) {
    /**
     * The string names are what is stored on disk, so renaming one makes previously saved values
     * under the old name unreadable as that field.
     */
    private object Keys {
        val SOURCE_MODE = stringPreferencesKey("source_mode")
        val MEDIA_URI = stringPreferencesKey("media_uri")
        val MEDIA_TITLE = stringPreferencesKey("media_title")
        val MEDIA_SUBTITLE = stringPreferencesKey("media_subtitle")
        val MEDIA_DURATION_MS = longPreferencesKey("media_duration_ms")
        val MEDIA_IS_VIDEO = booleanPreferencesKey("media_is_video")
        val MEDIA_IS_APP_COPY = booleanPreferencesKey("media_is_app_copy")
        val LAST_POSITION_MS = longPreferencesKey("last_position_ms")
        val LOOP_START_MS = longPreferencesKey("loop_start_ms")
        val LOOP_END_MS = longPreferencesKey("loop_end_ms")
        val SELECTED_PRESET = stringPreferencesKey("selected_preset")
        val REPEAT_CONTINUOUSLY = booleanPreferencesKey("repeat_continuously")
        val LAST_YOUTUBE_URL = stringPreferencesKey("last_youtube_url")
        val SAVED_PRESETS_JSON = stringPreferencesKey("saved_presets_json")
        val DISMISSED_UPDATE_VERSION = intPreferencesKey("dismissed_update_version")
    }

    /**
     * Absent keys get defaults: source mode is YOUTUBE only when the stored text is exactly
     * "YOUTUBE", otherwise LOCAL_AUDIO; loop end defaults to 10000 ms, repeat defaults to true,
     * and numbers default to 0.
     */
    val stateFlow: Flow<PersistedSessionState> = context.ayatDataStore.data
        // Read errors fall back to empty preferences; anything else is rethrown.
        .catch { error ->
            if (error is IOException) emit(emptyPreferences()) else throw error
        }
        .map { prefs ->
            PersistedSessionState(
                sourceMode = if (prefs[Keys.SOURCE_MODE] == "YOUTUBE") SourceMode.YOUTUBE else SourceMode.LOCAL_AUDIO,
                mediaUri = prefs[Keys.MEDIA_URI].orEmpty(),
                mediaTitle = prefs[Keys.MEDIA_TITLE].orEmpty(),
                mediaSubtitle = prefs[Keys.MEDIA_SUBTITLE].orEmpty(),
                mediaDurationMs = prefs[Keys.MEDIA_DURATION_MS] ?: 0L,
                mediaIsVideo = prefs[Keys.MEDIA_IS_VIDEO] ?: false,
                mediaIsAppOwnedCopy = prefs[Keys.MEDIA_IS_APP_COPY] ?: false,
                lastPositionMs = prefs[Keys.LAST_POSITION_MS] ?: 0L,
                loopStartMs = prefs[Keys.LOOP_START_MS] ?: 0L,
                loopEndMs = prefs[Keys.LOOP_END_MS] ?: 10000L,
                selectedPreset = LoopPreset.fromKey(prefs[Keys.SELECTED_PRESET]),
                repeatContinuously = prefs[Keys.REPEAT_CONTINUOUSLY] ?: true,
                lastYoutubeUrl = prefs[Keys.LAST_YOUTUBE_URL].orEmpty(),
                savedPresets = JsonSerializers.decodeSavedPresets(prefs[Keys.SAVED_PRESETS_JSON]),
                dismissedUpdateVersionCode = prefs[Keys.DISMISSED_UPDATE_VERSION] ?: 0
            )
        }

    /**
     * Switching to new media also forces the source mode to LOCAL_AUDIO and stores the loop and
     * preset in the same transaction, but leaves repeatContinuously as it was.
     */
    suspend fun saveActiveMedia(
        uri: String,
        title: String,
        subtitle: String,
        durationMs: Long,
        isVideo: Boolean,
        isAppOwnedCopy: Boolean,
        loopStartMs: Long,
        loopEndMs: Long,
        preset: LoopPreset
    ) {
        context.ayatDataStore.edit { prefs ->
            prefs[Keys.SOURCE_MODE] = SourceMode.LOCAL_AUDIO.name
            prefs[Keys.MEDIA_URI] = uri
            prefs[Keys.MEDIA_TITLE] = title
            prefs[Keys.MEDIA_SUBTITLE] = subtitle
            prefs[Keys.MEDIA_DURATION_MS] = durationMs
            prefs[Keys.MEDIA_IS_VIDEO] = isVideo
            prefs[Keys.MEDIA_IS_APP_COPY] = isAppOwnedCopy
            // The resume position starts at the loop start, so the previous media's position is
            // never reused for the new file.
            prefs[Keys.LAST_POSITION_MS] = loopStartMs
            prefs[Keys.LOOP_START_MS] = loopStartMs
            prefs[Keys.LOOP_END_MS] = loopEndMs
            prefs[Keys.SELECTED_PRESET] = preset.name
        }
    }

    suspend fun clearActiveMediaIfMatches(deletedFileUriOrPath: String) {
        context.ayatDataStore.edit { prefs ->
            val current = prefs[Keys.MEDIA_URI].orEmpty()
            if (current == deletedFileUriOrPath || current.endsWith(deletedFileUriOrPath)) {
                prefs[Keys.MEDIA_URI] = ""
                prefs[Keys.MEDIA_TITLE] = ""
                prefs[Keys.MEDIA_SUBTITLE] = ""
                prefs[Keys.MEDIA_DURATION_MS] = 0L
                prefs[Keys.MEDIA_IS_VIDEO] = false
                prefs[Keys.MEDIA_IS_APP_COPY] = false
                prefs[Keys.LAST_POSITION_MS] = 0L
            }
        }
    }

    /**
     * Writes only the loop fields, so the media identity and last position stay untouched.
     */
    suspend fun saveLoopSettings(startMs: Long, endMs: Long, preset: LoopPreset, repeatContinuously: Boolean) {
        context.ayatDataStore.edit { prefs ->
            prefs[Keys.LOOP_START_MS] = startMs
            prefs[Keys.LOOP_END_MS] = endMs
            prefs[Keys.SELECTED_PRESET] = preset.name
            prefs[Keys.REPEAT_CONTINUOUSLY] = repeatContinuously
        }
    }

    /**
     * Negative positions are stored as 0 so a later resume never seeks before the start.
     */
    suspend fun saveLastPosition(positionMs: Long) {
        context.ayatDataStore.edit { prefs ->
            prefs[Keys.LAST_POSITION_MS] = positionMs.coerceAtLeast(0L)
        }
    }

    suspend fun saveSourceMode(mode: SourceMode) {
        context.ayatDataStore.edit { prefs ->
            prefs[Keys.SOURCE_MODE] = mode.name
        }
    }

    suspend fun saveYoutubeUrl(url: String) {
        context.ayatDataStore.edit { prefs ->
            prefs[Keys.LAST_YOUTUBE_URL] = url
        }
    }

    suspend fun addOrUpdateSavedPreset(preset: SavedLoopPreset) {
        context.ayatDataStore.edit { prefs ->
            val all = JsonSerializers.decodeSavedPresets(prefs[Keys.SAVED_PRESETS_JSON]).toMutableList()
            // Presets are matched only by id; other fields are replaced wholesale.
            val index = all.indexOfFirst { it.id == preset.id }
            if (index >= 0) {
                // An existing preset keeps its place in the list when updated.
                all[index] = preset
            } else {
                // New presets go to the front, so the list runs from most recently added to
                // oldest.
                all.add(0, preset)
            }
            // At most 50 entries are kept: with 50 stored and a new id added, the list grows to 51
            // and the last entry is dropped; an update of an existing id never drops anything.
            prefs[Keys.SAVED_PRESETS_JSON] = JsonSerializers.encodeSavedPresets(all.take(50))
        }
    }

    /**
     * An id that is not present leaves the list unchanged, though the key is still rewritten.
     */
    suspend fun deleteSavedPreset(presetId: String) {
        context.ayatDataStore.edit { prefs ->
            val updated = JsonSerializers
                .decodeSavedPresets(prefs[Keys.SAVED_PRESETS_JSON])
                .filter { it.id != presetId }
            prefs[Keys.SAVED_PRESETS_JSON] = JsonSerializers.encodeSavedPresets(updated)
        }
    }

    /**
     * Overwrites any earlier dismissed code; before the first call the flow reports 0.
     */
    suspend fun dismissUpdateVersion(versionCode: Int) {
        context.ayatDataStore.edit { prefs ->
            prefs[Keys.DISMISSED_UPDATE_VERSION] = versionCode
        }
    }
}
