/*
 * Fixes LoopValidator's millisecond arithmetic. It covers which message each broken rule gives,
 * how bad stored bounds are repaired, how duration presets, nudges and playhead edges are clamped,
 * and how timestamps are formatted and parsed. With a duration of 0, the cases below are not
 * clamped to a media end.
 */
package `in`.torrelia.ayatrepeat.domain

import `in`.torrelia.ayatrepeat.domain.LoopValidator.ValidationResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class LoopValidatorTest {
    private fun invalid(start: Long, end: Long, duration: Long) =
        (LoopValidator.validate(start, end, duration) as ValidationResult.Invalid).message

    /**
     * Some cases break several rules, for example 2,000 to 2,000 is also shorter than 0.5 s, so
     * the order of the checks decides the message.
     */
    @Test
    fun validateReportsTheFirstBrokenRule() {
        assertEquals("Load a valid recording before setting loop points.", invalid(0, 1_000, 0))
        assertEquals("Start position must be 00:00.0 or later.", invalid(-1, 1_000, 5_000))
        assertEquals("End position must be greater than start position.", invalid(2_000, 2_000, 5_000))
        assertEquals("End position cannot exceed total recording duration.", invalid(0, 5_001, 5_000))
        assertEquals("Loop segment must be at least 0.5s.", invalid(1_000, 1_499, 5_000))
        assertEquals(ValidationResult.Valid(LoopBounds(1_000, 1_500)), LoopValidator.validate(1_000, 1_500, 5_000))
        // A recording shorter than the minimum only needs 1 ms.
        assertEquals(ValidationResult.Valid(LoopBounds(100, 101)), LoopValidator.validate(100, 101, 400))
    }

    @Test
    fun sanitizeOrDefaultKeepsAPlayableLoopInsideTheMedia() {
        assertEquals(LoopBounds(0, 10_000), LoopValidator.sanitizeOrDefault(3_000, 1_000, 0))
        // On a 60,000 ms file the end of 70,000 is cut to 60,000, and the start is pulled back
        // from 59,900 to 59,500 to keep the 500 ms minimum.
        assertEquals(LoopBounds(59_500, 60_000), LoopValidator.sanitizeOrDefault(59_900, 70_000, 60_000))
        // An end before the start becomes start plus 10,000, while 0 to 0 below falls back to the
        // whole 3,000 ms file.
        assertEquals(LoopBounds(5_000, 15_000), LoopValidator.sanitizeOrDefault(5_000, 4_000, 60_000))
        assertEquals(LoopBounds(0, 3_000), LoopValidator.sanitizeOrDefault(0, 0, 3_000))
        assertEquals(LoopBounds(2_000, 8_000), LoopValidator.sanitizeOrDefault(2_000, 8_000, 60_000))
    }

    @Test
    fun applyDurationFromStartFloorsAtHalfASecondAndClampsToTheMedia() {
        assertEquals(LoopBounds(1_000, 1_500), LoopValidator.applyDurationFromStart(1_000, 100, 60_000))
        // A 10,000 ms span from 55,000 would pass 60,000, so only the end is clamped. With
        // duration 0 below, the negative start is just raised to 0.
        assertEquals(LoopBounds(55_000, 60_000), LoopValidator.applyDurationFromStart(55_000, 10_000, 60_000))
        assertEquals(LoopBounds(0, 90_000), LoopValidator.applyDurationFromStart(-5, 90_000, 0))
    }

    @Test
    fun nudgesStayInsideTheMediaAndKeepTheMinimumGap() {
        val loop = LoopBounds(1_000, 3_000)
        assertEquals(LoopBounds(1_100, 3_000), LoopValidator.nudgeStart(loop, 100, 10_000))
        assertEquals(LoopBounds(0, 3_000), LoopValidator.nudgeStart(loop, -5_000, 10_000))
        // A start pushed past the end stops 500 ms before it, and an end pulled too far stops 500
        // ms after the start.
        assertEquals(LoopBounds(2_500, 3_000), LoopValidator.nudgeStart(loop, 5_000, 10_000))
        assertEquals(LoopBounds(1_000, 2_900), LoopValidator.nudgeEnd(loop, -100, 10_000))
        assertEquals(LoopBounds(1_000, 1_500), LoopValidator.nudgeEnd(loop, -5_000, 10_000))
        assertEquals(LoopBounds(1_000, 10_000), LoopValidator.nudgeEnd(loop, 50_000, 10_000))
        // Even with duration 0 the end is capped, here at 3,603,000 instead of 9,003,000.
        assertEquals(LoopBounds(1_000, 3_603_000), LoopValidator.nudgeEnd(loop, 9_000_000, 0))
    }

    @Test
    fun settingAnEdgeAtThePlayheadKeepsOrResetsTheOtherEdge() {
        assertEquals(LoopBounds(2_000, 8_000), LoopValidator.setStartAt(2_000, 8_000, 60_000))
        // A start at or after the old end resets the end to start plus 10,000. At the media end,
        // the start is pulled back to keep 500 ms.
        assertEquals(LoopBounds(9_000, 19_000), LoopValidator.setStartAt(9_000, 8_000, 60_000))
        assertEquals(LoopBounds(59_500, 60_000), LoopValidator.setStartAt(60_000, 8_000, 60_000))
        assertEquals(LoopBounds(3_000, 3_500), LoopValidator.setStartAt(3_000, 1_000, 0))
        assertEquals(LoopBounds(2_000, 8_000), LoopValidator.setEndAt(8_000, 2_000, 60_000))
        assertEquals(LoopBounds(0, 4_000), LoopValidator.setEndAt(4_000, 3_800, 60_000))
        assertEquals(LoopBounds(20_000, 30_000), LoopValidator.setEndAt(30_000, 29_800, 60_000))
        assertEquals(LoopBounds(0, 500), LoopValidator.setEndAt(100, 300, 0))
    }

    @Test
    fun timestampsFormatTruncatedAndParseInEveryForm() {
        // Tenths are truncated, not rounded: 61,250 ms gives 01:01.2, and an hours field appears
        // only from one hour up.
        assertEquals("01:01.2", LoopValidator.formatTimestampTenths(61_250))
        assertEquals("1:02:05.0", LoopValidator.formatTimestampTenths(3_725_000))
        assertEquals("00:00.0", LoopValidator.formatTimestampTenths(-5))
        assertEquals("0.5s", LoopValidator.formatSecondsShort(500))
        assertEquals(42_500L, LoopValidator.parseFlexibleTimestampMs(" 42.5 "))
        assertEquals(90_500L, LoopValidator.parseFlexibleTimestampMs("1:30.5"))
        assertEquals(3_723_000L, LoopValidator.parseFlexibleTimestampMs("1:02:03"))
        // Negatives, 60 in a minutes or seconds place, four parts, and words such as NaN and
        // Infinity are all rejected.
        listOf("", "-1", "abc", "NaN", "1:60", "1:60:00", "-1:00", "1:2:3:4", "Infinity").forEach {
            assertNull(it, LoopValidator.parseFlexibleTimestampMs(it))
        }
    }
}
