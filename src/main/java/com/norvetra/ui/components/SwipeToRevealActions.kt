/*
 * Lays out a list row whose content slides left over a strip of Edit and Delete icon buttons, and
 * snaps open or shut when the drag ends. Every row shares one file-level state that holds a key. A
 * row that snaps open writes its key there. Every other revealed row watches that value in a
 * LaunchedEffect and animates itself closed, so opening one row closes the others. Both buttons
 * run their callback first, then animate the row closed and clear the shared key.
 */
package com.norvetra.ui.components

import androidx.compose.animation.core.animate
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.roundToInt

// State to track which item is currently swiped open
private var currentOpenItemKey: MutableState<Any?> = mutableStateOf(null)

/**
 * key identifies this row in the shared open-item state, so rows need distinct keys. If two rows
 * had equal keys, opening one would not close the other.
 */
@Composable
fun SwipeToRevealItem(
    onEdit: (() -> Unit)?,
    onDelete: () -> Unit,
    key: Any,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit
) {
    val density = LocalDensity.current
    val haptics = LocalHapticFeedback.current
    // Click and drag callbacks are not suspend contexts, so the animations they start are launched
    // in this composition-bound scope.
    val scope = rememberCoroutineScope()
    
    // Width revealed per action
    val actionWidth = 64.dp
    // Without onEdit only the Delete button sits behind the content, so the reveal distance is
    // 64dp instead of 128dp.
    val totalActionWidth = if (onEdit != null) actionWidth * 2 else actionWidth
    
    // Calculate offset in pixels; negative because the content slides to the left
    val actionWidthPx = -with(density) { totalActionWidth.toPx() }
    // Holds the content's current horizontal shift in pixels, which the drag handler keeps between
    // actionWidthPx and 0. For example, with both actions at density 2 that range is -256 to 0.
    var offsetX by remember { mutableFloatStateOf(0f) }
    // Becomes true only after an opening snap finishes. The LaunchedEffect reads it to decide
    // whether this row has to slide shut.
    var isRevealed by remember { mutableStateOf(false) }
    
    // Animate back to closed position when another item is swiped open
    LaunchedEffect(currentOpenItemKey.value) {
        // The effect reruns each time the shared key changes. A row that is currently revealed but
        // is not the newly opened one animates back to 0.
        if (currentOpenItemKey.value != key && isRevealed) {
            scope.launch {
                animate(offsetX, 0f) { value, _ ->
                    offsetX = value
                }
                isRevealed = false
            }
        }
    }
    
    // Children stack in declaration order, so the action row is painted first and the shifted
    // content is drawn over it. The buttons show only where the content has slid away.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp)),
        contentAlignment = Alignment.TopStart
    ) {
        // Actions behind the content
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(IntrinsicSize.Min)
                .background(MaterialTheme.colorScheme.surfaceVariant)
                .padding(end = 8.dp),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Edit action if provided
            onEdit?.let {
                IconButton(
                    onClick = { 
                        it()
                        // Close the swipe after action
                        scope.launch {
                            // This runs after the Edit callback returns. The animation starts from
                            // the offset at click time, and the shared key is cleared only once
                            // the row is back at 0.
                            animate(offsetX, 0f) { value, _ ->
                                offsetX = value
                            }
                            isRevealed = false
                            currentOpenItemKey.value = null
                        }
                    },
                    modifier = Modifier.size(56.dp)
                ) {
                    Icon(
                        imageVector = Icons.Default.Edit,
                        contentDescription = "Edit",
                        tint = MaterialTheme.colorScheme.primary
                    )
                }
            }
            
            // Delete action
            IconButton(
                onClick = { 
                    onDelete()
                    // Close the swipe after action
                    scope.launch {
                        // Follows the same close sequence as the Edit button, after onDelete has
                        // run.
                        animate(offsetX, 0f) { value, _ ->
                            offsetX = value
                        }
                        isRevealed = false
                        currentOpenItemKey.value = null
                    }
                },
                modifier = Modifier.size(56.dp)
            ) {
                Icon(
                    imageVector = Icons.Default.Delete,
                    contentDescription = "Delete",
                    tint = MaterialTheme.colorScheme.error
                )
            }
        }
        
        // Main content that can be swiped
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .offset { IntOffset(offsetX.roundToInt(), 0) }
                .pointerInput(Unit) {
                    // Only drags recognised as horizontal past touch slop reach these callbacks.
                    detectHorizontalDragGestures(
                        onDragEnd = {
                            // Snap to open or closed based on threshold
                            scope.launch {
                                // Worked example: with both actions at density 2, actionWidthPx is
                                // -256 and the threshold is 128px. Releasing at -150 snaps open to
                                // -256, while releasing at -100 snaps back to 0.
                                val targetOffset = if (
                                    abs(offsetX) > abs(actionWidthPx) / 2
                                ) {
                                    actionWidthPx // Fully open
                                } else {
                                    0f // Fully closed
                                }
                                
                                animate(offsetX, targetOffset) { value, _ ->
                                    offsetX = value
                                }
                                // Set once the animation has finished, and taken from the target
                                // rather than from the final offset value.
                                isRevealed = targetOffset != 0f
                                
                                // Notify haptic feedback when fully opened
                                if (isRevealed) {
                                    // Haptics fire only on an opening snap. Publishing this key
                                    // then triggers the closing effect in every other revealed
                                    // row.
                                    haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                                    // Update which item is currently open
                                    currentOpenItemKey.value = key
                                } else if (currentOpenItemKey.value == key) {
                                    // If we're closing and we're the open item, clear the open item
                                    currentOpenItemKey.value = null
                                }
                            }
                        },
                        onHorizontalDrag = { _, dragAmount ->
                            // Only allow swiping left to reveal actions
                            val newOffsetX = (offsetX + dragAmount)
                                .coerceIn(actionWidthPx, 0f)
                            offsetX = newOffsetX
                        }
                    )
                }
        ) {
            // The content gets no offset or gesture information itself. Its position comes
            // entirely from the wrapping Box's offset modifier.
            content()
        }
    }
}
