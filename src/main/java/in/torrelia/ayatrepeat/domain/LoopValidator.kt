/*
 * Checks and repairs loop start and end points, in milliseconds, against a recording's length, and
 * converts between milliseconds and timestamp text. validate only reports whether the points are
 * acceptable. sanitizeOrDefault, applyDurationFromStart, the nudge methods and setStartAt/setEndAt
 * instead clamp their inputs into a LoopBounds. Each of them takes the required start-to-end gap
 * from minGapForMedia or MIN_LOOP_DURATION_MS, and a media duration of zero or less is handled as
 * an unknown length. parseFlexibleTimestampMs reads typed times, and the format methods render
 * milliseconds for display and messages.
 */
package `in`.torrelia.ayatrepeat.domain

import java.util.Locale
import kotlin.math.roundToLong

object LoopValidator {
    const val MIN_LOOP_DURATION_MS = 500L
    const val DEFAULT_LOOP_DURATION_MS = 10_000L

    sealed interface ValidationResult {
        data class Valid(val bounds: LoopBounds) : ValidationResult
        data class Invalid(val message: String) : ValidationResult
    }

    /**
     * Checks run in order and the first failure wins. For example, start 1000 and end 1300 on a
     * 60000 ms recording passes the earlier checks but fails the 500 ms gap check, so the message
     * reads "at least 0.5s".
     */
    fun validate(startMs: Long, endMs: Long, mediaDurationMs: Long): ValidationResult {
        if (mediaDurationMs <= 0L) return ValidationResult.Invalid("Load a valid recording before setting loop points.")
        if (startMs < 0L) return ValidationResult.Invalid("Start position must be 00:00.0 or later.")
        if (endMs <= startMs) return ValidationResult.Invalid("End position must be greater than start position.")
        if (endMs > mediaDurationMs) return ValidationResult.Invalid("End position cannot exceed total recording duration.")

        val minDuration = minGapForMedia(mediaDurationMs)
        if (endMs - startMs < minDuration) {
            return ValidationResult.Invalid(
                "Loop segment must be at least ${formatSecondsShort(minDuration)}.",
            )
        }

        return ValidationResult.Valid(LoopBounds(startMs = startMs, endMs = endMs))
    }

    /**
     * Start is clamped so minGap still fits before the media end, and an end at or before start
     * becomes start plus 10 s. End is then clamped into [start+minGap, duration]. For example,
     * start 59800, end 0 and duration 60000 give start 59500 and end 69500, which is clamped to
     * 60000.
     */
    fun sanitizeOrDefault(startMs: Long, endMs: Long, mediaDurationMs: Long): LoopBounds {
        if (mediaDurationMs <= 0L) {
            return LoopBounds(0L, DEFAULT_LOOP_DURATION_MS)
        }
        val minGap = minGapForMedia(mediaDurationMs)

        val start = startMs.coerceIn(0L, (mediaDurationMs - minGap).coerceAtLeast(0L))
        var end = if (endMs <= start) {
            start + DEFAULT_LOOP_DURATION_MS
        } else {
            endMs
        }
        // The lower bound is capped at the duration so coerceIn never gets a minimum above its
        // maximum, which would throw IllegalArgumentException.
        end = end.coerceIn((start + minGap).coerceAtMost(mediaDurationMs), mediaDurationMs)
        return LoopBounds(start, end)
    }

    fun applyDurationFromStart(startMs: Long, desiredDurationMs: Long, mediaDurationMs: Long): LoopBounds {
        // The 500 ms floor applies even to shorter recordings, where the clamp below then limits
        // end to the duration.
        val duration = desiredDurationMs.coerceAtLeast(MIN_LOOP_DURATION_MS)
        if (mediaDurationMs <= 0L) {
            val safeStart = startMs.coerceAtLeast(0L)
            return LoopBounds(startMs = safeStart, endMs = safeStart + duration)
        }
        val minGap = minGapForMedia(mediaDurationMs)
        val safeStart = startMs.coerceIn(0L, (mediaDurationMs - minGap).coerceAtLeast(0L))
        val end = (safeStart + duration).coerceIn((safeStart + minGap).coerceAtMost(mediaDurationMs), mediaDurationMs)
        return LoopBounds(startMs = safeStart, endMs = end)
    }

    fun nudgeStart(current: LoopBounds, deltaMs: Long, mediaDurationMs: Long): LoopBounds {
        // Long.MAX_VALUE keeps minGap at 500 and leaves end effectively unclamped. Start stays at
        // least minGap below end, and if end is under minGap, start goes to 0.
        val effectiveMediaDurationMs = if (mediaDurationMs > 0L) mediaDurationMs else Long.MAX_VALUE
        val minGap = minGapForMedia(effectiveMediaDurationMs)
        val maxStart = (current.endMs - minGap).coerceAtLeast(0L)
        val newStart = (current.startMs + deltaMs).coerceIn(0L, maxStart)
        return LoopBounds(startMs = newStart, endMs = current.endMs.coerceAtMost(effectiveMediaDurationMs))
    }

    fun nudgeEnd(current: LoopBounds, deltaMs: Long, mediaDurationMs: Long): LoopBounds {
        // With an unknown length, end can grow at most one hour past its current value per call.
        // For example, end 10000 with delta +4000000 is capped at 3610000.
        val effectiveMediaDurationMs = if (mediaDurationMs > 0L) mediaDurationMs else (current.endMs + 3_600_000L)
        val minGap = minGapForMedia(effectiveMediaDurationMs)
        val minEnd = (current.startMs + minGap).coerceAtMost(effectiveMediaDurationMs)
        val newEnd = (current.endMs + deltaMs).coerceIn(minEnd, effectiveMediaDurationMs)
        return LoopBounds(startMs = current.startMs, endMs = newEnd)
    }

    fun setStartAt(positionMs: Long, currentEndMs: Long, mediaDurationMs: Long): LoopBounds {
        if (mediaDurationMs <= 0L) {
            val start = positionMs.coerceAtLeast(0L)
            val end = currentEndMs.coerceAtLeast(start + MIN_LOOP_DURATION_MS)
            return LoopBounds(start, end)
        }
        val minGap = minGapForMedia(mediaDurationMs)
        val start = positionMs.coerceIn(0L, (mediaDurationMs - minGap).coerceAtLeast(0L))
        val minEnd = start + minGap
        // The old end is kept only if it lies at least minGap after the new start and within the
        // media. For example, position 55000, current end 50000 and duration 60000 give start
        // 55000 and end 65000, clamped to 60000.
        val safeEnd = if (currentEndMs < minEnd || currentEndMs > mediaDurationMs) {
            (start + DEFAULT_LOOP_DURATION_MS).coerceIn(minEnd.coerceAtMost(mediaDurationMs), mediaDurationMs)
        } else {
            currentEndMs
        }
        return LoopBounds(start, safeEnd)
    }

    fun setEndAt(positionMs: Long, currentStartMs: Long, mediaDurationMs: Long): LoopBounds {
        if (mediaDurationMs <= 0L) {
            val end = positionMs.coerceAtLeast(MIN_LOOP_DURATION_MS)
            val start = currentStartMs.coerceIn(0L, (end - MIN_LOOP_DURATION_MS).coerceAtLeast(0L))
            return LoopBounds(start, end)
        }
        val minGap = minGapForMedia(mediaDurationMs)
        // End stays at least minGap from zero so a start of 0 always fits before it.
        val end = positionMs.coerceIn(minGap.coerceAtMost(mediaDurationMs), mediaDurationMs)
        val maxStart = end - minGap
        // For example, position 3000 with current start 4000 gives maxStart 2500, so start becomes
        // 3000-10000, which is clamped to 0.
        val safeStart = if (currentStartMs > maxStart || currentStartMs < 0L) {
            (end - DEFAULT_LOOP_DURATION_MS).coerceIn(0L, maxStart.coerceAtLeast(0L))
        } else {
            currentStartMs
        }
        return LoopBounds(safeStart, end)
    }

    /**
     * Tenths are truncated, minutes wrap at 60, and hours appear only when nonzero. For example,
     * 3723456 ms becomes "1:02:03.4".
     */
    fun formatTimestampTenths(ms: Long): String {
        val safe = ms.coerceAtLeast(0L)
        val tenths = (safe / 100L) % 10L
        val seconds = (safe / 1000L) % 60L
        val minutes = (safe / 60_000L) % 60L
        val hours = safe / 3_600_000L

        return if (hours > 0L) {
            String.format(Locale.US, "%d:%02d:%02d.%d", hours, minutes, seconds, tenths)
        } else {
            String.format(Locale.US, "%02d:%02d.%d", minutes, seconds, tenths)
        }
    }

    /**
     * Locale.US keeps the dot as decimal separator, so 500 becomes "0.5s".
     */
    fun formatSecondsShort(ms: Long): String {
        val seconds = ms.coerceAtLeast(0L) / 1_000.0
        return String.format(Locale.US, "%.1fs", seconds)
    }

    /**
     * Accepts plain seconds, m:ss or h:mm:ss, each with optional fractional seconds. Returns null
     * for blank text, more than three parts, unparsable numbers, negatives, or a seconds field of
     * 60 or more in the colon forms. For example, "1:05.25" gives 65250, and "90" gives 90000.
     */
    fun parseFlexibleTimestampMs(raw: String): Long? {
        val text = raw.trim()
        if (text.isEmpty()) return null

        val parts = text.split(":")
        if (parts.size > 3) return null

        return try {
            when (parts.size) {
                1 -> {
                    val seconds = parts[0].toDouble()
                    if (seconds < 0.0 || seconds.isNaN() || seconds.isInfinite()) return null
                    (seconds * 1_000.0).roundToLong()
                }

                2 -> {
                    val minutes = parts[0].toLong()
                    val seconds = parts[1].toDouble()
                    if (minutes < 0L || seconds < 0.0 || seconds >= 60.0 || seconds.isNaN()) return null
                    (minutes * 60_000L) + (seconds * 1_000.0).roundToLong()
                }

                3 -> {
                    val hours = parts[0].toLong()
                    val minutes = parts[1].toLong()
                    val seconds = parts[2].toDouble()
                    if (hours < 0L || minutes !in 0..59 || seconds < 0.0 || seconds >= 60.0 || seconds.isNaN()) return null
                    (hours * 3_600_000L) + (minutes * 60_000L) + (seconds * 1_000.0).roundToLong()
                }

                else -> null
            }
        } catch (_: NumberFormatException) {
            null
        }
    }

    // Recordings shorter than the minimum loop length only require a 1 ms gap.
    private fun minGapForMedia(mediaDurationMs: Long): Long {
        // An unknown length uses the normal 500 ms gap.
        if (mediaDurationMs <= 0L) return MIN_LOOP_DURATION_MS
        if (mediaDurationMs < MIN_LOOP_DURATION_MS) return 1L
        return MIN_LOOP_DURATION_MS
    }
}
