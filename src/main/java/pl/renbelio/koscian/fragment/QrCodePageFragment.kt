/*
 * Scans QR codes with a ZXing camera view that is placed into the layout when the view is created.
 * The camera starts in onResume, with this fragment as the result handler, and stops in onPause.
 * handleResult parses the scanned text as an Int and opens details for matching tracks in
 * listOfTracks. If no track matches or parsing fails, it resumes the preview and shows a toast so
 * scanning continues.
 */
package pl.renbelio.koscian.fragment

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.Toast

import com.google.zxing.Result

import java.io.IOException

import me.dm7.barcodescanner.zxing.ZXingScannerView

import pl.renbelio.koscian.BaseView.BaseFragment
import pl.renbelio.koscian.R
import pl.renbelio.koscian.listOfTracks

class QrCodePageFragment : BaseFragment(), ZXingScannerView.ResultHandler {
    private val layout = R.layout.fragment_qr_code

    /**
     * This stays null until onViewCreated, and onResume, handleResult and onShown dereference it
     * with !!.
     */
    private var mScannerView: ZXingScannerView? = null
    private var resultText:String=""
    override fun getLayout(): Int {
        return layout
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        mScannerView = ZXingScannerView(context) // Programmatically initialize the scanner view
        // The scanner is added into the content_frame container of the inflated layout.
        getView()!!.findViewById<FrameLayout>(R.id.content_frame).addView(mScannerView)
    }

    override fun onResume() {
        super.onResume()
        // The handler is registered before the camera starts, so the first decoded code reaches
        // handleResult.
        mScannerView!!.setResultHandler(this)
        mScannerView!!.startCamera()
    }

    override fun onPause() {
        super.onPause()
        mScannerView?.stopCamera() // Stop camera on pause
    }
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
    }
    override fun handleResult(result: Result?) {
        if (result == null) return;
        resultText=result.text;
        try {
            var found = false
            for(track in listOfTracks!!){
                // toInt runs for each track. Text such as "abc" throws NumberFormatException,
                // which the Exception branch below catches.
                if(track.id == result.text.toInt()){
                    found = true
                    // After a match the preview is not resumed, so scanning stays paused while
                    // details are open.
                    mainActivity!!.onOpenDetails(track.id)
                }
            }
            // A number that no track has gets the same toast, and scanning goes on.
            if (!found) {
                mScannerView!!.resumeCameraPreview(this)
                Toast.makeText(context!!, "Nie ma takiego nagrania", Toast.LENGTH_SHORT).show()
            }
        }catch (e:IOException){
            // The camera is still open, so only its preview is resumed and scanning continues
            // after an unusable code.
            mScannerView!!.resumeCameraPreview(this)
            Toast.makeText(context!!, "Nie ma takiego nagrania", Toast.LENGTH_SHORT).show()
        }
        catch (e:Error){
            mScannerView!!.resumeCameraPreview(this)
            Toast.makeText(context!!, "Nie ma takiego nagrania", Toast.LENGTH_SHORT).show()
        }
        catch (e2:Exception){
            // Non-numeric scans land here.
            mScannerView!!.resumeCameraPreview(this)
            Toast.makeText(context!!, "Nie ma takiego nagrania", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onShown(position: Int) {
            // This restarts decoding when the page is shown again, for example after returning
            // from a paused match.
            mScannerView!!.resumeCameraPreview(this)
    }


}
