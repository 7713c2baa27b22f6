/*
 * Runs the whole app end to end under Robolectric: each test launches MainActivity and acts
 * through the Compose UI by visible text and content descriptions. Results are checked in the view
 * model's state, the playback service's ExoPlayer, the texts on screen and the intents the
 * activity starts. Setup clears the DataStore, resets the local HTTPS server and registers the
 * playback service before any launch. Teardown closes the activity before destroying the service.
 * Every wait goes through AppHost's stepped idling, because playback, downloads and settings
 * writes finish asynchronously.
 */
package `in`.torrelia.ayatrepeat

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.click
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.ViewModelProvider
import androidx.media3.common.Player
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import `in`.torrelia.ayatrepeat.AppHost.exoPlayer
import `in`.torrelia.ayatrepeat.data.ayatDataStore
import `in`.torrelia.ayatrepeat.domain.LoopValidator.formatTimestampTenths
import `in`.torrelia.ayatrepeat.playback.PlaybackService
import `in`.torrelia.ayatrepeat.ui.MainViewModel
import java.io.File
import kotlin.math.abs
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** One test per job of shared/JOBS.md, through MainActivity as the app joins itself. */
@RunWith(AndroidJUnit4::class)
class AppJobsTest {
    /**
     * The rule is empty because ActivityScenario launches the activity itself. The rule only finds
     * the Compose content that activity sets.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Holds the generated WAV and text files, removed after each test.
     */
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * Set in setUp before any launch, so the activity finds a service to bind to.
     */
    private lateinit var host: ServiceController<PlaybackService>
    private val service get() = host.get()
    /**
     * Null until launch(). The helpers dereference it with !!, so they may only run after a
     * launch.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    /**
     * Fetched afresh on every read from the current activity. After restart() it therefore returns
     * the new activity's model. onActivity runs its block before returning, which is what sets the
     * lateinit in time.
     */
    private val vm: MainViewModel
        get() {
            lateinit var model: MainViewModel
            scenario!!.onActivity { model = ViewModelProvider(it)[MainViewModel::class.java] }
            return model
        }

    /** The loaded media's file; Robolectric may hand the app an earlier test's context, and so its folders. */
    private val activeFile get() = File(Uri.parse(vm.uiState.value.mediaUri).path!!)

    @Before
    fun setUp() {
        // The DataStore outlives a test in this process; each test starts from empty settings.
        runBlocking { AppHost.app.ayatDataStore.edit { it.clear() } }
        // The first reset also starts the server. Later resets only drop earlier tests' bodies and
        // redirects.
        LocalHttpsServer.reset()
        host = AppHost.registerPlaybackService()
    }

    @After
    fun tearDown() {
        // The activity is closed first, so its controller lets go before the service it is bound
        // to is destroyed.
        scenario?.close()
        // Releases the session, whose id media3 keeps for the whole process.
        host.destroy()
    }

    private fun launch() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // Every test therefore begins with the controller already connected to the service.
        AppHost.idleUntil { vm.uiState.value.isServiceConnected }
    }

    /** Closes and relaunches the app, once the settings' writes under way have had time to land. */
    private fun restart() {
        AppHost.idleFor(1_000)
        // The activity is closed only after the one-second idle, so pending DataStore writes are
        // not lost across the relaunch.
        scenario!!.close()
        launch()
    }

    private fun node(text: String) = compose.onNodeWithText(text)

    /**
     * The screen is one scrolling column, so the node is scrolled into view before it is clicked.
     */
    private fun click(text: String) = node(text).performScrollTo().performClick()

    /** A list row in a sheet, which holds [text] among its own. */
    private fun row(text: String) = compose.onNode(hasClickAction() and hasText(text))

    /** Types into the text field that now holds [current] (its text, label or placeholder). */
    private fun replaceText(current: String, new: String) =
        compose.onNode(hasSetTextAction() and hasText(current)).performScrollTo().performTextReplacement(new)

    /**
     * onAllNodes returns an empty list when nothing matches, unlike onNode, which would fail on no
     * match or on several.
     */
    private fun shows(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    /**
     * Fails through idleUntil's check after its default 10 s if the text never appears.
     */
    private fun waitFor(text: String) = AppHost.idleUntil { shows(text) }

    /** The button beside the text field that holds [fieldText]; the sheets' buttons have only icons. */
    private fun buttonBeside(fieldText: String): SemanticsNodeInteraction {
        // The field's bounds pick out its own icon button among the sheet's clickable siblings.
        // The button must start at or to the right of the field's right edge, with its vertical
        // centre within 2 px of the field's. onNode fails if none or several match.
        val isField = hasSetTextAction() and hasText(fieldText)
        val field = compose.onNode(isField).fetchSemanticsNode().boundsInRoot
        val inItsRow = SemanticsMatcher("in the field's row") {
            it.boundsInRoot.left >= field.right && abs(it.boundsInRoot.center.y - field.center.y) < 2f
        }
        return compose.onNode(hasClickAction() and hasAnySibling(isField) and inItsRow).performScrollTo()
    }

    private fun openWav(name: String = "recitation.wav", durationMs: Long = 30_000): File {
        // The file defaults to 30 s of audio and is served through DocumentsHost like a picker
        // result. The helper returns only after the UI shows the file name and the player holds
        // exactly one item.
        val file = AppHost.writeWav(tmp.newFile(name), durationMs)
        val uri = AppHost.documentUri(file)
        click("Select Audio File")
        scenario!!.onActivity { AppHost.pickDocument(it, uri) }
        waitFor(name)
        AppHost.idleUntil { service.exoPlayer().mediaItemCount == 1 }
        return file
    }

    /**
     * Positions are fractions of the node's width, taken on its vertical centre. Given a
     * toFraction, the gesture is a 400 ms swipe; otherwise it is a single click.
     */
    private fun SemanticsNodeInteraction.touchAt(fraction: Float, toFraction: Float? = null) = performScrollTo().performTouchInput {
        val start = Offset(width * fraction, centerY)
        if (toFraction == null) click(start) else swipe(start, Offset(width * toFraction, centerY), 400)
    }

    /**
     * Read straight from the view model, so no frame has to be drawn before the check.
     */
    private fun loop() = vm.uiState.value.let { it.loopStartMs to it.loopEndMs }

    private fun assertLoopShown(startMs: Long, endMs: Long) {
        // The expected labels use the same formatter as the screen, so 10 000 ms must read "End
        // 00:10.0".
        node("Start ${formatTimestampTenths(startMs)}").assertExists()
        node("End ${formatTimestampTenths(endMs)}").assertExists()
    }

    @Test
    fun startShowsHeaderAsksNotificationsAndConnectsTheService() {
        launch()
        node("Ayat Repeat").assertExists()
        node("Loop a short segment and recite it until it stays").assertExists()
        scenario!!.onActivity {
            assertTrue(Manifest.permission.POST_NOTIFICATIONS in shadowOf(it).lastRequestedPermission.requestedPermissions)
        }
        assertTrue(vm.uiState.value.isServiceConnected)
    }

    @Test
    fun openingAWavShowsItsDetailsAndATenSecondLoop_aBadFileShowsAnError() {
        launch()
        openWav()
        node("Local Offline").assertExists()
        node("Duration 00:30.0").assertExists()
        assertLoopShown(0, 10_000)
        node("Keep an offline copy in app storage?").assertExists()

        val notes = tmp.newFile("notes.txt").apply { writeText("not audio") }
        click("Select Audio File")
        scenario!!.onActivity { AppHost.pickDocument(it, AppHost.documentUri(notes)) }
        waitFor("Unsupported file format. Please choose an MP3, M4A, AAC, WAV, or MP4 recording.")
    }

    @Test
    fun copyKeepsTheFileInAppStorageAndListsIt_notNowDismisses() {
        launch()
        openWav()
        click("Not now")
        assertFalse(shows("Keep an offline copy in app storage?"))

        openWav("second.wav")
        click("Copy")
        waitFor("Saved offline copy to app storage.")
        val copy = activeFile
        assertEquals("imported_media", copy.parentFile!!.name)
        assertTrue(copy.name.matches(Regex("second_\\d+\\.wav")))
        node("App Offline Copy").assertExists()
        click("Saved Loops")
        row(copy.name).assertExists()
    }

    @Test
    fun importsAnAuthorisedHttpsUrl_refusesYoutubeAndHttp() {
        val wav = AppHost.writeWav(tmp.newFile("lesson.wav"), 12_000)
        LocalHttpsServer.bodies["/audio/lesson.wav"] = wav.readBytes()
        launch()
        click("Custom")
        // The empty field is found by its placeholder text, and later by whatever it was last
        // given.
        replaceText("https://.../audio.m4a", "http://downloads.example/audio/lesson.wav")
        buttonBeside("http://downloads.example/audio/lesson.wav").performClick()
        waitFor("Only HTTPS direct audio URLs are permitted.")

        replaceText("http://downloads.example/audio/lesson.wav", "https://youtu.be/dQw4w9WgXcQ")
        buttonBeside("https://youtu.be/dQw4w9WgXcQ").performClick()
        waitFor("YouTube links cannot be downloaded. Use YouTube mode for online viewing or import authorized audio files.")

        // The redirect is served by LocalHttpsServer, so the refusal must come after the app
        // follows the Location header.
        LocalHttpsServer.redirects["/audio/moved.wav"] = "https://www.youtube.com/audio/lesson.wav"
        replaceText("https://youtu.be/dQw4w9WgXcQ", "https://downloads.example/audio/moved.wav")
        buttonBeside("https://downloads.example/audio/moved.wav").performClick()
        waitFor("Redirected to YouTube; downloading YouTube media is not permitted.")

        replaceText("https://downloads.example/audio/moved.wav", "https://downloads.example/audio/lesson.wav")
        buttonBeside("https://downloads.example/audio/lesson.wav").performClick()
        waitFor("Authorized audio saved for offline loop playback.")
        val saved = activeFile
        assertEquals(wav.length(), saved.length())
        assertTrue(saved.name.endsWith("_lesson.wav"))
        node(saved.name).assertExists()
        node("Duration 00:12.0").assertExists()
    }

    @Test
    fun switchesBetweenMyAudioAndYoutube() {
        launch()
        click("YouTube")
        node("YouTube link").assertExists()
        assertFalse(shows("Select Audio File"))
        click("My Audio")
        node("Select Audio File").assertExists()
        assertFalse(shows("YouTube link"))
    }

    @Test
    fun aValidYoutubeLinkShowsItsEmbed_anInvalidOneShowsWhy() {
        launch()
        click("YouTube")
        node("YouTube link").performTextReplacement("https://example.com/watch?v=dQw4w9WgXcQ")
        click("Apply Link")
        waitFor("Only official YouTube links (youtube.com / youtu.be) are supported here.")

        node("YouTube link").performTextReplacement("https://youtu.be/dQw4w9WgXcQ?t=1m30s")
        click("Apply Link")
        waitFor("Open in YouTube")
        scenario!!.onActivity { activity ->
            val web = findView(activity.window.decorView, WebView::class.java)!!
            assertEquals(
                "https://www.youtube-nocookie.com/embed/dQw4w9WgXcQ?playsinline=1&rel=0&modestbranding=1&start=90",
                shadowOf(web).lastLoadedUrl
            )
        }
        click("Open in YouTube")
        scenario!!.onActivity {
            val opened = shadowOf(it).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, opened.action)
            assertEquals("https://www.youtube.com/watch?v=dQw4w9WgXcQ", opened.dataString)
        }
    }

    /**
     * A depth-first search that returns the first view of the type, or null if there is none.
     */
    private fun <T : View> findView(view: View, type: Class<T>): T? {
        if (type.isInstance(view)) return type.cast(view)
        if (view is ViewGroup) for (i in 0 until view.childCount) findView(view.getChildAt(i), type)?.let { return it }
        return null
    }

    @Test
    fun presetsSetTheLoopLengthFromItsStart_customOpensTheSheet() {
        launch()
        openWav()
        click("5s")
        assertLoopShown(0, 5_000)
        click("20s")
        assertLoopShown(0, 20_000)
        node("20s").assertIsSelected()
        click("Custom")
        waitFor("Custom Loop & Precision Controls")
    }

    @Test
    fun setStartAndEndAtThePlayhead_nudgeByATenth() {
        launch()
        openWav()
        compose.onNodeWithContentDescription("Waveform").touchAt(0.25f)
        val playhead = vm.uiState.value.currentPositionMs
        assertTrue(playhead in 6_000L..9_000L)
        click("Set End")
        assertEquals(0L to playhead, loop())
        compose.onNodeWithContentDescription("Waveform").touchAt(0.1f)
        val start = vm.uiState.value.currentPositionMs
        click("Set Start")
        assertEquals(start to playhead, loop())
        assertLoopShown(start, playhead)

        click("Custom")
        click("Start +0.1s")
        click("End -0.1s")
        assertEquals(start + 100 to playhead - 100, loop())
    }

    @Test
    fun dragsTheLoopEdges_aTapOutsideMovesTheLoop() {
        launch()
        openWav()
        val waveform = compose.onNodeWithContentDescription("Waveform")
        waveform.touchAt(0.01f, 0.2f)
        val (start, end) = loop()
        assertTrue(start in 5_000L..7_000L)
        assertEquals(10_000L, end)
        waveform.touchAt(0.34f, 0.6f)
        val movedEnd = loop().second
        assertTrue(movedEnd in 17_000L..19_000L)
        assertLoopShown(start, movedEnd)

        waveform.touchAt(0.9f)
        val (tapStart, tapEnd) = loop()
        assertTrue(tapStart in 26_000L..28_000L)
        assertEquals(30_000L, tapEnd)
        assertEquals(tapStart, vm.uiState.value.currentPositionMs)
    }

    @Test
    fun customSheetAppliesADurationAndExactBounds_withItsErrors() {
        launch()
        openWav()
        click("Custom")
        replaceText("10.0", "0.2")
        buttonBeside("0.2").performClick()
        waitFor("Enter a duration of 0.5 seconds or greater.")
        replaceText("0.2", "2.5")
        buttonBeside("2.5").performClick()
        AppHost.idleUntil { !shows("Custom Loop & Precision Controls") }
        assertLoopShown(0, 2_500)

        click("Custom")
        replaceText("Start (e.g. 00:43.5)", "abc")
        click("VALIDATE & APPLY PRECISION ENDPOINTS")
        waitFor("Enter valid timestamps such as 00:42.0 or 42.0.")
        replaceText("Start (e.g. 00:43.5)", "00:04.0")
        replaceText("End (e.g. 00:46.0)", "2")
        click("VALIDATE & APPLY PRECISION ENDPOINTS")
        waitFor("Ensure Start >= 0, End > Start, and End <= recording duration.")
        waitFor("End position must be greater than start position.")
        replaceText("End (e.g. 00:46.0)", "7.5")
        click("VALIDATE & APPLY PRECISION ENDPOINTS")
        AppHost.idleUntil { !shows("Custom Loop & Precision Controls") }
        assertLoopShown(4_000, 7_500)
    }

    @Test
    fun startPlaysTheClippedRangeRepeatingInTime_pausePauses_withTheMessagesForYoutubeAndNoMedia() {
        launch()
        compose.onNodeWithContentDescription("Start loop").performScrollTo().performClick()
        waitFor("Select a local MP3, M4A, AAC, WAV, or MP4 recording first.")
        click("YouTube")
        compose.onNodeWithContentDescription("Start loop").performScrollTo().performClick()
        waitFor("Background loop playback works with My Audio files. Select a local recording to loop.")
        click("My Audio")

        openWav(durationMs = 2_000)
        val player = service.exoPlayer()
        var repeats = 0
        player.addListener(object : Player.Listener {
            override fun onPositionDiscontinuity(old: Player.PositionInfo, new: Player.PositionInfo, reason: Int) {
                // Each wrap of the one-item repeat is reported as an automatic transition, which
                // is what is counted here.
                if (reason == Player.DISCONTINUITY_REASON_AUTO_TRANSITION) repeats++
            }
        })
        compose.onNodeWithContentDescription("Start loop").performScrollTo().performClick()
        AppHost.idleUntil { player.isPlaying }
        val clip = player.currentMediaItem!!.clippingConfiguration
        assertEquals(0L to 2_000L, clip.startPositionMs to clip.endPositionMs)
        assertEquals(Player.REPEAT_MODE_ONE, player.repeatMode)
        AppHost.idleFor(1_000)
        assertEquals(0, repeats)
        assertTrue(player.currentPosition in 500L..1_600L)
        AppHost.idleUntil(5_000) { repeats >= 1 }
        assertTrue(player.isPlaying)

        compose.onNodeWithContentDescription("Pause loop").performScrollTo().performClick()
        AppHost.idleUntil { !player.playWhenReady }
        compose.onNodeWithContentDescription("Start loop").assertExists()
    }

    @Test
    fun resetReturnsToTheLoopStartThenToATenSecondLoop() {
        launch()
        openWav()
        val waveform = compose.onNodeWithContentDescription("Waveform")
        waveform.touchAt(0.01f, 0.1f)
        val start = loop().first
        waveform.touchAt(0.25f)
        click("Reset")
        assertEquals(start, vm.uiState.value.currentPositionMs)
        assertEquals(start, loop().first)
        click("Reset")
        assertEquals(0L to 10_000L, loop())
        waitFor("Loop reset to 00:00.0 – 00:10.0.")
    }

    @Test
    fun repeatIsSentToTheServiceAndSaved() {
        launch()
        openWav()
        click("Repeat")
        node("Repeat").assertIsNotSelected()
        AppHost.idleUntil { service.exoPlayer().repeatMode == Player.REPEAT_MODE_OFF }
        restart()
        node("Repeat").assertIsNotSelected()
        click("Repeat")
        AppHost.idleUntil { service.exoPlayer().repeatMode == Player.REPEAT_MODE_ONE }
    }

    @Test
    fun savesTheLoopQuicklyAndByName() {
        launch()
        openWav()
        click("Save Loop")
        waitFor("Saved loop preset: recitation (00:00.0–00:10.0)")
        click("Saved Loops")
        replaceText("Loop name (e.g. Mujawwad, 1st Surah)", "Morning")
        buttonBeside("Morning").performClick()
        waitFor("SAVED LOOPS (2)")
        node("Morning").assertExists()
    }

    @Test
    fun savedLoopsSheetLoadsAndDeletesPresetsAndCopies_deletingTheActiveCopyStopsTheService() {
        launch()
        openWav()
        click("Copy")
        waitFor("Saved offline copy to app storage.")
        click("Save Loop")
        click("5s")
        val copy = activeFile
        val preset = "${copy.nameWithoutExtension} (00:00.0–00:10.0)"
        click("Saved Loops")
        waitFor("SAVED LOOPS (1)")
        click(preset)
        waitFor("Loaded preset: $preset")
        assertEquals(0L to 10_000L, loop())

        click("Saved Loops")
        // The delete button is the clickable child of the row node that holds the preset's text.
        compose.onNode(hasClickAction() and hasParent(hasText(preset))).performScrollTo().performClick()
        waitFor("SAVED LOOPS (0)")

        row(copy.name).performScrollTo().performClick()
        AppHost.idleUntil { !shows("SAVED LOOPS (0)") }
        compose.onNodeWithContentDescription("Start loop").performScrollTo().performClick()
        AppHost.idleUntil { service.exoPlayer().isPlaying }
        click("Saved Loops")
        compose.onNode(hasClickAction() and hasParent(hasText(copy.name))).performScrollTo().performClick()
        waitFor("Removed app-copied file: ${copy.name}")
        assertFalse(copy.exists())
        AppHost.idleUntil { service.exoPlayer().mediaItemCount == 0 }
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun aNewerReleaseShowsABannerThatOpensTheDownloadPage_andStaysDismissed() {
        LocalHttpsServer.bodies["/app/version.json"] =
            """{"versionName":"1.1.0","versionCode":2,"apkUrl":"https://downloads.example/app/ayat.apk"}""".toByteArray()
        launch()
        waitFor("Update available: 1.1.0")
        click("Download")
        scenario!!.onActivity { assertEquals(BuildConfig.DOWNLOAD_PAGE_URL, shadowOf(it).nextStartedActivity.dataString) }
        compose.onNodeWithContentDescription("Dismiss update").performClick()
        assertFalse(shows("Update available: 1.1.0"))
        restart()
        AppHost.idleFor(1_000)
        assertFalse(shows("Update available: 1.1.0"))
    }

    @Test
    fun playbackKeepsItsServiceAfterTheTaskIsSwipedOnlyWhilePlaying() {
        launch()
        openWav()
        compose.onNodeWithContentDescription("Start loop").performScrollTo().performClick()
        AppHost.idleUntil { service.exoPlayer().isPlaying }
        AppHost.idleUntil { shadowOf(service).lastForegroundNotification != null }
        service.onTaskRemoved(null)
        assertFalse(shadowOf(service).isStoppedBySelf)

        compose.onNodeWithContentDescription("Pause loop").performScrollTo().performClick()
        AppHost.idleUntil { !service.exoPlayer().playWhenReady }
        service.onTaskRemoved(null)
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertEquals(Player.STATE_IDLE, service.exoPlayer().playbackState)
    }

    @Test
    fun theSessionSurvivesARestart() {
        launch()
        openWav()
        click("5s")
        click("YouTube")
        node("YouTube link").performTextReplacement("youtu.be/dQw4w9WgXcQ")
        click("Apply Link")
        waitFor("Open in YouTube")
        restart()
        AppHost.idleUntil { vm.uiState.value.mediaTitle == "recitation.wav" }
        node("YouTube").assertIsSelected()
        node("YouTube link").assertExists()
        assertEquals("youtu.be/dQw4w9WgXcQ", vm.uiState.value.youtubeInputText)
        assertLoopShown(0, 5_000)
        node("5s").assertIsSelected()
    }
}
