/*
 * Shows the device camera preview on a surface and shares the opened camera with the hosting
 * ARView. The surface callbacks drive the lifecycle. surfaceCreated opens the camera, hands it to
 * ARView and binds it to the surface. surfaceChanged rotates it 90 degrees and starts the preview.
 * surfaceDestroyed stops and releases it. The context must be an ARView, or construction throws a
 * ClassCastException.
 */
package pl.renbelio.koscian.ARView

import android.content.Context
import android.hardware.Camera
import android.view.SurfaceHolder
import android.view.SurfaceView

@Suppress("DEPRECATION")
class CameraView(context: Context?) : SurfaceView(context), SurfaceHolder.Callback {

    private var camera: Camera? = null
    private val surfaceHolder: SurfaceHolder
    private val arView: ARView

    init {
        arView = context as ARView
        surfaceHolder = holder
        holder.addCallback(this)
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS)
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, w: Int, h: Int) {
        try {
            // If opening failed, camera!! throws here and the catch only logs it, so no preview
            // starts.
            camera!!.setDisplayOrientation(90)
            camera!!.startPreview()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        try {
            // Any camera left from an earlier surface is released before opening, since
            // Camera.open fails while the device is still held.
            if (camera != null) {
                try {
                    camera?.stopPreview()
                } catch (e: Exception) {
                }

                try {
                    camera?.release()
                } catch (e: Exception) {
                }

                camera = null
            }
            camera = Camera.open()
            arView.camera = camera
            camera!!.setPreviewDisplay(holder)
        } catch (e: Exception) {
            // On failure the half-opened camera is released, but ARView may still hold the
            // reference assigned above.
            try {
                if (camera != null) {
                    try {
                        camera?.stopPreview()
                    } catch (ee: Exception) {
                    }

                    try {
                        camera?.release()
                    } catch (ee: Exception) {
                    }
                    camera = null
                }
            } catch (ee: Exception) {
            }

        }
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        try {
            if (camera != null) {
                try {
                    camera?.stopPreview()
                } catch (e: Exception) {
                }
                try {
                    camera?.release()
                } catch (e: Exception) {
                }
            }
            camera = null
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
