/*
 * Wraps click handling so that a click arriving within 600 ms of the previous one is dropped
 * before it reaches onSingleClick.
 */
package co.braratix.selfiecatandroid.util

import android.os.SystemClock
import android.view.View

class ClickListenerUtil {

    /**
     * OnClickListener 의 onClick 메서드가 아주 빠르게 연속으로 호출되는 것을 막기 위한
     * OnSingleClickListener에 대해 정의
     */
    abstract class OnSingleClickListener : View.OnClickListener {
        companion object {
            private const val MIN_CLICK_INTERVAL = 600L
        }

        private var mLastClickTime: Long = 0

        override fun onClick(v: View) {
            val currentClickTime = SystemClock.uptimeMillis()
            val elapsedTime = currentClickTime - mLastClickTime
            // The time is stored before the check, so ignored clicks also restart the window: with
            // taps every 500 ms, every tap after the first is dropped.
            mLastClickTime = currentClickTime
            if (elapsedTime <= MIN_CLICK_INTERVAL) {
                return
            }
            onSingleClick(v)
        }
        abstract fun onSingleClick(v: View)
    }
}
