/*
 * Puts a code form in front of SlideUpActivity, and an accepted code stays valid for a fixed
 * number of hours. onCreate first checks the unlock time saved in shared preferences; if it is
 * recent enough it goes straight on, otherwise it shows the form. A matching code records the
 * current time through saveTime before starting SlideUpActivity, so later launches within the
 * window skip the form.
 */
package pl.renbelio.koscian.LandingView

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Toast

import org.joda.time.DateTime

import pl.renbelio.koscian.BaseView.BaseActivity
import pl.renbelio.koscian.BaseView.SharedPreferencesUtil
import pl.renbelio.koscian.R

class CodeUnlockActivity : BaseActivity() {


    private lateinit var codeEdit: EditText
    private lateinit var codeBlock: LinearLayout
    private lateinit var codeBtn: Button
    private lateinit var UnlockBlock: RelativeLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_code_unlock)

        // This branch never calls initUnlock, so the unlock block keeps the visibility set in the
        // layout and the lateinit views stay unassigned.
        if (isTourUnlocked()) {
            startActivity(Intent(applicationContext, SlideUpActivity::class.java))
        } else {
            initUnlock()
        }
    }

    private fun initUnlock() {

        codeBlock = findViewById(R.id.codeBlock);
        codeEdit = findViewById(R.id.codeEdit);
        codeBtn = findViewById(R.id.codeBtn);
        UnlockBlock = findViewById(R.id.codeUnlockBlock);
        UnlockBlock.visibility = View.VISIBLE;
        codeBtn.setOnClickListener {
            val code = codeEdit.text.toString()

            if (!code.isBlank()) {
                checkCode(code = code)
            } else {
                Toast.makeText(this@CodeUnlockActivity, "Wpisz Kod", Toast.LENGTH_SHORT).show()
            }

            // The keyboard is hidden after every tap, whether the code was blank, wrong or
            // accepted.
            var imm: InputMethodManager =
                getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager;
            imm.hideSoftInputFromWindow(codeEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    private fun checkCode(code: String) {
        when (code) {
            "4321", "987", "30399" -> {
                saveTime();
                startActivity(Intent(applicationContext, SlideUpActivity::class.java))
            }
            else -> {
                // A wrong code only clears the field; no message is shown.
                codeEdit.text.clear()
            }
        }
    }

    private fun isTourUnlocked(): Boolean {

        val unlockTime = with(SharedPreferencesUtil) { defaultPrefs(this@CodeUnlockActivity).readTourTime() }
        val timeToday = DateTime.now()
        // True when the stored time lies within the last DEFAULT_TRIP_TIME hours. For a time saved
        // yesterday at 10:00, a check today at 09:00 has a cutoff of 09:00 yesterday and passes; a
        // check at 11:00 has a cutoff of 11:00 yesterday and fails.
        return unlockTime.isAfter(timeToday.minusHours(DEFAULT_TRIP_TIME))
    }

    private fun saveTime() {
        // Stores the moment of unlocking as epoch milliseconds; isTourUnlocked measures its window
        // from this value.
        with(SharedPreferencesUtil) { defaultPrefs(this@CodeUnlockActivity).writeTourTime(System.currentTimeMillis()) }
    }

    companion object {
        private const val DEFAULT_TRIP_TIME = 24
    }
}
