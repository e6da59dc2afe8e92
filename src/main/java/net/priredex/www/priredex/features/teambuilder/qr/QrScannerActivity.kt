package net.priredex.www.priredex.features.teambuilder.qr

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import com.google.zxing.BarcodeFormat
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import com.journeyapps.barcodescanner.DefaultDecoderFactory
import net.priredex.www.priredex.core.BaseActivity

/**
 * Escanea un código QR con la cámara y termina con RESULT_OK y el texto leído en el extra
 * "qr_value". Si se deniega la cámara o se vuelve atrás, termina con RESULT_CANCELED.
 */
class QrScannerActivity : BaseActivity() {

    /**
     * Created in onCreate before onResume or onPause can touch it.
     */
    private lateinit var barcodeView: DecoratedBarcodeView

    // A granted permission is picked up by onResume, which starts the camera.
    private val cameraPermissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (!granted) finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        barcodeView = DecoratedBarcodeView(this)
        setContentView(barcodeView)
        // Only QR codes are decoded, so other barcode formats in view are ignored.
        barcodeView.decoderFactory = DefaultDecoderFactory(listOf(BarcodeFormat.QR_CODE))
        barcodeView.setStatusText("Apunta la cámara al código QR del equipo")
        // The first code read ends the screen.
        barcodeView.decodeSingle { result ->
            setResult(RESULT_OK, Intent().putExtra("qr_value", result.text))
            finish()
        }
        // On first launch the camera stays off until the permission dialog closes and onResume
        // runs again.
        if (!hasCameraPermission()) cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
    }

    override fun onResume() {
        super.onResume()
        // Without the permission resume() is never called, so the view shows no camera feed.
        if (hasCameraPermission()) barcodeView.resume()
    }

    override fun onPause() {
        super.onPause()
        // Paused whether or not it was resumed, so the camera is released whenever the screen
        // leaves the foreground.
        barcodeView.pause()
    }

    private fun hasCameraPermission() =
        ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
}
