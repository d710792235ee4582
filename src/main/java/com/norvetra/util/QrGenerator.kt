package com.norvetra.util

import android.graphics.Bitmap
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatWriter
import com.google.zxing.common.BitMatrix

object QrGenerator {

    /**
     * Generates a square QR code BitMatrix for [content] with a margin of 2.
     *
     * @param content Text to encode.
     * @param sizePx  Width and height of the matrix in pixels.
     */
    fun generateBitMatrix(content: String, sizePx: Int = 512): BitMatrix {
        // encode throws WriterException when the content cannot be encoded. The margin hint sets a
        // quiet zone of 2 modules around the code.
        return MultiFormatWriter().encode(
            content,
            BarcodeFormat.QR_CODE,
            sizePx,
            sizePx,
            mapOf(EncodeHintType.MARGIN to 2)
        )
    }
}

fun BitMatrix.toImageBitmap(): ImageBitmap {
    val w = width
    val h = height
    // Pixels are row-major: i = y * w + x. With w = 512, i = 513 gives x = 1 and y = 1.
    val pixels = IntArray(w * h) { i ->
        val x = i % w
        val y = i / w
        if (this[x, y]) 0xFF000000.toInt() else 0xFFFFFFFF.toInt()
    }
    // RGB_565 has no alpha channel, but pure black and white convert exactly.
    val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565)
    bmp.setPixels(pixels, 0, w, 0, 0, w, h)
    return bmp.asImageBitmap()
}
