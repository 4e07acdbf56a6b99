/*
 * Shows an information page whose logos and buttons each open a fixed web address in another app,
 * and restyles itself when the stored contrast preference is on. getLayout supplies the layout
 * resource, and onViewCreated binds the views, attaches one click listener per link and then
 * applies contrast colors. Each listener hands its address to openNewTabWindow, which builds a
 * view intent and starts it through the given context. onShown does nothing, so the page looks the
 * same each time it is shown.
 */
package pl.renbelio.koscian.fragment

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import pl.renbelio.koscian.BaseView.BaseFragment
import pl.renbelio.koscian.R

/**
 *
 * The 'InfoPageFragment' class, responsible for displaying information about the application.
 *
 */
class InfoPageFragment : BaseFragment() {

    // START --- COMPONENT PROPERTIES ---
    private val layout: Int = R.layout.fragment_info
    /**
     * All these views are lateinit and are assigned only in onViewCreated, so reading them earlier
     * throws.
     */
    private lateinit var renbelio: ImageView
    private lateinit var imageLogoInfo: ImageView
    private lateinit var version: TextView
    private lateinit var background: FrameLayout
    private lateinit var more: Button
    private lateinit var instaBtn: Button
    private lateinit var facebookBtn: Button
    // END --- COMPONENT PROPERTIES ---

    override fun getLayout(): Int {
        return layout
    }

    /**
     *
     * The function responsible for logic to be executed after View loaded.
     *
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        renbelio = view.findViewById(R.id.imageLogoInfoRenbelio)
        imageLogoInfo = view.findViewById(R.id.imageLogoInfo)
        version = view.findViewById(R.id.version)
        background = view.findViewById(R.id.background)
        more = view.findViewById(R.id.more)

        renbelio.setOnClickListener {
            openNewTabWindow("https://www.vendor.example",context!!)
        }
        more.setOnClickListener {
            openNewTabWindow("https://www.client.example/",context!!)
        }

        // The social buttons are bound after the logo listeners and are left out of the contrast
        // restyling below.
        instaBtn = view.findViewById(R.id.buttonInstagram)
        facebookBtn = view.findViewById(R.id.buttonFacebook)
        instaBtn.setOnClickListener {
            openNewTabWindow("https://www.instagram.com/example_town/",context!!)
        }
        facebookBtn.setOnClickListener {
            openNewTabWindow("https://www.facebook.com/example_center/",context!!)
        }

        // In contrast mode the more button gets inverted colors, the contrast text color as its
        // background and the contrast background as its text, so it stands out against the
        // recolored page.
        if(this.preferences.getBoolean("contrast_version_app")){
            renbelio.setImageResource(R.drawable.renbelio_contrast)
            version.setTextColor(resources.getColor(R.color.ContrastTxt))
            imageLogoInfo.setImageResource(R.drawable.logo_contrast)
            background.setBackgroundColor(resources.getColor(R.color.ContrastBackground))
            more.setBackgroundColor(resources.getColor(R.color.ContrastTxt))
            more.setTextColor(resources.getColor(R.color.ContrastBackground))
        }
    }

    /**
     *
     * Method responsible for action after view page shown.
     *
     */
    override fun onShown(position: Int) {
    }

    /**
     *
     * Method responsible for open new web site on pressed button.
     *
     */
    private fun openNewTabWindow(urls: String, context: Context) {
        try {
            // Uri.parse does not check the address, so a bad address fails only when the activity
            // starts.
            val uri: Uri = Uri.parse(urls)
            val intent: Intent = Intent(Intent.ACTION_VIEW, uri)

            val b = Bundle()
            b.putBoolean("new_window", true)
            intent.putExtras(b)

            // If no app can handle the intent, the resulting exception is caught below, and the
            // click silently does nothing.
            context.startActivity(intent)
        } catch (e: java.lang.Error) {
        } catch (ex: Exception) {}
    }
}
