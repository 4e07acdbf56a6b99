// Stand-in for the two Anko extensions the app uses; org.jetbrains.anko is not served here.
package org.jetbrains.anko

import android.app.Activity
import android.content.Context
import android.graphics.drawable.Drawable
import android.widget.ImageView

var ImageView.image: Drawable?
    get() = drawable
    set(value) = setImageDrawable(value)

val Activity.ctx: Context
    get() = this
