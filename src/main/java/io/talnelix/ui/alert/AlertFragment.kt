/*
 * Shows one Alert's title, message and issue time, and can flash a status banner and loop an alarm
 * sound. Alert text is written to the views when alert is assigned, if a view exists, and again in
 * onResume, so an alert set before the view is created still appears. The timer and media player
 * fields double as running flags, so repeated starts are ignored until the matching stop clears
 * them.
 */
package io.talnelix.ui.alert

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v7.widget.AppCompatTextView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import io.talnelix.R
import io.talnelix.models.Alert
import java.util.Timer
import java.util.TimerTask

/**
 * The fragment responsible for showing alerts to the user
 */

class AlertFragment : Fragment() {
    var alert: Alert = Alert()
        set(value) {
        field = value
        view?.findViewById<AppCompatTextView>(R.id.alert_title)?.text = field.title
        view?.findViewById<AppCompatTextView>(R.id.alert_text)?.text = field.message
        view?.findViewById<AppCompatTextView>(R.id.alert_timestamp)?.text = field.issuedAt?.toString()
    }

    private var timer: Timer? = null

    companion object {
        @JvmStatic
        fun newInstance() = AlertFragment()
    }

    // region Lifecycle methods
    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View?
        = inflater!!.inflate(R.layout.fragment_alert, container, false)
    override fun onResume() {
        super.onResume()
        val textSize = view!!.findViewById<AppCompatTextView>(R.id.alert_status_text).textSize
        view!!.findViewById<AppCompatTextView>(R.id.alert_triangle_left).textSize = textSize
        view!!.findViewById<AppCompatTextView>(R.id.alert_triangle_right).textSize = textSize
        view!!.findViewById<AppCompatTextView>(R.id.alert_title).text = this.alert.title
        view!!.findViewById<AppCompatTextView>(R.id.alert_text).text = this.alert.message
        view!!.findViewById<AppCompatTextView>(R.id.alert_timestamp).text = this.alert.issuedAt?.toString()
    }

    override fun onPause() {
        super.onPause()
    }
    // endregion

    // region Notification Sounds and visual effects

    fun startFlashing() {
        // A non-null timer means flashing is already running; returning keeps a second timer from
        // toggling the colours out of step.
        if(timer != null) return

        timer = Timer()
        // Fires immediately and then every 1000 ms on the Timer's background thread, so view
        // changes are posted to the UI thread.
        timer?.schedule(object: TimerTask() {
            override fun run() {
                activity!!.runOnUiThread {
                    val white = ContextCompat.getColor(context!!, R.color.white)
                    val red = ContextCompat.getColor(context!!, R.color.alertRed)
                    val background = view!!.findViewById<View?>(R.id.alert_status).background as ColorDrawable?
                    if (background?.color == white) {
                        view!!.findViewById<View?>(R.id.alert_status).setBackgroundColor(red)
                        view!!.findViewById<AppCompatTextView>(R.id.alert_triangle_left).setTextColor(white)
                        view!!.findViewById<AppCompatTextView>(R.id.alert_status_text).setTextColor(white)
                        view!!.findViewById<AppCompatTextView>(R.id.alert_triangle_right).setTextColor(white)

                    } else {
                        view!!.findViewById<View?>(R.id.alert_status).setBackgroundColor(white)
                        view!!.findViewById<AppCompatTextView>(R.id.alert_triangle_left).setTextColor(red)
                        view!!.findViewById<AppCompatTextView>(R.id.alert_status_text).setTextColor(red)
                        view!!.findViewById<AppCompatTextView>(R.id.alert_triangle_right).setTextColor(red)
                    }
                }
            }
        }, 0, 1000)
    }

    fun stopFlashing() {
        // cancel stops future runs, purge drops them from the queue, and clearing the field lets
        // startFlashing create a fresh timer.
        timer?.cancel()
        timer?.purge()
        timer = null
    }

    private var mediaPlayer: MediaPlayer? = null

    fun startAudio() {
        if(mediaPlayer != null) return

        // Set volume to max
        val audioManager = activity!!.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Sets the music stream to its maximum volume with no flags, so no volume UI is shown.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0)
        mediaPlayer = MediaPlayer.create(context, R.raw.alert)
        // Restarting on completion loops the sound until stopAudio runs.
        mediaPlayer?.setOnCompletionListener { mediaPlayer?.start() }
        mediaPlayer?.start()
    }

    fun stopAudio() {
        mediaPlayer?.stop()
        // Releasing frees the player's resources; nulling the field afterwards lets startAudio
        // create a new one.
        mediaPlayer?.release()
        mediaPlayer = null
    }

    // endregion
}
