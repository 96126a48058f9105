/*
 * Thin wrappers that pass a message to android.util.Log at verbose, info, debug, warning or error
 * level, each under the same fixed tag.
 */
package co.braratix.selfiecatandroid.util

import android.util.Log

object LogUtil {
    fun v(message: String) {
        Log.v("yey", message)
    }

    fun i(message: String) {
        Log.i("yey", message)
    }

    fun d(message: String) {
        Log.d("yey", message)
    }

    fun w(message: String) {
        Log.w("yey", message)
    }

    fun e(message: String) {
        Log.e("yey", message)
    }
}
