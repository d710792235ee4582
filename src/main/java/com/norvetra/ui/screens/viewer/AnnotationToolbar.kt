/*
 * Draws the viewer's annotation toolbar. It holds no state: the caller supplies the active tool
 * and color, and each tap is only reported through a callback. The highlight on the tools and the
 * palette therefore change only after the caller updates currentTool or currentColor and
 * recomposes. The row holds three tool buttons, then a color palette that appears only for drawing
 * tools, then undo and clear-page actions.
 */
package com.norvetra.ui.screens.viewer

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ClearAll
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Highlight
import androidx.compose.material.icons.filled.Undo
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.norvetra.R

@Composable
fun AnnotationToolbar(
    currentTool: AnnotationTool,
    currentColor: Color,
    onToolSelected: (AnnotationTool) -> Unit,
    onColorSelected: (Color) -> Unit,
    onUndo: () -> Unit,
    onClearPage: () -> Unit,
    modifier: Modifier = Modifier
) {
    Row(
        modifier = modifier.padding(8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Every tool icon compares its tool against currentTool, so the selected one is tinted
        // primary and the others onSurfaceVariant.
        IconButton(onClick = { onToolSelected(AnnotationTool.PEN) }) {
            Icon(
                imageVector = Icons.Default.Edit,
                contentDescription = stringResource(R.string.cd_pen),
                tint = if (currentTool == AnnotationTool.PEN) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        IconButton(onClick = { onToolSelected(AnnotationTool.HIGHLIGHTER) }) {
            Icon(
                imageVector = Icons.Default.Highlight,
                contentDescription = stringResource(R.string.cd_highlighter),
                tint = if (currentTool == AnnotationTool.HIGHLIGHTER) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        IconButton(onClick = { onToolSelected(AnnotationTool.ERASER) }) {
            Icon(
                imageVector = Icons.Default.Delete, // Using delete icon for eraser
                contentDescription = stringResource(R.string.cd_eraser),
                tint = if (currentTool == AnnotationTool.ERASER) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        
        // The palette shows only for PEN and HIGHLIGHTER and animates out for ERASER, so no color
        // can be picked while erasing; currentColor itself is left unchanged.
        AnimatedVisibility(visible = currentTool == AnnotationTool.PEN || currentTool == AnnotationTool.HIGHLIGHTER) {
            Row(
                modifier = Modifier.padding(horizontal = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The five swatches are fixed. In highlighter mode they are drawn at alpha 0.4,
                // but onColorSelected still receives the opaque color, and the selection check
                // compares against that opaque color. For example, tapping Red while highlighting
                // passes Color.Red at alpha 1, and Red gets the ring because currentColor ==
                // Color.Red. If the caller stores a translucent copy instead, no swatch matches
                // and none is ringed.
                listOf(Color.Black, Color.Red, Color.Blue, Color.Green, Color.Yellow).forEach { color ->
                    val displayColor = if (currentTool == AnnotationTool.HIGHLIGHTER) color.copy(alpha = 0.4f) else color
                    // Clipping comes before background and clickable, so the fill and the press
                    // indication stay within the circle; the 2 dp ring marks only the swatch equal
                    // to currentColor.
                    Box(
                        modifier = Modifier
                            .size(32.dp)
                            .clip(CircleShape)
                            .background(displayColor)
                            .border(
                                width = if (currentColor == color) 2.dp else 0.dp,
                                color = MaterialTheme.colorScheme.primary,
                                shape = CircleShape
                            )
                            .clickable { onColorSelected(color) }
                    )
                }
            }
        }

        // Undo and clear-page forward their callbacks directly, with no enabled state or
        // confirmation, so both are always tappable.
        IconButton(onClick = onUndo) {
            Icon(
                imageVector = Icons.Default.Undo,
                contentDescription = stringResource(R.string.cd_undo)
            )
        }
        
        IconButton(onClick = onClearPage) {
            Icon(
                imageVector = Icons.Default.ClearAll,
                contentDescription = stringResource(R.string.cd_clear_page)
            )
        }
    }
}
