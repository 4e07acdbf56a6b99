// Stand-in for ZXingScannerView of the barcodescanner library (not served here): it opens the camera,
// decodes its preview frames with zxing core and hands the first hit to the ResultHandler.
package me.dm7.barcodescanner.zxing

import android.content.Context
import android.hardware.Camera
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout

import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.Result
import com.google.zxing.common.HybridBinarizer

/**
 * Adds no camera preview or viewfinder to the layout, unlike the library's ZXingScannerView, which
 * shows the live camera picture with a framing overlay while it scans.
 */
@Suppress("DEPRECATION")
class ZXingScannerView(context: Context?) : FrameLayout(context), Camera.PreviewCallback {

    interface ResultHandler {
        fun handleResult(rawResult: Result?)
    }

    private var camera: Camera? = null
    private var resultHandler: ResultHandler? = null
    private val reader = MultiFormatReader()

    fun setResultHandler(resultHandler: ResultHandler) {
        this.resultHandler = resultHandler
    }

    fun startCamera() {
        if (camera == null) camera = Camera.open()
        camera?.setPreviewCallback(this)
        camera?.startPreview()
    }

    fun stopCamera() {
        camera?.setPreviewCallback(null)
        camera?.stopPreview()
        camera?.release()
        camera = null
    }

    fun resumeCameraPreview(resultHandler: ResultHandler) {
        this.resultHandler = resultHandler
        camera?.setPreviewCallback(this)
        camera?.startPreview()
    }

    override fun onPreviewFrame(data: ByteArray, camera: Camera) {
        val size = camera.parameters.previewSize
        val source = PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false)
        val result = try {
            reader.decodeWithState(BinaryBitmap(HybridBinarizer(source)))
        } catch (e: ReaderException) {
            return
        } finally {
            reader.reset()
        }
        // Like the library, a hit pauses scanning until resumeCameraPreview is called.
        camera.setPreviewCallback(null)
        val handler = resultHandler
        Handler(Looper.getMainLooper()).post { handler?.handleResult(result) }
    }
}
