/*
 * Draws two Material 3 modal bottom sheets: one lists saved loop presets and app-stored media
 * copies, and the other edits the active loop's bounds and takes a direct audio URL. Both sheets
 * get their data as parameters and report every action through caller callbacks. Locally they keep
 * only the text being typed and, in the loop sheet, a single error message. The duration and
 * timestamp actions check input here first, then let the caller's Boolean-returning callback
 * decide whether the change is kept, and show an error when it is refused. A shared private chip
 * and a shared text-field color set keep the controls looking alike.
 */
package `in`.torrelia.ayatrepeat.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import `in`.torrelia.ayatrepeat.domain.CopiedMediaItem
import `in`.torrelia.ayatrepeat.domain.LoopValidator
import `in`.torrelia.ayatrepeat.domain.SavedLoopPreset
import `in`.torrelia.ayatrepeat.ui.theme.emeraldPrimary
import `in`.torrelia.ayatrepeat.ui.theme.emeraldSurface
import `in`.torrelia.ayatrepeat.ui.theme.errorRed
import `in`.torrelia.ayatrepeat.ui.theme.onEmerald
import `in`.torrelia.ayatrepeat.ui.theme.onSurfaceMuted
import `in`.torrelia.ayatrepeat.ui.theme.onSurfaceText
import `in`.torrelia.ayatrepeat.ui.theme.outlineBorder
import `in`.torrelia.ayatrepeat.ui.theme.surfaceCard
import `in`.torrelia.ayatrepeat.ui.theme.surfaceContainer
import java.util.Locale

// ──────────────────────────────────────────────────────────────────────────────
// Saved Loops & Offline Media Library
// ──────────────────────────────────────────────────────────────────────────────
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SavedLoopsBottomSheet(
    savedPresets: List<SavedLoopPreset>,
    copiedMediaItems: List<CopiedMediaItem>,
    canSaveCurrent: Boolean,
    onSaveCurrentNamed: (String) -> Unit,
    onLoadPreset: (SavedLoopPreset) -> Unit,
    onDeletePreset: (String) -> Unit,
    onLoadCopiedMedia: (CopiedMediaItem) -> Unit,
    onDeleteCopiedMedia: (CopiedMediaItem) -> Unit,
    onDismiss: () -> Unit
) {
    // skipPartiallyExpanded makes the sheet open straight to full height with no half-open resting
    // state, so the save field and lists show at once.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // The typed preset name lives only while the sheet is composed. Closing and reopening the
    // sheet starts it empty again.
    var customName by remember { mutableStateOf("") }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = surfaceCard,
        contentColor = onSurfaceText
    ) {
        // heightIn caps the column at 540 dp and verticalScroll lets long preset or media lists
        // scroll inside that cap. Without both, a long list would push the sheet past the screen.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 540.dp)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text(
                text = "Saved Loop Presets & Offline Copies",
                color = onSurfaceText,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )

            // Save current active loop
            if (canSaveCurrent) {
                // The name field and save button appear only when canSaveCurrent is true.
                // Otherwise the sheet is read-only apart from loading and deleting.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    OutlinedTextField(
                        value = customName,
                        onValueChange = { customName = it },
                        placeholder = { Text("Loop name (e.g. Mujawwad, 1st Surah)") },
                        modifier = Modifier.weight(1f),
                        singleLine = true,
                        colors = sheetTextFieldColors()
                    )
                    // The raw field text goes to the caller as typed, with no trimming and even
                    // when empty. Any default naming or rejection is the callback's job. The field
                    // is cleared right after the call whatever the callback did with it.
                    Button(
                        onClick = {
                            onSaveCurrentNamed(customName)
                            customName = ""
                        },
                        modifier = Modifier.height(48.dp),
                        shape = RoundedCornerShape(10.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = emeraldPrimary, contentColor = onEmerald)
                    ) {
                        // The button shows only an icon with no content description, so the save
                        // action has no spoken label.
                        Icon(Icons.Default.Save, contentDescription = null, modifier = Modifier.size(16.dp))
                    }
                }
            }

            // Render user loops
            Text(
                text = "SAVED LOOPS (${savedPresets.size})",
                color = onSurfaceMuted,
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = 0.8.sp
            )

            // An empty preset list shows a hint line instead of rows. The header above still reads
            // "(0)".
            if (savedPresets.isEmpty()) {
                Text(
                    text = "No saved loops yet. Set Start and End points and tap Save Loop.",
                    color = onSurfaceMuted,
                    fontSize = 12.sp
                )
            } else {
                // Tapping anywhere on a row loads that preset. The delete IconButton handles its
                // own tap, so deleting does not also load the preset. Delete passes only
                // preset.id, while load passes the whole preset.
                savedPresets.forEach { preset ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(10.dp))
                            .background(surfaceContainer)
                            .border(1.dp, outlineBorder, RoundedCornerShape(10.dp))
                            .clickable { onLoadPreset(preset) }
                            .padding(horizontal = 12.dp, vertical = 10.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // weight(1f) gives the text column all width left over after the delete
                        // button. Together with single-line ellipsis, this keeps long names from
                        // pushing the button off the row.
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                text = preset.name,
                                color = onSurfaceText,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.SemiBold,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1
                            )
                            // Shows the preset's start and end, both formatted by LoopValidator at
                            // tenth-of-a-second precision, followed by the media title. It is one
                            // ellipsized line, so a long title is cut first.
                            Text(
                                text = "${LoopValidator.formatTimestampTenths(preset.startMs)} – ${LoopValidator.formatTimestampTenths(preset.endMs)} · ${preset.mediaTitle}",
                                color = emeraldPrimary,
                                fontSize = 11.sp,
                                fontFamily = FontFamily.Monospace,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1
                            )
                        }
                        // The delete icon is tinted muted rather than in an error color and has no
                        // content description.
                        IconButton(onClick = { onDeletePreset(preset.id) }) {
                            Icon(Icons.Default.Delete, contentDescription = null, tint = onSurfaceMuted, modifier = Modifier.size(16.dp))
                        }
                    }
                }
            }

            // The divider separates presets from the offline-copy list. Both sections render in
            // the same scroll column.
            HorizontalDivider(color = outlineBorder)

            // Render User offline copied media files
            Text(
                text = "APP-OWNED OFFLINE COPIES (${copiedMediaItems.size})",
                color = onSurfaceMuted,
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = 0.8.sp
            )

            // With no copied items, the explanatory text is shown instead. The header still reads
            // "(0)".
            if (copiedMediaItems.isEmpty()) {
                Text(
                    text = "No copied media stored inside app storage. Recordings opened via Select Audio File use Storage Access Framework permissions directly unless copied.",
                    color = onSurfaceMuted,
                    fontSize = 12.sp,
                    lineHeight = 16.sp
                )
            } else {
                // The size uses binary megabytes. For example, 2,621,440 bytes / 1,048,576 = 2.5,
                // shown as "2.50 MB".
                copiedMediaItems.forEach { item ->
                    val sizeMb = item.sizeBytes / (1024.0 * 1024.0)
                    // The row layout matches the preset rows. Tapping the row body loads the copy,
                    // and the trailing button deletes it.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(10.dp))
                            .background(surfaceContainer)
                            .border(1.dp, outlineBorder, RoundedCornerShape(10.dp))
                            .clickable { onLoadCopiedMedia(item) }
                            .padding(horizontal = 12.dp, vertical = 10.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                text = item.displayTitle,
                                color = onSurfaceText,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.SemiBold,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1
                            )
                            // Locale.US fixes the decimal point as "." whatever the device locale,
                            // so the size never shows as "2,50 MB".
                            Text(
                                text = "${String.format(Locale.US, "%.2f MB", sizeMb)} · Stored offline in app",
                                color = onSurfaceMuted,
                                fontSize = 11.sp
                            )
                        }
                        // Unlike preset deletion, this passes the whole item to the caller rather
                        // than an id.
                        IconButton(onClick = { onDeleteCopiedMedia(item) }) {
                            Icon(Icons.Default.DeleteForever, contentDescription = null, tint = onSurfaceMuted, modifier = Modifier.size(16.dp))
                        }
                    }
                }
            }

            // The bottom spacer keeps the last row clear of the sheet's lower edge when scrolled
            // to the end.
            Spacer(Modifier.height(16.dp))
        }
    }
}

// ──────────────────────────────────────────────────────────────────────────────
// Custom Loop Settings Sheet
// ──────────────────────────────────────────────────────────────────────────────
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CustomLoopBottomSheet(
    startMs: Long,
    endMs: Long,
    onApplyCustomDurationSec: (Double) -> Boolean,
    onApplyExactTimestamps: (Long, Long) -> Boolean,
    onNudgeFineStart: (Long) -> Unit,
    onNudgeFineEnd: (Long) -> Unit,
    onImportDirectAudioUrl: (String) -> Unit,
    onDismiss: () -> Unit
) {
    // As in the saved-loops sheet, the sheet opens fully expanded.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // The duration starts from the current loop length and is never shorter than
    // LoopValidator.MIN_LOOP_DURATION_MS. For example, startMs 43,500 and endMs 46,000 give 2,500
    // ms, shown as "2.5". This remember has no key, so the field keeps its first value even after
    // nudges change the bounds.
    var durationInput by remember { mutableStateOf(String.format(Locale.US, "%.1f", (endMs - startMs).coerceAtLeast(LoopValidator.MIN_LOOP_DURATION_MS) / 1000.0)) }
    // Keying remember on startMs resets this field whenever the caller's start changes, for
    // example after a stepper nudge. Any unsubmitted edit in the field is dropped.
    var startInput by remember(startMs) { mutableStateOf(LoopValidator.formatTimestampTenths(startMs)) }
    // Likewise keyed on endMs, so an end nudge or an applied change rewrites the end field from
    // the new value.
    var endInput by remember(endMs) { mutableStateOf(LoopValidator.formatTimestampTenths(endMs)) }
    // The URL text is held only while the sheet is shown and is never cleared by the import
    // button.
    var directAudioUrl by remember { mutableStateOf("") }

    // One error slot serves both the duration and the timestamp actions. Editing the duration,
    // start or end field clears it, but editing the URL field does not.
    var localSheetError by remember { mutableStateOf<String?>(null) }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = surfaceCard,
        contentColor = onSurfaceText
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text(
                text = "Custom Loop & Precision Controls",
                color = onSurfaceText,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )

            // The error line shows above all controls, so a message from either action appears in
            // the same place.
            localSheetError?.let { err ->
                Text(
                    text = err,
                    color = errorRed,
                    fontSize = 12.sp
                )
            }

            // Numeric duration custom seconds input
            Text(
                text = "CUSTOM DURATION (SECONDS)",
                color = onSurfaceMuted,
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The Decimal keyboard only suggests number keys. Pasted or typed non-numbers are
                // still accepted here and caught when Check is tapped.
                OutlinedTextField(
                    value = durationInput,
                    onValueChange = { durationInput = it; localSheetError = null },
                    placeholder = { Text("Seconds (e.g. 3.5)") },
                    modifier = Modifier.weight(1f),
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    colors = sheetTextFieldColors()
                )
                // The checks short-circuit in order. Unparseable text (for example "abc") or a
                // value under 0.5 (for example "0.4") sets the error without calling the callback.
                // On success nothing is set, because the error was already cleared when the field
                // was edited.
                Button(
                    onClick = {
                        val secVal = durationInput.trim().toDoubleOrNull()
                        // A duration the callback refuses (NaN or infinite) gets the same error.
                        if (secVal == null || secVal < 0.5 || !onApplyCustomDurationSec(secVal)) {
                            // A success message is never shown. The only feedback on success is
                            // whatever the caller changes in startMs and endMs.
                            localSheetError = "Enter a duration of 0.5 seconds or greater."
                        }
                    },
                    modifier = Modifier.height(48.dp),
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = emeraldPrimary, contentColor = onEmerald)
                ) {
                    // The Check button is icon-only with no content description, like the save
                    // button in the other sheet.
                    Icon(Icons.Default.Check, contentDescription = null, modifier = Modifier.size(16.dp))
                }
            }

            // Ultra-fine stepper
            Text(
                text = "ULTRA-FINE 0.1s PRECISION",
                color = onSurfaceMuted,
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold
            )
            // The four chips send signed ±100 ms steps to the caller, which applies and clamps
            // them. The sheet does no arithmetic itself. The new bounds come back as startMs and
            // endMs and refresh the keyed timestamp fields.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                FineStepperChip(
                    label = "Start -0.1s",
                    modifier = Modifier.weight(1f),
                    onClick = { onNudgeFineStart(-100L) }
                )
                FineStepperChip(
                    label = "Start +0.1s",
                    modifier = Modifier.weight(1f),
                    onClick = { onNudgeFineStart(100L) }
                )
                FineStepperChip(
                    label = "End -0.1s",
                    modifier = Modifier.weight(1f),
                    onClick = { onNudgeFineEnd(-100L) }
                )
                FineStepperChip(
                    label = "End +0.1s",
                    modifier = Modifier.weight(1f),
                    onClick = { onNudgeFineEnd(100L) }
                )
            }

            // Precision timestamps
            Text(
                text = "EXACT TIMESTAMPS (MM:SS.d OR SECONDS)",
                color = onSurfaceMuted,
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // This field uses a floating label, while the duration field uses a placeholder,
                // so the example format stays visible after typing starts.
                OutlinedTextField(
                    value = startInput,
                    onValueChange = { startInput = it; localSheetError = null },
                    label = { Text("Start (e.g. 00:43.5)") },
                    modifier = Modifier.weight(1f),
                    singleLine = true,
                    colors = sheetTextFieldColors()
                )
                OutlinedTextField(
                    value = endInput,
                    onValueChange = { endInput = it; localSheetError = null },
                    label = { Text("End (e.g. 00:46.0)") },
                    modifier = Modifier.weight(1f),
                    singleLine = true,
                    colors = sheetTextFieldColors()
                )
            }
            // Both fields are parsed before the caller is asked. If either returns null, the
            // format error is shown and onApplyExactTimestamps is not called, so only fully
            // readable pairs reach the range check.
            Button(
                onClick = {
                    val newStartMs = LoopValidator.parseFlexibleTimestampMs(startInput)
                    val newEndMs = LoopValidator.parseFlexibleTimestampMs(endInput)
                    if (newStartMs != null && newEndMs != null) {
                        // The callback decides the range rules and reports with its return value.
                        // False means nothing was committed.
                        val committed = onApplyExactTimestamps(newStartMs, newEndMs)
                        if (!committed) {
                            // The message lists the range rules a refused pair is expected to
                            // break. The check itself belongs to the callback.
                            localSheetError = "Ensure Start >= 0, End > Start, and End <= recording duration."
                        }
                    } else {
                        // This error covers text the parser could not read in either field. It
                        // does not say which field failed.
                        localSheetError = "Enter valid timestamps such as 00:42.0 or 42.0."
                    }
                },
                modifier = Modifier.fillMaxWidth().height(48.dp).border(1.dp, emeraldPrimary, RoundedCornerShape(10.dp)),
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(containerColor = emeraldSurface, contentColor = emeraldPrimary)
            ) {
                Text(text = "VALIDATE & APPLY PRECISION ENDPOINTS", fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
            }

            // The divider separates the loop controls from the URL import, which does not use
            // localSheetError.
            HorizontalDivider(color = outlineBorder)

            // Direct audio import inputs
            Text(
                text = "AUTHORIZED DIRECT AUDIO URL (OFFLINE SAVE)",
                color = onSurfaceMuted,
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold
            )
            Text(
                text = "Save an independently authorized HTTPS .mp3, .m4a, .aac, or .wav audio file locally for offline memorization. YouTube URLs are never downloaded.",
                color = onSurfaceMuted,
                fontSize = 11.sp,
                lineHeight = 15.sp
            )

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                OutlinedTextField(
                    value = directAudioUrl,
                    onValueChange = { directAudioUrl = it },
                    placeholder = { Text("https://.../audio.m4a") },
                    modifier = Modifier.weight(1f),
                    singleLine = true,
                    colors = sheetTextFieldColors()
                )
                // The URL goes to the caller exactly as typed, untrimmed and possibly empty. Any
                // checks on scheme or file type, and any error reporting, are the callback's job.
                Button(
                    onClick = { onImportDirectAudioUrl(directAudioUrl) },
                    modifier = Modifier.height(48.dp).border(1.dp, outlineBorder, RoundedCornerShape(10.dp)),
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = surfaceContainer, contentColor = onSurfaceText)
                ) {
                    Icon(Icons.Default.CloudDownload, contentDescription = null, modifier = Modifier.size(16.dp))
                }
            }

            // The spacer gives bottom room under the import row. The 1 dp width only stops it from
            // taking up a row of its own.
            Spacer(Modifier.width(1.dp).height(16.dp))
        }
    }
}

/**
 * A fixed 44 dp height keeps all four chips in the stepper row the same height, even if a label
 * wraps. Each chip's width comes from the caller's weight modifier.
 */
@Composable
private fun FineStepperChip(label: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // clip comes before background and clickable, so both the fill and the press ripple follow the
    // 8 dp rounded corners. The border is drawn with the same shape so the outline lines up.
    Row(
        modifier = modifier
            .height(44.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(surfaceContainer)
            .border(1.dp, outlineBorder, RoundedCornerShape(8.dp))
            .clickable(onClick = onClick),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A monospace font keeps the four "±0.1s" labels the same width, so the signs and digits
        // line up across the chips.
        Text(
            text = label,
            color = onSurfaceText,
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = FontFamily.Monospace
        )
    }
}

/**
 * One color set shared by every text field in both sheets and the main screen keeps the focused
 * and unfocused styling matching.
 */
@Composable
internal fun sheetTextFieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = onSurfaceText,
    unfocusedTextColor = onSurfaceText,
    focusedContainerColor = surfaceContainer,
    unfocusedContainerColor = surfaceContainer,
    focusedBorderColor = emeraldPrimary,
    unfocusedBorderColor = outlineBorder,
    focusedLabelColor = emeraldPrimary,
    unfocusedLabelColor = onSurfaceMuted
)
