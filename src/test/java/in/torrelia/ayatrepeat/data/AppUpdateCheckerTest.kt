/*
 * Checks that the update check reports a release only when the local HTTPS server serves a
 * well-formed manifest with a higher version code at an https URL. Each case resets the server
 * first, so a body registered by an earlier call cannot answer a later one.
 */
package `in`.torrelia.ayatrepeat.data

import androidx.test.ext.junit.runners.AndroidJUnit4
import `in`.torrelia.ayatrepeat.LocalHttpsServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AppUpdateCheckerTest {
    private val url = "https://downloads.example/app/version.json"

    /**
     * A null body registers nothing for the manifest path, so the check runs with no manifest to
     * read.
     */
    private fun check(body: String?, currentVersionCode: Int = 1, manifestUrl: String = url) = runBlocking {
        LocalHttpsServer.reset()
        body?.let { LocalHttpsServer.bodies["/app/version.json"] = it.toByteArray() }
        AppUpdateChecker.checkForNewerRelease(manifestUrl, currentVersionCode)
    }

    @Test
    fun onlyANewerWellFormedManifestOverHttpsIsAnUpdate() {
        val manifest = """{"versionName":"1.1.0","versionCode":2,"apkUrl":"https://downloads.example/app/a.apk"}"""
        assertEquals(2, check(manifest)?.versionCode)
        assertNull(check(manifest, currentVersionCode = 2))
        assertNull(check("""{"versionName":"1.1.0","versionCode":"two"}"""))
        assertNull(check(null))
        assertNull(check(manifest, manifestUrl = url.replace("https:", "http:")))
    }
}
