@file:JvmName("QrGeneratorKt")

package com.norvetra.util

import android.graphics.Bitmap
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.google.zxing.common.BitMatrix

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
