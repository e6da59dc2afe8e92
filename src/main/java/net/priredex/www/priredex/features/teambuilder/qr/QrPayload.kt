package net.priredex.www.priredex.features.teambuilder.qr

import android.util.Base64
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

/**
 * Codifica y decodifica el JSON de un equipo para compartirlo por QR.
 *
 * Formato de salida:
 *   - JSON plano          → si es pequeño (≤ COMPRESSION_THRESHOLD bytes en UTF-8)
 *   - "GZ:" + base64(gzip(json)) → si el JSON supera COMPRESSION_THRESHOLD bytes
 *
 * La app decodifica automáticamente ambos formatos.
 */
object QrPayload {

    private const val COMPRESSED_PREFIX = "GZ:"
    /**
     * Longitud máxima (en caracteres) del payload que se codifica en el QR: 2330 bytes caben en
     * un código de nivel M, y el payload comprimido solo lleva caracteres ASCII.
     */
    const val MAX_PAYLOAD_SIZE = 2330

    /**
     * JSON of up to MAX_PAYLOAD_SIZE UTF-8 bytes, all that a level-M code holds in byte mode, is
     * sent as is. Larger JSON would not fit, so it is sent as gzip plus base64, which adds a prefix
     * and about 33% to the compressed size.
     */
    private const val COMPRESSION_THRESHOLD = MAX_PAYLOAD_SIZE

    /**
     * Convierte un JSON de equipo al payload listo para codificar en QR.
     */
    fun encode(json: String): String {
        // JSON is assumed never to start with "GZ:", since a team object serializes starting with
        // "{". That keeps plain and compressed payloads apart when decoding.
        return if (json.toByteArray(Charsets.UTF_8).size <= COMPRESSION_THRESHOLD) {
            json
        } else {
            COMPRESSED_PREFIX + gzipAndBase64(json)
        }
    }

    /**
     * Recupera el JSON de equipo desde el payload leído del QR.
     */
    fun decode(payload: String): String {
        // Anything without the prefix is returned unchanged, so a malformed plain payload only
        // fails later when the JSON is parsed.
        return if (payload.startsWith(COMPRESSED_PREFIX)) {
            base64AndGunzip(payload.removePrefix(COMPRESSED_PREFIX))
        } else {
            payload
        }
    }

    // ── Privados ─────────────────────────────────────────────────────────────

    private fun gzipAndBase64(input: String): String {
        val bytes = ByteArrayOutputStream().apply {
            GZIPOutputStream(this).use { it.write(input.toByteArray(Charsets.UTF_8)) }
        }.toByteArray()
        // NO_WRAP keeps the payload on a single line so no newlines are added to the QR content.
        return Base64.encodeToString(bytes, Base64.NO_WRAP) // sin saltos de línea
    }

    private fun base64AndGunzip(input: String): String {
        // Invalid base64 or gzip data throws here; decode does not catch it.
        val bytes = Base64.decode(input, Base64.NO_WRAP)
        return GZIPInputStream(ByteArrayInputStream(bytes)).use {
            it.readBytes().toString(Charsets.UTF_8)
        }
    }
}
