/*
 * Plays MP3 tracks from the app's external files folder with a MediaPlayer and mirrors the
 * playback state in a media notification. Clients bind through MediaBinder and call playTrack,
 * playPauseTrack, seekTo and the position getters directly. Notification buttons send ACTION_*
 * intents back to the service, and onStartCommand routes them through handleIntent. A phone-state
 * listener pauses playback when a call rings and resumes it when the line goes idle, as tracked by
 * wasPlaying. Unbinding stops and releases the player and stops the listener; onRebind creates a
 * new player and starts listening again.
 */
package pl.renbelio.koscian.Utils

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import android.util.Log
import androidx.core.app.NotificationCompat
import java.io.File
import java.io.IOException
import pl.renbelio.koscian.MainActivity
import pl.renbelio.koscian.Models.Track
import pl.renbelio.koscian.R
import pl.renbelio.koscian.contentFolder

@SuppressLint("LogNotTimber")
class MediaService : Service(), MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener {

    /**
     * Created in onCreate and again in onRebind; onUnbind stops and releases it.
     */
    private var player : MediaPlayer? = null
    /**
     * A clone of the track last given to playTrack, used for notification titles and
     * nowPlayingTitle.
     */
    private var playingTrack : Track? = null
    /**
     * True when playback should resume after a call. It is set by a pause on ringing and by
     * playPauseTrack starting playback. It is cleared by a user pause and by completion.
     */
    private var wasPlaying = false
    private var notificationManager : NotificationManager? = null
    private val mediaBind = MediaBinder()
    /**
     * Id of the last track given to playTrack; -1 before any.
     */
    var trackId = -1

    private var phoneStateListener : PhoneStateListener = object : PhoneStateListener()
    {
        override fun onCallStateChanged(state: Int, incomingNumber: String?) {

            // Playback is paused only if it is actually running, so a call that arrives during a
            // user pause does not start playback when it ends.
            if(state == TelephonyManager.CALL_STATE_RINGING) {
                //Incoming call: Pause music
                if(player != null && player!!.isPlaying)
                {
                    player!!.pause()
                    wasPlaying = true
                }
            } else if(state == TelephonyManager.CALL_STATE_IDLE) {
                //Not in call: Play music
                if(wasPlaying && player != null)
                    player!!.start()
            }
            super.onCallStateChanged(state, incomingNumber)
        }
    }

    /**
     * Returned from onBind so a bound client gets this service object and calls its methods
     * directly.
     */
    inner class MediaBinder : Binder() {
        val service : MediaService
            get() = this@MediaService
    }

    override fun onCreate() {
        super.onCreate()
        try {
            player = MediaPlayer()
            initializeMediaPlayer()

            notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            (getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE)
            // On Android O and later, notifications need a channel. The "audio" channel made here
            // is the one initializeNotification assigns.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The user-visible name of the channel.
                val name = "audio"
                val importance = NotificationManager.IMPORTANCE_LOW
                val mChannel = NotificationChannel("audio", name, importance)
                mChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                notificationManager!!.createNotificationChannel(mChannel)
            }
        } catch (e: IOException) {
            Log.e("MediaService.onCreate",e.message)
        }catch (e: Error){
            Log.e("MediaService.onCreate", e.message)
        }catch (e: Exception){
            Log.e("MediaService.onCreate", e.message)
        }
    }


    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if(intent != null)
            handleIntent(intent)
        return super.onStartCommand(intent, flags, startId)
    }

    private fun initializeMediaPlayer() {
        if(player != null) {
            // Wake mode keeps the CPU running during playback; this needs the WAKE_LOCK
            // permission.
            player!!.setAudioStreamType(AudioManager.STREAM_MUSIC)
            player!!.setWakeMode(applicationContext, PowerManager.PARTIAL_WAKE_LOCK)
            // Listeners are attached to each new player, since onRebind creates one.
            player!!.setOnPreparedListener(this)
            player!!.setOnCompletionListener(this)
            player!!.setOnErrorListener(this)
        }
    }

    fun playTrack(track: Track, audioName:String) {
        try {
            // reset returns the player to idle, so a new data source can be set even while another
            // track is playing.
            player!!.reset()
            playingTrack = track.clone()
            trackId = track.id
            // The path comes from the external files dir, contentFolder and audioName; e.g.
            // audioName "12" gives .../Content/Tracks/12.mp3.
            val file: File = File(getExternalFilesDir(null).toString() + File.separator + contentFolder + "/Content/Tracks/" + audioName + ".mp3")

            try {
                player!!.setDataSource(
                    file.absolutePath
                )
                // prepareAsync returns at once, and onPrepared starts playback when the player is
                // ready.
                player!!.prepareAsync()
            } catch (e: Exception) {
                // A missing or unreadable file plays nothing, so no notification is shown.
                e.printStackTrace()
                cancelNotification()
                return
            }

            // The notification shows Pause while preparation may still be running.
            initializeNotification(playingTrack!!.id, playingTrack!!.name, generateAction(android.R.drawable.ic_media_pause, "Pause", ACTION_PAUSE))
        } catch (e: IOException) {
                Log.e("playTrack.onCreate",e.message)
        }catch (e: Error){
                Log.e("playTrack.onCreate",e.message)
        }catch (e: Exception){
                Log.e("playTrack.onCreate", e.message)
        }
    }

    private fun initializeNotification(id:Int, title: String?, action : Notification.Action?) {

        var notification: Notification? = null

        val notificationIntent = Intent(applicationContext, MainActivity::class.java)
        notificationIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        // Tapping the notification brings MainActivity forward and reuses an instance already at
        // the top.
        val pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0)

        // On Lollipop and later this is a MediaStyle notification with rewind, the given action
        // and forward buttons. Older versions get a plain ongoing notification without buttons.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val style = Notification.MediaStyle()
            val builder = Notification.Builder(applicationContext)
                .setContentIntent(pendingIntent)
                .setContentTitle("$id. $title")
                .setContentText(resources.getString(R.string.notification_title))
                .setSmallIcon(R.drawable.ic_notification_icon)
                .setStyle(style)

            // Inside this branch the SDK is at least Lollipop, so generateAction returns a
            // non-null action here.
            builder.addAction(generateAction(android.R.drawable.ic_media_rew, getString(R.string.rewind), ACTION_REWIND))
                .addAction(action)
                .addAction(generateAction(android.R.drawable.ic_media_ff, getString(R.string.forward), ACTION_FAST_FORWARD))

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder.setChannelId("audio")
            }
            notification = builder.build()

        } else {
            val builder = NotificationCompat.Builder(applicationContext)
                .setContentIntent(pendingIntent)
                .setContentTitle("$id. $title")
                .setContentText(resources.getString(R.string.notification_title))
                .setSmallIcon(R.drawable.ic_notification_icon)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_MAX)
            notification = builder.build()
        }
        // The id is always 0, so each call replaces the previous notification.
        notificationManager!!.notify(0 /* ID of notification */, notification)
    }

    fun cancelNotification(){
        // cancelAll removes every notification this app has posted, not just id 0.
        notificationManager?.cancelAll()
    }

    private fun generateAction(icon: Int, title: String, intentAction: String): Notification.Action? {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            val intent = Intent(applicationContext, MediaService::class.java)
            intent.action = intentAction
            // All actions share request code 1. Their different action strings keep the
            // PendingIntents distinct, because intent matching compares actions.
            val pendingIntent = PendingIntent.getService(applicationContext, 1, intent, 0)
            return Notification.Action.Builder(icon, title, pendingIntent).build()
        }
        return null
    }

    /**
     * Returns true if playback is now running. Returns false after a pause, when no track or
     * player is loaded, or when an exception is caught.
     */
    fun playPauseTrack():Boolean {
        try {
            if (player != null && playingTrack != null && player!!.isPlaying) {
                player!!.pause()
                // Clearing the flag keeps the end of a call from resuming playback the user
                // paused.
                wasPlaying = false
                cancelNotification()
                // The notification is rebuilt with Play, so its next tap resumes playback.
                initializeNotification(playingTrack!!.id, playingTrack!!.name, generateAction(android.R.drawable.ic_media_play, getString(R.string.play), ACTION_PLAY))
                return false
            }

            if (player != null && playingTrack != null && !player!!.isPlaying) {
                player!!.start()
                wasPlaying = true
                cancelNotification()
                initializeNotification(playingTrack!!.id, playingTrack!!.name, generateAction(android.R.drawable.ic_media_pause, getString(R.string.pause), ACTION_PAUSE))
                return true
            }
            return false
        } catch (e: IOException) {
            Log.e("playPauseTrack.onCreate", e.message)
        }catch (e: Error){
            Log.e("playPauseTrack.onCreate",e.message)
        }catch (e: Exception){
            Log.e("playPauseTrack.onCreate", e.message)
        }
        return false
    }

    fun seekTo(progress:Int){
        if(player != null) {
            player!!.seekTo(progress)
        }
    }

    /**
     * With no player this gives the select-recording string. With a player but no track it gives
     * an empty string. Otherwise it gives "id. name", e.g. "3. Intro".
     */
    val nowPlayingTitle: String
        get() = if(player != null)
            playingTrack?.let { "${playingTrack!!.id}. ${playingTrack!!.name}"} ?: ""
        else
            getString(R.string.select_recording)

    fun isPlaying():Boolean {
        // Requires the player to be set, as done by onCreate or onRebind.
        return player!!.isPlaying
    }

    fun isNotPlaying():Boolean {
        return !player!!.isPlaying
    }

    override fun onBind(intent: Intent): IBinder? {
        // Every client gets the same binder object.
        return mediaBind
    }

    override fun onUnbind(intent: Intent): Boolean {
        if(player != null)
        {
            player!!.stop()
            // The player is released here and made anew in onRebind.
            player!!.release()
        }

        cancelNotification()

        (getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).listen(phoneStateListener, PhoneStateListener.LISTEN_NONE)
        // Returning true means onRebind is called when a client binds again to the still started
        // service.
        return true
    }

    override fun onRebind(intent: Intent) {
        // Replaces the player that onUnbind released, so playback calls work again after a rebind.
        player = MediaPlayer()
        initializeMediaPlayer()
        (getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE)
    }
    override fun onCompletion(mp: MediaPlayer) {
        // A finished track is not started again when a call ends.
        wasPlaying = false
        // The notification switches to Play; tapping it starts the finished track again from the
        // beginning.
        if(playingTrack != null) {
            cancelNotification()
            initializeNotification(playingTrack!!.id, playingTrack!!.name, generateAction(android.R.drawable.ic_media_play, "Play", ACTION_PLAY))
        }
    }

    override fun onError(mp: MediaPlayer, what: Int, extra: Int): Boolean {
        // Returning false makes the player call onCompletion after the error.
        return false
    }

    override fun onPrepared(mediaPlayer: MediaPlayer) {
        // Called once the prepareAsync started in playTrack finishes.
        mediaPlayer.start()
    }

    private fun handleIntent(intent: Intent?) {
        try {
            if (intent == null || intent.action == null) return
            val action = intent.action!!
            // ACTION_PLAY starts playback only when paused, so a repeated tap never pauses.
            // ACTION_PAUSE toggles playback.
            if (action.equals(ACTION_PLAY, ignoreCase = true)) {
                if(isNotPlaying()) playPauseTrack()
            } else if (action.equals(ACTION_PAUSE, ignoreCase = true)) {
                playPauseTrack()
            } else if (action.equals(ACTION_FAST_FORWARD, ignoreCase = true)) {
                // Moves 5000 ms from the current position; e.g. 12000 becomes 17000 forward and
                // 7000 back.
                seekTo(position + 5000)
            } else if (action.equals(ACTION_REWIND, ignoreCase = true)) {
                seekTo(position - 5000)
            }
        } catch (e: IOException) {
            Log.e("handleIntent.onCreate",e.message)
        }catch (e: Error){
            Log.e("handleIntent.onCreate",e.message)
        }catch (e: Exception){
            Log.e("handleIntent.onCreate", e.message)
        }
    }

    /**
     * Current playback position in milliseconds; requires a player.
     */
    val position:Int
        get() {
            return player!!.currentPosition
        }

    /**
     * Track length in milliseconds as reported by the player; it is meaningful only after
     * preparation.
     */
    val trackLength:Int
        get() {
            return player!!.duration
        }

    /**
     * Action strings carried by the notification button intents and matched case-insensitively in
     * handleIntent.
     */
    companion object {

        const val ACTION_PLAY = "action_play"
        const val ACTION_PAUSE = "action_pause"
        const val ACTION_FAST_FORWARD = "action_fast_foward"
        const val ACTION_REWIND = "action_rewind"
    }
}
