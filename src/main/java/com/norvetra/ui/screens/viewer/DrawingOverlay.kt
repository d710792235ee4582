/*
 * Draws saved annotation strokes and turns drag gestures into new pen or highlighter strokes, or
 * into eraser positions. While drawing, drag points collect in local state and show as a live
 * preview. When the drag ends, the points are packed into a byte array and passed to
 * onStrokeFinished with the color, width and brush type. Saved annotations are unpacked with
 * deserializePoints and redrawn with the alpha their brush type implies. serializePoints and
 * deserializePoints share one layout of 8 bytes per point, so they must change together.
 */
package com.norvetra.ui.screens.viewer

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import com.norvetra.data.local.entities.AnnotationEntity
import java.nio.ByteBuffer
import java.nio.ByteOrder

@Composable
fun DrawingOverlay(
    currentTool: AnnotationTool,
    currentColor: Color,
    savedAnnotations: List<AnnotationEntity>,
    onStrokeFinished: (strokeData: ByteArray, color: Long, width: Float, type: String) -> Unit,
    onEraseAt: (Offset) -> Unit,
    modifier: Modifier = Modifier
) {
    // Holds the points of the stroke in progress. It stays empty while erasing and is cleared on
    // drag end or cancel.
    var currentPoints by remember { mutableStateOf<List<Offset>>(emptyList()) }
    val isDrawing = currentTool == AnnotationTool.PEN || currentTool == AnnotationTool.HIGHLIGHTER
    val isErasing = currentTool == AnnotationTool.ERASER
    // When no tool is active, the canvas gets no pointer handler at all and only renders.
    val isActive = isDrawing || isErasing

    // Highlighter strokes are 24 wide at 0.4 alpha and pen strokes are 4 wide and opaque. Saved
    // highlighter strokes get the same 0.4 alpha back when rendered.
    val currentBrushSize = if (currentTool == AnnotationTool.HIGHLIGHTER) 24f else 4f
    val currentAlpha = if (currentTool == AnnotationTool.HIGHLIGHTER) 0.4f else 1.0f

    Canvas(
        modifier = modifier
            .fillMaxSize()
            .then(
                if (isActive) {
                    // Hoist the gesture handler — captures all current tool state.
                    // remember recreates it whenever any of the captured values change.
                    val detectGesture: PointerInputEventHandler =
                        remember(
                            onEraseAt,
                            isErasing,
                            isDrawing,
                            currentColor,
                            currentTool,
                            onStrokeFinished,
                            currentBrushSize
                        ) {
                            PointerInputEventHandler {
                                detectDragGestures(
                                    onDragStart = { offset ->
                                        if (isErasing) {
                                            // The eraser reports each touched position, starting
                                            // with the press point, instead of collecting a
                                            // stroke.
                                            onEraseAt(offset)
                                        } else {
                                            currentPoints = listOf(offset)
                                        }
                                    },
                                    onDragEnd = {
                                        if (isDrawing && currentPoints.size >= 2) {
                                            // Only strokes with at least two points are saved.
                                            // This matches the renderer, which skips anything
                                            // shorter.
                                            val serialized = serializePoints(currentPoints)
                                            // Color.value is the packed ULong. toLong keeps its
                                            // bits, and the renderer turns it back with toULong.
                                            val colorValue = currentColor.value.toLong()
                                            // The renderer checks for this exact "highlighter"
                                            // string to restore the 0.4 alpha.
                                            val brushType = if (currentTool == AnnotationTool.HIGHLIGHTER) "highlighter" else "pen"
                                            onStrokeFinished(serialized, colorValue, currentBrushSize, brushType)
                                        }
                                        currentPoints = emptyList()
                                    },
                                    onDragCancel = {
                                        currentPoints = emptyList()
                                    },
                                    onDrag = { change, _ ->
                                        change.consume()
                                        if (isErasing) {
                                            onEraseAt(change.position)
                                        } else {
                                            // A new list is assigned rather than the old one
                                            // mutated, so the state change triggers a redraw of
                                            // the preview.
                                            currentPoints = currentPoints + change.position
                                        }
                                    }
                                )
                            }
                        }
                    // When any key changes, gesture detection restarts with the freshly captured
                    // tool, color and callbacks.
                    Modifier.pointerInput(
                        currentTool,
                        currentColor,
                        detectGesture
                    )
                } else {
                    Modifier
                }
            )
    ) {
        // Draw saved annotations
        for (annotation in savedAnnotations) {
            // Strokes are unpacked on every draw. A blob under 16 bytes gives fewer than two
            // points and is skipped.
            val points = deserializePoints(annotation.strokeData)
            if (points.size >= 2) {
                val path = pointsToPath(points)
                // brushColor holds the raw packed Color value
                val color = Color(annotation.brushColor.toULong()).copy(
                    alpha = if (annotation.brushType == "highlighter") 0.4f else 1.0f
                )
                drawPath(
                    path = path,
                    color = color,
                    style = Stroke(
                        width = annotation.brushSize,
                        cap = StrokeCap.Round,
                        join = StrokeJoin.Round
                    )
                )
            }
        }

        // Draw current in-progress stroke preview
        if (currentPoints.size >= 2) {
            // The preview uses the live tool's color, width and alpha rather than saved values.
            val path = pointsToPath(currentPoints)
            drawPath(
                path = path,
                color = currentColor.copy(alpha = currentAlpha),
                style = Stroke(
                    width = currentBrushSize,
                    cap = StrokeCap.Round,
                    join = StrokeJoin.Round
                )
            )
        }
    }
}

/**
 * Joins the points in order with straight segments. An empty list gives an empty path.
 */
private fun pointsToPath(points: List<Offset>): Path {
    return Path().apply {
        if (points.isNotEmpty()) {
            moveTo(points[0].x, points[0].y)
            for (i in 1 until points.size) {
                lineTo(points[i].x, points[i].y)
            }
        }
    }
}

fun serializePoints(points: List<Offset>): ByteArray {
    // Each point is two 4-byte floats, x then y, so n points take 8n bytes (3 points → 24 bytes).
    // The byte order must match deserializePoints.
    val buffer = ByteBuffer.allocate(points.size * 8).order(ByteOrder.LITTLE_ENDIAN)
    for (point in points) {
        buffer.putFloat(point.x)
        buffer.putFloat(point.y)
    }
    // The capacity is exact, so the backing array is completely filled.
    return buffer.array()
}

fun deserializePoints(data: ByteArray): List<Offset> {
    if (data.isEmpty()) return emptyList()
    val buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
    val points = mutableListOf<Offset>()
    // Only whole 8-byte pairs are read and any trailing bytes are ignored. For example, 20 bytes
    // yield 2 points.
    while (buffer.remaining() >= 8) {
        val x = buffer.getFloat()
        val y = buffer.getFloat()
        points.add(Offset(x, y))
    }
    return points
}
