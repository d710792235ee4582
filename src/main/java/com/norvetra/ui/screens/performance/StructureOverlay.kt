/*
 * Draws a badge in the top-end corner naming the song section that the current line falls in,
 * fading it in and out as a section becomes active or none applies. StructureOverlay picks the
 * marker, and SectionBadge colors it by marker type.
 */
package com.norvetra.ui.screens.performance

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import com.norvetra.data.model.MarkerType
import com.norvetra.data.model.SongStructureMarker

@Composable
fun StructureOverlay(
    markers: List<SongStructureMarker>,
    currentLineIndex: Int,
    modifier: Modifier = Modifier
) {
    val currentMarker = markers
        .filter { it.lineIndex <= currentLineIndex }
        .maxByOrNull { it.lineIndex }

    Box(
        modifier = modifier
            .fillMaxSize()
            .zIndex(1f),
        contentAlignment = Alignment.TopEnd
    ) {
        AnimatedVisibility(
            visible = currentMarker != null,
            enter = fadeIn(),
            exit = fadeOut()
        ) {
            // Nothing renders inside once currentMarker is null, including during the exit fade.
            currentMarker?.let { marker ->
                SectionBadge(label = marker.label, type = marker.type)
            }
        }
    }
}

@Composable
private fun SectionBadge(label: String, type: MarkerType) {
    // The when is exhaustive over MarkerType; INTRO and OUTRO share one color.
    val backgroundColor = when (type) {
        MarkerType.CHORUS -> Color(0xFF2196F3)
        MarkerType.VERSE -> Color(0xFF4CAF50)
        MarkerType.BRIDGE -> Color(0xFF7C3AED)
        MarkerType.INTRO, MarkerType.OUTRO -> Color(0xFF9C27B0)
        MarkerType.OTHER -> Color(0xFF757575)
    }

    Box(
        modifier = Modifier
            .padding(16.dp)
            .background(
                color = backgroundColor.copy(alpha = 0.85f),
                shape = RoundedCornerShape(8.dp)
            )
            .padding(horizontal = 12.dp, vertical = 6.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Text(
            text = label,
            color = Color.White,
            fontSize = 14.sp
        )
    }
}
