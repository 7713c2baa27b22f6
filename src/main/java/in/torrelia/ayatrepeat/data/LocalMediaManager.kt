package `in`.torrelia.ayatrepeat.data

import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.OpenableColumns
import `in`.torrelia.ayatrepeat.domain.CopiedMediaItem
import `in`.torrelia.ayatrepeat.domain.YoutubeUrlParser
import java.io.File
import java.io.FileOutputStream
import java.net.URL
import java.util.Locale
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.abs
import kotlin.math.sin

/**
 * LocalMediaManager validates, imports and manages local audio files.
 * Supported: MP3, M4A, AAC, WAV, MP4.
 */
class LocalMediaManager(private val context: Context) {

    companion object {
        private const val IMPORTED_DIR_NAME = "imported_media"
        /**
         * 150 * 1024 * 1024 = 157,286,400 bytes, checked against both the declared Content-Length
         * and the running byte count of a download.
         */
        private const val MAX_DIRECT_DOWNLOAD_BYTES = 150L * 1024L * 1024L // 150 MB limit for direct download

        /** Supported picker MIME types, including alternative types for M4A/AAC/WAV audio. */
        val SUPPORTED_OPEN_MIME_TYPES = arrayOf(
            "audio/mpeg",
            "audio/mp4",
            "audio/x-m4a",
            "audio/aac",
            "audio/aacp",
            "audio/wav",
            "audio/x-wav",
            "audio/wave",
            "video/mp4"   // Allow MP4 files that contain audio
        )
        /**
         * Used both to accept a file by extension when its MIME type is missing or not audio, and
         * to choose the extension of a copied file.
         */
        private val SUPPORTED_EXTENSIONS = setOf("mp3", "m4a", "aac", "wav", "mp4")
    }

    /**
     * Creates the folder on demand, so callers never need a separate setup step before writing
     * into it.
     */
    private fun importedDir(): File {
        val folder = File(context.filesDir, IMPORTED_DIR_NAME)
        if (!folder.exists()) folder.mkdirs()
        return folder
    }

    /**
     * Persists SAF read access permission to the source document.
     */
    fun persistSafReadPermission(uri: Uri) {
        try {
            // A persisted grant lets the same content Uri be reopened after a restart; when a
            // provider refuses, the later metadata read can raise SecurityException and
            // inspectAndValidate reports the expired-permission error.
            context.contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        } catch (e: SecurityException) {
            // Not all providers grant persistable permissions; ignored.
        }
    }

    /**
     * Inspects metadata (duration, title/artist, file name) of a selected SAF content URI
     * or file URI without copying it to app storage.
     */
    suspend fun inspectAndValidate(uriString: String, isAppOwnedCopy: Boolean = false): MediaLoadResult = withContext(Dispatchers.IO) {
        // Blank input is rejected before parsing, so Uri.parse never sees an empty string here.
        if (uriString.isBlank()) return@withContext MediaLoadResult.Error("No audio file selected.")
        val uri = Uri.parse(uriString)

        // verify URI/Path access
        if (uri.scheme == "file") {
            val path = uri.path ?: return@withContext MediaLoadResult.Error("Invalid local file path.")
            val file = File(path)
            if (!file.exists() || !file.canRead() || file.length() <= 0) {
                return@withContext MediaLoadResult.Error("Saved audio file is missing or empty. Please re-select the recording.")
            }
        }

        // File Name & Extension
        val displayName = resolveDisplayName(uri)
        // A name without a dot yields an empty extension, leaving the MIME type as the only way to
        // be accepted.
        val extension = displayName.substringAfterLast('.', "").lowercase(Locale.US)
        val mime = try {
            context.contentResolver.getType(uri)?.lowercase(Locale.US)
        } catch (e: Exception) {
            null
        }

        // When getType gives null or throws, the decision falls to the extension alone; for
        // example "talk.m4a" with no MIME still passes.
        val isAudioMime = mime?.startsWith("audio/") == true || mime == "video/mp4"
        val isSupportedExtension = SUPPORTED_EXTENSIONS.contains(extension)

        if (!isAudioMime && !isSupportedExtension) {
            return@withContext MediaLoadResult.Error("Unsupported file format. Please choose an MP3, M4A, AAC, WAV, or MP4 recording.")
        }

        val retriever = MediaMetadataRetriever()
        try {
            if (uri.scheme == "file") {
                // File Uris go to the retriever as a plain path, while content Uris need the
                // Context overload so the resolver can open them.
                retriever.setDataSource(uri.path)
            } else {
                retriever.setDataSource(context, uri)
            }

            val durationMsStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
            // A missing or non-numeric duration becomes 0 and is treated as unplayable just below.
            val durationMs = durationMsStr?.toLongOrNull() ?: 0L

            if (durationMs <= 0L) {
                return@withContext MediaLoadResult.Error("Unable to play this file (duration could not be read or file is corrupted).")
            }

            // Extract details
            val rawTitle = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE)?.trim()
            val rawArtist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST)?.trim()
            val hasVideo = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO)
            // A file counts as video if the container reports a video track, or if its MIME or
            // extension says mp4 even when it holds only audio.
            val isVideo = hasVideo?.equals("yes", ignoreCase = true) == true ||
                          mime == "video/mp4" ||
                          extension == "mp4"

            // Blank or missing tags fall back to the file name for the title and to no artist.
            val safeTitle = rawTitle?.takeIf { it.isNotBlank() } ?: displayName
            val safeArtist = rawArtist?.takeIf { it.isNotBlank() } ?: ""

            val artistSuffix = if (safeArtist.isNotBlank()) "$safeArtist · " else ""
            val sourceInfo = if (isAppOwnedCopy) "App Offline Copy" else "Local Offline"
            // For example artist "Reciter" on an app copy of an mp4 gives "Reciter · App Offline
            // Copy · Video"; no artist on a picked audio file gives just "Local Offline".
            val contextLabel = "$artistSuffix$sourceInfo${if (isVideo) " · Video" else ""}"

            val waveform = generateDeterministicWaveform(safeTitle, durationMs)

            // The copy flag is also set when the path contains the imported folder name, so
            // reopening a saved copy by its file Uri keeps it marked as app-owned.
            MediaLoadResult.Success(
                ValidatedLocalMedia(
                    uriString = uri.toString(),
                    displayTitle = safeTitle,
                    subtitle = contextLabel,
                    durationMs = durationMs,
                    isVideo = isVideo,
                    isAppOwnedCopy = isAppOwnedCopy || (uri.path?.contains(IMPORTED_DIR_NAME) == true),
                    waveformBars = waveform
                )
            )
        } catch (e: SecurityException) {
            // SecurityException is caught ahead of the general handler so a lost grant gets its
            // own message instead of the corruption one.
            MediaLoadResult.Error("Storage permission expired for this file. Please select the audio file again.")
        } catch (e: Exception) {
            MediaLoadResult.Error("Corrupted or unsupported media encoding. Choose a valid MP3, M4A, AAC, WAV, or MP4 file.")
        } finally {
            try {
                // Release errors are swallowed so they cannot replace the result already chosen
                // above.
                retriever.release()
            } catch (ignore: Exception) {}
        }
    }

    /**
     * Copies a selected SAF source file into the permanent app-owned "imported_media" local copy.
     */
    suspend fun copySafUriToAppStorage(sourceUri: Uri): MediaLoadResult = withContext(Dispatchers.IO) {
        val rawName = resolveDisplayName(sourceUri)
        // With no dot the default "mp3" is used, and an unsupported extension such as "flac" is
        // also replaced by "mp3".
        val ext = rawName.substringAfterLast('.', "mp3").lowercase(Locale.US)
        val safeExt = if (SUPPORTED_EXTENSIONS.contains(ext)) ext else "mp3"

        // Clean name to avoid file system conflicts
        val normalizedName = rawName.substringBeforeLast('.', rawName)
            .replace(Regex("[^A-Za-z0-9._-]"), "_")
            .take(48)
            .ifBlank { "recording" }

        // For example "My Recitation (1).m4a" becomes "My_Recitation__1__<millis>.m4a"; the
        // millisecond suffix separates repeated imports of the same name.
        val filename = "${normalizedName}_${System.currentTimeMillis()}.$safeExt"
        val targetFile = File(importedDir(), filename)

        try {
            val inputStream = context.contentResolver.openInputStream(sourceUri)
                ?: return@withContext MediaLoadResult.Error("Could not open selected recording for copying.")

            // Both streams are closed by use even when copyTo throws, before the catch below
            // deletes the partial file.
            inputStream.use { input ->
                FileOutputStream(targetFile).use { output ->
                    input.copyTo(output, 32 * 1024)
                }
            }

            // Inspect the copied app-storage file through its file Uri
            val internalUri = Uri.fromFile(targetFile)
            // Validating the copy rather than the source means the stored file itself must be
            // readable and have a duration.
            val inspected = inspectAndValidate(internalUri.toString(), isAppOwnedCopy = true)
            if (inspected is MediaLoadResult.Error) {
                // A copy that fails validation is removed so only usable files stay in the folder.
                targetFile.delete()
            }
            inspected
        } catch (e: Exception) {
            targetFile.delete()
            MediaLoadResult.Error("Failed to copy recording to offline storage: ${e.localizedMessage ?: "I/O error"}")
        }
    }

    /**
     * Downloads a validated direct HTTPS audio URL into app storage.
     */
    suspend fun downloadAuthorizedDirectAudio(rawUrl: String): MediaLoadResult = withContext(Dispatchers.IO) {
        // Only URLs passed by YoutubeUrlParser are fetched; an Invalid result returns its reason
        // unchanged.
        val validation = YoutubeUrlParser.validateAuthorizedDirectAudioUrl(rawUrl)
        if (validation is YoutubeUrlParser.DirectAudioUrlResult.Invalid) {
            return@withContext MediaLoadResult.Error(validation.reason)
        }

        val auth = validation as YoutubeUrlParser.DirectAudioUrlResult.Valid
        // The timestamp prefix keeps two downloads with the same suggested name from overwriting
        // each other.
        val saveFile = File(importedDir(), "${System.currentTimeMillis()}_${auth.suggestedFileName}")

        var conn: HttpsURLConnection? = null
        try {
            val url = URL(auth.httpsUrl)
            conn = url.openConnection() as HttpsURLConnection
            conn.requestMethod = "GET"
            conn.connectTimeout = 10000
            conn.readTimeout = 20000
            conn.instanceFollowRedirects = true
            conn.setRequestProperty("User-Agent", "AyatRepeat-Android/1.0")

            // Reading the status follows the redirects, so conn.url below is the final address.
            val statusCode = conn.responseCode

            // Reject the download if redirects ended up on YouTube
            val finalUrl = conn.url.toString()
            // This runs before the status check, so a redirect to YouTube is reported as such even
            // when the final response is an error.
            if (YoutubeUrlParser.isYoutubeUrl(finalUrl)) {
                return@withContext MediaLoadResult.Error("Redirected to YouTube; downloading YouTube media is not permitted.")
            }

            if (statusCode !in 200..299) {
                return@withContext MediaLoadResult.Error("Server returned HTTP $statusCode while downloading audio file.")
            }

            // Check Content-Length size limit
            val contentLength = conn.contentLengthLong
            // An unknown length is -1 and passes this check, leaving the streaming counter below
            // to enforce the limit.
            if (contentLength > MAX_DIRECT_DOWNLOAD_BYTES) {
                return@withContext MediaLoadResult.Error("Audio file exceeds 150 MB offline import limit.")
            }

            var totalRead = 0L
            conn.inputStream.use { input ->
                FileOutputStream(saveFile).use { output ->
                    val buffer = ByteArray(16 * 1024)
                    while (true) {
                        val read = input.read(buffer)
                        // read returns -1 at end of stream; with a non-empty buffer it otherwise
                        // returns at least one byte.
                        if (read <= 0) break
                        totalRead += read
                        if (totalRead > MAX_DIRECT_DOWNLOAD_BYTES) {
                            // Thrown inside the loop so the catch below deletes the partial file
                            // and the message ends in "File exceeds 150 MB limit.".
                            throw IllegalStateException("File exceeds 150 MB limit.")
                        }
                        output.write(buffer, 0, read)
                    }
                }
            }

            // Inspect the saved file
            val internalUri = Uri.fromFile(saveFile)
            val inspected = inspectAndValidate(internalUri.toString(), isAppOwnedCopy = true)
            if (inspected is MediaLoadResult.Error) {
                saveFile.delete()
            }
            inspected
        } catch (e: Exception) {
            saveFile.delete()
            MediaLoadResult.Error("Could not save direct audio URL: ${e.localizedMessage ?: "network error"}")
        } finally {
            // Runs on every path, including the early returns inside the try.
            conn?.disconnect()
        }
    }

    /**
     * Lists files permanently saved in the app's 'imported_media' app directory.
     */
    suspend fun listAppOwnedMedia(): List<CopiedMediaItem> = withContext(Dispatchers.IO) {
        val list = mutableListOf<CopiedMediaItem>()
        // listFiles gives null when the folder cannot be read, which becomes an empty list.
        val files = importedDir().listFiles() ?: return@withContext emptyList()

        // Empty files are skipped and the rest are ordered newest first by modification time.
        files.filter { it.isFile && it.length() > 0 }
            .sortedByDescending { it.lastModified() }
            .forEach { file ->
                list.add(
                    CopiedMediaItem(
                        fileName = file.name,
                        filePath = Uri.fromFile(file).toString(),
                        displayTitle = file.name,
                        sizeBytes = file.length(),
                        createdAtEpochMs = file.lastModified()
                    )
                )
            }
        list
    }

    /**
     * Deletes one app-owned offline copied file.
     */
    suspend fun deleteAppOwnedMedia(fileUriOrPath: String): Boolean = withContext(Dispatchers.IO) {
        val uri = Uri.parse(fileUriOrPath)
        val path = if (uri.scheme == "file") uri.path else fileUriOrPath
        val f = path?.let { File(it) } ?: File(fileUriOrPath)

        // Security check: must reside inside imported_media dir
        val parentPath = importedDir().canonicalPath
        val targetPath = try { f.canonicalPath } catch (e: Exception) { return@withContext false }
        // The trailing separator stops a sibling such as "imported_media_old" from matching the
        // prefix, and also refuses the folder itself.
        if (!targetPath.startsWith(parentPath + File.separator)) return@withContext false

        // Returns false when the file is already gone rather than treating that as success.
        f.exists() && f.delete()
    }

    private fun resolveDisplayName(uri: Uri): String {
        if (uri.scheme == "file") {
            // File Uris skip the resolver and use the last path component directly.
            return File(uri.path ?: "recording.mp3").name
        }

        var cursor: Cursor? = null
        try {
            cursor = context.contentResolver.query(
                uri,
                arrayOf(OpenableColumns.DISPLAY_NAME),
                null,
                null,
                null
            )
            // Any query failure, missing column or blank name falls through to the Uri-based
            // fallback below.
            if (cursor != null && cursor.moveToFirst()) {
                val index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (index >= 0) {
                    val name = cursor.getString(index)
                    if (!name.isNullOrBlank()) return name
                }
            }
        } catch (e: Exception) {
            // Fall back to the last path segment below
        } finally {
            cursor?.close()
        }

        // lastPathSegment is decoded, so an encoded "/" can reappear; keeping only the part after
        // the last "/" leaves the final name component.
        return uri.lastPathSegment?.substringAfterLast('/')?.takeIf { it.isNotBlank() } ?: "Selected_Recording.mp3"
    }

    // Builds a deterministic pseudo-waveform from the title and duration
    private fun generateDeterministicWaveform(seedText: String, durationMs: Long, size: Int = 42): List<Float> {
        // The same title and duration always give the same seed, so a file shows the same bars
        // every time it is inspected.
        val seed = seedText.hashCode().toLong() xor durationMs
        return List(size) { index ->
            val x = (index + 1) * 0.63 + abs(seed % 97L) * 0.09
            // abs(seed % 97) is 0..96, shifting the phase by up to 8.64; the envelope spans
            // 0.22..0.74 and the detail adds at most about 0.117.
            val envelope = 0.22 + 0.52 * abs(sin(x))
            val detail = abs(sin((x * 1.9) + 1.1)) * 0.45 * 0.26
            (envelope + detail).toFloat().coerceIn(0.20f, 0.96f)
        }
    }

    /**
     * Callers branch on Success or Error; error reasons are user-facing text ready to show.
     */
    sealed interface MediaLoadResult {
        data class Success(val media: ValidatedLocalMedia) : MediaLoadResult
        data class Error(val reason: String) : MediaLoadResult
    }
}
