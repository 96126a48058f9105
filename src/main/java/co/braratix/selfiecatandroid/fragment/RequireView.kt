package co.braratix.selfiecatandroid.fragment

import android.support.v4.app.Fragment
import android.view.View

/**
 * The support library's Fragment 28.0.0 has no requireView(): the fragment's view, or an
 * IllegalStateException while it has none.
 */
fun Fragment.requireView(): View = view ?: throw IllegalStateException("Fragment $this has no view")
