/*
 * Drives a bottom media-player bar: a 50 ms ticker started in onCreate copies the playing state,
 * position and length of the mediaService onto a seek bar, two time labels and a play/pause icon,
 * while the listeners set up in onViewCreated send the user's seeks, play/pause, previous/next and
 * tab clicks back to mediaService, mainActivity and viewPager. The ticker runs from creation,
 * before any view exists, so every tick checks for a view first; the init methods call requireView
 * and so are only called from onViewCreated. The "contrast_version_app" preference is read again
 * at each use to pick the contrast drawables and colours. onPageSelected and onTrackSelected are
 * public entry points that restyle the tab row and reset the bar for a new track.
 */
package pl.renbelio.koscian.fragment

import android.annotation.SuppressLint
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit

import pl.renbelio.koscian.BaseView.BaseFragment
import pl.renbelio.koscian.Models.Track
import pl.renbelio.koscian.R

class BottomPlayerFragment : BaseFragment() {

    override fun getLayout() = R.layout.fragment_player

    /**
     * Formats a millisecond count as a date in UTC, so that 65 000 ms prints as 1:05 in any time
     * zone.
     */
    private val timeFormatter = SimpleDateFormat("m:ss", Locale.getDefault()).apply { timeZone = TimeZone.getTimeZone("UTC") }

    /**
     * Root layout of the bar; it is only assigned in onViewCreated, after the init calls, and only
     * recoloured there when the contrast preference is on.
     */
    private lateinit var background: LinearLayout

    /**
     * Starts polling in onCreate rather than onViewCreated, so ticks can arrive while there is no
     * view yet and, because the subscription is not tied to the view, after the view is destroyed
     * as well.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        try {

            // The interval is given the main-thread scheduler, so every tick, and each view change
            // it makes, runs on the main thread; subscribeOn(io) only moves the subscribe call and
            // does not change where ticks are emitted. With an initial delay of 0 the first tick
            // comes at once and then every 50 ms, about 20 updates a second.
            disposable.add(Observable.interval(0, 50, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe({
                        // view is null before onCreateView and after the view is destroyed;
                        // skipping those ticks keeps requireView below from throwing.
                        if (view == null) {
                            return@subscribe
                        }

                        // With no media service a tick changes nothing, so the bar keeps whatever
                        // it last showed.
                        mediaService?.let {
                            // Progress and labels are only refreshed while playing, so after a
                            // pause the bar freezes at the last polled position until rewind,
                            // forward or startFrom move it.
                            if (it.isPlaying()) {
                                // Both values are milliseconds from the service, so the bar's
                                // range is the track length; for example a 180 000 ms track at 90
                                // 000 ms shows the thumb halfway.
                                requireView().findViewById<SeekBar>(R.id.seek_bar)?.apply {
                                    max = it.trackLength
                                    progress = it.position
                                }
                                // Position and length go through timeFormatter, so a position of
                                // 65 000 ms reads 1:05.
                                requireView().findViewById<TextView>(R.id.currentTime).text = timeFormatter.format(it.position)
                                requireView().findViewById<TextView>(R.id.endTime).text = timeFormatter.format(it.trackLength)
    
                                // The button's tag holds the drawable id it currently shows, so
                                // the image is only set again when the wanted icon differs instead
                                // of on every tick.
                                if (preferences.getBoolean("contrast_version_app")) {
    
                                    if (requireView().findViewById<ImageButton>(R.id.play_pause_toggle).tag != R.drawable.mc_pause_selector_contrast) {
                                        requireView().findViewById<ImageButton>(R.id.play_pause_toggle).tag = R.drawable.mc_pause_selector_contrast
                                        requireView().findViewById<ImageButton>(R.id.play_pause_toggle).setImageResource(R.drawable.mc_pause_selector_contrast)
                                    }
                                } else {
                                    if (requireView().findViewById<ImageButton>(R.id.play_pause_toggle).tag != R.drawable.mc_pause_selector) {
                                        requireView().findViewById<ImageButton>(R.id.play_pause_toggle).tag = R.drawable.mc_pause_selector
                                        requireView().findViewById<ImageButton>(R.id.play_pause_toggle).setImageResource(R.drawable.mc_pause_selector)
                                    }
                                }
                            } else {
                                // Not playing: the same tag check, but aiming for the play icon in
                                // the plain or contrast variant.
                                if (preferences.getBoolean("contrast_version_app")) {
                                    if (requireView().findViewById<ImageButton>(R.id.play_pause_toggle).tag != R.drawable.mc_play_selector_contrast) {
                                        requireView().findViewById<ImageButton>(R.id.play_pause_toggle).tag = R.drawable.mc_play_selector_contrast
                                        requireView().findViewById<ImageButton>(R.id.play_pause_toggle).setImageResource(R.drawable.mc_play_selector_contrast)
                                    }
                                } else {
                                    if (requireView().findViewById<ImageButton>(R.id.play_pause_toggle).tag != R.drawable.mc_play_selector) {
                                        requireView().findViewById<ImageButton>(R.id.play_pause_toggle).tag = R.drawable.mc_play_selector
                                        requireView().findViewById<ImageButton>(R.id.play_pause_toggle).setImageResource(R.drawable.mc_play_selector)
                                    }
                                }
                            }
                        }
                    }, {
                    })
            )
        } catch (e: IOException) {
            // These catches only see exceptions thrown while building the subscription; an
            // exception inside a tick goes to the empty error lambda, which ends the interval so
            // the bar stops updating from then on.
            Log.e("onCreate", e.message)
        } catch (e: Error) {
            Log.e("onCreate", e.message)
        } catch (e: Exception) {
            Log.e("onCreate", e.message)
        }
    }

    /**
     * Intentionally empty; this fragment has nothing to refresh when shown at a position.
     */
    override fun onShown(position: Int) {
        // Do nothing
    }

    /**
     * Wires every control and applies contrast styling once the view exists, which the requireView
     * calls in each init need. All steps share one try, so an exception in any init skips the
     * later inits and the contrast styling, and is only logged.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        try {
            initSeekBar()
            initRewindButton()
            initPlayPauseButton()
            initForwardButton()
            initTabButtons()
            initPrewButton()
            initNextButton()

            background = view.findViewById(R.id.background)


            // Contrast mode recolours the background, the three labels and the five transport
            // buttons, and swaps in the contrast icons for rewind, forward, previous and next; the
            // play/pause icon is left to the ticker.
            if (preferences.getBoolean("contrast_version_app")) {
                background.setBackgroundColor(resources.getColor(R.color.ContrastBackground600))
                requireView().findViewById<TextView>(R.id.currentTime).setTextColor(resources.getColor(R.color.ContrastTxt))
                requireView().findViewById<TextView>(R.id.endTime).setTextColor(resources.getColor(R.color.ContrastTxt))
                requireView().findViewById<TextView>(R.id.tv_current_track).setTextColor(resources.getColor(R.color.ContrastTxt))
                requireView().findViewById<ImageButton>(R.id.rewind_button).setBackgroundColor(resources.getColor(R.color.ContrastBackground600))
                requireView().findViewById<ImageButton>(R.id.play_pause_toggle).setBackgroundColor(resources.getColor(R.color.ContrastBackground600))
                requireView().findViewById<ImageButton>(R.id.forward_button).setBackgroundColor(resources.getColor(R.color.ContrastBackground600))
                requireView().findViewById<ImageButton>(R.id.rewind_button).setImageResource(R.drawable.mc_fr_contrast)
                requireView().findViewById<ImageButton>(R.id.forward_button).setImageResource(R.drawable.mc_ff_contrast)
                requireView().findViewById<ImageButton>(R.id.prev_button).setImageResource(R.drawable.mc_prew_contrast)
                requireView().findViewById<ImageButton>(R.id.next_button).setImageResource(R.drawable.mc_next_contrast)
                requireView().findViewById<ImageButton>(R.id.prev_button).setBackgroundColor(resources.getColor(R.color.ContrastBackground600))
                requireView().findViewById<ImageButton>(R.id.next_button).setBackgroundColor(resources.getColor(R.color.ContrastBackground600))
            }
        } catch (e: IOException) {
            Log.e("Player.onViewCreated", e.message)
        } catch (e: Error) {
            Log.e("Player.onViewCreated", e.message)
        } catch (e: Exception) {
            Log.e("Player.onViewCreated", e.message)
        }
    }

    /**
     * Seeks only when the user lets go of the thumb. onProgressChanged is left empty, because the
     * ticker rewrites progress 20 times a second and seeking on every change would feed those
     * writes back into the service.
     */
    private fun initSeekBar() {

        requireView().findViewById<SeekBar>(R.id.seek_bar).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onStartTrackingTouch(seekBar: SeekBar) {
                // Do nothing
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                mediaService?.seekTo(seekBar.progress)
            }

            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Do nothing
            }
        })
        // Only the thumb drawable depends on the contrast preference; the track colours are not
        // changed here.
        if (preferences.getBoolean("contrast_version_app")) {
            requireView().findViewById<SeekBar>(R.id.seek_bar).thumb = resources.getDrawable(R.drawable.seekbar_thumb_selector_contrast)
        } else {
            requireView().findViewById<SeekBar>(R.id.seek_bar).thumb = resources.getDrawable(R.drawable.seekbar_thumb_selector)
        }
    }

    /**
     * Rewind moves back 5 seconds from the service's current position and clamps at zero.
     */
    private fun initRewindButton() {
        requireView().findViewById<ImageButton>(R.id.rewind_button).setOnClickListener {
            // A negative trackId means there is nothing to seek in, so the click is ignored.
            if ((mediaService?.trackId!!) < 0) {
                return@setOnClickListener
            }

            // Example: position 12 000 gives 7 000; position 3 000 gives -2 000, which the next
            // line clamps to 0.
            var newPosition = (mediaService?.position ?: 0) - 5 * 1000

            if (newPosition < 0) newPosition = 0

            // The label is set here because the ticker only rewrites it while playing, so a rewind
            // during pause would otherwise leave the old time.
            requireView().findViewById<TextView>(R.id.currentTime).text = timeFormatter.format(newPosition)
            startFrom(newPosition)
        }
    }

    /**
     * Toggles playback for a loaded track. For trackId -1 it opens the details at index 0, and for
     * values below -1 it does nothing.
     */
    private fun initPlayPauseButton() {
        requireView().findViewById<ImageButton>(R.id.play_pause_toggle).setOnClickListener {
            // The icon comes from the Boolean returned by playPauseTrack: true picks a pause icon
            // and false a play icon. The tag is not updated here; while playing or paused the
            // ticker compares the tag to the state and sets icon and tag again if they differ.
            if ((mediaService?.trackId!!) >= 0) {

                requireView().findViewById<ImageButton>(R.id.play_pause_toggle).setImageResource(
                        if (mediaService!!.playPauseTrack()) {
                            if (preferences.getBoolean("contrast_version_app")) {
                                R.drawable.mc_pause_selector_contrast
                            } else {
                                R.drawable.mc_pause_selector
                            }
                        } else {
                            if (preferences.getBoolean("contrast_version_app")) {
                                R.drawable.mc_play_selector_contrast
                            } else {
                                R.drawable.mc_play_selector

                            }
                        }
                )
            } else if ((mediaService?.trackId!!) >= -1) {
                // Reached only when trackId is exactly -1, since any value of 0 or more took the
                // first branch.
                mainActivity!!.onOpenDetails(0)
            }

        }
    }

    /**
     * Forward moves 5 seconds ahead and clamps at the track length, mirroring rewind.
     */
    private fun initForwardButton() {
        requireView().findViewById<ImageButton>(R.id.forward_button).setOnClickListener {

            if ((mediaService?.trackId!!) < 0) {
                return@setOnClickListener
            }

            // trackLength falls back to 0 with no service, which would clamp every forward jump to
            // 0.
            val duration = mediaService?.trackLength ?: 0

            // Example: length 30 000 and position 28 000 give 33 000, which is clamped to 30 000;
            // position 10 000 gives 15 000.
            var newPosition = (mediaService?.position ?: 0) + 5 * 1000
            if (newPosition > duration) newPosition = duration

            requireView().findViewById<TextView>(R.id.currentTime).text = timeFormatter.format(newPosition)
            startFrom(newPosition)
        }

    }

    /**
     * Goes to the previous track by closing the details view and, one second later, opening the
     * details for trackId - 1. trackId is read again when the delayed block runs, not at click
     * time.
     */
    private fun initPrewButton() {

        // The try only covers setting the listener; an exception inside the click handler or the
        // delayed block is not caught by it.
        try {
            requireView().findViewById<ImageButton>(R.id.prev_button).setOnClickListener {


                if ((mediaService?.trackId!!) >= 0) {

                    Log.e("", ((mediaService?.trackId!! - 2).toString()))
                    mainActivity!!.onCloseDetails(true)

                    // Handler() with no arguments binds to the looper of the calling thread, which
                    // is the main thread because this runs in a click listener.
                    Handler().postDelayed({
                        mainActivity!!.onOpenDetails(mediaService?.trackId!! - 1)
                    }, 1000)

                }


            }
        } catch (e: Error) {
        } catch (e: Exception) {
        }
    }

    /**
     * Same close-then-open sequence as previous, but with a 500 ms delay and index trackId + 1; no
     * upper bound is checked here.
     */
    private fun initNextButton() {
        try {
            requireView().findViewById<ImageButton>(R.id.next_button).setOnClickListener {

                if ((mediaService?.trackId!!) >= 0) {
                    mainActivity!!.onCloseDetails(true)

                    Handler().postDelayed({
                        mainActivity!!.onOpenDetails(mediaService?.trackId!! + 1)
                    }, 500)
                }
            }
        } catch (e: Error) {
        } catch (e: Exception) {
        }
    }

    /**
     * Seeks the service and moves the bar together, so the thumb jumps at once even while paused,
     * when the ticker does not write progress.
     */
    private fun startFrom(newPosition: Int) {
        mediaService?.seekTo(newPosition)
        requireView().findViewById<SeekBar>(R.id.seek_bar).progress = newPosition
    }

    /**
     * Sets the starting tab-row state with the list tab selected and links each tab button to a
     * fixed viewPager index: list 0, map 1, qr 2, informations 3, muzeum 4.
     */
    private fun initTabButtons() {
        var selectedColor = resources.getColor(R.color.navigationTextActive)
        val defaultColor = resources.getColor(R.color.navigationTextDefault)

        // In contrast mode the list tab gets its contrast active icon, four tabs get the contrast
        // background, and the selected text colour becomes ContrastTxt.
        if (preferences.getBoolean("contrast_version_app")) {
            requireView().findViewById<Button>(R.id.tab_button_list).setCompoundDrawablesWithIntrinsicBounds(null, resources.getDrawable(R.mipmap.list_active_contrast), null, null)
            requireView().findViewById<Button>(R.id.tab_button_list).setBackgroundColor(resources.getColor(R.color.ContrastBackground600))
            requireView().findViewById<Button>(R.id.tab_button_map).setBackgroundColor(resources.getColor(R.color.ContrastBackground600))
            requireView().findViewById<Button>(R.id.tab_button_informations).setBackgroundColor(resources.getColor(R.color.ContrastBackground600))
            requireView().findViewById<Button>(R.id.tab_button_qr).setBackgroundColor(resources.getColor(R.color.ContrastBackground600))
            selectedColor = resources.getColor(R.color.ContrastTxt)
        }

        try {
            // List and QR also call onCloseDetails, with true and false, so the details view is
            // dealt with whenever these two pages open; map, informations and muzeum only switch
            // the page.
            requireView().findViewById<Button>(R.id.tab_button_list).setOnClickListener {
                viewPager!!.currentItem = 0
                mainActivity!!.onCloseDetails(true)
            }
            requireView().findViewById<Button>(R.id.tab_button_map).setOnClickListener {
                viewPager!!.currentItem = 1
            }
            requireView().findViewById<Button>(R.id.tab_button_qr).setOnClickListener {
                viewPager!!.currentItem = 2
                mainActivity!!.onCloseDetails(false)
            }
            requireView().findViewById<Button>(R.id.tab_button_informations).setOnClickListener {
                viewPager!!.currentItem = 3
            }
            requireView().findViewById<Button>(R.id.tab_buttom_muzeum).setOnClickListener {
                viewPager!!.currentItem = 4
            }

            // Only the list tab gets the selected colour here; the qr tab's text colour is not set
            // and keeps whatever the layout gives it.
            requireView().findViewById<Button>(R.id.tab_button_list).setTextColor(selectedColor)
            requireView().findViewById<Button>(R.id.tab_button_map).setTextColor(defaultColor)
            requireView().findViewById<Button>(R.id.tab_buttom_muzeum).setTextColor(defaultColor)
            requireView().findViewById<Button>(R.id.tab_button_informations).setTextColor(defaultColor)
        } catch (e: Error) {
        } catch (e: Exception) { }
    }

    /**
     * Restyles the tab row for the page at position: the matching tab gets its active icon and the
     * selected colour, the others get normal icons and the default colour. Positions 0 to 3 have
     * branches; 4 or any other value matches none and leaves the row as it was.
     */
    fun onPageSelected(position: Int) {
        try {
            // Worked out again on each call, so a change to the contrast preference shows up on
            // the next page change.
            var selectedColor = resources.getColor(R.color.navigationTextActive)
            if (preferences.getBoolean("contrast_version_app")) {
                selectedColor = resources.getColor(R.color.ContrastTxt)
            }
            val defaultColor = resources.getColor(R.color.navigationTextDefault)

            when (position) {
                0 -> {
                    requireView().findViewById<Button>(R.id.tab_button_qr).setCompoundDrawablesWithIntrinsicBounds(null, resources.getDrawable(R.mipmap.qr), null, null)
                    requireView().findViewById<Button>(R.id.tab_button_qr).setTextColor(defaultColor)
                    requireView().findViewById<Button>(R.id.tab_button_map).setCompoundDrawablesWithIntrinsicBounds(null, resources.getDrawable(R.mipmap.map), null, null)
                    requireView().findViewById<Button>(R.id.tab_button_map).setTextColor(defaultColor)
                    requireView().findViewById<Button>(R.id.tab_button_list).setCompoundDrawablesWithIntrinsicBounds(null, resources.getDrawable(R.mipmap.list_active), null, null)
                    // The plain active icon is set first and then replaced by the contrast variant
                    // when the preference is on; the same pattern repeats in the other branches.
                    if (preferences.getBoolean("contrast_version_app")) {
                        requireView().findViewById<Button>(R.id.tab_button_list).setCompoundDrawablesWithIntrinsicBounds(null, resources.getDrawable(R.mipmap.list_active_contrast), null, null)
                    }
                    requireView().findViewById<Button>(R.id.tab_button_list).setTextColor(selectedColor)
                    requireView().findViewById<Button>(R.id.tab_buttom_muzeum).setCompoundDrawablesWithIntrinsicBounds(null, resources.getDrawable(R.mipmap.key), null, null)
                    requireView().findViewById<Button>(R.id.tab_buttom_muzeum).setTextColor(defaultColor)
                    requireView().findViewById<Button>(R.id.tab_button_informations).setCompoundDrawablesWithIntrinsicBounds(null, resources.getDrawable(R.mipmap.info), null, null)
                    requireView().findViewById<Button>(R.id.tab_button_informations).setTextColor(defaultColor)
                }
                1 -> {
                    requireView().findViewById<Button>(R.id.tab_button_qr).setCompoundDrawablesWithIntrinsicBounds(null, resources.getDrawable(R.mipmap.qr), null, null)
                    requireView().findViewById<Button>(R.id.tab_button_qr).setTextColor(defaultColor)
                    requireView().findViewById<Button>(R.id.tab_button_list).setCompoundDrawablesWithIntrinsicBounds(null, resources.getDrawable(R.mipmap.list), null, null)
                    requireView().findViewById<Button>(R.id.tab_button_list).setTextColor(defaultColor)
                    requireView().findViewById<Button>(R.id.tab_button_map).setCompoundDrawablesWithIntrinsicBounds(null, resources.getDrawable(R.mipmap.map_active), null, null)
                    if (preferences.getBoolean("contrast_version_app")) {
                        requireView().findViewById<Button>(R.id.tab_button_map).setCompoundDrawablesWithIntrinsicBounds(null, resources.getDrawable(R.mipmap.map_active_contrast), null, null)
                    }
                    requireView().findViewById<Button>(R.id.tab_button_map).setTextColor(selectedColor)
                    requireView().findViewById<Button>(R.id.tab_buttom_muzeum).setCompoundDrawablesWithIntrinsicBounds(null, resources.getDrawable(R.mipmap.key), null, null)
                    requireView().findViewById<Button>(R.id.tab_buttom_muzeum).setTextColor(defaultColor)
                    requireView().findViewById<Button>(R.id.tab_button_informations).setCompoundDrawablesWithIntrinsicBounds(null, resources.getDrawable(R.mipmap.info), null, null)
                    requireView().findViewById<Button>(R.id.tab_button_informations).setTextColor(defaultColor)
                }
                2 -> {
                    requireView().findViewById<Button>(R.id.tab_button_qr).setCompoundDrawablesWithIntrinsicBounds(null, resources.getDrawable(R.mipmap.qr_active), null, null)
                    requireView().findViewById<Button>(R.id.tab_button_qr).setTextColor(selectedColor)
                    if (preferences.getBoolean("contrast_version_app")) {
                        requireView().findViewById<Button>(R.id.tab_button_qr).setCompoundDrawablesWithIntrinsicBounds(null, resources.getDrawable(R.mipmap.qr_active_contrast), null, null)
                    }
                    requireView().findViewById<Button>(R.id.tab_button_list).setCompoundDrawablesWithIntrinsicBounds(null, resources.getDrawable(R.mipmap.list), null, null)
                    requireView().findViewById<Button>(R.id.tab_button_list).setTextColor(defaultColor)
                    requireView().findViewById<Button>(R.id.tab_button_map).setCompoundDrawablesWithIntrinsicBounds(null, resources.getDrawable(R.mipmap.map), null, null)
                    requireView().findViewById<Button>(R.id.tab_button_map).setTextColor(defaultColor)
                    requireView().findViewById<Button>(R.id.tab_button_informations).setCompoundDrawablesWithIntrinsicBounds(null, resources.getDrawable(R.mipmap.info), null, null)
                    requireView().findViewById<Button>(R.id.tab_button_informations).setTextColor(defaultColor)
                }
                3 -> {
                    requireView().findViewById<Button>(R.id.tab_button_qr).setCompoundDrawablesWithIntrinsicBounds(null, resources.getDrawable(R.mipmap.qr), null, null)
                    requireView().findViewById<Button>(R.id.tab_button_qr).setTextColor(defaultColor)
                    requireView().findViewById<Button>(R.id.tab_button_map).setCompoundDrawablesWithIntrinsicBounds(null, resources.getDrawable(R.mipmap.map), null, null)
                    requireView().findViewById<Button>(R.id.tab_button_map).setTextColor(defaultColor)
                    requireView().findViewById<Button>(R.id.tab_button_list).setCompoundDrawablesWithIntrinsicBounds(null, resources.getDrawable(R.mipmap.list), null, null)
                    requireView().findViewById<Button>(R.id.tab_button_list).setTextColor(defaultColor)
                    requireView().findViewById<Button>(R.id.tab_buttom_muzeum).setCompoundDrawablesWithIntrinsicBounds(null, resources.getDrawable(R.mipmap.key), null, null)
                    requireView().findViewById<Button>(R.id.tab_buttom_muzeum).setTextColor(defaultColor)
                    requireView().findViewById<Button>(R.id.tab_button_informations).setCompoundDrawablesWithIntrinsicBounds(null, resources.getDrawable(R.mipmap.info_active), null, null)
                    if (preferences.getBoolean("contrast_version_app")) {
                        requireView().findViewById<Button>(R.id.tab_button_informations).setCompoundDrawablesWithIntrinsicBounds(null, resources.getDrawable(R.mipmap.info_active_contrast), null, null)
                    }
                    requireView().findViewById<Button>(R.id.tab_button_informations).setTextColor(selectedColor)
                }
            }
        } catch (e: Error) {
        } catch (e: Exception) { }
    }

    /**
     * Resets the bar for a newly chosen track: shows its name, empties the seek bar, shows 0:00
     * for both times and a play icon. The template prints "null" if name is null. With max at 0
     * the bar shows no progress until the ticker sets the real length once the new track is
     * playing.
     */
    @SuppressLint("SetTextI18n")
    fun onTrackSelected(track: Track) {
        requireView().findViewById<TextView>(R.id.tv_current_track).text = "${track.name}"
        requireView().findViewById<SeekBar>(R.id.seek_bar).max = 0
        requireView().findViewById<SeekBar>(R.id.seek_bar).progress = 0
        requireView().findViewById<TextView>(R.id.currentTime).text = "0:00"
        requireView().findViewById<TextView>(R.id.endTime).text = "0:00"

        if (preferences.getBoolean("contrast_version_app")) {
            requireView().findViewById<ImageButton>(R.id.play_pause_toggle).setImageResource(R.drawable.mc_play_selector_contrast)
        } else {
            requireView().findViewById<ImageButton>(R.id.play_pause_toggle).setImageResource(R.drawable.mc_play_selector)
        }
    }
}
