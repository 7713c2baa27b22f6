/*
 * Fetches a JSON update manifest over HTTPS on the IO dispatcher and returns it only when its
 * version code is higher than the caller's. Every failure path returns null instead of throwing: a
 * non-https URL, a connection error, a non-200 status or an unparseable body.
 */
package `in`.torrelia.ayatrepeat.data

import `in`.torrelia.ayatrepeat.BuildConfig
import `in`.torrelia.ayatrepeat.domain.JsonSerializers
import `in`.torrelia.ayatrepeat.domain.UpdateManifest
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object AppUpdateChecker {
    /** Returns the remote manifest only when it announces a newer version code; null otherwise or on any failure. */
    suspend fun checkForNewerRelease(
        manifestUrl: String = "https://updates.example/downloads/app/version.json",
        currentVersionCode: Int = BuildConfig.VERSION_CODE,
    ): UpdateManifest? = withContext(Dispatchers.IO) {
        // Only https URLs get past this check, so the HttpsURLConnection cast below only ever sees
        // them.
        if (!manifestUrl.startsWith("https://")) return@withContext null
        val connection = try {
            (URL(manifestUrl).openConnection() as HttpsURLConnection).apply {
                requestMethod = "GET"
                // Both timeouts are four seconds, which limits how long a slow server can hold the
                // coroutine before the catch returns null.
                connectTimeout = 4_000
                readTimeout = 4_000
                useCaches = false
                setRequestProperty("Accept", "application/json")
            }
        } catch (_: Exception) {
            return@withContext null
        }

        try {
            if (connection.responseCode != HttpsURLConnection.HTTP_OK) return@withContext null
            val raw = connection.inputStream.bufferedReader().use { it.readText() }
            val manifest = JsonSerializers.parseUpdateManifest(raw) ?: return@withContext null
            // The comparison is strict, so a manifest whose code equals the current one (42 vs 42)
            // gives null and the same build is never offered.
            manifest.takeIf { it.versionCode > currentVersionCode }
        } catch (_: Exception) {
            null
        } finally {
            // This runs on every exit from the try, including the early null returns.
            connection.disconnect()
        }
    }
}
