package `in`.torrelia.ayatrepeat.stubs

// Stand-in for the device's media framework under Robolectric: a MediaMetadataRetriever shadow
// that reads the data source itself (PCM WAV, through the JDK's javax.sound.sampled) instead of
// answering only what a test registered beforehand. Only the members LocalMediaManager calls.

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import java.io.BufferedInputStream
import java.io.FileInputStream
import java.io.InputStream
import javax.sound.sampled.AudioSystem
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaMetadataRetriever

@Implements(MediaMetadataRetriever::class)
class WavMediaMetadataRetrieverShadow : ShadowMediaMetadataRetriever() {
    private var durationMs: Long? = null

    @Implementation
    override fun setDataSource(path: String) = read { FileInputStream(path) }

    /** content: and file: Uris are read through the context's ContentResolver, as on a device. */
    @Implementation
    override fun setDataSource(context: Context, uri: Uri) =
        read { context.contentResolver.openInputStream(uri) ?: throw IllegalArgumentException("No content at $uri") }

    /** A WAV file carries its duration only; every other key answers nothing. */
    @Implementation
    override fun extractMetadata(keyCode: Int): String? =
        if (keyCode == MediaMetadataRetriever.METADATA_KEY_DURATION) durationMs?.toString() else null

    // Like the device's retriever, a source that can't be read fails here with
    // IllegalArgumentException; a SecurityException from the resolver passes through.
    private fun read(open: () -> InputStream) {
        durationMs = try {
            open().use { input ->
                AudioSystem.getAudioInputStream(BufferedInputStream(input)).use { audio ->
                    (audio.frameLength * 1000L / audio.format.frameRate).toLong()
                }
            }
        } catch (e: SecurityException) {
            throw e
        } catch (e: Exception) {
            throw IllegalArgumentException("setDataSource failed: ${e.message}", e)
        }
    }
}
