/*
 * Displays a photo picked from the gallery with a cat sticker over it, and saves the two merged as
 * a JPEG. onCreate scales the cat image, builds a mirrored copy for the left-side view and records
 * the base sizes. It then hands the photo's URI to sendPicture, which decodes the photo, rotates
 * it by its EXIF tag and sizes the layout around it. Swipes on the cat views set isCatChange, and
 * taps set the size fields. The save click reads those fields and calls mergeBitmap to draw and
 * store the result. Pressing back reopens the gallery picker, and onActivityResult either shows
 * the new photo or closes the screen.
 */
package co.braratix.selfiecatandroid.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.media.ExifInterface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.support.v7.app.AppCompatActivity
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import co.braratix.selfiecatandroid.R
import co.braratix.selfiecatandroid.fragment.CameraFragment
import co.braratix.selfiecatandroid.util.DisplayUtil
import co.braratix.selfiecatandroid.util.LogUtil

import com.bumptech.glide.Glide

import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException

class PictureActivity : AppCompatActivity() {
    /**
     * The right-facing cat, replaced in onCreate by a getCatSize-square copy; bitmapCatFlip is its
     * mirror, shown in the left view.
     */
    private var bitmapCat: Bitmap? = null
    private var bitmapCatFlip: Bitmap? = null

    /**
     * Base view size, read once after setPictureCatSize; changeCatSize always subtracts from
     * these, not from the current size.
     */
    private var imgView_catHeight: Int = 0
    private var imgView_catWidth: Int = 0
    /**
     * Base bitmap size, read after changeSizeBitmapCat, so it equals the scaled square.
     */
    private var bitmap_catHeight: Int = 0
    private var bitmap_catWidth: Int = 0
    /**
     * Cat size chosen by taps. Both stay 0 until the first tap, and the save handler rescales only
     * when one of them is nonzero.
     */
    var bitmapCatWidth: Int = 0
    var bitmapCatHeight: Int = 0
    private var bitmap: Bitmap? = null
    private val GALLERY_CODE = 1112
    /**
     * Tap cycle index: 0 is full size, 1 is 50 dp smaller, 2 is 100 dp smaller.
     */
    private var catSize: Int = 0

    /**
     * True while the mirrored cat is shown. mergeBitmap also reads it to choose the left or right
     * corner.
     */
    private var isCatChange: Boolean = false
    private var changedBitmapCat: Bitmap? = null
    private var myUri: String? = null

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        supportActionBar!!.hide()
        setContentView(R.layout.fragment_picture)

        // Order matters: the width is set before getCatView_Width_Height reads it, and the cat is
        // scaled before flipCat and getCatBitmap_Width_Height, so the mirror and the base sizes
        // match the scaled square.
        setPictureCatSize()


        bitmapCat = (findViewById<ImageView>(R.id.imageview_cat_right).drawable as BitmapDrawable).bitmap
        changeSizeBitmapCat()
        flipCat()
        Glide.with(this).load(bitmapCatFlip).into(findViewById<ImageView>(R.id.imageview_cat_left))
        getCatView_Width_Height()
        getCatBitmap_Width_Height()

        myUri = intent?.getStringExtra("imgUri")
        sendPicture(Uri.parse(myUri)) //스트링 값을 Uri로 파싱해서 보낸다!!

        if (findViewById<TextView>(R.id.textview_save) != null) {
            findViewById<TextView>(R.id.textview_save).setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    // The drawing cache holds the view's rendered pixels, so the saved image has
                    // the view's size, not the photo file's size.
                    findViewById<ImageView>(R.id.imageview_picture)!!.isDrawingCacheEnabled = true
                    val bitmap = findViewById<ImageView>(R.id.imageview_picture)!!.drawingCache

                    if (bitmapCatWidth != 0 || bitmapCatHeight != 0) {
                        // Rescales whichever cat is showing to the size from the last tap. After a
                        // full cycle back to state 0 this equals the base size.
                        changedBitmapCat = if (isCatChange) Bitmap.createScaledBitmap(bitmapCatFlip, bitmapCatWidth, bitmapCatHeight, true) else Bitmap.createScaledBitmap(bitmapCat, bitmapCatWidth, bitmapCatHeight, true)
                    }

                    if (isCatChange) {
                        if (changedBitmapCat != null) {
                            // mergeBitmap returns null when the picture can't be saved: the cat
                            // at its starting size is then tried, and the screen stays open if
                            // that fails too.
                            if (mergeBitmap(bitmap, changedBitmapCat!!) != null) {
                                finish()
                                return
                            }
                        }
                        if (mergeBitmap(bitmap, bitmapCatFlip!!) == null) return
                    } else {
                        if (changedBitmapCat != null) {
                            if (mergeBitmap(bitmap, changedBitmapCat!!) != null) {
                                finish()
                                return
                            }
                        }
                        if (mergeBitmap(bitmap, bitmapCat!!) == null) return
                    }
                    finish()
                }
            })
        }

        // Right (unflipped) cat: a left swipe swaps to the mirrored view, and a tap moves to the
        // next size.
        findViewById<ImageView>(R.id.imageview_cat_right).setOnTouchListener(object : OnSwipeTouchListener(this@PictureActivity) {

            override fun onSwipeLeft() {
                isCatChange = true
                findViewById<ImageView>(R.id.imageview_cat_right).visibility = View.GONE
                findViewById<ImageView>(R.id.imageview_cat_left).visibility = View.VISIBLE
                super.onSwipeLeft()
            }

            override fun onSingleTap() {
                LogUtil.e("onSingleTapLeft")
                changeCatSize()
                super.onSingleTap()
            }
        })

        // Left (mirrored) cat: a right swipe swaps back to the unflipped view.
        findViewById<ImageView>(R.id.imageview_cat_left).setOnTouchListener(object : OnSwipeTouchListener(this@PictureActivity) {
            override fun onSwipeRight() {
                isCatChange = false
                findViewById<ImageView>(R.id.imageview_cat_right).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.imageview_cat_left).visibility = View.GONE
                super.onSwipeRight()
            }

            override fun onSingleTap() {
                LogUtil.e("onSingleTapRight")
                changeCatSize()
                super.onSingleTap()
            }
        })

        findViewById<ImageButton>(R.id.btn_back).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                onBackPressed()
            }
        })
    }

    /**
     * Overwrites bitmapCat; flipCat and the size reads rely on this having run first.
     */
    private fun changeSizeBitmapCat() {
        val size = DisplayUtil.getCatSize(this@PictureActivity)
        bitmapCat = Bitmap.createScaledBitmap(bitmapCat, size, size, true)
    }

    private fun setPictureCatSize() {
        findViewById<ImageView>(R.id.imageview_cat_right).layoutParams.width = DisplayUtil.getCatSize(this@PictureActivity)
        findViewById<ImageView>(R.id.imageview_cat_left).layoutParams.width = DisplayUtil.getCatSize(this@PictureActivity)
    }

    /**
     * Each tap moves to the next state and sizes views and bitmap from the stored base values. For
     * example, if the base bitmap is 300 px and dpToPxWidth(50f) gives 150, state 1 makes it 150
     * px. The next tap subtracts dpToPxWidth(100f), and the one after restores 300.
     */
    private fun changeCatSize() {
        var catViewWidth = 0
        var catViewHeight = 0

        when (catSize) {
            0 -> {
                val dp50 = DisplayUtil.dpToPxWidth(50f, resources)
                catSize = 1
                catViewHeight = imgView_catHeight - dp50
                catViewWidth = imgView_catWidth - dp50
                bitmapCatHeight = bitmap_catHeight - dp50
                bitmapCatWidth = bitmap_catWidth - dp50
            }
            1 -> {
                val dp100 = DisplayUtil.dpToPxWidth(100f, resources)
                catSize = 2
                catViewHeight = imgView_catHeight - dp100
                catViewWidth = imgView_catWidth - dp100
                bitmapCatHeight = bitmap_catHeight - dp100
                bitmapCatWidth = bitmap_catWidth - dp100
            }
            2 -> {
                catSize = 0
                catViewHeight = imgView_catHeight
                catViewWidth = imgView_catWidth
                bitmapCatHeight = bitmap_catHeight
                bitmapCatWidth = bitmap_catWidth
            }
        }

        // Both views get the same size, so swiping between them keeps the chosen size.
        findViewById<ImageView>(R.id.imageview_cat_left).layoutParams.height = catViewHeight
        findViewById<ImageView>(R.id.imageview_cat_left).layoutParams.width = catViewWidth
        findViewById<ImageView>(R.id.imageview_cat_left).requestLayout()

        findViewById<ImageView>(R.id.imageview_cat_right).layoutParams.height = catViewHeight
        findViewById<ImageView>(R.id.imageview_cat_right).layoutParams.width = catViewWidth
        findViewById<ImageView>(R.id.imageview_cat_right).requestLayout()
    }

    private fun getCatBitmap_Width_Height() {
        bitmap_catHeight = bitmapCat!!.height
        bitmap_catWidth = bitmapCat!!.width
    }

    private fun getCatView_Width_Height() {
        //원본 이미지뷰 x, y 사이즈 가져옴.
        imgView_catHeight = findViewById<ImageView>(R.id.imageview_cat_right).layoutParams.height
        imgView_catWidth = findViewById<ImageView>(R.id.imageview_cat_right).layoutParams.width
    }

    //좌우 반전 이미지 세팅
    private fun flipCat() {
        val matrix = Matrix()
        matrix.preScale(-1.0f, 1.0f) // 여기가 반전
        // The -1 x-scale mirrors the image left to right at the same width and height; filtering
        // is on.
        bitmapCatFlip = Bitmap.createBitmap(bitmapCat, 0, 0, bitmapCat!!.width, bitmapCat!!.height, matrix, true)
    }


    /**
     * Back does not leave the screen: it opens the image picker with GALLERY_CODE, and
     * onActivityResult handles the outcome.
     */
    override fun onBackPressed() {
        val imageIntent = Intent(Intent.ACTION_PICK)
        imageIntent.data = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        imageIntent.type = "image/*"
        startActivityForResult(imageIntent, GALLERY_CODE)
    }

    /**
     * Called from onCreate and again for each picture chosen after back is pressed. It relays out
     * the same views each time.
     */
    private fun sendPicture(imgUri: Uri?) {

        var filePath= getRealPathFromURI(imgUri)

        var degree = 0
        val exif : ExifInterface

        try {
            // If the EXIF data can't be read, the method returns before decoding, leaving the
            // previous picture and layout in place.
            exif = ExifInterface(filePath)
        } catch (e: IOException) {
            e.printStackTrace()
            return
        }
        val orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        degree = exifOrientationToDegrees(orientation)
        bitmap = BitmapFactory.decodeFile(filePath)
        // With degree 0 the identity matrix keeps the bitmap's orientation.
        bitmap = rotate(bitmap, degree.toFloat())
        LogUtil.e("비트맵 크기 가로: " + bitmap!!.width + ", 세로: " + bitmap!!.height)
        // The layout is chosen from the bitmap's size once the EXIF rotation above is applied.
        if (bitmap!!.width >= bitmap!!.height) {
            // Landscape and square photos get a square area one screen-width tall, for example
            // 1080 x 1080. The image layout is no longer pinned above the second layout.
            findViewById<ImageView>(R.id.imageview_picture).layoutParams.height = getDisplayMetrics(this@PictureActivity).widthPixels
            val params = findViewById<FrameLayout>(R.id.layout_image).layoutParams as RelativeLayout.LayoutParams
            params.removeRule(RelativeLayout.ABOVE)
        } else if (bitmap!!.width < bitmap!!.height) {
            //가로 길이
            val width = getDisplayMetrics(this@PictureActivity).widthPixels

            // Portrait photos get a 3:4 area, for example 1080 px wide → 1440 px tall.
            val imageHeight = width * 4 / 3
            findViewById<ImageView>(R.id.imageview_picture).layoutParams.height = imageHeight


            val displayHeight = getDisplayMetrics(this@PictureActivity).heightPixels - getStatusBarHeight()
            // The second layout takes the height left over after the status bar, first layout,
            // image and soft-button bar. For example, 1920 - 63 - first layout 150 - 1440 - 0 =
            // 267.
            val secondLayoutHeight = displayHeight - findViewById<RelativeLayout>(R.id.layout_first).layoutParams.height - imageHeight - getSoftButtonsBarHeight()
            // If the space left is below 70 dp, the second layout keeps its current height.
            if (secondLayoutHeight >= dpToPxHeight(70f)) {
                findViewById<RelativeLayout>(R.id.layout_second).layoutParams.height = secondLayoutHeight
            }

            val params = findViewById<FrameLayout>(R.id.layout_image).layoutParams as RelativeLayout.LayoutParams
            // Pins the image frame above the second layout, which undoes the rule removed in the
            // landscape branch.
            params.addRule(RelativeLayout.ABOVE, findViewById<RelativeLayout>(R.id.layout_second).id)
        }

        Glide.with(this).load(bitmap).into(findViewById<ImageView>(R.id.imageview_picture))
        LogUtil.e("픽쳐 크기 " + findViewById<ImageView>(R.id.imageview_picture).layoutParams.height + ", " + findViewById<ImageView>(R.id.imageview_picture).layoutParams.width)
    }

    private fun rotate(src: Bitmap?, degrees: Float): Bitmap {
        val matrix = Matrix()
        matrix.postRotate(degrees)
        // filter = true smooths pixels when rotating by angles that are not multiples of 90,
        // though the EXIF mapping yields only multiples of 90.
        return Bitmap.createBitmap(src!!, 0, 0, src.width, src.height, matrix, true)
    }

    @SuppressLint("NewApi")
    private fun getRealPathFromURI(contentUri: Uri?): String {
        var cursor: Cursor? = null
        var filePath = ""
        try {
            val proj = arrayOf(MediaStore.Images.Media.DATA)
            // Queries only the DATA column, which holds the file-system path that ExifInterface
            // and decodeFile need.
            cursor = contentResolver.query(contentUri, proj, null, null, null)
            if (cursor == null) {
                return filePath
            }
            val column_index = cursor!!.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
            cursor!!.moveToFirst()
            filePath = cursor!!.getString(column_index)!!
        } catch (e: Throwable) {
            // Any failure while reading the path yields an empty path
            cursor?.close()
            return ""
        }
        if (cursor != null) {
            try {
                cursor!!.close()
            } catch (e: Exception) {
            }
        }
        return filePath
    }

    /**
     * Draws the photo, puts the cat in a bottom corner, writes the result as a JPEG file and
     * returns it. Null means the file could not be made or written.
     */
    fun mergeBitmap(picture: Bitmap, cat: Bitmap): Bitmap? {
        val width: Int = picture.width
        val height: Int = picture.height
        // The output has the size of picture; any part of cat beyond it is clipped.
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawBitmap(picture, 0f, 0f, Paint())

        if (isCatChange) {
            // The cat is placed 10 px past the left edge when mirrored, or flush right otherwise,
            // and always 10 px below the bottom. With a 1080 x 1440 picture and a 300 px cat, the
            // right-hand position is (780, 1150).
            canvas.drawBitmap(cat, -10f, (picture.height - cat.height + 10).toFloat(), Paint())
        } else {
            canvas.drawBitmap(cat, (picture.width - cat.width).toFloat(), (picture.height - cat.height + 10).toFloat(), Paint())
        }

        try {
            val mediaFile = CameraFragment.getOutputMediaFile(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE) ?: return null
            // JPEG at quality 100. Where the file can't be made or written (compress then gives
            // false), null is returned.
            FileOutputStream(mediaFile).use { out ->
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)) return null
                out.flush()
            }

            // Asks the media scanner to index the new file so gallery apps list it.
            val mediaScanIntent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
            val contentUri = Uri.fromFile(mediaFile)
            mediaScanIntent.data = contentUri
            sendBroadcast(mediaScanIntent)
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
            return null
        } catch (e: IOException) {
            e.printStackTrace()
            return null
        }

        return bitmap
    }


    /**
     * The request code is not checked, so any result is treated as a gallery pick. A cancelled
     * pick closes the screen.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == Activity.RESULT_OK) {
            sendPicture(data?.data)

        } else {
            finish()
        }
    }

    /**
     * Sends a view's touch events to a GestureDetector and turns its callbacks into overridable
     * swipe and tap hooks. The hooks do nothing by default.
     */
    open inner class OnSwipeTouchListener(activity: Activity) : View.OnTouchListener {


        private val gestureDetector: GestureDetector

        init {
            gestureDetector = GestureDetector(activity, GestureListener())
        }

        override fun onTouch(v: View, event: MotionEvent): Boolean {
            return gestureDetector.onTouchEvent(event)
        }

        /**
         * Same as the View.OnTouchListener form, for callers that have no view at hand.
         */
        fun onTouch(event: MotionEvent): Boolean {
            return gestureDetector.onTouchEvent(event)
        }

        open fun onSwipeLeft() {

        }

        open fun onSwipeRight() {

        }

        open fun onSingleTap() {

        }

        open fun onSwipeTop() {

        }

        open fun onSwipeBottom() {

        }

        private inner class GestureListener : GestureDetector.SimpleOnGestureListener() {

            /**
             * Distance is in pixels and velocity in pixels per second, as GestureDetector reports
             * them.
             */
            private val SWIPE_MIN_DISTANCE = 120
            private val SWIPE_THRESHOLD_VELOCITY = 200

            /**
             * Called only once the double-tap timeout has passed, so a tap reaches onSingleTap
             * with a short delay.
             */
            override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                onSingleTap()

                return false
            }

            /**
             * Returning true here claims the gesture; without it GestureDetector reports no fling
             * or tap for this touch.
             */
            override fun onDown(e: MotionEvent): Boolean {
                LogUtil.e("onDown")
                return true
            }

            /**
             * Only horizontal flings count. From x = 400 to x = 250 is 150 px, over the 120 px
             * threshold, so at more than 200 px/s it is a left swipe. Vertical movement is
             * ignored.
             */
            override fun onFling(e1: MotionEvent, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
                try {
                    if (e1.x - e2.x > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                        LogUtil.e("onSwipeLeft")
                        onSwipeLeft()
                        return true
                    } else if (e2.x - e1.x > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                        LogUtil.e("onSwipeRight")
                        onSwipeRight()
                        return true
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                return false
            }
        }

    }

    /**
     * If the window manager or display is null, the metrics are returned unfilled.
     */
    fun getDisplayMetrics(activity: Activity): DisplayMetrics {
        val metrics = DisplayMetrics()
        val manager = activity.windowManager
        if (null != manager) {
            val display = manager.defaultDisplay
            if (null != display) {
                display.getMetrics(metrics)
            }
        }
        return metrics
    }

    /**
     * Reads the platform's status_bar_height dimension; if it isn't found, 0 is used.
     */
    private fun getStatusBarHeight(): Int {
        var result = 0
        val resId = resources.getIdentifier("status_bar_height", "dimen", "android")
        if (resId > 0) {
            result = resources.getDimensionPixelSize(resId)
        }
        return result
    }

    /**
     * Real screen height minus usable height gives the navigation-bar height, for example 1920 -
     * 1794 = 126. getRealMetrics needs API 17, so older devices get 0.
     */
    private fun getSoftButtonsBarHeight(): Int {
        var softButtonsBarHeight = 0
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            val metrics = DisplayMetrics()

            windowManager?.let {
                windowManager.defaultDisplay?.let {
                    windowManager.defaultDisplay.getMetrics(metrics)
                }
            }


            val usableHeight = metrics.heightPixels

            windowManager?.let {
                windowManager.defaultDisplay?.let {
                    windowManager.defaultDisplay.getRealMetrics(metrics)
                }
            }

            val realHeight = metrics.heightPixels

            softButtonsBarHeight = if (realHeight > usableHeight) realHeight - usableHeight else 0

            return softButtonsBarHeight

        } else {
            return softButtonsBarHeight
        }
    }

    /**
     * Converts using the screen density and truncates, for example 70 dp at density 3.0 → 210 px.
     */
    private fun dpToPxHeight(dp: Float): Int {
        val px = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp,
                resources.displayMetrics
        )

        return px.toInt()
    }

    /**
     * Only pure rotations are mapped; every other tag value, mirrored ones included, gives 0.
     */
    private fun exifOrientationToDegrees(exifOrientation: Int): Int {
        return when (exifOrientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90
            ExifInterface.ORIENTATION_ROTATE_180 -> 180
            ExifInterface.ORIENTATION_ROTATE_270 -> 270
            else -> 0
        }
    }

}
