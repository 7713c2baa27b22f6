/*
 * Holds release data as plain values: version name and code, APK link, SHA-256 text and size.
 */
package `in`.torrelia.ayatrepeat.domain

data class UpdateManifest(
    val versionName: String,
    val versionCode: Int,
    val releaseDate: String,
    val apkUrl: String,
    val sha256: String,
    val fileSizeBytes: Long,
)
