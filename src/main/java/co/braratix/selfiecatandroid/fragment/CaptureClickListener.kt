/*
 * Starts the self-timer when the capture button is clicked. A tap is ignored while a countdown
 * runs. Otherwise the count label is placed and shown, and a CountDownTimer stored on the fragment
 * updates that label each second. When the timer finishes, it hides the label, clears the running
 * flag and takes the picture through the fragment's preview.
 */
package co.braratix.selfiecatandroid.fragment

import android.os.CountDownTimer
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import co.braratix.selfiecatandroid.R
import co.braratix.selfiecatandroid.util.ClickListenerUtil
import co.braratix.selfiecatandroid.util.LogUtil

class CaptureClickListener(private val fragment: CameraFragment) : ClickListenerUtil.OnSingleClickListener() {
    override fun onSingleClick(v: View) {
        if (fragment.isTimerWorking) {
            LogUtil.e("return button_capture")
            return
        }
        // Only the ratio values 34 and 11 change the count label's bottom margin. Any other value
        // leaves the margin as it was.
        when (CameraFragment.ratio) {
            34 -> {
                val textCount = fragment.requireView().findViewById<TextView>(R.id.text_count)
                val param = textCount.layoutParams as FrameLayout.LayoutParams
                param.bottomMargin = 0
                fragment.requireView().findViewById<TextView>(R.id.text_count).layoutParams = param
            }

            11 -> {
                val textCount = fragment.requireView().findViewById<TextView>(R.id.text_count)
                val param = textCount.layoutParams as FrameLayout.LayoutParams
                param.bottomMargin = 300
                fragment.requireView().findViewById<TextView>(R.id.text_count).layoutParams = param
            }
        }

        fragment.requireView().findViewById<TextView>(R.id.text_count)?.visibility = View.VISIBLE
        // The timer runs for timerTime milliseconds with a one-second tick, so timerTime is read
        // as milliseconds.
        fragment.timer = object : CountDownTimer(fragment.timerTime.toLong(), 1000) {
            override fun onFinish() {
                fragment.requireView().findViewById<TextView>(R.id.text_count)?.visibility = View.GONE
                fragment.isTimerWorking = false
                fragment.mPreview2?.takePicture()
            }

            override fun onTick(timeSecond: Long) {
                LogUtil.d(timeSecond.toString())
                // The remaining time arrives in milliseconds and is truncated to whole seconds, so
                // 2999 ms shows 2.
                fragment.requireView().findViewById<TextView>(R.id.text_count)?.text = (timeSecond.toInt() / 1000).toString()
            }
        }
        fragment.timer.start()
        // This flag is set after start. A zero timerTime leaves it false, so taps are not refused
        // for a zero-length countdown.
        fragment.isTimerWorking = fragment.timerTime != 0
    }
}
