package androidx.pdf.annotation.highlights.models

import android.graphics.Matrix
import android.graphics.PointF
import android.graphics.RectF

/**
 * Represents a snapshot of a highlight selection on a PDF page.
 *
 * @property pageNum The number of the PDF page where the highlight is being drawn.
 * @property color The color integer of the selection.
 * @property pageToViewTransform The transformation matrix used to convert PDF coordinate space to
 *   view space.
 * @property startPdfPoint The starting point of the selection, in PDF coordinates.
 * @property selectionRects The list of rectangles making up the selection. Defaults to empty.
 */
data class HighlightState(
    val pageNum: Int,
    val color: Int,
    val pageToViewTransform: Matrix,
    val startPdfPoint: PointF,
    val selectionRects: List<RectF> = emptyList(),
)
