/*
 * Draws a compact pulse readout: a row holding a color swatch, the BPM number and a dimmer "BPM"
 * unit, with a localized confidence label centered underneath. Every element takes its color from
 * the caller's confidenceColor, and confidence only chooses which label string is shown.
 */
package com.norvetra.ui.screens.performance

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.norvetra.R
import com.norvetra.pulse.model.PulseConfidence

/**
 * Top bar status block: a confidence-colored dot, the detected BPM (or "--")
 * and the confidence label underneath.
 */
@Composable
internal fun PulseTopBarStatus(
    confidence: PulseConfidence,
    confidenceColor: Color,
    detectedBpm: Int?,
) {
    // Centering keeps the narrower label lined up under the wider BPM row.
    Column(
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // This Surface has no content, so it only shows a 10dp swatch in the caller's color.
            Surface(
                modifier = Modifier.size(10.dp),
                color = confidenceColor,
                shape = MaterialTheme.shapes.extraSmall,
            ) {}
            Text(
                text = detectedBpm?.toString() ?: "--",
                color = confidenceColor,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
            )
            Text(
                text = "BPM",
                color = confidenceColor.copy(alpha = 0.7f),
                style = MaterialTheme.typography.labelSmall,
            )
        }
        Text(
            text = when (confidence) {
                PulseConfidence.LOCKED -> stringResource(R.string.pulse_confidence_locked)
                PulseConfidence.SEARCHING -> stringResource(R.string.pulse_confidence_searching)
                PulseConfidence.LOST -> stringResource(R.string.pulse_confidence_lost)
            },
            color = confidenceColor.copy(alpha = 0.8f),
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
