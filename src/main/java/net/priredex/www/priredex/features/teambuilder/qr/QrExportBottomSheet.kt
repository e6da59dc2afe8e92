/*
 * Shows a team's QR code in a bottom sheet and lets the user share or save the image. newInstance
 * stores the team in the arguments, and onViewCreated reads it back, turns it into JSON with Gson,
 * passes it through QrPayload.encode and renders it with QrGenerator on a background dispatcher. A
 * successful result is kept in qrBitmap, which both the share and save handlers read; each returns
 * early while it is null. A failure replaces the progress bar with a message in txtError.
 */
package net.priredex.www.priredex.features.teambuilder.qr

import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.button.MaterialButton
import com.google.gson.Gson
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.priredex.www.priredex.R
import net.priredex.www.priredex.features.teambuilder.UNSAFE_FILE_NAME_CHARS
import net.priredex.www.priredex.features.teambuilder.data.Team

/**
 * Bottom sheet que muestra el código QR de un equipo y ofrece
 * botones de compartir y guardar la imagen.
 */
class QrExportBottomSheet : BottomSheetDialogFragment() {

    companion object {
        const val TAG = "QrExportBottomSheet"
        private const val ARG_TEAM = "team"

        /**
         * The team travels in the arguments Bundle so the system can recreate the fragment with
         * the same team, which requires Team to be Serializable.
         */
        fun newInstance(team: Team): QrExportBottomSheet =
            QrExportBottomSheet().apply {
                arguments = Bundle().apply {
                    putSerializable(ARG_TEAM, team)
                }
            }
    }

    private lateinit var imageQr: ImageView
    private lateinit var progressQr: ProgressBar
    private lateinit var txtTeamName: TextView
    private lateinit var btnShare: MaterialButton
    private lateinit var btnSave: MaterialButton
    private lateinit var txtError: TextView

    /**
     * Assigned only on the main thread after a successful generation; null means generation has
     * not finished or has failed.
     */
    private var qrBitmap: Bitmap? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.bottom_sheet_qr_export, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        imageQr = view.findViewById(R.id.imageQr)
        progressQr = view.findViewById(R.id.progressQr)
        txtTeamName = view.findViewById(R.id.txtTeamName)
        btnShare = view.findViewById(R.id.btnShare)
        btnSave = view.findViewById(R.id.btnSave)
        txtError = view.findViewById(R.id.txtError)

        // With a missing or wrongly typed argument the method returns before the listeners are
        // set, so the buttons get no click handlers.
        val team = getTeamArg() ?: run {
            showError(getString(R.string.qr_error_generar))
            return
        }

        txtTeamName.text = team.name

        // The scope is tied to the view lifecycle, so dismissing the sheet cancels the work and
        // nothing touches the views or the detached fragment afterwards.
        viewLifecycleOwner.lifecycleScope.launch {
            // Serialization, compression and the pixel-by-pixel fill of a 1024x1024 bitmap run off
            // the main thread. runCatching turns any exception, including a WriterException, into
            // a failed Result instead of crashing the coroutine.
            val result = withContext(Dispatchers.Default) {
                runCatching {
                    val json = Gson().toJson(team)
                    val payload = QrPayload.encode(json)
                    // The limit applies to the encoded payload, not to the raw JSON, so a large
                    // JSON that compresses under MAX_PAYLOAD_SIZE characters still passes.
                    if (payload.length > QrPayload.MAX_PAYLOAD_SIZE)
                        // The message "too_large" is the marker that onFailure checks to pick the
                        // size-specific text. Every other exception gets the generic error.
                        throw IllegalStateException("too_large")
                    QrGenerator.generate(payload)
                }
            }

            // Back on the main thread, the progress bar is hidden for both outcomes before the
            // result is shown.
            progressQr.visibility = View.GONE

            result.fold(
                onSuccess = { bitmap ->
                    qrBitmap = bitmap
                    imageQr.setImageBitmap(bitmap)
                    btnShare.isEnabled = true
                    btnSave.isEnabled = true
                },
                onFailure = { error ->
                    val msg = if (error.message == "too_large")
                        getString(R.string.qr_error_muy_grande)
                    else
                        getString(R.string.qr_error_generar)
                    showError(msg)
                }
            )
        }

        // Listeners are attached at once and capture team.name. Taps that come before the bitmap
        // exists are ignored by the null check in each handler.
        btnShare.setOnClickListener { shareQr(team.name) }
        btnSave.setOnClickListener { saveQr(team.name) }
    }

    // ── Helpers ──────────────────────────────────────────────────────────

    private fun getTeamArg(): Team? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            /**
             * The typed overload exists only from API 33. Older versions use the deprecated call,
             * and the safe cast yields null if the stored value is not a Team.
             */
            arguments?.getSerializable(ARG_TEAM, Team::class.java)
        else
            @Suppress("DEPRECATION") arguments?.getSerializable(ARG_TEAM) as? Team

    private fun showError(message: String) {
        progressQr.visibility = View.GONE
        txtError.text = message
        txtError.visibility = View.VISIBLE
    }

    private fun shareQr(teamName: String) {
        val bitmap = qrBitmap ?: return
        val ctx = context ?: return
        // The name is cut to 40 characters to keep the file name short, and keeps only the
        // characters that the file export keeps, so a "/" cannot lead out of cacheDir. Sharing the
        // same team twice overwrites the same cache file.
        val file = File(ctx.cacheDir, "qr_${teamName.take(40).replace(UNSAFE_FILE_NAME_CHARS, "")}.png")
        // use closes the stream even if compress throws. The quality value 100 has no effect on
        // lossless PNG.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The authority has to match a FileProvider declared for the app whose paths cover
        // cacheDir; otherwise getUriForFile throws.
        val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.provider", file)
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "image/png"
            putExtra(Intent.EXTRA_STREAM, uri)
            // The grant lets the receiving app read the content URI for this share only.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        startActivity(Intent.createChooser(intent, getString(R.string.compartir)))
    }

    private fun saveQr(teamName: String) {
        val bitmap = qrBitmap ?: return
        val ctx = context ?: return
        runCatching {
            // Below Android 10 the bitmap goes through insertImage. From Android 10 on, an entry
            // is inserted with a RELATIVE_PATH and the PNG is written to its output stream.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                MediaStore.Images.Media.insertImage(ctx.contentResolver, bitmap, "qr_$teamName", null)
            } else {
                val values = ContentValues().apply {
                    // For example, a team named "Rain Team" is saved as "qr_Rain Team.png".
                    put(MediaStore.Images.Media.DISPLAY_NAME, "qr_${teamName.take(40)}.png")
                    put(MediaStore.Images.Media.MIME_TYPE, "image/png")
                    put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/PrireDex")
                }
                val uri = ctx.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                uri?.let { outputUri ->
                    ctx.contentResolver.openOutputStream(outputUri)?.use { stream ->
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
                    }
                }
            }
            // If the MediaStore calls or compress throw, this toast is skipped and the failure
            // toast is shown instead.
            Toast.makeText(ctx, R.string.qr_guardado, Toast.LENGTH_SHORT).show()
        }.onFailure {
            Toast.makeText(ctx, R.string.qr_error_guardar, Toast.LENGTH_SHORT).show()
        }
    }
}
