/*
 * Specifies the YouTube link parser and the direct audio URL check. A valid link gives a video id,
 * rebuilt watch and embed URLs and a start time. Every refusal carries a fixed reason. The helpers
 * cast results to the expected variant, so getting the wrong one fails with a cast error.
 */
package `in`.torrelia.ayatrepeat.domain

import `in`.torrelia.ayatrepeat.domain.YoutubeUrlParser.DirectAudioUrlResult
import `in`.torrelia.ayatrepeat.domain.YoutubeUrlParser.YoutubeParseResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class YoutubeUrlParserTest {
    private val id = "dQw4w9WgXcQ"

    private fun link(input: String) = (YoutubeUrlParser.parseYoutubeUrl(input) as YoutubeParseResult.Valid).link

    private fun reason(input: String) = (YoutubeUrlParser.parseYoutubeUrl(input) as YoutubeParseResult.Invalid).reason

    @Test
    fun everyOfficialLinkFormGivesTheVideoAndRebuiltUrls() {
        // Every form gives the same id: with or without a scheme, on www, m, music or nocookie
        // hosts, and on watch, short, shorts, embed or live paths. When v repeats, the first value
        // wins.
        listOf(
            "https://www.youtube.com/watch?feature=share&v=$id&v=other",
            "youtu.be/$id",
            "m.youtube.com/shorts/$id",
            "https://www.youtube-nocookie.com/embed/$id",
            "https://youtube.com/live/$id",
            "https://music.youtube.com/anything?v=$id",
        ).forEach { assertEquals(it, id, link(it).videoId) }
        // Query parameters such as si are left out of the rebuilt URLs.
        val parsed = link("https://youtu.be/$id?si=tracking")
        assertEquals("https://www.youtube.com/watch?v=$id", parsed.canonicalWatchUrl)
        assertEquals("https://www.youtube-nocookie.com/embed/$id?playsinline=1&rel=0&modestbranding=1", parsed.embedUrl)
    }

    @Test
    fun startTimesReadSecondsAndUnitsAndTWinsOverStart() {
        // t takes h, m and s units or bare seconds, and a trailing bare number such as the 30 in
        // 1m30 counts as seconds. Negative or unreadable values give 0, and t overrides start when
        // both are present.
        assertEquals(3_723, link("https://youtu.be/$id?t=1h2m3s").startSeconds)
        assertEquals(90, link("https://youtu.be/$id?t=1m30").startSeconds)
        assertEquals(90, link("https://www.youtube.com/watch?v=$id&start=90").startSeconds)
        assertEquals(5, link("https://www.youtube.com/watch?v=$id&start=90&t=5").startSeconds)
        assertEquals(0, link("https://youtu.be/$id?t=-4").startSeconds)
        assertEquals(0, link("https://youtu.be/$id?t=soon").startSeconds)
        assertTrue(link("https://youtu.be/$id?t=45s").embedUrl.endsWith("&start=45"))
    }

    @Test
    fun otherInputIsRefusedWithItsReason() {
        assertEquals("Paste a youtube.com/watch, youtu.be, or youtube.com/shorts link.", reason("  "))
        assertEquals("Enter a valid YouTube link (youtube.com/watch, youtu.be, or youtube.com/shorts).", reason("vimeo.com/1"))
        // A host that merely begins with youtube.com is refused as unofficial.
        assertEquals("Only official YouTube links (youtube.com / youtu.be) are supported here.", reason("https://youtube.com.evil.example/watch?v=$id"))
        assertEquals("Could not find a valid 11-character YouTube video ID in this link.", reason("https://youtu.be/short"))
        // An id of the right length on an unsupported path is refused like a short id.
        assertEquals("Could not find a valid 11-character YouTube video ID in this link.", reason("https://www.youtube.com/channel/$id"))
        assertEquals("Malformed URL. Check the YouTube link and try again.", reason("https://youtu.be/a b"))
    }

    @Test
    fun youtubeHostsIncludeSubdomainsAndVideoServers() {
        // Subdomains of youtube.com and googlevideo.com count, but a host that only ends in the
        // same letters does not.
        assertTrue(YoutubeUrlParser.isYoutubeUrl("studio.youtube.com/x"))
        assertTrue(YoutubeUrlParser.isYoutubeUrl("https://r1.googlevideo.com/videoplayback"))
        assertFalse(YoutubeUrlParser.isYoutubeUrl("https://notyoutube.com/x.mp3"))
        assertFalse(YoutubeUrlParser.isYoutubeUrl(""))
    }

    @Test
    fun directUrlsMustBeHttpsMediaFilesAwayFromYoutube() {
        // The surrounding spaces are trimmed and the URL is otherwise kept as given. The suggested
        // name decodes %20 and turns the space into an underscore, keeping the extension's case.
        val valid = YoutubeUrlParser.validateAuthorizedDirectAudioUrl(" https://cdn.example/a/Track%201.MP3 ") as DirectAudioUrlResult.Valid
        assertEquals("https://cdn.example/a/Track%201.MP3", valid.httpsUrl)
        assertEquals("Track_1.MP3", valid.suggestedFileName)
        fun reason(url: String) = (YoutubeUrlParser.validateAuthorizedDirectAudioUrl(url) as DirectAudioUrlResult.Invalid).reason
        assertEquals("Enter a direct HTTPS audio file URL (.mp3, .m4a, .aac, .wav).", reason(""))
        // The YouTube check comes before the HTTPS check, so an http YouTube URL gets the YouTube
        // reason.
        assertTrue(reason("http://www.youtube.com/watch.mp3").startsWith("YouTube links cannot be downloaded."))
        assertEquals("Only HTTPS direct audio URLs are permitted.", reason("http://cdn.example/a.mp3"))
        assertEquals("Missing server hostname in URL.", reason("https:///a.mp3"))
        assertEquals("URL must point directly to a supported media file (.mp3, .m4a, .aac, .wav, .mp4).", reason("https://cdn.example/page.html"))
        // A path with no extension is refused with the same reason as an unsupported one.
        assertEquals("URL must point directly to a supported media file (.mp3, .m4a, .aac, .wav, .mp4).", reason("https://cdn.example/audio"))
        assertEquals("Invalid URL syntax.", reason("https://cdn.example/a b.mp3"))
    }
}
