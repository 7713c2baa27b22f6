/*
 * Converts saved loop presets to and from a JSON array string, and parses an update manifest JSON
 * object. Encoding writes every preset field under a fixed key. Decoding reads those same keys
 * back but is forgiving: it skips bad entries, fills missing fields with defaults and returns an
 * empty list on any parse failure. Manifest parsing returns null instead of throwing when the text
 * is invalid or a required field is missing. The functions share no state, so they can be called
 * in any order.
 */
package `in`.torrelia.ayatrepeat.domain

import org.json.JSONArray
import org.json.JSONObject

object JsonSerializers {
    // ── Saved Presets ────────────────────────────────────────────────────────

    fun encodeSavedPresets(presets: List<SavedLoopPreset>): String {
        val array = JSONArray()
        presets.forEach { p ->
            array.put(
                JSONObject()
                    .put("id", p.id)
                    .put("name", p.name)
                    .put("mediaUri", p.mediaUri)
                    .put("mediaTitle", p.mediaTitle)
                    .put("isAppOwnedCopy", p.isAppOwnedCopy)
                    .put("startMs", p.startMs)
                    .put("endMs", p.endMs)
                    .put("presetKey", p.presetKey)
                    .put("repeatContinuously", p.repeatContinuously)
                    .put("createdAtEpochMs", p.createdAtEpochMs)
            )
        }
        return array.toString()
    }

    fun decodeSavedPresets(rawJson: String?): List<SavedLoopPreset> {
        // Null, empty or whitespace-only input returns an empty list without invoking the JSON
        // parser.
        if (rawJson.isNullOrBlank()) return emptyList()
        // Malformed JSON makes the whole decode return an empty list, which also drops any valid
        // entries in it.
        return try {
            val arr = JSONArray(rawJson)
            buildList(arr.length()) {
                for (i in 0 until arr.length()) {
                    // Elements that are not objects are skipped, and objects without a non-blank
                    // id and media URI are dropped by the check below.
                    val item: JSONObject = arr.optJSONObject(i) ?: continue
                    val id = item.optString("id", "")
                    val mediaUri = item.optString("mediaUri", "")
                    if (id.isBlank() || mediaUri.isBlank()) continue
                    // Start is clamped to zero and end must be at least one millisecond past
                    // start; for example, start 5000 with end 3000 decodes as 5000 to 5001, and a
                    // missing end defaults to 10000 only when that is past start.
                    val startMs = item.optLong("startMs", 0).coerceAtLeast(0)
                    val endMs = item.optLong("endMs", 10_000).coerceAtLeast(startMs + 1)
                    add(
                        SavedLoopPreset(
                            id = id,
                            name = item.optString("name", "Saved Loop"),
                            mediaUri = mediaUri,
                            mediaTitle = item.optString("mediaTitle", "Audio"),
                            isAppOwnedCopy = item.optBoolean("isAppOwnedCopy", false),
                            startMs = startMs,
                            endMs = endMs,
                            presetKey = item.optString("presetKey", "CUSTOM"),
                            repeatContinuously = item.optBoolean("repeatContinuously", true),
                            createdAtEpochMs = item.optLong("createdAtEpochMs", 0L)
                        )
                    )
                }
            }
        } catch (_: Exception) { emptyList() }
    }

    // ── Update Manifest Parsing ──────────────────────────────────────────────

    fun parseUpdateManifest(rawJson: String): UpdateManifest? {
        if (rawJson.isBlank()) return null
        return try {
            val root = JSONObject(rawJson)
            val versionName = root.optString("versionName", "").trim()
            // The default of -1 makes a missing version code fail the positive-code check below.
            val versionCode = root.optInt("versionCode", -1)
            val apkUrl = root.optString("apkUrl", "").trim()
            if (versionName.isEmpty() || versionCode <= 0 || !apkUrl.startsWith("https://")) return null
            UpdateManifest(
                versionName = versionName,
                versionCode = versionCode,
                releaseDate = root.optString("releaseDate", ""),
                apkUrl = apkUrl,
                sha256 = root.optString("sha256", ""),
                fileSizeBytes = root.optLong("fileSizeBytes", 0L)
            )
        } catch (_: Exception) {
            // JSON that cannot be parsed gives the same null result as a rejected manifest.
            null
        }
    }
}
