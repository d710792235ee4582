package com.norvetra.util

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
