/*
 * Runs the app's landing screen, which loads the language and route lists and lets the user pick a
 * language before moving on to the content screens. onCreate shows a non-cancelable preloader,
 * checks connectivity, reads the "lang" extra, binds views and applies contrast styling. When
 * online, setLanguageList and then setTrackList read Firebase Realtime Database nodes under
 * "app_koscian" into preferences ("routesList", "routeCount", "N_route"), then build a
 * three-column language grid. Tapping a language switches the locale and may ask about push
 * notifications. It then shows a confirm dialog that opens MainActivity, UpdateActivity or
 * DownloadActivity, based on the content version stored under the route's folder name. Every step
 * that ends loading dismisses the shared alertDialog preloader, so one must be shown before it.
 */
package pl.renbelio.koscian.LandingView

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.app.Dialog
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.crashlytics.android.Crashlytics
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.iid.FirebaseInstanceId

import io.fabric.sdk.android.Fabric

import java.io.File
import java.io.IOException
import java.util.ArrayList
import java.util.Locale

import org.jetbrains.anko.ctx

import pl.renbelio.koscian.BaseView.BaseActivity
import pl.renbelio.koscian.R
import pl.renbelio.koscian.contrast
import pl.renbelio.koscian.Greed.GreedAdapter
import pl.renbelio.koscian.Greed.GreedDecoration
import pl.renbelio.koscian.MainActivity
import pl.renbelio.koscian.Models.Language
import pl.renbelio.koscian.Models.Track
import pl.renbelio.koscian.Utils.InternetCheck
import pl.renbelio.koscian.Utils.ManagePermissions
import pl.renbelio.koscian.Utils.ViewUtil
import pl.renbelio.koscian.ViewDownload_Update.DownloadActivity
import pl.renbelio.koscian.ViewDownload_Update.UpdateActivity

/**
 * Landing activity; contrast mode lives in both the imported top-level `contrast` flag and the
 * "contrast_version_app" preference, and dialogs built here read one or the other.
 */
class SlideUpActivity : BaseActivity() {

    /**
     * The first try block does all setup in a fixed order; any IOException, Error or Exception in
     * it is logged and onCreate returns, so the contrast block below is skipped.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_menu)
        try {
            Fabric.with(this, Crashlytics())
            // The request code passed here is the same one onRequestPermissionsResult matches on.
            managePermissions = ManagePermissions(this,listPermissions,permissionsRequestCode,this)
            // Call for permission check
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Runtime permission requests exist only from API 23 (M); older versions grant the
                // listed permissions at install time.
                managePermissions.checkPermissions()
            }
            // The preloader is stored in alertDialog; checkInternet and the later loaders dismiss
            // it when data is ready.
            showPreloader() // Oczekiwanie na odpowiedz bazy danych
            checkInternet() // Sprawdzenie bazy
            // getLang only writes "currentLangInApp" to preferences; the locale itself changes
            // only when the user taps a language.
            getLang() //Sprawdzenie zmiennej
            // setContrast and changeString use these views, so they can run only after this
            // binding.
            name = findViewById(R.id.slideUpName)
            background = findViewById(R.id.background)
            slideUpBackground = findViewById(R.id.slideUpBackground)
            sponsorWrap = findViewById(R.id.sponsorWrap)
            title = findViewById(R.id.slideUpTitle)
            cytate = findViewById(R.id.slideUpCytat)
            infoBtn = findViewById(R.id.AppInfoBtn)
            contrastBtn = findViewById(R.id.contrastBtn)
            imageViewSponsor = findViewById(R.id.imageViewSponsor)
            imageLogo = findViewById(R.id.imageLogo)
            infoBtn.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    startActivity(Intent( this@SlideUpActivity,  InformationActivity::class.java ) )
                }
            })
            contrastBtn.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    // Flips the stored contrast flag, then starts a fresh SlideUpActivity whose
                    // onCreate reads the new value and styles itself accordingly.
                    if (preferences.getBoolean("contrast_version_app")) {
                        preferences.putBoolean("contrast_version_app", false)
                    } else {
                        preferences.putBoolean("contrast_version_app", true)
                    }
                    startActivity(Intent( this@SlideUpActivity,  SlideUpActivity::class.java ) )
                }
            })
        } catch ( e: IOException ) {
            Log.e("SlideUp.onCreate", e.message)
            return
        } catch ( e: Error ) {
            Log.e("SlideUp.onCreate", e.message)
            return
        } catch ( e: Exception ) {
            Log.e("SlideUp.onCreate", e.message)
            return
        }
        try {
            // setContrast only restyles towards contrast; the normal look comes from the layout
            // itself, so the false branch just clears the global flag.
            if (preferences.getBoolean("contrast_version_app")) {
                setContrast(true)
            } else {
                contrast = false
            }
        } catch ( e: IOException ) {
            Log.e("SlideUp.Contrast", e.message )
        } catch ( e: Error ) {
            Log.e("SlideUp.Contrast", e.message )
        } catch ( e: Exception ) {
            Log.e("SlideUp.Contrast", e.message )
        }
    }

    /**
     * Request code for the startup permission request; results with any other code are ignored in
     * onRequestPermissionsResult.
     */
    private val permissionsRequestCode = 123
    private lateinit var managePermissions: ManagePermissions

    // Permissions requested at startup
    private val listPermissions = listOf(
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.CAMERA,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.BLUETOOTH
    )
    private lateinit var name: TextView
    private lateinit var title: TextView
    private lateinit var cytate: TextView
    private lateinit var infoBtn: Button
    private lateinit var contrastBtn: Button
    private lateinit var background: LinearLayout
    private lateinit var imageViewSponsor: ImageView
    private lateinit var slideUpBackground: LinearLayout
    private lateinit var sponsorWrap: LinearLayout
    private lateinit var imageLogo: ImageView
    /**
     * Assigned only in configurateAdapter, after route data has been stored.
     */
    private lateinit var RVgreed: RecyclerView
    private lateinit var adapter: GreedAdapter
    /**
     * Reassigned by the push-token write, the language load and every route load, so it holds
     * whichever reference was set last.
     */
    internal lateinit var database: DatabaseReference
    /**
     * Holds the preloader shown by showPreloader or showPreloaderMap; each call replaces it, so a
     * later dismiss reaches the most recent one.
     */
    var alertDialog: AlertDialog? = null
    var dialogBuilder: AlertDialog.Builder? = null
    /**
     * Filled and cleared by the language listener in setLanguageList.
     */
    var languageArrayFromDatabase: MutableList<Language> = ArrayList()
    /**
     * One list field shared by every route listener in setTrackList; each callback clears and
     * refills it before writing it to preferences.
     */
    var trackArrayFromDatabase: MutableList<Track> = ArrayList()
    private var haveMapFile: Boolean = false

    /**
     * Changes the locale first, so every dialog shown afterwards uses the new strings. Until the
     * user has answered the push dialog (the key exists after either answer), only that dialog is
     * shown and the route is not opened; the user must tap the language again. Every saved route
     * whose index equals the tapped code starts its own preloader and check.
     */
    private fun selectLang(lang: String) {
            changeLanguage(lang)
            if (preferences.has("enable_push_notification")) {
                for ( language in preferences.getRoute("routesList") ) {
                    if ( language.index == lang ) {
                        showPreloaderMap()
                        // For "si" the folder name gets an "Android-" prefix; buildDialog compares
                        // the folder with "Android-Content-1-si" to set the "si_SI_in_aplication"
                        // flag.
                        if ( language.index == "si" ) {
                            checkInternetMap("Android-"+language.folder, language.version, language.id, language.name, language.link)
                            // contentFolder is stored with the same name passed to
                            // checkInternetMap, including the prefix for "si".
                            preferences.putString("contentFolder", "Android-"+language.folder)
                        } else {
                            checkInternetMap(language.folder, language.version, language.id, language.name, language.link)
                            preferences.putString("contentFolder", language.folder)
                        }                    }
                }
            } else {
                buildNotificationDialog().show()
            }
    }

    /**
     * Builds the language grid from the given list; a tap reports the item's index string, which
     * goes straight to selectLang.
     */
    private fun configurateAdapter(array: List<Language>) {
        RVgreed = findViewById(R.id.greed)
        val listener = object: GreedAdapter.LangListener {
            override fun onLangSelected(index: String) {
                selectLang(index)
            }
        }
        adapter = GreedAdapter(listener, array, applicationContext)
        val noOfColumns = 3
        val layoutManager = GridLayoutManager(applicationContext, noOfColumns)
        RVgreed.layoutManager = layoutManager
        RVgreed.setHasFixedSize(true)
        RVgreed.adapter = adapter
        // 8 dp is converted to pixels by ViewUtil.dp2px before it is handed to the spacing
        // decoration.
        val margePx = ViewUtil.dp2px(8f)
        RVgreed.addItemDecoration(GreedDecoration(margePx))
    }

    @SuppressLint("SetTextI18n")
    private fun buildNotificationDialog(): Dialog {
        val dialog  = Dialog(this)
        dialog.setContentView(R.layout.notification_dialog)
        try {
            if (contrast) {
                dialog.findViewById<ImageView>(R.id.notification_image).setImageResource(R.drawable.notification_contrast )
                dialog.findViewById<LinearLayout>(R.id.dialogBackgroungNotification).setBackgroundColor(resources.getColor(R.color.ContrastBackground500))
            }
            val btnClose = dialog.findViewById<Button>(R.id.negative_button)
            if (contrast) {
                btnClose.setBackgroundResource(R.drawable.contrast_button)
                btnClose.setTextColor(btnClose.resources.getColor(R.color.ContrastBackground))
            }
            btnClose.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    dialog.dismiss()
                        // Storing false, not leaving the key out, is what stops selectLang from
                        // asking again.
                        preferences.putBoolean("enable_push_notification", false)
                }
            })
            btnClose.setText( getString(R.string.close_alert_no) )


            val notification = dialog.findViewById<Button>(R.id.positive_button)
            if (contrast) {
                notification.setBackgroundResource(R.drawable.contrast_button)
                notification.setTextColor(notification.resources.getColor(R.color.ContrastBackground))
            }
            notification.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    val token = FirebaseInstanceId.getInstance().token
                    // The path is app_koscian/push/<token>, and its "id" child holds the same
                    // token string.
                    database = FirebaseDatabase.getInstance().getReference("app_koscian").child("push").child(token.toString())
                    database.child("id").setValue(token.toString())
                    preferences.putBoolean("enable_push_notification", true)
                    dialog.dismiss()
                }
            })
            notification.setText( getString(R.string.close_alert_yes) )
            val title = dialog.findViewById<TextView>(R.id.titleNotificationDialog)
            if (contrast) {
                title.setTextColor(title.resources.getColor(R.color.ContrastTxt))
            }
            title.setText( getString(R.string.notification_dialog_title) )
        } catch ( e: IOException ) {
            Log.e("Notification", e.message )
        } catch ( e: Error ) {
            Log.e("Notification", e.message )
        } catch ( e: Exception ) {
            Log.e("Notification", e.message )
        }
        return dialog
    }

    @SuppressLint("SetTextI18n")
    private fun buildBluetoothDialog(): Dialog {
        val dialog  = Dialog(this)
        dialog.setContentView(R.layout.bluetooth_dialog)
        dialog.setCancelable(false)
        try {
            if (contrast) {
                dialog.findViewById<LinearLayout>(R.id.dialogBackgroungBluetooth).setBackgroundColor(resources.getColor(
                    R.color.ContrastBackground500
                ))
            }
            val title = dialog.findViewById<TextView>(R.id.title_bluetooth)
            if (contrast) {
                title.setTextColor(title.resources.getColor(R.color.ContrastTxt))
            }
            title.setText( getString(R.string.isBluetooth) )

            val imageBluetooth = dialog.findViewById<ImageView>(R.id.image_bluetooth)
            if (initBluetooth()) {
                if (contrast) {
                    imageBluetooth.setImageResource(R.drawable.on_bluetooth_contrast)
                } else {
                    imageBluetooth.setImageResource(R.drawable.on_bluetooth)
                }
            } else {
                if (contrast) {
                    imageBluetooth.setImageResource(R.drawable.off_bluetooth_contrast)
                } else {
                    imageBluetooth.setImageResource(R.drawable.off_bluetooth)
                }
            }
            val closeBluetoth = dialog.findViewById<Button>(R.id.positive_button)
            if (contrast) {
                closeBluetoth.setBackgroundResource(R.drawable.contrast_button)
                closeBluetoth.setTextColor(closeBluetoth.resources.getColor(R.color.ContrastBackground))
            }
            closeBluetoth.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    val imageBluetooth = dialog.findViewById<ImageView>(R.id.image_bluetooth)
                    // The adapter state is read again on each tap. If it is off, the system
                    // Bluetooth settings open with request code 11 and the dialog stays, so the
                    // user taps again after coming back.
                    if (initBluetooth()) {
                        imageBluetooth.setImageResource(R.drawable.on_bluetooth)
                        dialog.dismiss()
                    } else {
                        imageBluetooth.setImageResource(R.drawable.off_bluetooth)
                        ActivityCompat.startActivityForResult(this@SlideUpActivity, Intent(Settings.ACTION_BLUETOOTH_SETTINGS), 11, Bundle())
                    }
                }
            })
            closeBluetoth.setText( getString(R.string.isBluetoothOK) )

        } catch ( e: IOException ) {
            Log.e("Bluetooth", e.message )
        } catch ( e: Error ) {
            Log.e("Bluetooth", e.message )
        } catch ( e: Exception ) {
            Log.e("Bluetooth", e.message )
        }
        return dialog
    }

    @SuppressLint("MissingPermission")
    internal fun initBluetooth(): Boolean {
        try {
            val BA: BluetoothAdapter?
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
                val BM = applicationContext.getSystemService(BLUETOOTH_SERVICE) as BluetoothManager
                BA = BM.adapter
            } else
                BA = BluetoothAdapter.getDefaultAdapter()

            if (BA.state == BluetoothAdapter.STATE_OFF) {
                return false

            } else if (BA.state == BluetoothAdapter.STATE_ON) {
                return true

            } else {
                return false
            }
        } catch (e: IOException) {
            Log.e("initBluetooth(): Error", e.toString())
        } catch ( e: Error ) {
            Log.e("initBluetooth(): Error", e.toString())
        } catch (e: Exception) {
            Log.e("initBluetooth(): Error", e.toString())
        }
        return false
    }

    /**
     * Sets the global flag and recolours every bound view to its contrast resources; it needs the
     * views from onCreate to be bound already.
     */
    private fun setContrast( contrastPosition: Boolean ) {
        contrast = contrastPosition
        contrastBtn.setBackgroundColor(resources.getColor(R.color.ContrastBackground600))
        contrastBtn.setText(R.string.kontrast_button_off)
        infoBtn.setBackgroundColor(resources.getColor(R.color.ContrastBackground))
        infoBtn.setTextColor(resources.getColor(R.color.ContrastTxt))
        imageLogo.setImageResource(R.drawable.logo_contrast)
        background.setBackgroundColor(resources.getColor(R.color.ContrastBackground))
        imageViewSponsor.setImageResource(R.drawable.renbelio_contrast)
        slideUpBackground.setBackgroundColor(resources.getColor(R.color.ContrastBackground))
        name.setTextColor(resources.getColor(R.color.ContrastTxt))
        title.setTextColor(resources.getColor(R.color.ContrastTxt))
        cytate.setTextColor(resources.getColor(R.color.ContrastTxt))
        sponsorWrap.setBackgroundColor(resources.getColor(R.color.ContrastBackground))
    }

    /**
     * Handles only the startup request; processPermissionsResult decides from grantResults whether
     * to show the granted or the denied toast.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        when (requestCode) {
            permissionsRequestCode -> {
                val isPermissionsGranted = managePermissions
                    .processPermissionsResult(grantResults)

                if (isPermissionsGranted) {
                    Toast.makeText(this, "Permissions granted.", Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(this, "Permissions denied.", Toast.LENGTH_SHORT).show()
                }
                return
            }
        }
    }

    @SuppressLint("InflateParams")
    private fun showPreloaderMap() {
        try {
            // Inflated with no parent, because the AlertDialog supplies its own container; this is
            // why InflateParams is suppressed.
            val layout = LayoutInflater.from(this).inflate(R.layout.progress_dialog_layout, null)
            dialogBuilder = AlertDialog.Builder(this).setView(layout)
            alertDialog = dialogBuilder!!.show()
            alertDialog!!.setCancelable(false)
            if ( preferences.getBoolean("contrast_version_app") ) {
                layout.setBackgroundColor(resources.getColor(R.color.ContrastBackground))
                layout.findViewById<ProgressBar>(R.id.progressBar2).setBackgroundColor(resources.getColor(
                    R.color.ContrastTxt
                ))
                layout.findViewById<TextView>(R.id.textViewTitle).setTextColor(resources.getColor(
                    R.color.ContrastTxt
                ))
            }
        } catch (e: Throwable) {
            showPreloader()
        }
    }

    /**
     * Decides what happens after a language is chosen, using the asynchronous InternetCheck
     * result. When offline, a folder already present under the app's external files directory
     * counts as usable content and the confirm dialog opens; otherwise the offline alert is shown.
     * When online, the confirm dialog always opens, and buildDialog then picks download, update or
     * start.
     */
    private fun checkInternetMap( folder: String, version: Int, position: Int, title: String, link: String ) {
        try {
            InternetCheck { internet ->
                if (!internet) {
                    // Example: folder "X" is looked up as "<external files dir>/X"; only a
                    // directory counts, not a plain file.
                    if (File(applicationContext.getExternalFilesDir(null).toString() + File.separator + folder).isDirectory) {
                        buildDialog(folder, version, position, title, link).show()
                        // An exact title match stacks the Bluetooth prompt on top of the confirm
                        // dialog, so it is the first one the user sees.
                        if ( title == "Audiodeskrypcja" ) {
                            buildBluetoothDialog().show()
                        }
                    } else {
                        showOflineAlert( folder, version, position, title, link )
                    }
                }else if (internet) {
                    try {
                        buildDialog(folder, version, position, title, link).show()
                        if ( title == "Audiodeskrypcja" ) {
                            buildBluetoothDialog().show()
                        }
                    } catch (e: IOException ) {
                    }
                }
            }
        } catch (e: IOException) {
            Log.e("Language.checkInternet", e.message)
            checkInternetMap( folder, version, position, title, link)
            Log.e("Language.checkInternet", e.message)
        } catch ( e: Error ) {
            checkInternetMap( folder, version, position, title, link)
            Log.e("Language.checkInternet", e.message)
        } catch (e: Exception) {
            checkInternetMap( folder, version, position, title, link)
            Log.e("Language.checkInternet", e.message)
        }
    }

    /**
     * Dismisses the route preloader and shows a blocking message whose only button runs
     * checkInternetMap again with the same arguments. It needs alertDialog to be set, which
     * showPreloaderMap does before this point.
     */
    private fun showOflineAlert( folder: String, version: Int, position: Int, title: String, link: String ) {
        try {
            alertDialog!!.dismiss()
            val builder = AlertDialog.Builder(this)
            builder.setMessage( getString(R.string.dont_internet_and_data) )
            builder.setCancelable(false)
            builder.setPositiveButton(getString(R.string.close_alert_yes)) { dialog, which ->
                checkInternetMap( folder, version, position, title, link)
            }
            val alert = builder.create()
            alert.show()
        } catch (e: IOException) {
            Log.e("Language.OflineAlert", e.message)
            showOflineAlert( folder, version, position, title, link )
            Log.e("Language.OflineAlert", e.message)
        } catch ( e: Error ) {
            showOflineAlert( folder, version, position, title, link )
            Log.e("Language.OflineAlert", e.message)
        } catch (e: Exception) {
            showOflineAlert( folder, version, position, title, link )
            Log.e("Language.OflineAlert", e.message)
        }
    }

    @SuppressLint("SetTextI18n")
    private fun buildDialog( folder: String, version: Int, position: Int, title: String, link: String ): Dialog {
        val dialog  = Dialog(this)
        // alertDialog must be non-null here, so a preloader has to be shown before this dialog is
        // built.
        alertDialog!!.dismiss()
        dialog.setContentView(R.layout.select_lang_dialog)
        try {
            val massage = dialog.findViewById<TextView>(R.id.massage)
            massage.setText(getString(R.string.select_lang_alert) + " " + title + " ?")
            val btnClose = dialog.findViewById<Button>(R.id.negative_button)
            btnClose.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    dialog.dismiss()
                }
            })
            btnClose.setText( getString(R.string.close_alert_no) )
            val btnOpen = dialog.findViewById<Button>(R.id.positive_button)
            btnOpen.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    // Saved before any branch runs, so the chosen route position is stored even
                    // when no screen opens.
                    preferences.putInt("userRoute", position)
                    if (preferences.has(folder) && version == preferences.getInt(folder)) {
                        startMainActivity()
                    } else if (preferences.has(folder) && version > preferences.getInt( folder ) ) {
                        run {
                            val i = Intent(btnOpen.context, UpdateActivity::class.java)
                            i.putExtra("folder", folder)
                            i.putExtra("link", link)
                            // The version travels as a String extra, not an Int.
                            i.putExtra("version", version.toString())
                            startActivity(i)
                            finish()
                        }
                    } else if (!preferences.has(folder) ) {
                        run {
                            val i = Intent(btnOpen.context, DownloadActivity::class.java)
                            i.putExtra("folder", folder)
                            i.putExtra("link", link)
                            i.putExtra("version", version.toString())
                            startActivity(i)
                            finish()
                        }
                    }
                    // After a branch has run, the No button is hidden, Yes is relabelled and made
                    // unclickable, so further taps have no effect.
                    val btnR = dialog.findViewById<Button>(R.id.negative_button)
                    btnR.setVisibility(View.GONE)
                    btnOpen.setText(getString(R.string.download))
                    btnOpen.setClickable(false)
                    // Records whether the chosen content is the prefixed "si" folder that
                    // selectLang builds; every other folder stores false.
                    if ( folder == "Android-Content-1-si") {
                        preferences.putBoolean("si_SI_in_aplication", true)
                    } else {
                        preferences.putBoolean("si_SI_in_aplication", false)
                    }
                }
            })
            btnOpen.setText( getString(R.string.close_alert_yes) )
            // Contrast styling here reads the preference, not the global flag.
            if ( preferences.getBoolean("contrast_version_app") ) {
                dialog.findViewById<LinearLayout>(R.id.dialogBackgroung).setBackgroundColor(resources.getColor(
                    R.color.ContrastBackground500
                ))
                dialog.findViewById<TextView>(R.id.massage).setTextColor(resources.getColor(
                    R.color.ContrastTxt
                ))
            }
        } catch ( e: IOException ) {
            Log.e("Language.DialogLang", e.message)
        } catch ( e: Error ) {
            Log.e("Language.DialogLang", e.message)
        } catch ( e: Exception ) {
            Log.e("Language.DialogLang", e.message)
        }
        return dialog
    }

    /**
     * finish() takes this screen out of the back stack, so Back in MainActivity does not return
     * here.
     */
    internal fun startMainActivity() {
        val intent = Intent(this, MainActivity::class.java)
        startActivity(intent)
        finish()
    }

    /**
     * Accepts only "pl", "en" or "pltwo" from the "lang" extra; any other value, a missing extra
     * or no extras at all stores "pl". Example: "de" stores "pl".
     */
    private fun getLang() {
        val extras = intent.extras
        if (extras != null) {
            val lang = extras.getString("lang")
            if (lang == "pl" || lang == "en" || lang == "pltwo" ) {
                preferences.putString("currentLangInApp", lang )
            } else {
                preferences.putString("currentLangInApp", "pl")
            }
        } else {
            preferences.putString("currentLangInApp", "pl")
        }
    }

    /**
     * Applies the code as the app locale on the activity's resources, then reloads the visible
     * texts. Other codes, such as "si", are used directly as the Locale language.
     */
    private fun changeLanguage(languageCode: String) {
        var locale = Locale(languageCode)
        // "pltwo" is an app-level code with no Locale of its own, so it uses Polish resources.
        if (languageCode == "pltwo") {
            locale = Locale("pl")
        }

        val res = ctx.resources
        val displayMetrics = res.displayMetrics
        val configuration = res.configuration
        configuration.locale = locale
        res.updateConfiguration(configuration, displayMetrics)
        changeString()
    }

    /**
     * Resources are re-read after the configuration change, so texts already shown switch language
     * without recreating the activity.
     */
    private fun changeString() {
        name.setText(getString(R.string.lead))
        title.setText(getString(R.string.app_name))
        cytate.setText(getString(R.string.lead_text))
        infoBtn.setText(R.string.app_info)
        if (preferences.getBoolean("contrast_version_app")) {
            contrastBtn.setText(R.string.kontrast_button_off)
        } else {
            contrastBtn.setText(R.string.kontrast_button)
        }
    }

    @SuppressLint("InflateParams")
    private fun showPreloader() {
        try {
            val layout = LayoutInflater.from(this).inflate(R.layout.progress_dialog_layout, null)
            dialogBuilder = AlertDialog.Builder(this).setView(layout)
            alertDialog = dialogBuilder!!.show()
            alertDialog!!.setCancelable(false)
            if ( preferences.getBoolean("contrast_version_app")) {
                layout.setBackgroundColor(resources.getColor(R.color.ContrastBackground))
                layout.findViewById<ProgressBar>(R.id.progressBar2).setBackgroundColor(resources.getColor(
                    R.color.ContrastTxt
                ))
                layout.findViewById<TextView>(R.id.textViewTitle).setTextColor(resources.getColor(
                    R.color.ContrastTxt
                ))
            }
        } catch (e: IOException ) {
            Log.e("SlideUp.showPreloader", e.message)
            showPreloader()
        } catch (e: Error ) {
            Log.e("SlideUp.showPreloader", e.message)
            showPreloader()
        } catch (e: Exception) {
            Log.e("SlideUp.showPreloader", e.message)
            showPreloader()
        }
    }

    /**
     * Runs once at startup and again from the connection dialog's OK button. When offline it falls
     * back to routes saved by an earlier complete load; if none were saved it shows the connection
     * dialog. When online it always reloads from the database.
     */
    private fun checkInternet() {
        try {
            InternetCheck { internet ->
                if (!internet) {
                    // This flag is set only after setTrackList has stored every route, so it marks
                    // a complete earlier load.
                    if (!preferences.getBoolean("routs_file_was_downloading")) {
                        showConectionDialog()
                    } else {
                        preferences.putBoolean("routs_file_was_downloading", true)
                        alertDialog!!.dismiss()
                        haveMapFile = true
                        // The grid is built from the saved route list, with no database access.
                        configurateAdapter( preferences.getRoute("routesList" ) )
                    }
                }else if (internet) {
                    try {
                        setLanguageList()
                    } catch ( e: IOException ) {
                    }
                }
            }
        } catch (e: IOException) {
            Log.e("checkInternet(): Error", e.toString())
            checkInternet()
        } catch ( e: Error ) {
            Log.e("checkInternet(): Error", e.toString())
            checkInternet()
        } catch (e: Exception) {
            Log.e("checkInternet(): Error", e.toString())
            checkInternet()
        }
    }

    /**
     * Listens on app_koscian/language. Firebase calls onDataChange once at start and again on
     * every later change, so each change reruns the whole chain, including setTrackList and the
     * grid build. Each child becomes a Language with flag drawables and a selected state. The
     * result is saved as "routesList", and its size as "routeCount".
     */
    private fun setLanguageList() {
        try {
            languageArrayFromDatabase = java.util.ArrayList()
            database = FirebaseDatabase.getInstance().getReference("app_koscian").child("language")
            database.addValueEventListener(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    languageArrayFromDatabase.clear()
                    // A missing node leaves the list empty, so routeCount becomes 0.
                    if (snapshot.exists()) {
                        for (singleSnapshot in snapshot.children) {
                            val language  = singleSnapshot.getValue(Language::class.java)
                            languageArrayFromDatabase.add(language!!)
                        }
                    }
                    for (lang in languageArrayFromDatabase) {
                        lang.itemImage = getLanguageFlag(lang.index)
                        lang.selectedImage = getLanguageFlagSelected(lang.index)
                        // The entry whose index matches the stored app language is marked
                        // selected; if that key is absent, the entry with id 1 is chosen instead.
                        if (preferences.has("currentLangInApp")) {
                            if (lang.index == preferences.getString("currentLangInApp" )) {
                                lang.isSelected = true
                            } else {
                                lang.isSelected = false
                            }
                        } else {
                            if (lang.id == 1) {
                                lang.isSelected = true
                            } else {
                                lang.isSelected = false
                            }
                        }
                    }
                    if (languageArrayFromDatabase.size > 1) {
                        // true sorts above false, so the selected language comes first; the sort
                        // is stable, so the rest keep database order. Example: [pl, en*, de]
                        // becomes [en*, pl, de].
                        languageArrayFromDatabase.sortByDescending { it.isSelected  }
                    }
                    preferences.putInt("routeCount", languageArrayFromDatabase.size)
                    preferences.putRoute("routesList", languageArrayFromDatabase)
                    haveMapFile = true
                    setTrackList( )
                }

                override fun onCancelled(databaseError: DatabaseError) {
                }
            })
        } catch (e: Throwable) {
        }
    }

    /**
     * Attaches one listener per route, on app_koscian/points/1 through points/routeCount, and
     * stores each result under "<i>_route". Example: routeCount 3 reads nodes "1", "2" and "3"
     * into "1_route" to "3_route", and the grid is built when route 3's callback runs.
     */
    private fun setTrackList() {
        try {
            val routeCount = preferences.getInt("routeCount")

            // `1 until routeCount + 1` covers 1..routeCount inclusive; a routeCount of 0 runs no
            // iterations, so nothing dismisses the preloader here.
            for (i in 1 until routeCount + 1) {
                trackArrayFromDatabase = java.util.ArrayList()
                database = FirebaseDatabase.getInstance().getReference("app_koscian").child("points").child(i.toString())
                database.addValueEventListener(object : ValueEventListener {
                    override fun onDataChange(snapshot: DataSnapshot) {
                        trackArrayFromDatabase.clear()
                        if (snapshot.exists()) {
                            for (singleSnapshot in snapshot.children) {
                                val track  = singleSnapshot.getValue(Track::class.java)
                                trackArrayFromDatabase.add(track!!)
                            }
                        }
                        for ( t in trackArrayFromDatabase ) {
                            // Every loaded point starts enabled and on the map, and not playing,
                            // chosen or a beacon, whatever the database holds for those fields.
                            t.isEnabled = true
                            t.isMap = true
                            t.isPlaying = false
                            t.isChosen = false
                            t.isBeacon = false
                        }
                        preferences.putMap( i.toString() + "_route", trackArrayFromDatabase)
                        // The listeners are called in the order they were added, so once the last
                        // route is stored every "N_route" entry is there. Only then is the
                        // preloader dismissed and the language grid built.
                        if (i == routeCount && preferences.has( routeCount.toString() + "_route" ) ) {
                            // Lets later launches without internet skip straight to the saved
                            // routes in checkInternet.
                            preferences.putBoolean("routs_file_was_downloading", true)
                            alertDialog!!.dismiss()
                            configurateAdapter( preferences.getRoute("routesList" ) )
                        }
                    }
                    override fun onCancelled(databaseError: DatabaseError) {

                    }
                })
            }
        } catch (e: Throwable) {
        }
    }

    override fun onBackPressed() {
        // Back navigation is disabled on this screen
    }

    /**
     * Shows a blocking "no connection" message over the preloader; OK runs checkInternet again.
     */
    private fun showConectionDialog() {
        try {
            val builder = AlertDialog.Builder(this)
            builder.setMessage( getString(R.string.isConected))
            builder.setCancelable(false)
            builder.setPositiveButton("Ok") { dialog, which -> checkInternet() }
            val alert = builder.create()
            alert.show()
        } catch (e: IOException) {
            Log.e("SlideUp.Conection", e.message)
            showConectionDialog()
        } catch ( e: Error ) {
            Log.e("SlideUp.Conection", e.message)
            showConectionDialog()
        } catch (e: Exception) {
            Log.e("SlideUp.Conection", e.message)
            showConectionDialog()
        }
    }

    /**
     * Maps a language index to its flag drawable; "pltwo" and any unknown code use the Polish
     * flag, so "xx" gives R.drawable.pl.
     */
    private fun getLanguageFlag( lang: String ): Int {
        return when (lang) {
            "ad" -> R.drawable.ad
            "cz" -> R.drawable.cz
            "de" -> R.drawable.de
            "en" -> R.drawable.en
            "fr" -> R.drawable.fr
            "he" -> R.drawable.he
            "hi" -> R.drawable.hi
            "it" -> R.drawable.it
            "pl" -> R.drawable.pl
            "ru" -> R.drawable.ru
            "si" -> R.drawable.si
            "ua" -> R.drawable.ua
            "pltwo" -> R.drawable.pl
            else -> R.drawable.pl
        }
    }

    /**
     * Same mapping as getLanguageFlag, but for the "_change" drawables shown on the selected item;
     * unknown codes fall back to pl_change.
     */
    private fun getLanguageFlagSelected( lang: String ): Int {
        return when (lang) {
            "ad" -> R.drawable.ad_change
            "cz" -> R.drawable.cz_change
            "de" -> R.drawable.de_change
            "en" -> R.drawable.en_change
            "fr" -> R.drawable.fr_change
            "he" -> R.drawable.he_change
            "hi" -> R.drawable.hi_change
            "it" -> R.drawable.it_change
            "pl" -> R.drawable.pl_change
            "ru" -> R.drawable.ru_change
            "si" -> R.drawable.si_change
            "ua" -> R.drawable.ua_change
            "pltwo" -> R.drawable.pl_change
            else -> R.drawable.pl_change
        }
    }
}
