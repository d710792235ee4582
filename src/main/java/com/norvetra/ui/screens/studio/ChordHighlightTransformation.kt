/*
 * Makes every chordRegex match in a text field's displayed output bold and colored, while leaving
 * the stored text unchanged.
 */
package com.norvetra.ui.screens.studio

import androidx.compose.foundation.text.input.OutputTransformation
import androidx.compose.foundation.text.input.TextFieldBuffer
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontWeight

internal class ChordHighlightTransformation(
    private val color: Color
) : OutputTransformation {
    override fun TextFieldBuffer.transformOutput() {
        val text = toString()
        // chordRegex is declared in StudioScreen.kt
        for (match in chordRegex.findAll(text)) {
            // Regex ranges are inclusive but addStyle takes an exclusive end, so a match over 2..4
            // is styled from 2 until 5.
            addStyle(
                SpanStyle(color = color, fontWeight = FontWeight.Bold),
                match.range.first,
                match.range.last + 1
            )
        }
    }
}
