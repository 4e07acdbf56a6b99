/*
 * Holds one track's location, quiz answers and state flags, with a zero-padded id label and a
 * shallow copy.
 */
package pl.renbelio.koscian.Models

import java.util.Locale

class Track() : Cloneable {
    var adlink: String? = null;
    var answerA:String? = null;
    var answerB:String? = null;
    var answerC:String? = null;
    var correct:Int = 0;
    var description: String? = null;
    var id: Int = 0;
    var isBeacon: Boolean = false;
    var isChosen: Boolean = false;
    var isEnabled: Boolean = false;
    var isMap: Boolean = false;
    var isPlaying: Boolean = false;
    var latitude: Double = 0.0;
    var longtitude: Double = 0.0;
    var name: String? = null;
    var puzzle:String? = null;
    var radius: Int = 0;

    var augmentedreality: Boolean = true;

    /**
     * Pads the id to at least two digits, e.g. id 7 gives "07" and 123 stays "123".
     */
    val stringWithLeadingZeros: String
        get() = String.format(Locale.getDefault(), "%02d", id)

    /**
     * Object.clone copies each field value, which the Cloneable marker on the class allows.
     */
    public override fun clone(): Track {
        return super.clone() as Track
    }
}
