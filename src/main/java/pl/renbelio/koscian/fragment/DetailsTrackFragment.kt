/*
 * Shows one track's details in a fragment reused across positions. onViewCreated binds the views
 * and wires the button that collapses or expands the WebView area, and onShown fills the title,
 * description, web model, puzzle and either a picture slider or a video for tracks!![position].
 * The si_SI_in_aplication preference, read in onShown, the toggle and onHidden, picks between
 * slider and video. The puzzle state in correct, prefAnswer1 and prefAnswer2 is loaded by onShown,
 * changed by onAnswer and drawn by setBackgrounds. show3DModel keeps its link in domain so
 * HelloWebViewClient can compare hosts.
 */
package pl.renbelio.koscian.fragment

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.GeolocationPermissions
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.MediaController
import android.widget.TextView
import android.widget.VideoView

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.widget.NestedScrollView

import java.io.File

import pl.renbelio.koscian.BaseView.BaseFragment
import pl.renbelio.koscian.R
import pl.renbelio.koscian.Slider.FragmentSlider
import pl.renbelio.koscian.Slider.IndikatorSlider
import pl.renbelio.koscian.Slider.SliderPagerAdapter
import pl.renbelio.koscian.Slider.SliderView
import pl.renbelio.koscian.contentFolder
import pl.renbelio.koscian.getAnswer1
import pl.renbelio.koscian.getAnswer2
import pl.renbelio.koscian.setAnswer1
import pl.renbelio.koscian.setAnswer2
import pl.renbelio.koscian.setCorrectAnswer

/**
 * Fragment szczegółów trasy: slider zdjęć lub wideo, model w WebView, odtwarzanie nagrania oraz zagadka.
 */
class DetailsTrackFragment: BaseFragment()
{
    // LAYOUT
    override fun getLayout() = R.layout.fragment_details

    /**
     * Container that IndikatorSlider receives in setupSlider, where the page indicator is drawn.
     */
    lateinit var linearLayout: LinearLayout
    // SLIDER
    lateinit var slider: SliderView
    /**
     * Recreated on every setupSlider call with the page count of the pictures found.
     */
    lateinit var indikator: IndikatorSlider
    /**
     * Recreated in setupSlider over slider.fragment, so it always reflects the latest list.
     */
    lateinit var adapter: SliderPagerAdapter
    // Video
    lateinit var videoDetail: VideoView

    /**
     * Also looked up again by id in onShown; both refer to the same R.id.webview view.
     */
    lateinit var webView: WebView

    /**
     * Created anew on each onShown, before the try block that may attach it to videoDetail.
     */
    lateinit var mediaController: MediaController

    /**
     * Its height is switched between WRAP_CONTENT and MATCH_PARENT by the moreBtn toggle, and it
     * is hidden when a track has no adlink.
     */
    lateinit var modelWrap: LinearLayout
    lateinit var moreBtn: Button
    lateinit var sliderWrap: FrameLayout

    /**
     * Index of the shown track in tracks, set from the position in onShown and used as the key for
     * stored answers; -1 until the first onShown.
     */
    private var question = -1
    /**
     * Index 0 to 2 of the right answer button, or -1 when the track has no puzzle.
     */
    private var correct = -1
    /**
     * First stored choice for the question (0 to 2), or a negative value while the first attempt
     * is unused.
     */
    private var prefAnswer1 = -1
    /**
     * Second stored choice, filled only after the first one; negative while unused.
     */
    private var prefAnswer2 = -1

    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Resets the scroll position to the top of the scroll view when the view is created.
        requireView().findViewById<NestedScrollView>(R.id.scrollView).scrollTo(0,requireView().findViewById<NestedScrollView>(R.id.scrollView).top)
        linearLayout = view.findViewById(R.id.pagesContainer)
        slider = view.findViewById(R.id.slider)
        videoDetail= view.findViewById(R.id.video_detail)
        webView = view.findViewById(R.id.webview)
        // Asks for both location permissions up front with request code 0; the WebView geolocation
        // prompt below can ask again with code 101.
        ActivityCompat.requestPermissions(mainActivity!!,   arrayOf(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION), 0)

        moreBtn = view.findViewById(R.id.moreBtn)
        modelWrap = view.findViewById(R.id.modelWrap)
        sliderWrap = view.findViewById(R.id.sliderWrap)

        // The button label depends on whether the track media is pictures or video.
        if (preferences.getBoolean("si_SI_in_aplication") == false) moreBtn.setText(getText(R.string.more_photo))
        else   moreBtn.setText(getText(R.string.more_vidio))

        // Each click flips between a collapsed area with the WebView gone and an expanded one
        // filling the parent, then inverts isModelVisible so the next click does the opposite.
        moreBtn.setOnClickListener({
            // True means the WebView is currently shown, so this click collapses it.
            if (isModelVisible){
                webView.visibility      = View.GONE
                val params: ViewGroup.LayoutParams = modelWrap.layoutParams
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT
                modelWrap.layoutParams  = params

                // While collapsed, the button offers to bring the model back.
                moreBtn.setText(getText(R.string.backD))
            }
            else                {

                webView.visibility      = View.VISIBLE

                val params: ViewGroup.LayoutParams = modelWrap.layoutParams
                params.height = ViewGroup.LayoutParams.MATCH_PARENT
                modelWrap.layoutParams = params

                if (preferences.getBoolean("si_SI_in_aplication") == false) moreBtn.setText(getText(R.string.more_photo))
                else   moreBtn.setText(getText(R.string.more_vidio))

            }

            // Must run after the branch above, which reads the old value.
            isModelVisible = !isModelVisible
        })

    }
    /**
     * Starts true for the expanded layout; onShown resets it to match whether the track has a
     * link.
     */
    private var isModelVisible = true


    @SuppressLint("SetTextI18n")
    override fun onShown(position: Int)
    {
        try
        {


        // MediaController needs a non-null context, so this throws if the fragment is detached,
        // ending onShown through the outer catch.
        mediaController = MediaController(context!!)

        // High-contrast mode swaps the scroll view, title, wrapper and button colours; without the
        // flag the layout's own colours stay.
        if (preferences.getBoolean("contrast_version_app"))
        {
            requireView().findViewById<NestedScrollView>(R.id.scrollView).setBackgroundColor(resources.getColor(R.color.ContrastBackground))
            requireView().findViewById<TextView>(R.id.nameTitle).setTextColor(resources.getColor(R.color.ContrastTxt))
            modelWrap                                        .setBackgroundColor(resources.getColor(R.color.ContrastBackground))
            moreBtn                                        .setTextColor(resources.getColor(R.color.ContrastBackground))
            moreBtn                                        .setBackgroundColor(resources.getColor(R.color.ContrastTxt))

        }
        // The position doubles as the track index and as the key for stored answers.
        question = position

        requireView().findViewById<NestedScrollView>(R.id.scrollView).scrollTo(0,requireView().findViewById<NestedScrollView>(R.id.scrollView).top)

        // An index past the end of tracks or a null tracks throws here, and the outer catch leaves
        // the view without the answer listeners.
        val track = tracks!![question]


        val titleTextView: TextView = requireView().findViewById(R.id.nameTitle)
        titleTextView.text = track.name

        // DESCRTIPTION
        val description = track.description
        val descriptionTitle: TextView = requireView().findViewById(R.id.descriptionTitle)

        // A description that is a single space is treated the same way as a missing or empty
        // one, and the title view is hidden.
        if (description == " " || description.isNullOrEmpty())
        {
            descriptionTitle.visibility = View.GONE
        }
        else
        {
            descriptionTitle.visibility = View.VISIBLE
            descriptionTitle.text = track.description
        }

        // 3D MODEL
        val adlink = track.adlink
        // Without a link the whole model area and toggle button are hidden and isModelVisible is
        // set false, so the toggle state matches the hidden WebView.
        if (adlink.isNullOrEmpty())
        {
            requireView().findViewById<WebView>(R.id.webview).visibility = View.GONE
            moreBtn.visibility = View.GONE
            modelWrap.visibility = View.GONE
            isModelVisible = false
        }
        else
        {
            moreBtn.visibility = View.VISIBLE
            requireView().findViewById<WebView>(R.id.webview).visibility = View.VISIBLE
            modelWrap.visibility = View.VISIBLE
            show3DModel(adlink)
            isModelVisible = true
        }

        // PUZZLE
        correct = track.correct

        val puzzleTitle: TextView = requireView().findViewById(R.id.puzzleTitle)
        val answer1Button: Button = requireView().findViewById(R.id.answer1)
        val answer2Button: Button = requireView().findViewById(R.id.answer2)
        val answer3Button: Button = requireView().findViewById(R.id.answer3)

        // correct of -1 marks a track without a puzzle, so the title and three buttons are hidden.
        if (correct == -1)
        {
            puzzleTitle.visibility = View.GONE
            answer1Button.visibility = View.GONE
            answer2Button.visibility = View.GONE
            answer3Button.visibility = View.GONE
        }
        else
        {
            puzzleTitle.visibility = View.VISIBLE
            answer1Button.visibility = View.VISIBLE
            answer2Button.visibility = View.VISIBLE
            answer3Button.visibility = View.VISIBLE

            puzzleTitle.text = track.puzzle
            answer1Button.text = track.answerA
            answer2Button.text = track.answerB
            answer3Button.text = track.answerC
        }
        // Each question shows its own stored answers, or none.
        prefAnswer1 = preferences.getAnswer1(question)
        prefAnswer2 = preferences.getAnswer2(question)
        // Must run after correct and the stored answers are loaded, because the button states are
        // computed from them.
        setBackgrounds()

        // Starts the track's audio through the activity, passing the number as text with its
        // leading zeros.
        mainActivity!!.playTrack(track, track.stringWithLeadingZeros.toString())

        // SLIDER
        if (preferences.getBoolean("si_SI_in_aplication") == false) setupSlider(track.id);
        else
        {
            // Video mode hides the picture slider and shows the video view and full-screen button.
            videoDetail.visibility = View.VISIBLE
            sliderWrap.visibility = View.GONE
            requireView().findViewById<Button>(R.id.fullScreen).visibility = View.VISIBLE
            try {

                // The file name pads one-digit ids with a zero, e.g. id 7 gives
                // .../Content/Video/07.mkv and id 12 gives 12.mkv.
                val filepath=context!!.getExternalFilesDir(null).toString() + File.separator +contentFolder+ "/Content/Video/" + (if (track.id < 10) "0" else "") + track.id + ".mkv"
                val namefile=File(filepath).toString()
                mediaController.setAnchorView(videoDetail)
                // The controller is attached but set invisible, so no playback controls are shown
                // over the video.
                mediaController.setVisibility(View.GONE)

                val video: Uri = Uri.parse(namefile)
                videoDetail.setVideoURI(video)
                videoDetail.setMediaController(mediaController)
                videoDetail.start()
                requireView().findViewById<Button>(R.id.fullScreen).setOnClickListener()
                {
                    // Other apps get the file through the app's FileProvider as a content URI.
                    val uri = FileProvider.getUriForFile(context!!, context!!.packageName + ".fileprovider", File(filepath))
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.setDataAndType(uri, "video/*")
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    startActivity(intent)
                }


            } catch (e: Exception) {
                // Errors while setting up the video are only logged; onShown still goes on to the
                // answer listeners.
                Log.e("Error", e.message)
                e.printStackTrace()
            }

            requireView().findViewById<VideoView>(R.id.video_detail).requestFocus()
        }
        }
        catch (_:Throwable){ return }

        // Attached only when everything above completed, since any Throwable returns earlier; each
        // button passes its 0-based index.
        requireView().findViewById<Button>(R.id.answer1).setOnClickListener({ onAnswer(0) })
        requireView().findViewById<Button>(R.id.answer2).setOnClickListener({ onAnswer(1) })
        requireView().findViewById<Button>(R.id.answer3).setOnClickListener({ onAnswer(2) })
    }

    /**
     * Rebuilds the picture slider for one track from the files that exist on external storage.
     */
    fun setupSlider(trackId: Int)
    {
        try {
            fun addImagesToSlider(iterator: Int) {
                // Both folder and file numbers pad one digit with a zero, e.g. track 7, picture 3
                // gives .../Content/Pictures/07/03.jpg.
                val pictureFilePath =
                    context!!.getExternalFilesDir(null).toString() + File.separator + contentFolder + "/Content/Pictures/" + (if (trackId < 10) "0" else "") + trackId + "/" + (if (iterator < 10) "0" else "") + iterator + ".jpg"
                val pictureFile = File(pictureFilePath)

                slider.fragment.let { sliderFragments ->
                    if (pictureFile.isFile) sliderFragments.add(FragmentSlider.newInstance(pictureFile.toString()))
                }
            }

            // Clearing first keeps pictures from a previously shown track or a repeated call from
            // piling up.
            slider.fragment.clear()
            // Sprawdzanie, czy pliki zdjęć istnieją, jeśli tak to dodawane są one do slidera.
            for (iterator in 0..9) {
                addImagesToSlider(iterator)
            }

            // The indicator count is the number of pictures actually found, from 0 to 10, so gaps
            // in numbering do not leave empty pages.
            adapter = SliderPagerAdapter(activity!!.supportFragmentManager, slider.fragment)
            slider.setAdapter(adapter)
            indikator = IndikatorSlider(
                context!!, linearLayout, slider, R.drawable.indicator_circle
            )
            indikator.setPageCount(slider.fragment.size)
            indikator.show()
        }
        catch (e:Throwable){ Log.e("setupSlider", e.toString()) }
    }

    /**
     * Handles a tap on answer button index (0 to 2), scoring first and then storing the attempt.
     */
    private fun onAnswer(index: Int)
    {
        if (correct == index)
        {
            // Zapisz odpowiedź jako prawidłową
            preferences.setCorrectAnswer(question);
            // Zwiększ wynik o 3 punkty przy pierwszej próbie lub o 2 przy drugiej
            var punkty = preferences.getInt("points")
            // Points are checked before the attempt is stored below, so the empty slots still show
            // which try this is. E.g. correct 2: tapping 0 first adds nothing and fills
            // prefAnswer1; tapping 2 next adds 2 points and fills prefAnswer2.
            if (prefAnswer1 < 0)      preferences.putInt("points", punkty + 3)
            else if (prefAnswer2 < 0) preferences.putInt("points", punkty + 2)
        }

        // The choice goes into the first empty slot; after two stored attempts further taps change
        // nothing.
        if      (prefAnswer1 < 0) {prefAnswer1 = index; preferences.setAnswer1(question, index);}
        else if (prefAnswer2 < 0) {prefAnswer2 = index; preferences.setAnswer2(question, index);}

        // Redraws immediately so the tapped button is disabled and coloured.
        setBackgrounds()
        if (correct == index || prefAnswer1 >= 0 && prefAnswer2 >= 0)
        {

        }
    }

    @SuppressLint("LogNotTimber")
    private fun setBackgrounds()
    {
        // The question is finished when the first attempt was right or a second attempt was used.
        // With no puzzle both correct and prefAnswer1 are -1, so this is true and all buttons are
        // disabled while hidden.
        val doneQuestion = correct == prefAnswer1 || prefAnswer2 >= 0
        Log.d("Details", "correct $correct; prefAnswer1 $prefAnswer1; prefAnswer2 $prefAnswer2; doneQuestion $doneQuestion")

        val answer1Button: Button = requireView().findViewById(R.id.answer1)
        val answer2Button: Button = requireView().findViewById(R.id.answer2)
        val answer3Button: Button = requireView().findViewById(R.id.answer3)

        // A button stays enabled only while the question is open and it has not been chosen in
        // either attempt.
        answer1Button.isEnabled = !doneQuestion && prefAnswer1 != 0 && prefAnswer2 != 0
        answer2Button.isEnabled = !doneQuestion && 1   != prefAnswer1 && 1 != prefAnswer2
        answer3Button.isEnabled = !doneQuestion && 2  != prefAnswer1 && 2 != prefAnswer2

        // Domyślna ikona przycisku, zależna od tego, czy jest aktywny.
        fun dafaultIcon(button: Button) = if (button.isEnabled) resources.getDrawable(R.drawable.answer_default_button) else resources.getDrawable(R.drawable.answer_unselected_button)

        // Tło przycisku odpowiedzi 1
        answer1Button.background = if      (0 == correct && (correct == prefAnswer1 || correct == prefAnswer2)) resources.getDrawable(R.drawable.answer_correct_button  )
        else if (0 != correct && (prefAnswer1 == 0 || prefAnswer2 == 0))                       resources.getDrawable(R.drawable.answer_incorrect_button)
        else                                                                                   dafaultIcon(answer1Button)

        // Tło przycisku odpowiedzi 2
        answer2Button.background = if      (1 == correct && (correct == prefAnswer1 || correct == prefAnswer2)) resources.getDrawable(R.drawable.answer_correct_button  )
        else if (1 != correct && (1 == prefAnswer1 || 1 == prefAnswer2))               resources.getDrawable(R.drawable.answer_incorrect_button)
        else                                                                           dafaultIcon(answer2Button)

        // Tło przycisku odpowiedzi 3
        answer3Button.background = if      (2 == correct && (correct == prefAnswer1 || correct == prefAnswer2)) resources.getDrawable(R.drawable.answer_correct_button  )
        else if (2 != correct && (2 == prefAnswer1 || 2 == prefAnswer2))               resources.getDrawable(R.drawable.answer_incorrect_button)
        else                                                                           dafaultIcon(answer3Button)


    }

    /**
     * Stops the current media when the fragment is hidden: the video in video mode, otherwise the
     * WebView's loading.
     */
    fun onHidden(){
        if (preferences.getBoolean("si_SI_in_aplication"))
        {
            videoDetail.stopPlayback()
            videoDetail.visibility = View.GONE
        }
        else
        {
            webView.stopLoading()
            webView.clearFormData()
        }
    }

    /**
     * Link last passed to show3DModel; its host decides which navigations stay inside the WebView.
     */
    private var domain: String = ""

    /**
     * Loads a link into the WebView with JavaScript, DOM storage and geolocation enabled, and
     * installs the clients that handle navigation and location prompts.
     */
    private fun show3DModel(link: String)
    {
        domain = link
        val webSettings: WebSettings = webView.settings
        webSettings.javaScriptEnabled = true;
        webSettings.setGeolocationEnabled(true)
        webView.loadUrl(link);

        webView.webViewClient = HelloWebViewClient()

        // This is a static setting, so it applies to every WebView in the app process.
        WebView.setWebContentsDebuggingEnabled(false)
        webSettings.databaseEnabled = true;
        webSettings.domStorageEnabled = true;
        webSettings.javaScriptCanOpenWindowsAutomatically = true;

        webView.webChromeClient = object : WebChromeClient() {
            // Asks the user before giving a page the device location; the third argument true lets
            // the WebView remember the answer for that origin.
            override fun onGeolocationPermissionsShowPrompt(
                origin: String,
                callback: GeolocationPermissions.Callback
            ) {
                //This will let user allow permission to access his Location
                Log.i("ContentValues", "onGeolocationPermissionsShowPrompt()");
                val builder = AlertDialog.Builder(mainActivity!!)
                builder.setTitle("Ustawienia lokalizacji")
                builder.setMessage("Zezw\u00f3l lokalizacje?")
                    .setCancelable(true).setPositiveButton("Tak",
                        DialogInterface.OnClickListener { dialog, id ->
                            callback.invoke(origin, true, true);
                            // After allowing the page, the app also needs the Android location
                            // permission; it is requested with code 101 only if the coarse one is
                            // not yet granted.
                            if (ContextCompat.checkSelfPermission(
                                    mainActivity!!,
                                    android.Manifest.permission.ACCESS_COARSE_LOCATION
                                ) == PackageManager.PERMISSION_GRANTED
                            ) {
                                System.out.println("success");
                            } else {

                                ActivityCompat.requestPermissions(
                                    mainActivity!!,
                                    arrayOf(
                                        android.Manifest.permission.ACCESS_COARSE_LOCATION,
                                        android.Manifest.permission.ACCESS_FINE_LOCATION
                                    ), 101
                                );
                            }

                        })
                    .setNegativeButton("Nie", DialogInterface.OnClickListener { dialog, id ->
                        callback.invoke(origin, false, true);
                    });
                // The page waits until the user taps Yes or No.
                val alertDialog = builder.create()
                alertDialog.show()
            }
        }
    }

    /**
     * Inner class so it can read domain and start activities through the fragment.
     */
    private inner class HelloWebViewClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            val uri = Uri.parse(url)
            // The host of the requested URL is compared with the host of the link given to
            // show3DModel, so a navigation inside the model's site stays in the WebView; every
            // other URL is handed to an external ACTION_VIEW activity and true is returned so the
            // WebView does not load it.
            if (uri.host == Uri.parse(domain).host) {

                return false
            }
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            startActivity(intent)
            return true

        }

        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)

        }

    }

}
