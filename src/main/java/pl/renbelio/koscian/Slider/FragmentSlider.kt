package pl.renbelio.koscian.Slider

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.fragment.app.Fragment

import pl.renbelio.koscian.R

/**
 * A simple [Fragment] subclass.
 * Use the [FragmentSlider.newInstance] factory method to
 * create an instance of this fragment.
 */
class FragmentSlider : Fragment() {
    // Path of the image file shown by this slide
    private lateinit var image: String




    /**
     * Reads the path from arguments on every view creation, so a recreated fragment gets it back
     * from its saved arguments. Throws if no path was passed.
     */
    override fun onCreateView(
       inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        image = arguments!!.getString(ARG_IMAGE_PATH)!!
        // Inflated with attachToRoot false because the pager attaches the view itself.
        val view = inflater.inflate(R.layout.fragment_slider,container,false)
        view.findViewById<ImageView>(R.id.img).setImageDrawable(Drawable.createFromPath(image))
        return view
    }

    companion object {
        /**
         * The key must stay "params", since the adapter reads that literal string.
         */
        private var ARG_IMAGE_PATH = "params"


        @JvmStatic
        fun newInstance(imagePath: String) =
            FragmentSlider().apply {
                // The path goes in arguments rather than a constructor so it survives fragment
                // recreation.
                arguments = Bundle().apply {
                    putString(ARG_IMAGE_PATH, imagePath)
                }
            }
    }
}
