// Stand-in for Fabric, the crash-reporting host (not served here): it starts its kits and reports nothing.
package io.fabric.sdk.android

import android.content.Context

abstract class Kit

object Fabric {
    @JvmStatic
    fun with(context: Context, vararg kits: Kit): Fabric = this
}
