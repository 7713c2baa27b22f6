package `in`.torrelia.ayatrepeat

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/**
 * The app's start on this machine (the README's start command): Robolectric hosts MainActivity,
 * the real PlaybackService is registered for binding, and the main screen's text is printed.
 */
@RunWith(AndroidJUnit4::class)
class StartApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        AppHost.registerPlaybackService()
        ActivityScenario.launch(MainActivity::class.java).use {
            AppHost.idleFor(1_000)
            println(compose.onRoot().printToString())
        }
    }
}
