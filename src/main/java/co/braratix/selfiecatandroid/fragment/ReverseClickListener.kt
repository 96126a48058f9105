/*
 * Switches cameras on click. It hides the preview view, starts the fragment's loading animation,
 * and after a 300 ms delay asks the fragment to reverse the camera.
 */
package co.braratix.selfiecatandroid.fragment

import android.os.Handler
import android.view.View

import co.braratix.selfiecatandroid.R
import co.braratix.selfiecatandroid.customview.AutoFitTextureView
import co.braratix.selfiecatandroid.util.ClickListenerUtil

class ReverseClickListener (private val fragment: CameraFragment) : ClickListenerUtil.OnSingleClickListener() {
    override fun onSingleClick(v: View) {
        fragment.requireView().findViewById<AutoFitTextureView>(R.id.autoFit_texture).visibility = View.INVISIBLE
        fragment.startLoadingAnimation()

        Handler().postDelayed({
            // The screen may have been left in the meantime.
            if (fragment.view != null) fragment.reverseCamera()
        }, 300)
    }
}
