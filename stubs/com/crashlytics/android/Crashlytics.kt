// Stand-in for the Crashlytics kit of Fabric (not served here): a kit that reports nothing.
package com.crashlytics.android

import io.fabric.sdk.android.Kit

class Crashlytics : Kit()
