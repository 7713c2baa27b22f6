/*
 * Holds a loop's start and end in milliseconds, and its duration is never negative, so reversed
 * bounds give zero.
 */
package `in`.torrelia.ayatrepeat.domain

data class LoopBounds(
    val startMs: Long,
    val endMs: Long
) {
    val durationMs: Long
        get() = (endMs - startMs).coerceAtLeast(0L)
}
