/*
 * Turns a join URL into a 300-pixel QR bit matrix, converts it to an ImageBitmap and then to an
 * Android bitmap, and decodes the pixels with ZXing's QRCodeReader. The test passes only if the
 * decoded text matches the URL exactly, so both the encoding and the bitmap conversion are
 * covered.
 */
package com.norvetra.util

import android.app.Application
import androidx.compose.ui.graphics.asAndroidBitmap
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class QrGeneratorTest {
    @Test fun joinCodeBitmapDecodesBackToItsText() {
        val url = "https://stage.example/join?key=band-42"
        val bitmap = QrGenerator.generateBitMatrix(url, 300).toImageBitmap().asAndroidBitmap()
        val pixels = IntArray(bitmap.width * bitmap.height)
        // Copies the ARGB pixels row by row, the layout RGBLuminanceSource expects.
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
        assertEquals(url, QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text)
    }
}
