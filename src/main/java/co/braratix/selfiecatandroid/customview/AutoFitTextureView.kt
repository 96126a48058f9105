/*
 * Sizes a TextureView so that its measured width and height follow a ratio set from outside.
 * setAspectRatio stores the two ratio terms and requests a new layout. onMeasure then keeps the
 * smaller of the two offered sizes and derives the other from the ratio. Until both terms are
 * non-zero, the view takes the sizes its parent offers.
 */
package co.braratix.selfiecatandroid.customview

import android.content.Context
import android.util.AttributeSet
import android.view.TextureView
import android.view.View

import co.braratix.selfiecatandroid.util.LogUtil

/**
 * 넓이, 높이 각 값에 맞춰 스스로 크기를 변화시키는 TextureView.
 */
class AutoFitTextureView @JvmOverloads constructor(context: Context,
                                                   attrs: AttributeSet? = null,
                                                   defStyle: Int = 0) : TextureView(context, attrs, defStyle) {

    private var mRatioWidth = 0

    private var mRatioHeight = 0

    /**
     * 설정된 넓이와 높이의 비율을 설정한다
     *
     * @param width  카메라 프리뷰의 상대적인 넓이
     * @param height 카메라 프리뷰의 상대적인 높이
     */
    fun setAspectRatio(width: Int, height: Int) {
        // Zero is accepted and turns the ratio off, as onMeasure checks for it.
        if (width < 0 || height < 0) {
            throw IllegalArgumentException("Size cannot be negative.")
        }

        mRatioWidth = width
        mRatioHeight = height
        LogUtil.e("eee AutoFitTextureView setAspectRatio : 넓이 : $mRatioWidth  높이 : $mRatioHeight")

        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val width = View.MeasureSpec.getSize(widthMeasureSpec)
        val height = View.MeasureSpec.getSize(heightMeasureSpec)

        // Either term at zero means no ratio is in force, so the spec sizes are used unchanged.
        if (0 == mRatioWidth || 0 == mRatioHeight) {
            setMeasuredDimension(width, height)
        } else {

            // Integer math truncates the result. With a 3:4 ratio and 1080x1920 offered, the view
            // measures 1080 wide and 4*1080/3 = 1440 high.
            if (width < height) {
                LogUtil.e("eee AutoFitTextureView width <<<<<<<<<< height :  계산된 넓이 : $width" + ", 계산된 높이  ${(mRatioHeight * width / (mRatioWidth))} ")
                setMeasuredDimension(width, (mRatioHeight * width / (mRatioWidth)))
            } else {
                LogUtil.e("eee AutoFitTextureView width >>>>>>>>>> height :  계산된 넓이 : ${(mRatioWidth * height / (mRatioHeight))}" + ", 계산된 높이: $height ")
                setMeasuredDimension((mRatioWidth * height / (mRatioHeight)), height)
            }

        }
    }
}
