package net.priredex.www.priredex.features.teambuilder.qr

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.WriterException
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

object QrGenerator {

    /**
     * Genera un bitmap con el código QR del contenido dado.
     *
     * @param content Texto a codificar (usar QrPayload.MAX_PAYLOAD_SIZE como límite).
     * @param size    Tamaño del bitmap en píxeles (cuadrado).
     */
    @Throws(WriterException::class)
    fun generate(content: String, size: Int = 1024): Bitmap {
        // Level M recovers about 15% of damaged codewords. A margin of 1 keeps the quiet zone
        // small inside the fixed bitmap size.
        val hints = mapOf(
            EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
            EncodeHintType.CHARACTER_SET to "UTF-8",
            EncodeHintType.MARGIN to 1
        )

        // The matrix is scaled to the requested size, so each module spans several pixels.
        val matrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size, hints)

        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        for (x in 0 until size) {
            for (y in 0 until size) {
                // Calling setPixel once per pixel means about a million calls for size 1024.
                bitmap.setPixel(x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE)
            }
        }
        return bitmap
    }
}
