/*
 * Defines a set of 24-unit vector icons as lazily built Compose ImageVector values, all drawn in
 * white. Most of them go through the shared outlineIcon helper, which wraps a path-building lambda
 * into a stroked path with rounded ends. PlayFilled and PauseFilled instead build filled paths
 * directly. Each property builds its vector on first read and then returns that same instance.
 */
package `in`.torrelia.ayatrepeat.ui.components

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.unit.dp

/**
 * Every icon is declared with the by lazy delegate, so its path is built once, on first access,
 * and not when the object is loaded.
 */
object AyatIcons {
    // 24x24 white stroked outline with rounded caps and joins
    private fun outlineIcon(name: String, builder: PathBuilder.() -> Unit): ImageVector {
        // The viewport matches the default size, so one path unit equals one dp at 24 dp. At
        // larger sizes the vector scales evenly.
        return ImageVector.Builder(name = name, defaultWidth = 24.dp, defaultHeight = 24.dp, viewportWidth = 24f, viewportHeight = 24f).apply {
            // Only a stroke is given and no fill, so closed shapes come out as outlines. The 1.85
            // width is in viewport units and scales with the icon.
            addPath(pathData = PathBuilder().apply(builder).nodes, stroke = SolidColor(Color.White), strokeLineWidth = 1.85f, strokeLineCap = StrokeCap.Round, strokeLineJoin = StrokeJoin.Round)
        }.build()
    }
    val Headphones: ImageVector by lazy { outlineIcon("Headphones") {
        // The headband arc joins (3,12) to (21,12), which are 18 apart. With radius 9 these points
        // form a diameter, so the arc is a semicircle over the top centred at (12,12).
        moveTo(3f, 18f); verticalLineTo(12f); arcTo(9f, 9f, 0f, false, true, 21f, 12f); verticalLineTo(18f)
        moveTo(21f, 19f); arcTo(2f, 2f, 0f, false, true, 19f, 21f); horizontalLineTo(18f); arcTo(2f, 2f, 0f, false, true, 16f, 19f); verticalLineTo(16f); arcTo(2f, 2f, 0f, false, true, 18f, 14f); horizontalLineTo(21f); close()
        // The left ear cup mirrors the right cup across x=12. Because the direction is mirrored,
        // every arc here uses the opposite sweep flag.
        moveTo(3f, 19f); arcTo(2f, 2f, 0f, false, false, 5f, 21f); horizontalLineTo(6f); arcTo(2f, 2f, 0f, false, false, 8f, 19f); verticalLineTo(16f); arcTo(2f, 2f, 0f, false, false, 6f, 14f); horizontalLineTo(3f); close()
    } }
    val Bookmark: ImageVector by lazy { outlineIcon("Bookmark") {
        moveTo(19f, 21f); lineTo(12f, 16f); lineTo(5f, 21f); verticalLineTo(5f); arcTo(2f, 2f, 0f, false, true, 7f, 3f); horizontalLineTo(17f); arcTo(2f, 2f, 0f, false, true, 19f, 5f); close()
    } }
    val AudioNote: ImageVector by lazy { outlineIcon("AudioNote") {
        moveTo(9f, 18f); verticalLineTo(5f); lineTo(21f, 3f); verticalLineTo(16f)
        // Each note head is two radius-3 arcs between points 6 apart. For example, (9,18) to
        // (3,18) and back draws a full circle centred at (6,18). A single arc cannot start and end
        // at the same point.
        moveTo(9f, 18f); arcTo(3f, 3f, 0f, true, true, 3f, 18f); arcTo(3f, 3f, 0f, true, true, 9f, 18f)
        moveTo(21f, 16f); arcTo(3f, 3f, 0f, true, true, 15f, 16f); arcTo(3f, 3f, 0f, true, true, 21f, 16f)
    } }
    val VideoPlay: ImageVector by lazy { outlineIcon("VideoPlay") {
        moveTo(4f, 5f); horizontalLineTo(20f); arcTo(2f, 2f, 0f, false, true, 22f, 7f); verticalLineTo(17f); arcTo(2f, 2f, 0f, false, true, 20f, 19f); horizontalLineTo(4f); arcTo(2f, 2f, 0f, false, true, 2f, 17f); verticalLineTo(7f); arcTo(2f, 2f, 0f, false, true, 4f, 5f); close()
        moveTo(10f, 9f); lineTo(15.5f, 12f); lineTo(10f, 15f); close()
    } }
    val FileDoc: ImageVector by lazy { outlineIcon("FileDoc") {
        moveTo(14f, 2f); horizontalLineTo(6f); arcTo(2f, 2f, 0f, false, false, 4f, 4f); verticalLineTo(20f); arcTo(2f, 2f, 0f, false, false, 6f, 22f); horizontalLineTo(18f); arcTo(2f, 2f, 0f, false, false, 20f, 20f); verticalLineTo(8f); close()
        moveTo(14f, 2f); verticalLineTo(8f); horizontalLineTo(20f)
        moveTo(9f, 15f); horizontalLineTo(15f)
    } }
    val FolderPlus: ImageVector by lazy { outlineIcon("FolderPlus") {
        moveTo(22f, 19f); arcTo(2f, 2f, 0f, false, true, 20f, 21f); horizontalLineTo(4f); arcTo(2f, 2f, 0f, false, true, 2f, 19f); verticalLineTo(5f); arcTo(2f, 2f, 0f, false, true, 4f, 3f); horizontalLineTo(9f); lineTo(11f, 6f); horizontalLineTo(20f); arcTo(2f, 2f, 0f, false, true, 22f, 8f); close()
        moveTo(12f, 11f); verticalLineTo(17f)
        moveTo(9f, 14f); horizontalLineTo(15f)
    } }
    val LinkChain: ImageVector by lazy { outlineIcon("LinkChain") {
        // The link is two open hooks, each made of two radius-5 arcs joined by short lines. The
        // second hook, on the next line, is the first one rotated half a turn about the centre.
        moveTo(10f, 13f); arcTo(5f, 5f, 0f, false, false, 17.5f, 13.5f); lineTo(20.5f, 10.5f); arcTo(5f, 5f, 0f, false, false, 13.5f, 3.5f); lineTo(11.8f, 5.2f)
        moveTo(14f, 11f); arcTo(5f, 5f, 0f, false, false, 6.5f, 10.5f); lineTo(3.5f, 13.5f); arcTo(5f, 5f, 0f, false, false, 10.5f, 20.5f); lineTo(12.2f, 18.8f)
    } }
    val SlidersCustom: ImageVector by lazy { outlineIcon("SlidersCustom") {
        moveTo(4f, 21f); horizontalLineTo(20f)
        moveTo(4f, 14f); horizontalLineTo(20f)
        moveTo(4f, 7f); horizontalLineTo(20f)
        // The slider knobs use the same two-arc trick as the note heads. They are circles of
        // radius 2 centred at (14,21), (8,14) and (16,7), drawn over the rails.
        moveTo(16f, 21f); arcTo(2f, 2f, 0f, true, true, 12f, 21f); arcTo(2f, 2f, 0f, true, true, 16f, 21f)
        moveTo(10f, 14f); arcTo(2f, 2f, 0f, true, true, 6f, 14f); arcTo(2f, 2f, 0f, true, true, 10f, 14f)
        moveTo(18f, 7f); arcTo(2f, 2f, 0f, true, true, 14f, 7f); arcTo(2f, 2f, 0f, true, true, 18f, 7f)
    } }
    val FlagMarker: ImageVector by lazy { outlineIcon("FlagMarker") {
        moveTo(4f, 15f); horizontalLineTo(19f); verticalLineTo(4f); horizontalLineTo(4f); close()
        moveTo(4f, 22f); verticalLineTo(15f)
    } }
    val RepeatLoop: ImageVector by lazy { outlineIcon("RepeatLoop") {
        // Arrowheads are open chevrons. The rounded caps and joins from outlineIcon soften their
        // tips.
        moveTo(17f, 2f); lineTo(21f, 6f); lineTo(17f, 10f)
        moveTo(3f, 11f); verticalLineTo(9f); arcTo(3f, 3f, 0f, false, true, 6f, 6f); horizontalLineTo(21f)
        moveTo(7f, 22f); lineTo(3f, 18f); lineTo(7f, 14f)
        moveTo(21f, 13f); verticalLineTo(15f); arcTo(3f, 3f, 0f, false, true, 18f, 18f); horizontalLineTo(3f)
    } }
    val ResetRotate: ImageVector by lazy { outlineIcon("ResetRotate") {
        moveTo(3f, 4f); verticalLineTo(10f); horizontalLineTo(9f)
        // The large arc of radius 8.5 sweeps most of the way round from (4.5,15) to (6,6.5). The
        // final line then joins the corner of the arrow drawn on the line above.
        moveTo(4.5f, 15f); arcTo(8.5f, 8.5f, 0f, true, false, 6f, 6.5f); lineTo(3f, 10f)
    } }
    val InfinityLoop: ImageVector by lazy { outlineIcon("InfinityLoop") {
        // The arcs between (7,8.5) and (7,15.5), and between (17,8.5) and (17,15.5), are points 7
        // apart with radius 3.5, so each forms a loop. The straight line and the closing segment
        // then cross in the middle.
        moveTo(7f, 8.5f); arcTo(3.5f, 3.5f, 0f, true, false, 7f, 15.5f); lineTo(17f, 8.5f); arcTo(3.5f, 3.5f, 0f, true, true, 17f, 15.5f); close()
    } }
    val ShieldCheck: ImageVector by lazy { outlineIcon("ShieldCheck") {
        // The shield's lower sides are cubic curves meeting at (12,22), and close() joins the
        // start point back to itself.
        moveTo(12f, 22f); curveTo(12f, 22f, 20f, 18f, 20f, 12f); verticalLineTo(5f); lineTo(12f, 2f); lineTo(4f, 5f); verticalLineTo(12f); curveTo(4f, 18f, 12f, 22f, 12f, 22f); close()
        moveTo(9f, 12f); lineTo(11f, 14f); lineTo(15f, 10f)
    } }
    val TrashDelete: ImageVector by lazy { outlineIcon("TrashDelete") {
        moveTo(3f, 6f); horizontalLineTo(21f)
        moveTo(8f, 6f); verticalLineTo(4f); horizontalLineTo(16f); verticalLineTo(6f)
        moveTo(19f, 6f); verticalLineTo(20f); horizontalLineTo(5f); verticalLineTo(6f)
        moveTo(10f, 11f); verticalLineTo(17f)
        moveTo(14f, 11f); verticalLineTo(17f)
    } }
    val ExternalOpen: ImageVector by lazy { outlineIcon("ExternalOpen") {
        moveTo(18f, 13f); verticalLineTo(19f); horizontalLineTo(5f); verticalLineTo(6f); horizontalLineTo(11f)
        moveTo(15f, 3f); horizontalLineTo(21f); verticalLineTo(9f)
        moveTo(10f, 14f); lineTo(21f, 3f)
    } }
    /**
     * This icon bypasses outlineIcon because it needs a white fill with no stroke. The triangle
     * points right from x 6.5 to 19.5.
     */
    val PlayFilled: ImageVector by lazy { ImageVector.Builder(name = "PlayFilled", defaultWidth = 24.dp, defaultHeight = 24.dp, viewportWidth = 24f, viewportHeight = 24f).apply {
        addPath(pathData = PathBuilder().apply { moveTo(6.5f, 4.5f); lineTo(19.5f, 12f); lineTo(6.5f, 19.5f); close() }.nodes, fill = SolidColor(Color.White))
    }.build() }
    /**
     * The two filled bars run from x 5.5 to 10 and from 14 to 18.5. That makes each bar 4.5 wide,
     * with a 4-unit gap between them.
     */
    val PauseFilled: ImageVector by lazy { ImageVector.Builder(name = "PauseFilled", defaultWidth = 24.dp, defaultHeight = 24.dp, viewportWidth = 24f, viewportHeight = 24f).apply {
        addPath(pathData = PathBuilder().apply { moveTo(5.5f, 4f); horizontalLineTo(10f); verticalLineTo(20f); horizontalLineTo(5.5f); close(); moveTo(14f, 4f); horizontalLineTo(18.5f); verticalLineTo(20f); horizontalLineTo(14f); close() }.nodes, fill = SolidColor(Color.White))
    }.build() }
}
