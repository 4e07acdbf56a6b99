package pl.renbelio.koscian.ViewDownload_Update

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Button

import java.io.IOException

import pl.renbelio.koscian.BaseView.BaseActivity
import pl.renbelio.koscian.MainActivity
import pl.renbelio.koscian.R

/**
 * Offers the choice between downloading an update and going on to the main screen. Back is
 * disabled, so one of the two buttons must be pressed.
 */
class UpdateActivity : BaseActivity(){

    // START --- COMPONENT VIEW ---
    private lateinit var buttonUpdateOk: Button
    private lateinit var buttonUpdateCancel: Button
    // END --- COMPONENT VIEW ---

    // START --- COMPONENT LOGIC ---
    private var link: String = ""
    private var version: String = ""
    // END --- COMPONENT LOGIC ---

    // START --- COMPONENT LIFE CYCLE  ---
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.update_activity)

        try {
            this.link = this.intent.getStringExtra("link")
            this.version = this.intent.getStringExtra("version")
            buttonUpdateOk = findViewById(R.id.updateOk)
            buttonUpdateCancel = findViewById(R.id.updateCancel)

            buttonUpdateOk.setOnClickListener {
                startDownload()
            }

            buttonUpdateCancel.setOnClickListener {
                startMainActivity()
            }
        }catch (e: IOException) { Log.e("Update.onCreate",e.message)
        }catch (er: java.lang.Error) { Log.e("Update.onCreate",er.message)
        }catch (ex: Exception) { Log.e("Update.onCreate",ex.message)}
    }

    // We don't want to go back from here.
    override fun onBackPressed() {
    }
    // END --- COMPONENT LIFE CYCLE  ---

    // START --- COMPONENT METHOD  ---
    private fun startDownload(){
        // The folder, link and version received by this screen are handed on unchanged to the
        // download screen.
        val intent = Intent(this, DownloadActivity::class.java)
        intent.putExtra("folder", this.intent.getStringExtra("folder"))
        intent.putExtra("link", this.link)
        intent.putExtra("version", this.version)
        startActivity(intent)
        // Finishing here means going back from the download screen does not return to this prompt.
        finish()
    }

    /**
     *
     * Function responsible for start Main Activity
     *
     */
    private fun startMainActivity(){
        val intent = Intent(this, MainActivity::class.java)
        intent.putExtra("link", this.link)
        // Only the link is passed on, not the version.
        startActivity(intent)
        // Finishing here keeps the update prompt out of the back stack.
        finish()
    }
    // END --- COMPONENT METHOD  ---
}
