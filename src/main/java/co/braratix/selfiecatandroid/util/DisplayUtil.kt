package co.braratix.selfiecatandroid.util

import android.app.Activity
import android.content.res.Resources
import android.util.DisplayMetrics
import android.util.TypedValue

object DisplayUtil {
    /**
     * 현재 화면(display)의 DisplayMetrics 값을 가져옴
     * @param activity
     * @return DisplayMetrics
     */
    fun getDisplayMetrics(activity: Activity): DisplayMetrics {
        val metrics = DisplayMetrics()
        // If windowManager is null, metrics keep their default zero fields, so getCatSize then
        // returns 0.
        activity.windowManager
            ?. defaultDisplay
            ?. getMetrics(metrics)
        return metrics
    }

    /**
     * DisplayMetrics 정보를 토대로 Screen 너비의 2/3 길이를 계산
     * cat width, height
     * @param activity
     * @return 너비의 2/3 값
     */
    fun getCatSize(activity: Activity): Int {
        val width = getDisplayMetrics(activity).widthPixels
        // Integer math truncates, e.g. a 1080 px wide screen gives 720 and 1000 gives 666.
        return (width * 2) / 3
    }

    /**
     * dp 값의 pixel 값을 구하는 매서드(width)
     * @param width
     * @param resources
     * @return pixel 값
     */
    fun dpToPxWidth(width: Float, resources: Resources): Int {
        // toInt() truncates, e.g. 10 dp at density 2.625 is 26.25 px, which becomes 26.
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            width,
            resources.displayMetrics
        ).toInt()
    }

    /**
     * dp 값의 pixel 값을 구하는 매서드(height)
     * @param height
     * @param resources
     * @return pixel 값
     */
    fun dpToPxHeight(height: Float, resources: Resources): Int {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            height,
            resources.displayMetrics
        ).toInt()
    }
}
