/*
 * Checks connectivity on a background thread by requesting a URL and reporting whether it answered
 * HTTP 200. The callback runs on the main thread through onPostExecute. Creating the object starts
 * the check at once, so each instance runs exactly one check.
 */
package pl.renbelio.koscian.Utils

import android.os.AsyncTask
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

class InternetCheck(private val onInternetChecked: (internet:Boolean) -> Unit)
    : AsyncTask<Void, Void, Boolean>()
{
    init {
        execute()
    }

    override fun doInBackground(vararg voids: Void): Boolean {
        try {
            // The target URL can be overridden through the koscian.internetCheck system property.
            val url = URL(System.getProperty("koscian.internetCheck", "https://google.com"))
            val urlc = url.openConnection() as HttpURLConnection
            urlc.connectTimeout = 10 * 1000 // 10 s.
            urlc.connect()
            val online = urlc.responseCode == 200
            urlc.disconnect()
            return online
        } catch (e: IOException) {
            e.printStackTrace()
        }
        // Any IOException, including a connect timeout, is reported as offline.
        return false
    }

    override fun onPostExecute(internet: Boolean) {
        onInternetChecked(internet)
    }
}
