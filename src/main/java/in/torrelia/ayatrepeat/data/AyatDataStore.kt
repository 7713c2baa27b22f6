/*
 * Exposes one Preferences DataStore, stored as ayat_repeat_preferences, as a Context extension.
 */
package `in`.torrelia.ayatrepeat.data

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

internal val Context.ayatDataStore by preferencesDataStore(name = "ayat_repeat_preferences")
