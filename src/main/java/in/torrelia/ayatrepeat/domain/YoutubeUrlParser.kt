/*
 * Turns pasted text into either a checked YouTube link or a checked direct HTTPS media URL, and
 * returns sealed Valid/Invalid results whose reasons are messages meant for the user.
 * parseYoutubeUrl adds a scheme when needed and checks the host against YOUTUBE_HOSTS. It then
 * takes the video ID from the path or query and builds canonical watch and no-cookie embed URLs.
 * validateAuthorizedDirectAudioUrl first turns away anything isYoutubeUrl recognises, then
 * requires HTTPS, a host and a known file extension. parseQuery and parseStartSeconds are shared
 * helpers with no state.
 */
package `in`.torrelia.ayatrepeat.domain

import java.net.URI
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.util.Locale

/**
 * Parser for official YouTube links and direct HTTPS media URLs.
 */
object YoutubeUrlParser {

    sealed interface YoutubeParseResult {
        data class Valid(val link: ParsedYoutubeLink) : YoutubeParseResult
        data class Invalid(val reason: String) : YoutubeParseResult
    }

    /**
     * startSeconds is zero when the link carries no usable time, and only a positive value is
     * added to embedUrl.
     */
    data class ParsedYoutubeLink(
        val videoId: String,
        val canonicalWatchUrl: String,
        val embedUrl: String,
        val startSeconds: Int = 0,
    )

    sealed interface DirectAudioUrlResult {
        data class Valid(val httpsUrl: String, val suggestedFileName: String) : DirectAudioUrlResult
        data class Invalid(val reason: String) : DirectAudioUrlResult
    }

    /**
     * Exactly eleven characters drawn from letters, digits, underscore and hyphen.
     */
    private val VIDEO_ID_REGEX = Regex("^[A-Za-z0-9_-]{11}$")

    private val YOUTUBE_HOSTS = setOf(
        "youtube.com",
        "www.youtube.com",
        "m.youtube.com",
        "music.youtube.com",
        "youtu.be",
        "www.youtu.be",
        "youtube-nocookie.com",
        "www.youtube-nocookie.com",
    )

    fun parseYoutubeUrl(rawInput: String): YoutubeParseResult {
        val trimmed = rawInput.trim()
        if (trimmed.isEmpty()) {
            return YoutubeParseResult.Invalid(
                "Paste a youtube.com/watch, youtu.be, or youtube.com/shorts link."
            )
        }

        // Only these bare host prefixes get a scheme added, so other schemeless text is rejected
        // before any URI parsing.
        val withScheme = when {
            trimmed.startsWith("http://", ignoreCase = true) ||
                trimmed.startsWith("https://", ignoreCase = true) -> trimmed
            trimmed.startsWith("youtube.com/", ignoreCase = true) ||
                trimmed.startsWith("www.youtube.com/", ignoreCase = true) ||
                trimmed.startsWith("m.youtube.com/", ignoreCase = true) ||
                trimmed.startsWith("youtu.be/", ignoreCase = true) -> "https://$trimmed"
            else -> return YoutubeParseResult.Invalid(
                "Enter a valid YouTube link (youtube.com/watch, youtu.be, or youtube.com/shorts)."
            )
        }

        val uri = try {
            URI(withScheme)
        } catch (_: Exception) {
            return YoutubeParseResult.Invalid("Malformed URL. Check the YouTube link and try again.")
        }

        val host = uri.host
            ?: return YoutubeParseResult.Invalid("Missing host in YouTube link.")
        val normalizedHost = host.lowercase(Locale.US)
        if (normalizedHost !in YOUTUBE_HOSTS) {
            return YoutubeParseResult.Invalid(
                "Only official YouTube links (youtube.com / youtu.be) are supported here."
            )
        }

        val path = uri.path ?: ""
        // Dropping blank parts makes "/shorts//id/" and "/shorts/id" split the same way.
        val pathParts = path.split("/").filter { it.isNotBlank() }
        val query = parseQuery(uri.rawQuery)

        // The branches are checked in order: short-link hosts use the first segment, while the
        // watch, shorts, embed and live paths use their own positions. Any other path falls back
        // to a "v" query parameter.
        val videoId: String? = when {
            normalizedHost == "youtu.be" || normalizedHost == "www.youtu.be" ->
                pathParts.firstOrNull()
            pathParts.firstOrNull().equals("watch", ignoreCase = true) ->
                query["v"]
            pathParts.firstOrNull().equals("shorts", ignoreCase = true) ->
                pathParts.getOrNull(1)
            pathParts.firstOrNull().equals("embed", ignoreCase = true) ->
                pathParts.getOrNull(1)
            pathParts.firstOrNull().equals("live", ignoreCase = true) ->
                pathParts.getOrNull(1)
            query.containsKey("v") -> query["v"]
            else -> null
        }

        if (videoId.isNullOrBlank() || !VIDEO_ID_REGEX.matches(videoId)) {
            return YoutubeParseResult.Invalid(
                "Could not find a valid 11-character YouTube video ID in this link."
            )
        }

        // "t" wins over "start" when both are present, and an unreadable value gives 0.
        val startSeconds = parseStartSeconds(query["t"] ?: query["start"])
        // Links accepted over http still produce https output, and only the ID is carried over, so
        // other parameters are dropped.
        val canonicalWatch = "https://www.youtube.com/watch?v=$videoId"
        val embedBase = "https://www.youtube-nocookie.com/embed/$videoId"
        val startParam = if (startSeconds > 0) "&start=$startSeconds" else ""
        val embedUrl = "$embedBase?playsinline=1&rel=0&modestbranding=1$startParam"

        return YoutubeParseResult.Valid(
            ParsedYoutubeLink(
                videoId = videoId,
                canonicalWatchUrl = canonicalWatch,
                embedUrl = embedUrl,
                startSeconds = startSeconds,
            )
        )
    }

    /** True when [rawUrl] should be handled in YouTube mode, not direct authorized download. */
    fun isYoutubeUrl(rawUrl: String): Boolean {
        val trimmed = rawUrl.trim()
        if (trimmed.isEmpty()) return false
        // Adds a scheme only when none is present, so "youtu.be/x" is still recognised.
        val withScheme = if (trimmed.contains("://")) trimmed else "https://$trimmed"
        val host = try {
            URI(withScheme).host?.lowercase(Locale.US)
        } catch (_: Exception) {
            null
        } ?: return false
        // googlevideo.com hosts also count as YouTube, so those media URLs are kept out of direct
        // download.
        return host in YOUTUBE_HOSTS || host.endsWith(".youtube.com") ||
            host.endsWith(".googlevideo.com")
    }

    /**
     * Validates direct HTTPS media URLs for download/import.
     * YouTube URLs are rejected.
     */
    fun validateAuthorizedDirectAudioUrl(rawInput: String): DirectAudioUrlResult {
        val trimmed = rawInput.trim()
        if (trimmed.isEmpty()) {
            return DirectAudioUrlResult.Invalid("Enter a direct HTTPS audio file URL (.mp3, .m4a, .aac, .wav).")
        }
        // The YouTube check runs before the scheme check, so a YouTube link gets the more specific
        // message.
        if (isYoutubeUrl(trimmed)) {
            return DirectAudioUrlResult.Invalid(
                "YouTube links cannot be downloaded. Use YouTube mode for online viewing or import authorized audio files."
            )
        }
        val uri = try {
            URI(trimmed)
        } catch (_: Exception) {
            return DirectAudioUrlResult.Invalid("Invalid URL syntax.")
        }
        // A relative input has a null scheme, which fails this comparison and is rejected.
        if (!"https".equals(uri.scheme, ignoreCase = true)) {
            return DirectAudioUrlResult.Invalid("Only HTTPS direct audio URLs are permitted.")
        }
        val host = uri.host?.lowercase(Locale.US)
        if (host.isNullOrBlank()) {
            return DirectAudioUrlResult.Invalid("Missing server hostname in URL.")
        }
        val path = uri.path ?: ""
        val segment = path.substringAfterLast('/').trim()
        val ext = segment.substringAfterLast('.', "").lowercase(Locale.US)
        if (ext !in DIRECT_MEDIA_EXTENSIONS) {
            return DirectAudioUrlResult.Invalid(
                "URL must point directly to a supported media file (.mp3, .m4a, .aac, .wav, .mp4)."
            )
        }
        val suggestedFileName = segment.replace(Regex("[^A-Za-z0-9._-]"), "_")
            .ifBlank { "authorized_audio.$ext" }
        return DirectAudioUrlResult.Valid(
            httpsUrl = uri.toString(),
            suggestedFileName = suggestedFileName,
        )
    }

    private val DIRECT_MEDIA_EXTENSIONS = setOf("mp3", "m4a", "aac", "wav", "mp4")

    /**
     * Keys and values are URL-decoded, and a pair without "=" maps to an empty value.
     */
    private fun parseQuery(rawQuery: String?): Map<String, String> {
        if (rawQuery.isNullOrBlank()) return emptyMap()
        val map = linkedMapOf<String, String>()
        rawQuery.split("&").forEach { pair ->
            if (pair.isBlank()) return@forEach
            val idx = pair.indexOf('=')
            val key = if (idx >= 0) pair.substring(0, idx) else pair
            val value = if (idx >= 0) pair.substring(idx + 1) else ""
            // putIfAbsent keeps the first occurrence, so "v=a&v=b" yields "a".
            map.putIfAbsent(
                URLDecoder.decode(key, StandardCharsets.UTF_8.name()),
                URLDecoder.decode(value, StandardCharsets.UTF_8.name()),
            )
        }
        return map
    }

    private fun parseStartSeconds(raw: String?): Int {
        if (raw.isNullOrBlank()) return 0
        val normalized = raw.trim().lowercase(Locale.US)
        // A plain integer such as "90" is taken as seconds, and negative values become 0.
        normalized.toIntOrNull()?.let { return it.coerceAtLeast(0) }
        // Each unit is optional and must appear in h, m, s order, with the trailing "s" optional.
        // "1h2m3s" gives 3600 + 120 + 3 = 3723, while text that does not match gives 0.
        val match = Regex("^(?:(\\d+)h)?(?:(\\d+)m)?(?:(\\d+)s?)?$").matchEntire(normalized)
            ?: return 0
        val h = match.groupValues[1].toIntOrNull() ?: 0
        val m = match.groupValues[2].toIntOrNull() ?: 0
        val s = match.groupValues[3].toIntOrNull() ?: 0
        return (h * 3600 + m * 60 + s).coerceAtLeast(0)
    }
}
