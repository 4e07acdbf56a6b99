/*
 * Requests a list of runtime permissions for an activity and turns the answers into a single yes
 * or no. checkPermissions asks for the whole list when any permission is missing. If the system
 * reports that a rationale should be shown for the first denied permission, a dialog is shown
 * instead that sends the user to the app's settings screen. showAlert offers a retry of the same
 * request. processPermissionsResult reduces the grant array returned by a request to one boolean.
 */
package pl.renbelio.koscian.Utils

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

class ManagePermissions(private val activity: Activity,
                        private val list: List<String>,
                        private val code: Int,
                        private val ctx: Context) {

    fun checkPermissions() {
        if (isPermissionsGranted() != PackageManager.PERMISSION_GRANTED) {
            requestPermissions()
        }
    }

    private fun isPermissionsGranted(): Int {
        // checkSelfPermission gives 0 when granted and -1 when denied, so the sum is 0 only when
        // all are granted; e.g. three permissions with one denied sum to -1.
        return list.sumBy { ContextCompat.checkSelfPermission(activity, it) }
    }

    // Finds the first denied permission
    private fun deniedPermission(): String {
        for (permission in list)
            if (ContextCompat.checkSelfPermission(
                    activity,
                    permission
                ) == PackageManager.PERMISSION_DENIED
            ) return permission
        return ""
    }

    fun showAlert() {
        val builder = AlertDialog.Builder(activity)
        builder.setTitle("Need permission(s)")
        builder.setMessage("Some permissions are required to do the task.")

        builder.setPositiveButton("OK") { _, _ ->
            requestPermissions()
        }

        builder.setNeutralButton("Cancel", null)
        builder.create().show()
    }

    private fun requestPermissions() {
        val permission = deniedPermission()
        // When the rationale flag is set, the user is sent to the settings screen rather than
        // asked again in the system prompt.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            settingsAlert()
        } else {
            // The whole list is requested, not only the denied one, and the answer comes back
            // under the constructor's code.
            ActivityCompat.requestPermissions(
                activity, list.toTypedArray(),
                code
            )
        }
    }


    private fun settingsAlert(){
        try {
            val alertDialogBuilder: androidx.appcompat.app.AlertDialog.Builder =
                androidx.appcompat.app.AlertDialog.Builder(activity)
            alertDialogBuilder.setTitle("Need permission(s)")
            alertDialogBuilder
                .setMessage("Some permissions are required to do the task.")
                .setCancelable(false)
                .setPositiveButton("OK",
                    DialogInterface.OnClickListener { _, _ ->
                        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.packageName, null))
                        // The settings screen is opened with the fixed request code 11, not the
                        // constructor's code.
                        ActivityCompat.startActivityForResult(activity, intent, 11, Bundle())
                    })
                .setNegativeButton(
                    "Cancel",
                    DialogInterface.OnClickListener { dialog, id -> dialog.cancel() })

            val alertDialog: androidx.appcompat.app.AlertDialog? = alertDialogBuilder.create()
            alertDialog!!.show()
        }catch (e: Error){
        }catch (e: Exception){}
    }


    fun processPermissionsResult(grantResults: IntArray): Boolean {
        var result = PackageManager.PERMISSION_DENIED
        if (grantResults.isNotEmpty()) {
            // Each result is 0 when granted and -1 when denied, so a zero sum means all were
            // granted. An empty array, from a cancelled request, counts as denied.
            result = grantResults.sum()
        }
        return result == PackageManager.PERMISSION_GRANTED
    }
}
