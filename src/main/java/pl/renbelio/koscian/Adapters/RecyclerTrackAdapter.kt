/*
 * Binds a list of Track items to rows of the item_track layout and reports taps on enabled rows to
 * a TrackListener. The owner fills the public items list and then notifies the adapter.
 * onBindViewHolder picks each row's background, number circle, text colours and play icon from the
 * track's isEnabled, isChosen and isPlaying flags and from the shared contrast setting. Each
 * holder's click handler reads the item at its current adapter position, so items must stay in
 * step with what the adapter has been told.
 */
package pl.renbelio.koscian.Adapters

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import pl.renbelio.koscian.Models.Track
import pl.renbelio.koscian.R
import pl.renbelio.koscian.contrast

class RecyclerTrackAdapter(private var trackListener: TrackListener) : RecyclerView.Adapter<RecyclerTrackAdapter.ViewHolder>() {

    /**
     * Mutable backing list read by binding, counting and clicks. Replacing or changing it needs a
     * notify call on the adapter before rows update.
     */
    var items = ArrayList<Track>()

    interface TrackListener {
        fun onTrackSelected(position: Int)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val context = parent.context
        val inflater = LayoutInflater.from(context.applicationContext)
        val view = inflater.inflate(R.layout.item_track, parent, false)

        return ViewHolder(view, viewType)
    }


    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]

        holder.trackId.text = item.id.toString()

        holder.trackDescription.text = ("${item.name} " + (if (item.augmentedreality) " (AR +)" else ""))

        // Background precedence is enabled, then chosen, then normal. With contrast set, every
        // case uses the same contrast drawable.
        holder.container.background = if (item.isEnabled)
            if (contrast) holder.context.resources.getDrawable(R.drawable.tracklist_bg_selected_contrast) else holder.context.resources.getDrawable(R.drawable.tracklist_bg_selected)
        else
            if (item.isChosen)
                if (contrast) holder.context.resources.getDrawable(R.drawable.tracklist_bg_selected_contrast) else holder.context.resources.getDrawable(R.drawable.tracklist_bg_choise)
            else
                if (contrast) holder.context.resources.getDrawable(R.drawable.tracklist_bg_selected_contrast) else holder.context.resources.getDrawable(R.drawable.tracklist_bg_normal)

        // Only a playing track gets a highlighted number circle, and every other track uses the
        // disabled circle.
        holder.trackId.background = if (item.isPlaying)
            if (contrast) holder.context.resources.getDrawable(R.drawable.circle_bg_selected_contrast) else holder.context.resources.getDrawable(R.drawable.circle_bg_selected)
        else
            holder.context.resources.getDrawable(R.drawable.circle_bg_disabled)

        if (contrast) {
            holder.trackId.setTextColor(if (item.isPlaying || item.isChosen || item.isEnabled) Color.BLACK else Color.BLACK)
            holder.trackDescription.setTextColor(if (item.isEnabled) Color.parseColor("#FFD54F") else Color.parseColor("#ffffff"))
        } else {
            holder.trackId.setTextColor(if (item.isPlaying || !item.isChosen && !item.isEnabled) Color.WHITE else Color.BLACK)
            holder.trackDescription.setTextColor(if (item.isEnabled) Color.parseColor("#FF414141") else Color.parseColor("#ffffff"))
        }

        // Resource id 0 clears the image, so only the playing row shows the play indicator.
        holder.imageView.setImageResource(if (item.isPlaying) {
            if (contrast)
                R.drawable.mc_play_indicator_contrast
            else
                R.drawable.mc_play_indicator
        } else
            0)

        // The divider is recoloured only in contrast mode. Otherwise it keeps the colour from the
        // layout.
        if (contrast)
            holder.divider.setBackgroundColor(Color.YELLOW)
    }

    override fun getItemCount(): Int = items.size

    /**
     * Returning the position makes every row its own view type, so a recycled holder is reused
     * only for the same position.
     */
    override fun getItemViewType(position: Int): Int = position

    inner class ViewHolder(itemView: View, position: Int) : RecyclerView.ViewHolder(itemView) {
        init {
            this.itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    // adapterPosition is read at click time, so the lookup follows any later
                    // insertions or removals the adapter was notified of.
                    val isEnabled = items[adapterPosition].isEnabled
                    if (isEnabled) {
                        trackListener.onTrackSelected(adapterPosition)
                    }

                }
            })
        }

        var container = itemView.findViewById<View>(R.id.track_container)
        var trackId = itemView.findViewById<TextView>(R.id.track_id)
        var trackDescription = itemView.findViewById<TextView>(R.id.track_description)
        var imageView = itemView.findViewById<ImageView>(R.id.imageView)
        var divider = itemView.findViewById<View>(R.id.divider)

        /**
         * Resources come from the application context, not from the row's own context.
         */
        val context: Context
            get() = itemView.context.applicationContext

        fun getString(string: Int, vararg args: Any): String = context.getString(string, *args)
    }
}
