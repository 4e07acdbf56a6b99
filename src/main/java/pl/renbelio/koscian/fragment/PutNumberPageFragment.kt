/*
 * A numeric keypad screen: the digit buttons append their digit to a text label, the clear button
 * drops the last character, and the play button parses the label as an Int. Play then opens
 * details for each track in the shared listOfTracks whose id equals that number. All views and
 * listeners are bound in onViewCreated, so the lateinit fields can only be used after it has run.
 */
package pl.renbelio.koscian.fragment

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import pl.renbelio.koscian.BaseView.BaseFragment
import pl.renbelio.koscian.R
import pl.renbelio.koscian.listOfTracks

class PutNumberPageFragment : BaseFragment() {
    /**
     * Layout resource id that getLayout hands to the base class.
     */
    private val layout = R.layout.fragment_number

    private lateinit var number_1: Button
    private lateinit var number_2: Button
    private lateinit var number_3: Button
    private lateinit var number_4: Button
    private lateinit var number_5: Button
    private lateinit var number_6: Button
    private lateinit var number_7: Button
    private lateinit var number_8: Button
    private lateinit var number_9: Button
    private lateinit var number_zero: Button
    private lateinit var clear: ImageButton
    private lateinit var play: Button
    /**
     * The label's text is the only state the listeners share: digit buttons write to it, clear
     * trims it and play reads it.
     */
    private lateinit var edit_lable: TextView

    override fun getLayout(): Int {
        return layout
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        edit_lable = view.findViewById(R.id.editLable)
        // Each new view starts with an empty entry rather than any text set in the layout.
        edit_lable.text = ""

        number_1 = view.findViewById(R.id.nr1)
        number_2 = view.findViewById(R.id.nr2)
        number_3 = view.findViewById(R.id.nr3)
        number_4 = view.findViewById(R.id.nr4)
        number_5 = view.findViewById(R.id.nr5)
        number_6 = view.findViewById(R.id.nr6)
        number_7 = view.findViewById(R.id.nr7)
        number_8 = view.findViewById(R.id.nr8)
        number_9 = view.findViewById(R.id.nr9)
        number_zero = view.findViewById(R.id.zero)
        clear = view.findViewById(R.id.clear)
        play = view.findViewById(R.id.play)


        number_1.setOnClickListener {
            addToLable(1);
        }
        number_2.setOnClickListener {
            addToLable(2);
        }
        number_3.setOnClickListener {
            addToLable(3);
        }
        number_4.setOnClickListener {
            addToLable(4);
        }
        number_5.setOnClickListener {
            addToLable(5);
        }
        number_7.setOnClickListener {
            addToLable(7);
        }
        number_6.setOnClickListener {
            addToLable(6);
        }
        number_8.setOnClickListener {
            addToLable(8);
        }
        number_9.setOnClickListener {
            addToLable(9);
        }
        number_zero.setOnClickListener {
            addToLable(0);
        }
        clear.setOnClickListener {
            // For example, "123" becomes "12", and an empty label stays empty.
            edit_lable.text = clear(edit_lable.text.toString())
        }
        play.setOnClickListener {
            // With nothing typed, a short toast is shown and no track lookup happens.
            if(edit_lable.text.isEmpty()){
                Toast.makeText(context!!, "Wpisz numer nagrania", Toast.LENGTH_SHORT).show()
            }else{
                // A number too long for an Int gives null, which no track id matches.
                val number :Int? = edit_lable.text.toString().toIntOrNull()
                    // The loop does not stop at the first match, so every track carrying that id
                    // is opened. Leading zeros vanish in parsing, so "007" finds track 7.
                    for(track in listOfTracks!!){
                        if(track.id==number){
                            mainActivity?.onOpenDetails(track.id)
                        }
                    }
            }
        }
    }
    // Drops the last entered digit
    private fun clear(s:String):String {
        // This guard is needed because substring(0, -1) on an empty string would throw.
        if(s.isEmpty())
            return "";
        else
            return s.substring(0,s.length-1)
    }
    private fun addToLable(value:Int){
        // Digits are joined as text, not added arithmetically, so pressing 0 and then 5 gives
        // "05", which play parses to 5.
        edit_lable.text=edit_lable.text.toString()+value
    }

    /**
     * Showing this page needs no extra work here.
     */
    override fun onShown(position: Int) {

    }
}
