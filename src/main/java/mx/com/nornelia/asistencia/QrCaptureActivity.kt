/*
 * Swaps the capture screen's layout for capture_qr and hands the scanner view found in it to the
 * base activity.
 */
package mx.com.nornelia.asistencia

import com.journeyapps.barcodescanner.CaptureActivity
import com.journeyapps.barcodescanner.DecoratedBarcodeView

class QrCaptureActivity : CaptureActivity() {
    override fun initializeContent(): DecoratedBarcodeView {
        setContentView(R.layout.capture_qr)
        return findViewById(R.id.zxing_barcode_scanner)
    }
}
