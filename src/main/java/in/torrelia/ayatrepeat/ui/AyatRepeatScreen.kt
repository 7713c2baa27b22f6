/*
 * Draws the app's single scrolling screen from an AyatRepeatUiState snapshot and sends every user
 * action back out through the callbacks it is given. It keeps no screen data of its own beyond the
 * scroll position and the waveform's gesture state. The two source chips choose between a
 * local-file card and a YouTube card. The loop card under them is drawn in both modes. The two
 * bottom sheets are drawn outside the scrolling column and only while their state flags are set.
 * Small private helpers give the cards, banners, buttons, chips and monospace labels one shared
 * look, built from the theme colors.
 */
package `in`.torrelia.ayatrepeat.ui

import android.view.SurfaceView
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.Player
import `in`.torrelia.ayatrepeat.BuildConfig
import `in`.torrelia.ayatrepeat.R
import `in`.torrelia.ayatrepeat.domain.CopiedMediaItem
import `in`.torrelia.ayatrepeat.domain.LoopPreset
import `in`.torrelia.ayatrepeat.domain.LoopValidator
import `in`.torrelia.ayatrepeat.domain.SavedLoopPreset
import `in`.torrelia.ayatrepeat.domain.SourceMode
import `in`.torrelia.ayatrepeat.ui.components.AyatIcons
import `in`.torrelia.ayatrepeat.ui.components.CustomLoopBottomSheet
import `in`.torrelia.ayatrepeat.ui.components.SavedLoopsBottomSheet
import `in`.torrelia.ayatrepeat.ui.components.sheetTextFieldColors
import `in`.torrelia.ayatrepeat.ui.theme.appBackground
import `in`.torrelia.ayatrepeat.ui.theme.emeraldPrimary
import `in`.torrelia.ayatrepeat.ui.theme.emeraldSurface
import `in`.torrelia.ayatrepeat.ui.theme.errorRed
import `in`.torrelia.ayatrepeat.ui.theme.onEmerald
import `in`.torrelia.ayatrepeat.ui.theme.onSurfaceMuted
import `in`.torrelia.ayatrepeat.ui.theme.onSurfaceText
import `in`.torrelia.ayatrepeat.ui.theme.outlineBorder
import `in`.torrelia.ayatrepeat.ui.theme.surfaceCard
import `in`.torrelia.ayatrepeat.ui.theme.surfaceContainer
import kotlin.math.abs

/**
 * Nothing here changes uiState, so a tap shows its effect only when the caller passes in a new
 * state. Each control either calls one of these callbacks or opens a link through the URI handler.
 * A null player only means the video surface is left out.
 */
@Composable
fun AyatRepeatScreen(
    uiState: AyatRepeatUiState,
    player: Player?,
    onOpenAudio: () -> Unit,
    onSourceModeSelected: (SourceMode) -> Unit,
    onUpdateYoutubeInput: (String) -> Unit,
    onApplyYoutubeLink: (String) -> Unit,
    onConfirmCopy: () -> Unit,
    onDismissCopyPrompt: () -> Unit,
    onSelectPresetDuration: (LoopPreset) -> Unit,
    onSetStart: () -> Unit,
    onSetEnd: () -> Unit,
    onNudgeStart: (Long) -> Unit,
    onNudgeEnd: (Long) -> Unit,
    onDragStart: (Float) -> Unit,
    onDragEnd: (Float) -> Unit,
    onSeek: (Float) -> Unit,
    onToggleStartPause: () -> Unit,
    onResetLoop: () -> Unit,
    onToggleRepeat: () -> Unit,
    onSaveLoop: () -> Unit,
    onShowSavedLoops: () -> Unit,
    onHideSavedLoops: () -> Unit,
    onSaveNamedLoop: (String) -> Unit,
    onLoadSavedPreset: (SavedLoopPreset) -> Unit,
    onDeleteSavedPreset: (String) -> Unit,
    onLoadAppOwnedCopy: (CopiedMediaItem) -> Unit,
    onDeleteAppOwnedMediaFile: (CopiedMediaItem) -> Unit,
    onHideCustomLoop: () -> Unit,
    onApplyCustomDuration: (Double) -> Boolean,
    onApplyCustomBounds: (Long, Long) -> Boolean,
    onImportAudioUrl: (String) -> Unit,
    onDismissUpdateBanner: () -> Unit
) {
    // Read once during composition. Only the Download and Open in YouTube buttons use it, to hand
    // their links to the system.
    val uriHandler = LocalUriHandler.current

    // safeDrawingPadding comes before verticalScroll, so the insets stay fixed around the scrolled
    // area, while the padding after the scroll moves with the content. The test helpers call
    // performScrollTo before every click because lower cards can sit below the fold.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(appBackground)
            .safeDrawingPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // The icon has no content description, so accessibility reads only the two header
            // texts.
            Icon(AyatIcons.Headphones, contentDescription = null, tint = emeraldPrimary, modifier = Modifier.size(28.dp))
            Column {
                Text(stringResource(R.string.app_name), color = onSurfaceText, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                Text(stringResource(R.string.app_subtitle), color = onSurfaceMuted, fontSize = 12.sp)
            }
        }

        // The banner shows only while availableUpdate is non-null, and the update supplies only
        // its versionName. Download always opens the build's fixed download page. The close button
        // only reports the dismissal, so the banner stays until the caller clears availableUpdate.
        uiState.availableUpdate?.let { update ->
            Banner(color = emeraldPrimary) {
                // weight(1f) lets the text take the spare width, which pushes the two buttons to
                // the banner's right end.
                Text("Update available: ${update.versionName}", color = onSurfaceText, fontSize = 13.sp, modifier = Modifier.weight(1f))
                TextButton(onClick = { uriHandler.openUri(BuildConfig.DOWNLOAD_PAGE_URL) }) {
                    Text("Download", color = emeraldPrimary)
                }
                IconButton(onClick = onDismissUpdateBanner) {
                    Icon(Icons.Default.Close, contentDescription = "Dismiss update", tint = onSurfaceMuted)
                }
            }
        }

        // statusIsError turns both the border and the text red; otherwise the border is emerald
        // and the text is normal. There is no close control, so the message stays until
        // statusMessage becomes null.
        uiState.statusMessage?.let { message ->
            Banner(color = if (uiState.statusIsError) errorRed else emeraldPrimary) {
                Text(message, color = if (uiState.statusIsError) errorRed else onSurfaceText, fontSize = 13.sp)
            }
        }

        // A chip is selected when it matches sourceMode. Tapping one only reports the mode, and
        // the card below changes once the state comes back with it.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            ChoiceChip("My Audio", uiState.sourceMode == SourceMode.LOCAL_AUDIO, AyatIcons.AudioNote) {
                onSourceModeSelected(SourceMode.LOCAL_AUDIO)
            }
            ChoiceChip("YouTube", uiState.sourceMode == SourceMode.YOUTUBE, AyatIcons.VideoPlay) {
                onSourceModeSelected(SourceMode.YOUTUBE)
            }
        }

        if (uiState.sourceMode == SourceMode.LOCAL_AUDIO) {
            SectionCard {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    ActionButton("Select Audio File", AyatIcons.FolderPlus, primary = true, onClick = onOpenAudio)
                    // The spinner sits beside the button only while playerIsBuffering is set.
                    if (uiState.playerIsBuffering) {
                        CircularProgressIndicator(color = emeraldPrimary, modifier = Modifier.size(24.dp))
                    }
                }
                // A blank mediaUri hides the title, subtitle and duration together. In the tests a
                // 30 000 ms file reads "Duration 00:30.0".
                if (uiState.mediaUri.isNotBlank()) {
                    Text(uiState.mediaTitle, color = onSurfaceText, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    Text(uiState.mediaSubtitle, color = onSurfaceMuted, fontSize = 12.sp)
                    Text(
                        "Duration ${LoopValidator.formatTimestampTenths(uiState.mediaDurationMs)}",
                        color = onSurfaceMuted,
                        fontSize = 12.sp,
                        fontFamily = FontFamily.Monospace
                    )
                }
                // The prompt follows pendingSafCopyUri: Copy and Not now are offered while it is
                // set. The tests show the prompt gone after Not now.
                if (uiState.pendingSafCopyUri != null) {
                    Text("Keep an offline copy in app storage?", color = onSurfaceText, fontSize = 13.sp)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        ActionButton("Copy", AyatIcons.ShieldCheck, primary = true, onClick = onConfirmCopy)
                        ActionButton("Not now", null, onClick = onDismissCopyPrompt)
                    }
                }
                // The surface appears only for video media with a player. update attaches the
                // SurfaceView to the player, and onRelease detaches it when the view leaves the
                // composition.
                if (uiState.mediaIsVideo && player != null) {
                    AndroidView(
                        factory = { SurfaceView(it) },
                        update = { player.setVideoSurfaceView(it) },
                        onRelease = { player.clearVideoSurfaceView(it) },
                        modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f)
                    )
                }
            }
        } else {
            SectionCard {
                // The field is fully controlled: it shows youtubeInputText and sends each edit
                // through onUpdateYoutubeInput, so typed text appears only once the state returns
                // it.
                OutlinedTextField(
                    value = uiState.youtubeInputText,
                    onValueChange = onUpdateYoutubeInput,
                    label = { Text("YouTube link") },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    colors = sheetTextFieldColors()
                )
                // Apply sends the state's current text, so the link applied is always the one the
                // field shows.
                ActionButton("Apply Link", AyatIcons.LinkChain, primary = true) { onApplyYoutubeLink(uiState.youtubeInputText) }
                uiState.youtubeValidationError?.let { Text(it, color = errorRed, fontSize = 12.sp) }
                // The embed and the open button exist only while youtubeLink is set.
                uiState.youtubeLink?.let { link ->
                    // Keyed on the embed URL, so a new link builds a new WebView that loads it.
                    key(link.embedUrl) {
                        // There is no update lambda, so recomposition never reloads the page. The
                        // URL is loaded only in the factory.
                        AndroidView(
                            factory = { context ->
                                WebView(context).apply {
                                    // JavaScript is enabled for the embed page. A plain
                                    // WebViewClient keeps any navigation inside this WebView
                                    // instead of passing it to another app.
                                    settings.javaScriptEnabled = true
                                    webViewClient = WebViewClient()
                                    loadUrl(link.embedUrl)
                                }
                            },
                            modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f).clip(RoundedCornerShape(10.dp))
                        )
                    }
                    // The tests expect this to start a VIEW intent for the link's canonical watch
                    // address.
                    ActionButton("Open in YouTube", AyatIcons.ExternalOpen) { uriHandler.openUri(link.canonicalWatchUrl) }
                }
            }
        }

        // The loop card is outside the source branch, so its controls stay visible in YouTube mode
        // too.
        SectionCard {
            LoopWaveform(uiState, onSeek = onSeek, onDragStart = onDragStart, onDragEnd = onDragEnd)
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                // The tests match these labels by their exact text, for example "Start 00:00.0"
                // and "End 00:10.0" for a fresh 30 s file.
                MonoText("Start ${LoopValidator.formatTimestampTenths(uiState.loopStartMs)}")
                MonoText("End ${LoopValidator.formatTimestampTenths(uiState.loopEndMs)}")
            }
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                // Length uses the shorter seconds format; the start, end and playhead labels use
                // minutes, seconds and tenths.
                MonoText("Length ${LoopValidator.formatSecondsShort(uiState.selectedSegmentDurationMs)}")
                MonoText("Playhead ${LoopValidator.formatTimestampTenths(uiState.currentPositionMs)}")
            }
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // One chip per LoopPreset entry, in declaration order. Only the entry equal to
                // selectedPreset is shown as selected. The tests show Custom opening the custom
                // sheet through the showCustomLoopSheet flag, not from here.
                LoopPreset.entries.forEach { preset ->
                    ChoiceChip(preset.label, uiState.selectedPreset == preset, null) { onSelectPresetDuration(preset) }
                }
            }
            // Neither button passes a position. The tests show the caller taking the current
            // playhead as the new edge.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                ActionButton("Set Start", AyatIcons.FlagMarker, onClick = onSetStart)
                ActionButton("Set End", AyatIcons.FlagMarker, onClick = onSetEnd)
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // clip comes before background, so the 52 dp fill is a circle. The icon and its
                // description follow isPlaying, and the tests find this button by "Start loop" or
                // "Pause loop".
                IconButton(
                    onClick = onToggleStartPause,
                    modifier = Modifier.size(52.dp).clip(RoundedCornerShape(26.dp)).background(emeraldPrimary)
                ) {
                    Icon(
                        if (uiState.isPlaying) AyatIcons.PauseFilled else AyatIcons.PlayFilled,
                        contentDescription = if (uiState.isPlaying) "Pause loop" else "Start loop",
                        tint = onEmerald
                    )
                }
                // The tests show the first Reset moving the playhead to the loop start, and a
                // second one restoring a 0–10 s loop.
                ActionButton("Reset", AyatIcons.ResetRotate, onClick = onResetLoop)
                // Selected while repeatContinuously is true. The tests show it on by default and
                // remembered across a restart.
                ChoiceChip("Repeat", uiState.repeatContinuously, AyatIcons.InfinityLoop, onClick = onToggleRepeat)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Save Loop stores the current loop directly. Saved Loops opens the sheet where
                // loops can be named, loaded or deleted.
                ActionButton("Save Loop", AyatIcons.Bookmark, onClick = onSaveLoop)
                ActionButton("Saved Loops", AyatIcons.RepeatLoop, onClick = onShowSavedLoops)
            }
        }
    }

    // Both sheets are drawn after the Column, so they sit outside the scroll. Nothing here clears
    // their flags; each sheet closes through its dismiss callback.
    if (uiState.showSavedLoopsSheet) {
        SavedLoopsBottomSheet(
            savedPresets = uiState.savedPresets,
            copiedMediaItems = uiState.appOwnedMediaItems,
            canSaveCurrent = uiState.hasPlayableLocalMedia,
            onSaveCurrentNamed = onSaveNamedLoop,
            onLoadPreset = onLoadSavedPreset,
            onDeletePreset = onDeleteSavedPreset,
            onLoadCopiedMedia = onLoadAppOwnedCopy,
            onDeleteCopiedMedia = onDeleteAppOwnedMediaFile,
            onDismiss = onHideSavedLoops
        )
    }

    if (uiState.showCustomLoopSheet) {
        // The sheet gets the current bounds, and the two apply callbacks return Booleans. The
        // tests show the sheet closing after a valid duration or valid bounds, and staying open
        // with a message after invalid ones.
        CustomLoopBottomSheet(
            startMs = uiState.loopStartMs,
            endMs = uiState.loopEndMs,
            onApplyCustomDurationSec = onApplyCustomDuration,
            onApplyExactTimestamps = onApplyCustomBounds,
            onNudgeFineStart = onNudgeStart,
            onNudgeFineEnd = onNudgeEnd,
            onImportDirectAudioUrl = onImportAudioUrl,
            onDismiss = onHideCustomLoop
        )
    }
}

/**
 * Bars over the whole recording, the loop range highlighted and the playhead as a line. A tap
 * seeks to its fraction; a drag moves whichever loop edge lies nearer to where it began.
 */
@Composable
private fun LoopWaveform(
    uiState: AyatRepeatUiState,
    onSeek: (Float) -> Unit,
    onDragStart: (Float) -> Unit,
    onDragEnd: (Float) -> Unit
) {
    // The duration is floored at 1 ms, so an unloaded recording divides by 1 rather than 0. Every
    // fraction is then clamped to 0..1. For example, a 5 000–15 000 ms loop in a 30 000 ms file
    // gives 0.167 to 0.5.
    val duration = uiState.mediaDurationMs.coerceAtLeast(1L).toFloat()
    val startFraction = (uiState.loopStartMs / duration).coerceIn(0f, 1f)
    val endFraction = (uiState.loopEndMs / duration).coerceIn(0f, 1f)
    val playFraction = (uiState.currentPositionMs / duration).coerceIn(0f, 1f)
    // The gesture blocks outlive recompositions, so they read the latest bounds through these.
    val latestStart by rememberUpdatedState(startFraction)
    val latestEnd by rememberUpdatedState(endFraction)
    // Set once when a drag begins and read by every move that follows. Its initial true is always
    // overwritten before any move reads it.
    var draggingStart by remember { mutableStateOf(true) }

    Canvas(
        modifier = Modifier
            .fillMaxWidth()
            .height(96.dp)
            .semantics { contentDescription = "Waveform" }
            .pointerInput(Unit) {
                // The seek fraction is x over width. A tap at 0.9 of a 30 s file seeks near 27 s,
                // and the tests show the loop moving there when the tap falls outside it.
                detectTapGestures { offset -> onSeek(offset.x / size.width) }
            }
            .pointerInput(Unit) {
                // The edge nearer to where the drag began is chosen, with ties going to start.
                // Worked example on a 30 s file: with the loop at 0..0.333, a drag from 0.01 picks
                // start, and dragging to 0.2 moves start near 6 s. With start then near 0.2, a
                // drag from 0.34 is 0.007 from the end but 0.14 from the start, so the end follows
                // to 0.6, about 18 s.
                detectDragGestures(
                    onDragStart = { offset ->
                        val fraction = offset.x / size.width
                        draggingStart = abs(fraction - latestStart) <= abs(fraction - latestEnd)
                    }
                ) { change, _ ->
                    val fraction = (change.position.x / size.width).coerceIn(0f, 1f)
                    // Only the chosen edge is reported; the other edge is not sent.
                    if (draggingStart) onDragStart(fraction) else onDragEnd(fraction)
                }
            }
    ) {
        // The loop band is drawn first, so the bars and markers paint over it. Its width is (end −
        // start) × width, which is zero when the edges meet.
        drawRoundRect(
            color = emeraldSurface,
            topLeft = Offset(startFraction * size.width, 0f),
            size = Size((endFraction - startFraction) * size.width, size.height),
            cornerRadius = CornerRadius(6.dp.toPx())
        )
        val bars = uiState.waveformBars
        // The width is split into equal slots, with each bar centred in its own slot. The divisor
        // is floored at 1, so an empty list draws nothing and never divides by zero. For example,
        // 100 bars on 300 px give 3 px slots, bar 0 at x 1.5, each bar stroked 1.8 px wide so gaps
        // remain.
        val slot = size.width / bars.size.coerceAtLeast(1)
        bars.forEachIndexed { index, height ->
            val x = slot * index + slot / 2f
            // The range is closed, so a bar whose centre lies exactly on an edge is highlighted.
            val inLoop = (x / size.width) in startFraction..endFraction
            // Each height is multiplied by the canvas height and 0.9, then centred vertically. A
            // value of 0.5 on the 96 dp canvas spans about 43 dp.
            val barHeight = height * size.height * 0.9f
            drawLine(
                color = if (inLoop) emeraldPrimary else outlineBorder,
                start = Offset(x, (size.height - barHeight) / 2f),
                end = Offset(x, (size.height + barHeight) / 2f),
                strokeWidth = slot * 0.6f
            )
        }
        // The edge markers are drawn after the bars, and the thinner playhead line is drawn last
        // so it lies on top of everything.
        listOf(startFraction, endFraction).forEach { fraction ->
            drawLine(emeraldPrimary, Offset(fraction * size.width, 0f), Offset(fraction * size.width, size.height), strokeWidth = 3.dp.toPx())
        }
        drawLine(onSurfaceText, Offset(playFraction * size.width, 0f), Offset(playFraction * size.width, size.height), strokeWidth = 2.dp.toPx())
    }
}

/**
 * clip comes before background and border, so the fill stays inside the rounded corners. The
 * content lambda runs in ColumnScope, and the 10 dp spacing applies between every child.
 */
@Composable
private fun SectionCard(content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(surfaceCard)
            .border(1.dp, outlineBorder, RoundedCornerShape(12.dp))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        content = content
    )
}

/**
 * The content runs in RowScope, which is what lets the update banner give its text weight(1f).
 */
@Composable
private fun Banner(color: Color, content: @Composable RowScope.() -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(surfaceContainer)
            .border(1.dp, color, RoundedCornerShape(10.dp))
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        content = content
    )
}

/**
 * primary switches both the fill and the border to emerald. The icon has no description, so tests
 * and accessibility find the button by its label.
 */
@Composable
private fun ActionButton(label: String, icon: ImageVector?, primary: Boolean = false, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        shape = RoundedCornerShape(10.dp),
        modifier = Modifier.height(44.dp).border(1.dp, if (primary) emeraldPrimary else outlineBorder, RoundedCornerShape(10.dp)),
        colors = if (primary) {
            ButtonDefaults.buttonColors(containerColor = emeraldPrimary, contentColor = onEmerald)
        } else {
            ButtonDefaults.buttonColors(containerColor = surfaceContainer, contentColor = onSurfaceText)
        }
    ) {
        icon?.let { Icon(it, contentDescription = null, modifier = Modifier.size(16.dp).padding(end = 2.dp)) }
        Text(label, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(start = 4.dp))
    }
}

/**
 * The container turns emerald when selected. A null icon leaves leadingIcon null, so that chip
 * gets no icon slot at all. The tests read the selection through assertIsSelected.
 */
@Composable
private fun ChoiceChip(label: String, selected: Boolean, icon: ImageVector?, onClick: () -> Unit) {
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = { Text(label, fontSize = 12.sp) },
        leadingIcon = icon?.let { { Icon(it, contentDescription = null, modifier = Modifier.size(16.dp)) } },
        colors = FilterChipDefaults.filterChipColors(
            containerColor = surfaceContainer,
            labelColor = onSurfaceText,
            iconColor = onSurfaceMuted,
            selectedContainerColor = emeraldPrimary,
            selectedLabelColor = onEmerald,
            selectedLeadingIconColor = onEmerald
        )
    )
}

/**
 * Monospace keeps every digit the same width, so changing timestamps do not shift as they update.
 */
@Composable
private fun MonoText(text: String) {
    Text(text, color = onSurfaceText, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
}
