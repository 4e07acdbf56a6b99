/*
 * Shows a list of languages as rows of flag and name, and reports the tapped row's language index
 * back through LangListener. The caller supplies the list and the listener once, at construction.
 * onBindViewHolder copies each Language's name, flag and index into a ViewHolder, and the
 * ViewHolder's click handler passes that stored index to the listener. Text colour is chosen once
 * per holder from the top-level contrast flag.
 */
package pl.renbelio.koscian.Greed

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import org.jetbrains.anko.image

import pl.renbelio.koscian.Models.Language
import pl.renbelio.koscian.R
import pl.renbelio.koscian.contrast

class GreedAdapter(private var langListener: LangListener, langArray: List<Language>, ctx: Context) : RecyclerView.Adapter<GreedAdapter.ViewHolder>() {
    private var items = listOf<Language>()
    private var context = ctx

    init {
        items = langArray
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context.applicationContext)
        val view = inflater.inflate(R.layout.lang_item, parent, false)
        return ViewHolder(view, viewType)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val lang = items[position]
        holder.title.text = lang.name
        holder.image.image = context.resources.getDrawable(getLanguageFlag(lang.index))
        holder.index = lang.index
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Returning the position makes every row its own view type, so RecyclerView only reuses a
     * holder for the same position it was created for.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    inner class ViewHolder(itemView: View, position: Int): RecyclerView.ViewHolder(itemView){
        /**
         * Stays empty until onBindViewHolder sets it; the click handler reads it at tap time, so
         * it reports the most recently bound language.
         */
        var index = ""
        var image: ImageView
        var title: TextView

        init {
            image = itemView.findViewById(R.id.img_item_menu)
            title = itemView.findViewById(R.id.tv_item)

            itemView.setOnClickListener{
                langListener.onLangSelected(index)
            }

            // This runs only when the holder is created, so a later change to contrast is not
            // applied when the holder is rebound.
            if (contrast){
                title.setTextColor(context.resources.getColor(R.color.ContrastTxt))
            } else {
                title.setTextColor(context.resources.getColor(R.color.colorBlack))
            }
        }

        fun getString(string: Int, vararg args: Any): String {
            return itemView.context.applicationContext.getString(string, *args)
        }
    }

    interface LangListener{
        fun onLangSelected(index: String)
    }
    /**
     * Maps a language index to its flag drawable; "pltwo" and any unlisted index, such as "xx",
     * fall back to R.drawable.pl.
     */
    private fun getLanguageFlag(lang: String): Int {
        when (lang) {
            "ad" -> return R.drawable.ad
            "cz" -> return R.drawable.cz
            "de" -> return R.drawable.de
            "en" -> return R.drawable.en
            "fr" -> return R.drawable.fr
            "he" -> return R.drawable.he
            "hi" -> return R.drawable.hi
            "it" -> return R.drawable.it
            "pl" -> return R.drawable.pl
            "pltwo" -> return R.drawable.pl
            "ru" -> return R.drawable.ru
            "si" -> return R.drawable.si
            "ua" -> return R.drawable.ua
            else -> return R.drawable.pl
        }
    }
}
