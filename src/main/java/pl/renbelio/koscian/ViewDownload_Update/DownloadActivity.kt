/*
 * Downloads a zip archive named by the launching intent, writes it to the app's external files
 * directory, unpacks it into a folder beside it and then opens MainActivity. onCreate reads the
 * intent extras and starts a one-second ticker that copies the progress fields into the text
 * views. checkInternet then gates the work on connectivity and calls downloadFile. The Retrofit
 * callback hands the body to an AsyncTask, which streams it to disk through
 * writeResponseBodyToDisk, unzips it, deletes the archive and stores the version number in
 * preferences. Network failures, error statuses and write or unzip failures lead back to
 * checkInternet or to the dialog whose Ok calls it, so the attempt repeats.
 */
package pl.renbelio.koscian.ViewDownload_Update

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipFile

import okhttp3.ResponseBody

import pl.renbelio.koscian.BaseView.BaseActivity
import pl.renbelio.koscian.Constants
import pl.renbelio.koscian.MainActivity
import pl.renbelio.koscian.R
import pl.renbelio.koscian.Utils.DownloadApi
import pl.renbelio.koscian.Utils.InternetCheck

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Activity wykorzystywane do obsługo pobierania i rozpakowywania aplikacji
 * @[fileSizeDownload] rozmiar pobieranego pliku
 * @[writeFileSize]pobrany rozmiar aplikacji
 * @param [link] link przekazany w intencie
 * @param [folder] folder do pobrania pliku
 * @param[version] wersja oprogramowania
 * @param[progressDownload] procent pobrania aplikacji
 * @[progressBarView]pasek postępu pobierania
 * @[imageLogo],[background],[wrap],[title],[audioguideTitle],[renbelioLogo],[downloadTitle] layout
 * @[progressTextView] procesy pobierania w tekście
 * @[sizeTextView] rozmiar pobieranych plików w tekście
 *
 */
@Suppress("UNUSED_EXPRESSION")
class DownloadActivity : BaseActivity() {
    /**
     * Human-readable total size from ConverterUtils.getSize. Like writeFileSize, it is written by
     * the download loop on the background thread and only read by the ticker, once per second.
     */
    private var fileSizeDownload: String = ""
    private var writeFileSize: String = ""
    private lateinit var link: String
    /**
     * Name from the "folder" extra. checkInternet passes it to downloadFile, where it forms the
     * archive URL, the local zip name, the unpack folder and the preferences key.
     */
    private lateinit var folder: String
    /**
     * Version string from the intent. After a successful unpack it is parsed with toInt and stored
     * under the folder key, so "3" is saved as 3.
     */
    private lateinit var version: String
    /**
     * Percent recomputed after every chunk in writeResponseBodyToDisk. Both the ticker and the
     * progress bar read it.
     */
    private var progressDownload: Int = 0
    private lateinit var progressBarView: ProgressBar
    private lateinit var progressTextView: TextView
    private lateinit var sizeTextView: TextView
    private lateinit var imageLogo: ImageView
    private lateinit var background: FrameLayout
    private lateinit var wrap: LinearLayout
    private lateinit var title: TextView
    private lateinit var audioguideTitle: TextView
    private lateinit var renbelioLogo: ImageView
    private lateinit var downloadTitle: TextView

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_download)
        try {
            progressBarView = findViewById(R.id.progressBar)
            progressTextView = findViewById(R.id.progresString)
            sizeTextView = findViewById(R.id.sizeString)
            background = findViewById(R.id.background)
            wrap= findViewById(R.id.wrap)
            imageLogo= findViewById(R.id.imageLogo)
            title= findViewById(R.id.title)
            audioguideTitle= findViewById(R.id.audioguideTitle)
            downloadTitle= findViewById(R.id.downloadTitle)
            renbelioLogo= findViewById(R.id.renbelioLogo)

            // High-contrast mode swaps the background, logos and text colours. Without the
            // preference, the layout's own styling stays.
            if(preferences.getBoolean("contrast_version_app")) {
                background.setBackgroundColor(resources.getColor(R.color.ContrastBackground500))
                wrap.setBackgroundDrawable(resources.getDrawable(R.drawable.button_contrast))
                imageLogo.setImageResource(R.drawable.logo_contrast)
                title.setTextColor(resources.getColor(R.color.ContrastTxt))
                audioguideTitle.setTextColor(resources.getColor(R.color.ContrastTxt))
                downloadTitle.setTextColor(resources.getColor(R.color.ContrastTxt))
                renbelioLogo.setImageResource(R.drawable.renbelio_contrast)
                sizeTextView.setTextColor(resources.getColor(R.color.ContrastTxt))
                progressTextView.setTextColor(resources.getColor(R.color.ContrastTxt))
            }
            progressTextView.text = "0%"
            sizeTextView.text = "0 MB"
            // Extras are read before startObservable and checkInternet, because downloadFile needs
            // folder and version.
            link = intent.getStringExtra("link")
            folder = intent.getStringExtra("folder")
            version = intent.getStringExtra("version")
            // The ticker starts first, so the 0% state is refreshed while the connectivity check
            // and the download run asynchronously.
            startObservable()
            checkInternet()
        } catch (ioException: IOException) {
            Log.e("Download.onCreate", ioException.message)
        } catch (error: Error) {
            Log.e("Download.onCreate", error.message)
        } catch (e: Exception) {
            Log.e("Download.onCreate", e.message)
        }
    }

    /**
     * funkcja pomocnicza do Rx gdzie wyświetica procesy pobierania w podtytule activity
     */
    private fun startObservable() {
        try {
            // interval(0, 1 s) on the main-thread scheduler ticks at once and then every second,
            // so the callback may touch views. The subscription goes into disposable so that
            // onStop, onDestroy and startMainActivity can end it.
            disposable.add(Observable.interval(0, 1, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe({
                        progressTextView.text = "0%"
                        progressTextView.text = "$progressDownload%"
                        sizeTextView.text = "0 MB"
                        // Shows, for example, "1.18 MB / 4.00 MB" from the two strings the
                        // download loop last stored. Before the first chunk both are empty, which
                        // gives " / ".
                        sizeTextView.text = "$writeFileSize / $fileSizeDownload"
                    }, {}))
        } catch (ioException: IOException) {
            Log.e("Observable.Download", ioException.message)
        } catch (error: Error) {
            Log.e("Observable.Download", error.message)
        } catch (e: Exception) {
            Log.e("Observable.Download", e.message)
        }
    }

    /**
     * Prosta bramka zezwalająca na dostep do interntetu
     */
    fun checkInternet() {
        try {
            // InternetCheck reports connectivity through the callback. When offline, the blocking
            // dialog is shown; when online, the permission check runs and then the download of the
            // folder archive.
            InternetCheck { connected ->
                if (!connected) {
                    showConectionDialog()
                    return@InternetCheck
                } else {
                    try {//jeśli dostęp zostal nadany startuj pobieranie i rozpakowywanie aplikacji
                        if (isStoragePermission()) {
                            downloadFile(folder, version)
                        }
                    } catch (exception: IOException) {
                    }
                }
            }
        } catch (exception: IOException) {
            Log.e("checkInternet.Download", exception.message)
            // If setting up the check throws, the error is logged and the check starts again
            // straight away; the same happens in the two catches below.
            checkInternet()
        } catch (error: Error) {
            Log.e("checkInternet.Download", error.message)
            checkInternet()
        } catch (e: Exception) {
            Log.e("checkInternet.Download", e.message)
            checkInternet()
        }
    }

    /**
     * Funkcja powiadamiająca o braku dostępu do internetu
     */
    private fun showConectionDialog() {
        try {
            val builder = AlertDialog.Builder(this)
            builder.setMessage(getString(R.string.isConected))
            // The dialog cannot be cancelled, so it can only be dismissed with Ok, which reruns
            // checkInternet.
            builder.setCancelable(false)
            builder.setPositiveButton("Ok") { _, _ ->
                checkInternet()
            }
            val dialog = builder.create()
            dialog.show()
        } catch (ioException: IOException) {
            Log.e("Conection.Download", ioException.message)
        } catch (error: Error) {
            Log.e("Conection.Download", error.message)
        } catch (e: Exception) {
            Log.e("Conection.Download", e.message)
        }
    }

    /**
     * Funkcja pobierająca aplikację z serwera w formacie zip
     */
    private fun downloadFile(link: String, version: String) {
        // The server root comes from the koscian.server system property, with a built-in default.
        // The archive URL is that root plus /App/app_koscian/<link>.zip.
        val server = System.getProperty("koscian.server", "https://tours.example")
        val retrofit = Retrofit.Builder()
                .baseUrl(server)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
        // enqueue runs the request asynchronously. The callbacks choose between writing the body,
        // showing the dialog and retrying.
        retrofit.create(DownloadApi::class.java).downloadFileWithDynamicUrlSync("$server/App/app_koscian/$link.zip").enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>?, response: Response<ResponseBody>?) {
                try {
                    if (response != null && response.isSuccessful()) {
                        // Streaming and unzipping run in doInBackground, so the large write stays
                        // off the main thread.
                        object : AsyncTask<Void?, Void?, Void?>() {
                            override fun doInBackground(vararg voids: Void?): Void? {
                                val writtenToDisk = writeResponseBodyToDisk(response.body(), link, version)
                                if (writtenToDisk == true) {
                                    // Takes the text after the last '/' of the request URL, so
                                    // ".../App/app_koscian/museum.zip" gives "museum.zip". That is
                                    // the same name writeResponseBodyToDisk used for the archive,
                                    // so the zip is removed once it is unpacked.
                                    val fileName = response.raw().request().url().toString().substring(response.raw().request().url().toString().lastIndexOf('/') + 1, response.raw().request().url().toString().length)
                                    File(applicationContext.getExternalFilesDir(null).toString() + File.separator + fileName).delete()
                                    // Records the installed version under the folder name. This
                                    // runs only after unpacking has returned true.
                                    preferences.putInt(link, version.toInt())
                                    startMainActivity()
                                } else {
                                    checkInternet()
                                }
                                return null
                            }
                        }.execute()
                    } else {
                        // An error status gets the dialog, whose Ok tries again.
                        showConectionDialog()
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                    checkInternet()
                }
            }

            // Transport-level failures are logged, and the whole sequence starts again from the
            // connectivity check.
            override fun onFailure(call: Call<ResponseBody>?, t: Throwable?) {
                Log.d("onFailureDownload", t.toString())
                checkInternet()
            }
        })
    }

    /**
     * Funkcja opiskująca postęp pobierania plików
     */
    fun writeResponseBodyToDisk(body: ResponseBody?, link: String, version: String): Boolean {
        try {
            // The archive path is <external files dir>/<link>.zip. unzip later extracts it next to
            // itself, into <link>/.
            val archiveFile = File(getExternalFilesDir(null).toString() + File.separator + link + ".zip")
            var inputStream: InputStream? = null
            var outputStream: OutputStream? = null
            return try {
                // Copies in 4096-byte chunks. read returns -1 at the end of the stream, which ends
                // the loop.
                val fileReader = ByteArray(4096)
                val fileSize = body?.contentLength()
                var fileSizeDownloaded: Long = 0
                inputStream = body?.byteStream()
                outputStream = FileOutputStream(archiveFile)
                while (true) {
                    val read = inputStream!!.read(fileReader)
                    if (read == -1) {
                        break
                    }
                    outputStream!!.write(fileReader, 0, read)
                    fileSizeDownloaded += read.toLong()
                    // Progress after each chunk: 2048 of 8192 bytes gives 2048*100/8192 = 25. Both
                    // sizes are converted to Int before dividing.
                    progressDownload = ((fileSizeDownloaded.toInt() * 100f) / fileSize!!.toInt()).toInt()
                    progressBarView.progress = progressDownload
                    fileSizeDownload = ConverterUtils.getSize(fileSize)
                    writeFileSize = ConverterUtils.getSize(fileSizeDownloaded)
                }
                // Extraction failures are caught inside unzip, and this method then returns false,
                // so the caller retries through checkInternet.
                val unzipped = archiveFile.unzip()
                outputStream!!.flush()
                unzipped
            } catch (e: IOException) {
                false
            } finally {
                // Both streams are closed even when the copy throws. The null-safe calls cover a
                // failure that happens before a stream was opened.
                inputStream?.close()
                outputStream?.close()
            }
        } catch (e: IOException) {
            return false
        }
    }

    /**
     * Funkcja rozpakowująca pobrane pliki do folderu
     * @[unzipLocationRoot] miejsce rozpakowania plików
     */
    fun File.unzip(unzipLocationRoot: File? = null): Boolean {
        try {
            // The default target is a folder beside the archive, named without its extension, so
            // files/museum.zip unpacks into files/museum.
            val rootFolder = unzipLocationRoot ?: File(parentFile.absolutePath + File.separator + nameWithoutExtension)
            if (!rootFolder.exists()) {
                rootFolder.mkdirs()
            }
            // use closes the ZipFile once the sequence has been consumed. The sequence is lazy, so
            // each entry passes through every step before the next one is read.
            ZipFile(this).use { zip ->
                zip
                        .entries()
                        .asSequence()
                        .map {
                            // Pairs each entry with its destination by appending the entry name,
                            // which may include subfolders such as "img/a.png".
                            ZipIO(it, File(rootFolder.absolutePath + File.separator + it.name))
                        }
                        .filter { isInsideFolder(rootFolder, it.output) }
                        .map {
                            // Creates the parent folders of each kept entry, so files inside
                            // folders are written even when the archive lists no directory
                            // entries.
                            it.output.parentFile?.run {
                                if (!exists()) mkdirs()
                            }
                            it
                        }
                        .filter { !it.entry.isDirectory }
                        .forEach { (entry, output) ->
                            zip.getInputStream(entry).use { input ->
                                output.outputStream().use { output ->
                                    input.copyTo(output)
                                }
                            }
                        }
            }
            // Reached only after every kept entry has been copied.
            return true
        } catch (e: IOException) {//jeśli występuje przerwanie funkcji, wywołujący powtarza kod z checkInternet
            Log.d("unzip.Download", e.toString())
        } catch (error: Error) {//jeśli występuje przerwanie funkcji, wywołujący powtarza kod z checkInternet
            Log.d("unzip.Download", error.toString())
        } catch (e: Exception) {//jeśli występuje przerwanie funkcji, wywołujący powtarza kod z checkInternet
            Log.d("unzip.Download", e.toString())
        }
        // Any caught exception ends here, which makes writeResponseBodyToDisk return false.
        return false
    }

    /**
     * A path passes if it equals the folder or lies beneath it after a separator. The separator
     * stops a sibling such as /a/museum2 from matching /a/museum by prefix alone.
     */
    private fun isInsideFolder(folder: File, file: File): Boolean {
        val folderPath = folder.canonicalPath
        val filePath = file.canonicalPath
        return filePath == folderPath || filePath.startsWith(folderPath + File.separator)
    }

    /**
     * Funkcja nadająca prawa do odczytu/zapisu plikó i aplikacji
     */
    private fun isStoragePermission(): Boolean {
        // Runtime permission checks apply from API 23. Below that the manifest grant is used and
        // nothing is requested.
        if (Build.VERSION.SDK_INT >= 23) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            } else {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                } else {
                    // Write access is requested only when both checks report it missing. The
                    // answer arrives later through the activity's permission callback, with
                    // request code STORAGE_PERMISSIONS_REQUEST.
                    ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), Constants.STORAGE_PERMISSIONS_REQUEST)
                }
            }
        }
        return true
    }

    /**
     * rezultat rozakowana to mainActivity
     */
    fun startMainActivity() {
        // Opens MainActivity, disposes the ticker for good and finishes this screen, so it leaves
        // the back stack.
        startActivity(Intent(this, MainActivity::class.java))
        disposable.dispose()
        finish()
    }

    override fun onStop() {
        super.onStop()
        // Stops the ticker once the screen is hidden; onRestart starts it again.
        disposable.clear()
    }

    /**
     * Re-adds the ticker after onStop cleared it. clear leaves the composite usable, whereas after
     * dispose any added subscription is disposed at once.
     */
    override fun onRestart() {
        super.onRestart()
        startObservable()
    }

    override fun onBackPressed() {
        // cofanie jest zablokowane podczas pobierania
    }

    override fun onDestroy() {
        // The ticker is disposed before super, so no tick reaches the views of a destroyed
        // activity.
        disposable.dispose()
        super.onDestroy()
    }

    /**
     * Holds an entry and its destination file. The generated component functions let unzip
     * destructure it as (entry, output).
     */
    data class ZipIO(val entry: ZipEntry, val output: File)
    object ConverterUtils {
        @JvmStatic
        fun main(args: Array<String>) {
            // Prints getSize(1234567), which is "1.18 MB" in a locale that uses a decimal point.
            val size = getSize(1234567L)
            println(size)
        }

        fun getSize(size: Long): String {
            val kb: Long = 1024
            // k uses integer division before the conversion, so the remainder below 1 KB is lost:
            // 1536 gives k = 1 and "1.00 KB". m, g and t divide that truncated value further.
            val k = (size / kb).toDouble()
            val m = k / 1024.0
            val g = m / 1024.0
            val t = g / 1024.0
            // The branch is chosen by the raw byte thresholds 1024, 2^20, 2^30 and 2^40. For
            // example, 1234567 falls in the MB range, and m = 1205 / 1024 ≈ 1.18. Formatting
            // follows the default locale, so the decimal mark may be a comma. Negative sizes take
            // the Bytes branch.
            val hrSize: String = when {
                size < kb -> "$size Bytes"
                size >= kb && size < 1048576L -> String.format("%.2f", k) + " KB"
                size >= 1048576L && size < 1073741824L -> String.format("%.2f", m) + " MB"
                size >= 1073741824L && size < 1099511627776L -> String.format("%.2f", g) + " GB"
                size >= 1099511627776L -> String.format("%.2f", t) + " TB"
                else -> ""
            }
            return hrSize
        }
    }

}
