/*
 * Reads the per-app heap limit and the low-RAM flag from ActivityManager.
 */
package com.lanvovia.iptv.util

import android.app.ActivityManager
import android.content.Context

/** Memory class of the device, for sizing caches and lists. */
object DeviceProfile {
    /**
     * memoryClass is in megabytes, so a device reporting 128 or less counts as low memory even
     * when the system does not flag it.
     */
    private const val LOW_MEMORY_CLASS_MB = 128

    fun memoryClassMb(context: Context): Int = activityManager(context).memoryClass

    /** True on devices the system marks as low-RAM, or with a heap limit of 128 MB or less. */
    fun isLowMemoryDevice(context: Context): Boolean {
        val am = activityManager(context)
        return am.isLowRamDevice || am.memoryClass <= LOW_MEMORY_CLASS_MB
    }

    private fun activityManager(context: Context): ActivityManager =
        context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
}
