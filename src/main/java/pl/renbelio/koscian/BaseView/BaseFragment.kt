/*
 * Base for the pager's page fragments. It inflates the layout a subclass names through getLayout,
 * creates Preferences in onCreate, and holds two CompositeDisposables that are disposed in
 * onDestroy. Its getters reach shared state, namely the global track list and the MainActivity's
 * ViewPager and MediaService, and return null when the fragment is not inside a MainActivity.
 */
package pl.renbelio.koscian.BaseView

import android.content.Context
import android.content.ContextWrapper
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager

import io.reactivex.disposables.CompositeDisposable

import pl.renbelio.koscian.MainActivity
import pl.renbelio.koscian.Models.Track
import pl.renbelio.koscian.Preferences.Preferences
import pl.renbelio.koscian.Utils.MediaService
import pl.renbelio.koscian.listOfTracks

/**
 * Base Fragment containing all common behavior for fragments
 */
abstract class BaseFragment : Fragment() {

    /**
     * App preferences
     */
    protected lateinit var preferences: Preferences
    val disposable = CompositeDisposable()
    protected val disposableMap = CompositeDisposable()

    /**
     * @return Layout resource id
     */
    abstract fun getLayout(): Int

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // activity!! throws if the fragment is not attached when onCreate runs.
        preferences = Preferences(activity!!.applicationContext)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(getLayout(), container, false)
    }

    abstract fun onShown(position: Int)

    val tracks: List<Track>? get() {
        return listOfTracks
    }

    val viewPager: ViewPager? get() {
        return mainActivity?.getViewPager()
    }

    val mediaService: MediaService? get() {
        return mainActivity?.mediaService
    }

    val mainActivity: MainActivity? get() {
        // Walks the ContextWrapper chain through baseContext until a MainActivity is found. A null
        // context, or a chain without one, gives null.
        var context: Context? = this.context
        while (context is ContextWrapper) {
            if (context is MainActivity) {
                return context
            }
            context = context.baseContext
        }
        return null
    }

    override fun onDestroy() {
        super.onDestroy()
        disposable.dispose()
        // Both composites are disposed after super.onDestroy, and subscriptions added to them
        // afterwards are disposed immediately.
        disposableMap.dispose()
    }
}
