package pl.renbelio.koscian.fragment

import android.os.Bundle
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import pl.renbelio.koscian.Adapters.RecyclerTrackAdapter
import pl.renbelio.koscian.BaseView.BaseFragment
import pl.renbelio.koscian.R
import pl.renbelio.koscian.listOfTracks

/**
 *
 * The 'ListPageFragment' class,
 * responsible for displaying tracks to choose from.
 *
 */
class ListPageFragment : BaseFragment() {

    // START --- COMPONENT PROPERTIES ---
    private val layout: Int = R.layout.fragment_list
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: RecyclerTrackAdapter
    // END --- COMPONENT PROPERTIES ---

    override fun getLayout(): Int {
        return layout
    }

    /**
     *
     * The function responsible for logic to be executed after creating the element.
     *
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The adapter is built in onCreate rather than onViewCreated. A rebuilt view therefore
        // reattaches the same adapter instance.
        this.adapter = RecyclerTrackAdapter(object : RecyclerTrackAdapter.TrackListener {
            override fun onTrackSelected(position: Int) {
                // The position is an index into the adapter's items, which mirror listOfTracks. If
                // mainActivity returns null the selection is ignored.
                mainActivity?.onOpenDetails(position)
            }
        })
    }

    /**
     *
     * The function responsible for logic to be executed after View loaded.
     *
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        this.recyclerView = view.findViewById(R.id.recyclerView)
        if(this.preferences.getBoolean("contrast_version_app")){
            recyclerView.setBackgroundColor(resources.getColor(R.color.ContrastBackground))
        }
        // The list's own size does not depend on how many tracks it holds.
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = LinearLayoutManager(context!!.applicationContext)
        recyclerView.adapter = this.adapter
        // This fills the list as soon as the view exists instead of waiting for a page change to
        // call onShown.
        onShown(0)
    }

    /**
     *
     * Method responsible for action after view page shown.
     *
     */
    override fun onShown(position: Int) {

        // Clearing before adding means repeated calls replace the list rather than append
        // duplicates. An empty listOfTracks leaves an empty list.
        this.adapter.items.clear()
        this.adapter.items.addAll(listOfTracks)
        this.adapter.notifyDataSetChanged()
    }
}
