package `in`.torrelia.ayatrepeat

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import `in`.torrelia.ayatrepeat.playback.PlaybackService
import java.io.ByteArrayInputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.time.Duration
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.sound.sampled.AudioFileFormat
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** The host's part, which Android and the device do for the app and Robolectric doesn't. */
object AppHost {
    val app: Application get() = ApplicationProvider.getApplicationContext()

    /** Android binds a MediaSessionService for its controllers; Robolectric binds nothing by itself. */
    fun registerPlaybackService(): ServiceController<PlaybackService> {
        val controller = Robolectric.buildService(PlaybackService::class.java).create()
        val binder = controller.get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE))
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, PlaybackService::class.java), binder)
        return controller
    }

    fun PlaybackService.exoPlayer(): ExoPlayer = sessions.single().player as ExoPlayer

    /** Runs the main looper and the clock in small steps, about as fast as real time, until [condition]. */
    fun idleUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        var waited = 0L
        while (!condition()) {
            check(waited < timeoutMs) { "not reached within $timeoutMs ms" }
            idleFor(10)
            waited += 10
        }
    }

    fun idleFor(ms: Long) {
        repeat((ms / 10).toInt().coerceAtLeast(1)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(5)
        }
    }

    /** A mono 16-bit PCM WAV file of the given length. */
    fun writeWav(file: File, durationMs: Long, sampleRate: Int = 8000): File {
        val frames = sampleRate * durationMs / 1000
        val pcm = ByteArray((frames * 2).toInt()) { i -> if (i % 2 == 1) (i / 2 % 50 - 25).toByte() else 0 }
        val format = AudioFormat(sampleRate.toFloat(), 16, 1, true, false)
        AudioSystem.write(AudioInputStream(ByteArrayInputStream(pcm), format, frames), AudioFileFormat.Type.WAVE, file)
        return file
    }

    /** [file] at a content: Uri of [DocumentsHost], as the system picker hands it on. */
    fun documentUri(file: File): Uri {
        Robolectric.setupContentProvider(DocumentsHost::class.java, DocumentsHost.AUTHORITY)
        return Uri.Builder().scheme("content").authority(DocumentsHost.AUTHORITY).path(file.absolutePath).build()
    }

    /** The system picker's part: answers the activity's open-document request with [uri]. */
    fun pickDocument(activity: Activity, uri: Uri) {
        val request = shadowOf(activity).nextStartedActivityForResult
        check(request.intent.action == Intent.ACTION_OPEN_DOCUMENT)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
    }
}

/** A documents provider's part: it serves the file whose path the content: Uri holds. */
class DocumentsHost : ContentProvider() {
    override fun onCreate() = true

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(uri.path!!), ParcelFileDescriptor.MODE_READ_ONLY)

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor? = null

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

    companion object {
        const val AUTHORITY = "in.torrelia.ayatrepeat.test.documents"
    }
}

/**
 * An HTTPS server on this machine at port 443, where the test hosts file (surefire's
 * jdk.net.hosts.file) points downloads.example, localhost and www.youtube.com. [bodies] maps paths
 * to what they serve and [redirects] to where they send; it starts on first use and lasts as long as
 * the test run.
 */
object LocalHttpsServer {
    val bodies = java.util.concurrent.ConcurrentHashMap<String, ByteArray>()
    val redirects = java.util.concurrent.ConcurrentHashMap<String, String>()

    private val server: HttpsServer by lazy {
        val password = "changeit".toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply {
            LocalHttpsServer::class.java.getResourceAsStream("/test-server.p12").use { load(it, password) }
        }
        val ssl = SSLContext.getInstance("TLS")
        ssl.init(
            KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }.keyManagers,
            TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(keys) }.trustManagers,
            null
        )
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.socketFactory)
        HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(ssl)
            createContext("/") { exchange ->
                val body = bodies[exchange.requestURI.path]
                val location = redirects[exchange.requestURI.path]
                if (location != null) {
                    exchange.responseHeaders.add("Location", location)
                    exchange.sendResponseHeaders(302, -1)
                } else if (body == null) {
                    exchange.sendResponseHeaders(404, -1)
                } else {
                    exchange.sendResponseHeaders(200, body.size.toLong())
                    exchange.responseBody.use { it.write(body) }
                }
                exchange.close()
            }
            start()
        }
    }

    /** Starts the server if needed and forgets what earlier tests served. */
    fun reset() {
        server
        bodies.clear()
        redirects.clear()
    }
}
