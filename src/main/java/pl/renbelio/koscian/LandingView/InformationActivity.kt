/*
 * Shows the app's information screen with the version name, logos and text, restyled for high
 * contrast when the stored preference asks for it. Tapping the developer logo opens a website in a
 * browser through openWeb. The menu button and the back key both leave through putLang, which
 * starts SlideUpActivity with the language saved in preferences. All field views are looked up in
 * onCreate before any listener or setContrast uses them.
 */
package pl.renbelio.koscian.LandingView

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.drawerlayout.widget.DrawerLayout

import java.io.IOException

import pl.renbelio.koscian.BaseView.BaseActivity
import pl.renbelio.koscian.R

class InformationActivity : BaseActivity() {

    private lateinit var rl_menu: RelativeLayout
    private lateinit var drawer_layout: DrawerLayout
    private lateinit var textViewAr: TextView
    private lateinit var topBar: RelativeLayout
    private lateinit var info_title: TextView
    private lateinit var ScrollWrap: LinearLayout
    private lateinit var renbelio: ImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.menu_fragment_info)

        renbelio = findViewById(R.id.imageLogoInfoRenbelio)
        rl_menu = findViewById(R.id.rl_menu)
        drawer_layout = findViewById(R.id.drawer_layout)
        topBar = findViewById(R.id.topBar)
        info_title = findViewById(R.id.info_title)
        ScrollWrap = findViewById(R.id.ScrollWrap)
        textViewAr = findViewById(R.id.textViewAr)

        // The version name comes from the installed package info. If the lookup throws
        // NameNotFoundException, the stack trace is printed and the version view keeps its layout
        // text.
        try {
            val curretnVersion = getApplicationContext().getPackageManager()
                .getPackageInfo(getPackageName(), 0).versionName
            val versionView: TextView = findViewById(R.id.version)
            versionView.text = curretnVersion
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        renbelio.setOnClickListener {

            openWeb("https://www.renbelio.pl");
        }

        rl_menu.setOnClickListener {
            putLang(preferences.getString("currentLangInApp"))
        }


        // Any failure while reading the flag or restyling the views is logged under the
        // "SlideUp.Contrast" tag instead of stopping the screen from opening.
        try {
            if (preferences.getBoolean("contrast_version_app")) {
                setContrast()
            }

        } catch (e: IOException) {
            Log.e("SlideUp.Contrast", e.message!!)
        } catch (e: Error) {
            Log.e("SlideUp.Contrast", e.message!!)
        } catch (e: Exception) {
            Log.e("SlideUp.Contrast", e.message!!)
        }
    }

    /**
     * Swaps backgrounds, text colours and logo images for their contrast resources; views not held
     * in fields are looked up again here by id.
     */
    private fun setContrast() {
        drawer_layout.setBackgroundColor(resources.getColor(R.color.ContrastBackground600))
        topBar.setBackgroundColor(resources.getColor(R.color.ContrastBackground500))
        info_title.setTextColor(resources.getColor(R.color.ContrastTxt))
        ScrollWrap.setBackgroundDrawable(resources.getDrawable(R.drawable.button_contrast))
        findViewById<TextView>(R.id.textViewTitle).setTextColor(resources.getColor(R.color.ContrastTxt))
        findViewById<ImageView>(R.id.imageLogo).setImageResource(R.drawable.logo_contrast)
        findViewById<ImageView>(R.id.imageLogoInfoRenbelio).setImageResource(R.drawable.renbelio_contrast)
        findViewById<TextView>(R.id.copiright).setTextColor(resources.getColor(R.color.ContrastTxt))
        findViewById<TextView>(R.id.version).setTextColor(resources.getColor(R.color.ContrastTxt))
        textViewAr.setTextColor(resources.getColor(R.color.ContrastTxt));
        findViewById<ImageView>(R.id.backImage).setImageResource(R.drawable.burger_back_contrast)
    }

    /**
     * Sends an ACTION_VIEW intent for the parsed link so the system chooses an app to show it.
     */
    private fun openWeb(link: String) {
        val uri: Uri
        uri = try {
            Uri.parse(link)
        } catch (e: ActivityNotFoundException) {
            Uri.parse("NOTHING")
        }
        val intent = Intent(Intent.ACTION_VIEW, uri)
        startActivity(intent)
    }

    /**
     * The language, which may be null, travels as the "lang" extra so SlideUpActivity can open in
     * it.
     */
    private fun putLang(lang: String?) {
        val intent: Intent = Intent(this, SlideUpActivity::class.java)
        intent.putExtra("lang", lang)
        startActivity(intent)
    }

    /**
     * Back does not simply finish this screen; it opens SlideUpActivity with the stored language,
     * the same as the menu button.
     */
    override fun onBackPressed() {
        putLang(preferences.getString("currentLangInApp"))
    }
}
