/*
 * Runs a camera screen that shows a live preview with a cat picture laid over one bottom corner,
 * and saves the preview frame with the cat as a JPEG. onViewCreated sizes the views from the
 * display metrics, builds the preview object and wires every button. The capture callback swaps in
 * the save bar, and the save click merges the frame with the cat through mergeBitmap, writes the
 * file, announces it to the media scanner and returns to the capture bar. The companion flags
 * isFlash, isCatPosChange and ratio are shared by all methods and reset in onDestroyView.
 * isVisible_bottom_save_layout gates swipes and back handling, and isLoadingComplete holds off
 * camera switches until onLoadingComplete runs.
 */
package co.braratix.selfiecatandroid.fragment

import android.animation.ValueAnimator
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.hardware.Camera
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Environment
import android.os.Handler
import android.support.annotation.RequiresApi
import android.support.v4.app.Fragment
import android.util.DisplayMetrics
import android.view.GestureDetector
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import co.braratix.selfiecatandroid.R
import co.braratix.selfiecatandroid.activity.MainActivity
import co.braratix.selfiecatandroid.camera.CameraPreview_Api_CameraVer2
import co.braratix.selfiecatandroid.customview.AutoFitTextureView
import co.braratix.selfiecatandroid.util.ClickListenerUtil
import co.braratix.selfiecatandroid.util.DisplayUtil
import co.braratix.selfiecatandroid.util.ListenerUtil
import co.braratix.selfiecatandroid.util.LogUtil
import com.airbnb.lottie.LottieAnimationView
import com.bumptech.glide.Glide
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Receives capture and loading callbacks from the preview object and back presses from
 * MainActivity, registering itself for both in onViewCreated. Callers must run on API 21 or newer.
 */
@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
class CameraFragment : Fragment(), ListenerUtil.OnCaptureSuccessListener, MainActivity.OnBackPressedListener,
    ListenerUtil.OnCameraLoadingCompleteListener {




    /**
     * Replaced by a new instance on each camera switch, so callbacks are wired again every time it
     * is built.
     */
    var mPreview2: CameraPreview_Api_CameraVer2? = null
    /**
     * Unflipped cat taken once from MainActivity. Every resized or mirrored copy is derived from
     * it, so it is never changed itself.
     */
    private lateinit var bitmapCat: Bitmap
    /**
     * Shown in the cat views while the cat sits bottom-left.
     */
    private var bitmapCatFlip: Bitmap? = null
    private var rootView: View? = null
    /**
     * lateinit: stopTimer cancels it, so it must have been assigned before stopTimer,
     * onBackPressed or reverseCamera run while isTimerWorking is true.
     */
    lateinit var timer: CountDownTimer
    /**
     * Starts on the front camera and is toggled by reverseCamera; each new preview object is built
     * with the current value.
     */
    private var currentCameraId_ver2 = Camera.CameraInfo.CAMERA_FACING_FRONT
    /**
     * These four hold the sizes read once in onViewCreated. The tap cycle subtracts from them
     * rather than from the current size, so repeated shrinks do not compound.
     */
    private var bitmap_catHeight = 0
    private var bitmap_catWidth = 0
    private var imgView_catHeight = 0
    private var imgView_catWidth = 0
    /**
     * Null until the first tap on a cat. Save prefers it over bitmapCat, so the saved cat matches
     * the size last picked.
     */
    private var changedBitmap: Bitmap? = null
    /**
     * While true, back and the reverse button cancel the countdown instead of doing their usual
     * work.
     */
    var isTimerWorking = false

    private var isGrid = false
    /**
     * Step of the tap cycle: 0 is full size, 1 is 50dp smaller, 2 is 100dp smaller.
     */
    private var catSize = 0
    /**
     * True from capture success until save or back. It picks the bar the preview frame is anchored
     * above, and while it is set swipes on the cat are ignored.
     */
    private var isVisible_bottom_save_layout = false

    /**
     * Starts true. reverseCamera clears it and ignores further switches until the delayed block in
     * onLoadingComplete sets it again.
     */
    private var isLoadingComplete = true
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflated with no parent, so the root's layout_ attributes have no container to be
        // checked against at this point.
        rootView = inflater.inflate(R.layout.fragment_camera, null)

        return rootView
    }
    /**
     * Loops the ripple asset without end until stopLoadingAnimation pauses it. Used at startup and
     * while a save is being written.
     */
    fun startLoadingAnimation(){
        requireView().findViewById<LottieAnimationView>(R.id.loading).setAnimation("ripple_loading_animation.json")
        requireView().findViewById<LottieAnimationView>(R.id.loading).repeatCount = ValueAnimator.INFINITE
        requireView().findViewById<LottieAnimationView>(R.id.loading).playAnimation()

    }

    /**
     * Only pauses at the current frame. The view's visibility is not changed here.
     */
    private fun stopLoadingAnimation() {
        requireView().findViewById<LottieAnimationView>(R.id.loading)?.pauseAnimation()

    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The order below matters. setCameraCatSize must run before the cat width is read at the
        // start of the size reads, and setCameraPreview must run before
        // setBottomCaptureLayoutHeight, which reads the texture height it sets.
        startLoadingAnimation()

        setCameraCatSize()
        requireView().findViewById<ImageView>(R.id.imageview_cat_ratio34).isDrawingCacheEnabled = true
        requireView().findViewById<FrameLayout>(R.id.layout_preview).isDrawingCacheEnabled = true
        requireView().findViewById<FrameLayout>(R.id.layout_preview).buildDrawingCache()
        // Keeps the countdown text drawn above its siblings in the same parent.
        requireView().findViewById<TextView>(R.id.text_count).bringToFront()

        (activity as MainActivity).setOnKeyBackPressListener(this)
        (activity as MainActivity).setCameraFragment(this)

        // The !! throws if MainActivity has no cat yet, so the activity must supply it before this
        // view is created.
        bitmapCat = (activity as MainActivity).getNormalCat()!!
        bitmapCatFlip = (activity as MainActivity).getFlippedCat()
        // Both ratio views get the same unflipped cat. bindRate shows only one of them at a time.
        Glide.with(this)
            .load(bitmapCat)
            .into(requireView().findViewById(R.id.imageview_cat_ratio34))

        Glide.with(this)
            .load(bitmapCat)
            .into(requireView().findViewById(R.id.imageview_cat_ratio11))

        // Read from the layout params rather than the measured size, because the view has not been
        // laid out yet when onViewCreated runs.
        imgView_catHeight = requireView().findViewById<ImageView>(R.id.imageview_cat_ratio34).layoutParams.height
        imgView_catWidth = requireView().findViewById<ImageView>(R.id.imageview_cat_ratio34).layoutParams.width
        bitmap_catHeight = bitmapCat.height
        bitmap_catWidth = bitmapCat.width
        setCameraPreview()
        setBottomCaptureLayoutHeight()
        bindCapture()
        bindCat()
        bindTimer()
        bindFlash()
        bindRate()
        bindGrid()
        bindReverse()

        bindSave()

        // The texture is shown only after the preview object and sizes are in place.
        requireView().findViewById<AutoFitTextureView>(R.id.autoFit_texture).visibility = View.VISIBLE
    }

    /**
     * Both cat views get the same width from DisplayUtil, so switching ratio keeps the cat size.
     * Heights stay as the layout set them.
     */
    private fun setCameraCatSize() {
        requireView().findViewById<ImageView>(R.id.imageview_cat_ratio34).layoutParams.width = DisplayUtil.getCatSize(activity as MainActivity)
        requireView().findViewById<ImageView>(R.id.imageview_cat_ratio11).layoutParams.width = DisplayUtil.getCatSize(activity as MainActivity)
    }


    private fun bindSave() {
        requireView().findViewById<TextView>(R.id.textview_save).setOnClickListener(object : ClickListenerUtil.OnSingleClickListener(){
            override fun onSingleClick(v: View) {

                // The live texture is hidden while the merge and write run. The failure path below
                // shows it again through onLoadingComplete.
                requireView().findViewById<AutoFitTextureView>(R.id.autoFit_texture).visibility = View.INVISIBLE

                startLoadingAnimation()

                // The two branches differ only in the cat matrix. Both crop the texture bitmap
                // from its top-left corner to the preview frame's width and height with an
                // identity matrix, so the frame must not be larger than the texture bitmap or
                // createBitmap throws.
                mergedBitmap = if (isCatPosChange) {
                    // Mirror the cat horizontally when it sits on the left side
                    val matrix = Matrix()
                    matrix.postScale(-1f, 1f)
                    var changedCat: Bitmap? = null
                    // Uses the tap-resized cat when one exists, otherwise the full-size cat. The
                    // mirrored copy is built from the unflipped cat rather than from
                    // bitmapCatFlip.
                    if (changedBitmap != null) {
                        changedCat = Bitmap.createBitmap(changedBitmap!!, 0, 0, changedBitmap!!.width, changedBitmap!!.height, matrix, true)
                    }
                    if (changedCat == null) {
                        changedCat = Bitmap.createBitmap(bitmapCat, 0, 0, bitmapCat.width, bitmapCat.height, matrix, true)
                    }

                    val matrix2 = Matrix()
                    val cameraBitmap = Bitmap.createBitmap(
                            requireView().findViewById<AutoFitTextureView>(R.id.autoFit_texture).bitmap, 0, 0,
                            requireView().findViewById<FrameLayout>(R.id.layout_preview).width,
                            requireView().findViewById<FrameLayout>(R.id.layout_preview).height, matrix2, true
                    )
                    mergeBitmap(cameraBitmap, changedCat!!)
                } else {

                    // Identity matrix: the cat is copied at its own size with no mirroring.
                    val matrix = Matrix()
                    var changedCat: Bitmap? = null
                    if (changedBitmap != null) {
                        changedCat = Bitmap.createBitmap(changedBitmap!!, 0, 0, changedBitmap!!.width, changedBitmap!!.height, matrix, true)
                    }
                    if (changedCat == null) {
                        changedCat = Bitmap.createBitmap(bitmapCat, 0, 0, bitmapCat.width, bitmapCat.height, matrix, true)
                    }

                    val matrix2 = Matrix()
                    val cameraBitmap = Bitmap.createBitmap(
                        requireView().findViewById<AutoFitTextureView>(R.id.autoFit_texture).bitmap, 0, 0,
                        requireView().findViewById<FrameLayout>(R.id.layout_preview).width,
                        requireView().findViewById<FrameLayout>(R.id.layout_preview).height, matrix2, true
                    )
                    mergeBitmap(cameraBitmap, changedCat!!)
                }
                // File names have one-second resolution, so two saves within the same second get
                // the same path, and the second FileOutputStream overwrites the first file.
                val pictureFile = getOutputMediaFile(MEDIA_TYPE_IMAGE)
                // Where the file can't be made or written (compress then gives false), nothing is
                // saved: the frame shows again with the save bar, for another try or back.
                if (pictureFile == null || !FileOutputStream(pictureFile).use { mergedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, it) }) {
                    onLoadingComplete()
                    return
                }

                // Asks the media scanner to index the new JPEG so gallery apps can list it.
                val intent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
                intent.data = Uri.fromFile(pictureFile)

                context?.sendBroadcast(intent)


                // Pausing and then resuming the preview object restarts the camera after the
                // frozen capture. The same pair is used when back leaves the save bar.
                mPreview2?.onPause()
                mPreview2?.onResume()
                requireView().findViewById<RelativeLayout>(R.id.layout_bottom_capture)!!.visibility = View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.layout_top)!!.visibility = View.VISIBLE
                requireView().findViewById<RelativeLayout>(R.id.layout_bottom_save)!!.visibility = View.GONE

                // Must be cleared before changeFrameLayoutRule, which reads this flag to choose
                // the bar the preview sits above.
                isVisible_bottom_save_layout = false
                changeFrameLayoutRule()
                // Makes the visible cat tappable again after onCaptureSuccess disabled it.
                when (ratio) {
                    11 -> {
                        requireView().findViewById<ImageView>(R.id.imageview_cat_ratio11)!!.isClickable = true
                    }
                    34 -> { requireView().findViewById<ImageView>(R.id.imageview_cat_ratio34)!!.isClickable = true
                    }

                }
            }

        })

    }

    /**
     * Assigned by the save click right before compress. Reading it before any save throws, since
     * it is lateinit.
     */
    private lateinit var mergedBitmap: Bitmap
    /**
     * Draws picture and then cat into its bottom corner: bottom-left when isCatPosChange is set,
     * bottom-right otherwise. The cat is shifted 10px down, and on the left side 10px left, past
     * the frame edge. Example for 3:4 with picture 1080x1440 and cat 300x300 on the right:
     * x = 1080 - 300 = 780, y = 1440 - 300 + 10 = 1150. ratio must be 34 or 11. Any other value
     * leaves bitmap null and the !! throws.
     */
    fun mergeBitmap(picture: Bitmap, cat: Bitmap): Bitmap {
        var bitmap: Bitmap? = null
        val width: Int = picture.width
        val height: Int = picture.height
        when (ratio) {
            34 -> {
                // Output is the same size as the frame, with the frame drawn unscaled at the
                // origin.
                bitmap = Bitmap.createBitmap(picture.width, picture.height, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bitmap)
                canvas.drawBitmap(picture, 0f, 0f, null)

                if(isCatPosChange) {
                    canvas.drawBitmap(cat, -10f, (height - cat.height+10).toFloat(), Paint())
                } else if (!isCatPosChange) {
                    canvas.drawBitmap(cat, (width - cat.width).toFloat(), (height - cat.height+10).toFloat(), Paint())
                }
            }
            11 -> {
                // Square output: the frame width is used for both sides
                bitmap = Bitmap.createBitmap(picture.width, picture.width, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bitmap)
                // Only the top width-by-width square of the frame survives. For example, a
                // 1080x1440 frame gives 1080x1080, and a 300x300 cat on the right lands at x =
                // 780, y = 1080 - 300 + 10 = 790.
                canvas.drawBitmap(picture, 0f, 0f, null)

                if(isCatPosChange) {
                    canvas.drawBitmap(cat, -10f, (width - cat.height+10).toFloat(), Paint())
                } else if (!isCatPosChange) {
                    canvas.drawBitmap(cat, (width - cat.width).toFloat(),  (width - cat.height+10).toFloat(), Paint())
                }
            }
        }
        return bitmap!!
    }

    /**
     * Makes the texture screen-wide and 3:4, with integer division: a width of 1080 gives 1080*4/3
     * = 1440, and 1081 gives 4324/3 = 1441. The preview frame gets the same height. It then builds
     * the preview object for the current camera and registers this fragment for capture and
     * loading callbacks.
     */
    private fun setCameraPreview() {
        requireView().findViewById<AutoFitTextureView>(R.id.autoFit_texture).layoutParams.width = getDisplayMetrics(activity as MainActivity).widthPixels
        requireView().findViewById<AutoFitTextureView>(R.id.autoFit_texture).layoutParams.height = (requireView().findViewById<AutoFitTextureView>(R.id.autoFit_texture).layoutParams.width *4)/3
        requireView().findViewById<FrameLayout>(R.id.layout_preview).layoutParams.height = (requireView().findViewById<AutoFitTextureView>(R.id.autoFit_texture).layoutParams.width * 4 ) /3

        LogUtil.e("eee setCameraPreview : 프리뷰 넓이 : "  + requireView().findViewById<AutoFitTextureView>(R.id.autoFit_texture).layoutParams.width + "  ,  기기의 높이:" + getDisplayMetrics(activity as MainActivity).heightPixels)
        LogUtil.e("setCameraPreview : 스테이터스바 높이: " + getStatusBarHeight())
        LogUtil.e("setCameraPreview : 탑 위젯 높이 : " + requireView().findViewById<LinearLayout>(R.id.layout_top).layoutParams.height)



        LogUtil.e("setCameraPreview : : 프리뷰 높이: " + requireView().findViewById<AutoFitTextureView>(R.id.autoFit_texture).layoutParams.height)
        LogUtil.e("setCameraPreview : : 하단 버튼 높이 : " + requireView().findViewById<RelativeLayout>(R.id.layout_bottom_capture).layoutParams.height)
        LogUtil.e("softBar Height : " + getSoftButtonsBarHeight())

        mPreview2 = CameraPreview_Api_CameraVer2(activity as MainActivity, requireView().findViewById(R.id.autoFit_texture), currentCameraId_ver2)
        mPreview2?.setCaptureListener(this)
        mPreview2?.setLoadingCompleteListener(this)
    }


    /**
     * Gives both bottom bars the height left below the preview. Example: display 2340, status bar
     * 80, top bar 150 and preview 1440 leave 670; with a 126 soft-button bar each bar gets 544.
     */
    private fun setBottomCaptureLayoutHeight() {
        // Remaining screen height below the preview, excluding status bar, top bar and soft buttons
        val height = (getDisplayMetrics(activity as MainActivity).heightPixels - getStatusBarHeight() - requireView().findViewById<LinearLayout>(R.id.layout_top).layoutParams.height - requireView().findViewById<AutoFitTextureView>(R.id.autoFit_texture).layoutParams.height)
        requireView().findViewById<RelativeLayout>(R.id.layout_bottom_capture).layoutParams.height = (height - getSoftButtonsBarHeight())
        requireView().findViewById<RelativeLayout>(R.id.layout_bottom_save).layoutParams.height = (height - getSoftButtonsBarHeight())
    }

    /**
     * Looks up the platform's status_bar_height dimen by name. A missing resource gives id 0, so
     * the result is 0.
     */
    private fun getStatusBarHeight(): Int {
        val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (resourceId > 0) resources.getDimensionPixelSize(resourceId) else 0
    }


    private fun bindCapture() {
        // The listener is attached only when the layout has this button.
        val btnCapture: ImageButton? = requireView().findViewById(R.id.button_capture)

        if (btnCapture != null) {
                btnCapture.setOnClickListener(CaptureClickListener(this))
        }
    }


    /**
     * RelativeLayout keeps one anchor per verb, so addRule(ABOVE, …) replaces the previous ABOVE
     * anchor. The preview frame therefore moves between sitting above the save bar and above the
     * capture bar. requestLayout applies the change.
     */
    private fun changeFrameLayoutRule() {
        if (isVisible_bottom_save_layout) {
            val layoutParams = requireView().findViewById<FrameLayout>(R.id.layout_preview).layoutParams as RelativeLayout.LayoutParams
            layoutParams.addRule(RelativeLayout.ABOVE, requireView().findViewById<RelativeLayout>(R.id.layout_bottom_save)!!.id)
            requireView().findViewById<FrameLayout>(R.id.layout_preview).layoutParams = layoutParams
            requireView().findViewById<FrameLayout>(R.id.layout_preview).requestLayout()
        } else if (!isVisible_bottom_save_layout) {
            val layoutParams = requireView().findViewById<FrameLayout>(R.id.layout_preview).layoutParams as RelativeLayout.LayoutParams
            layoutParams.addRule(RelativeLayout.ABOVE, requireView().findViewById<RelativeLayout>(R.id.layout_bottom_capture)!!.id)
            requireView().findViewById<FrameLayout>(R.id.layout_preview).layoutParams = layoutParams
            requireView().findViewById<FrameLayout>(R.id.layout_preview).requestLayout()
        }
    }

    /**
     * Each listener gets a list with its own view first and the other ratio's view second, so one
     * swipe moves both cats and the hidden one stays in step. A left swipe acts only while the cat
     * is on the right, and a right swipe only while it is on the left.
     */
    private fun bindCat() {
        requireView().findViewById<ImageView>(R.id.imageview_cat_ratio11)
                .setOnTouchListener(object : OnSwipeTouchListener(activity as Activity) {
                    var viewList: ArrayList<ImageView>

                    init {
                        viewList = arrayListOf(requireView().findViewById<ImageView>(R.id.imageview_cat_ratio11),
                                requireView().findViewById<ImageView>(R.id.imageview_cat_ratio34))

                    }

                    override fun onSwipeRight() {
                        if (isCatPosChange) {
                            changeCatPosition(viewList)
                        }
                    }

                    override fun onSwipeLeft() {
                        if (!isCatPosChange) {
                            changeCatPosition(viewList)
                        }
                    }
                })
        requireView().findViewById<ImageView>(R.id.imageview_cat_ratio34)
                .setOnTouchListener(object : OnSwipeTouchListener(activity as Activity) {
                    var viewList: ArrayList<ImageView>

                    init {
                        viewList = arrayListOf(requireView().findViewById<ImageView>(R.id.imageview_cat_ratio34),
                                requireView().findViewById<ImageView>(R.id.imageview_cat_ratio11))
                    }

                    override fun onSwipeRight() {
                        if (isCatPosChange) {
                            changeCatPosition(viewList)
                        }
                    }

                    override fun onSwipeLeft() {
                        if (!isCatPosChange) {
                            changeCatPosition(viewList)
                        }
                    }
                })
    }

    /**
     * Flips side for every view in the list: bottom-left with the flipped image, or bottom-right
     * with the normal one. Only then does it flip the shared isCatPosChange flag, which the save
     * click and mergeBitmap read. Loading a new image does not change the view size a tap set.
     */
    private fun changeCatPosition(viewList: List<ImageView>) {
        if (!isCatPosChange) {
            for (view in viewList) {
                val layoutParams = view.layoutParams as FrameLayout.LayoutParams
                layoutParams.gravity = Gravity.BOTTOM or Gravity.LEFT
                view.layoutParams = layoutParams

                Glide.with(activity!!).load(bitmapCatFlip).into(view)
            }

            isCatPosChange = true
        } else if (isCatPosChange) {
            for (view in viewList) {
                val layoutParams = view.layoutParams as FrameLayout.LayoutParams
                layoutParams.gravity = Gravity.BOTTOM or Gravity.RIGHT
                view.layoutParams = layoutParams

                Glide.with(activity!!).load(bitmapCat).into(view)
            }

            isCatPosChange = false
        }
    }

    /**
     * Countdown length in milliseconds, where 0 means no timer. The button below only cycles it
     * and swaps the icon.
     */
    var timerTime = 0
    private fun bindTimer() {
        requireView().findViewById<ImageButton>(R.id.btn_timer).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {

                // Cycles 0 -> 3.5s -> 5.5s -> 10.5s -> 0
                when (timerTime) {
                    0 -> {
                        timerTime = 3500
                        rootView!!.findViewById<ImageButton>(R.id.btn_timer).setImageResource(R.drawable.timer_3)
                    }
                    3500 -> {
                        timerTime = 5500
                        rootView!!.findViewById<ImageButton>(R.id.btn_timer).setImageResource(R.drawable.timer_5)
                    }
                    5500 -> {
                        timerTime = 10500
                        rootView!!.findViewById<ImageButton>(R.id.btn_timer).setImageResource(R.drawable.timer_10)
                    }
                    else -> {
                        timerTime = 0
                        rootView!!.findViewById<ImageButton>(R.id.btn_timer).setImageResource(R.drawable.timer_0)
                    }
                }
            }

        })
    }


    private fun bindFlash() {
        // Toggles the shared isFlash flag and its icon. onDestroyView resets the flag to off.
        requireView().findViewById<ImageButton>(R.id.btn_flash).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                if (isFlash) {
                    isFlash = false
                    requireView().findViewById<ImageButton>(R.id.btn_flash).setImageResource(R.drawable.flash_off)
                } else {
                    isFlash = true
                    requireView().findViewById<ImageButton>(R.id.btn_flash).setImageResource(R.drawable.flash_on)
                }
            }

        })
    }



    /**
     * Toggles 3:4 and 1:1. For 1:1 the band layout_ratio11 takes the height by which the preview
     * exceeds a square, for example 1440 - 1080 = 360. The cat's bottom margin becomes 355 so it
     * sits just above that band. Measured sizes are used here because the views are laid out by
     * the time anyone can tap.
     */
    private fun bindRate() {
        requireView().findViewById<ImageButton>(R.id.btn_ratio).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                if (ratio == 34) {
                    requireView().findViewById<ImageButton>(R.id.btn_ratio).setImageResource(R.drawable.ratio_1_1)
                    ratio = 11
                    requireView().findViewById<ImageView>(R.id.imageview_cat_ratio11).visibility = View.VISIBLE
                    requireView().findViewById<ImageView>(R.id.imageview_cat_ratio34).visibility = View.GONE
                    requireView().findViewById<RelativeLayout>(R.id.layout_ratio11)!!.visibility = View.VISIBLE
                    val defaultRatioBottomSize = requireView().findViewById<FrameLayout>(R.id.layout_preview).height - requireView().findViewById<FrameLayout>(R.id.layout_preview).width
                    requireView().findViewById<RelativeLayout>(R.id.layout_ratio11)?.layoutParams!!.height = defaultRatioBottomSize
                    val imgViewCatRatio11LayoutParam = requireView().findViewById<ImageView>(R.id.imageview_cat_ratio11).layoutParams as FrameLayout.LayoutParams
                    imgViewCatRatio11LayoutParam.bottomMargin = defaultRatioBottomSize - 5
                    requireView().findViewById<ImageView>(R.id.imageview_cat_ratio11).layoutParams = imgViewCatRatio11LayoutParam
                    if (isGrid) {
                        requireView().findViewById<LinearLayout>(R.id.layout_grid_ratio11)!!.visibility = View.VISIBLE
                        requireView().findViewById<LinearLayout>(R.id.layout_grid_ratio34)!!.visibility = View.GONE
                    }
                } else {
                    requireView().findViewById<ImageButton>(R.id.btn_ratio).setImageResource(R.drawable.ratio_3_4)
                    ratio = 34
                    requireView().findViewById<ImageView>(R.id.imageview_cat_ratio34).visibility = View.VISIBLE
                    requireView().findViewById<ImageView>(R.id.imageview_cat_ratio11).visibility = View.GONE
                    requireView().findViewById<RelativeLayout>(R.id.layout_ratio11)!!.visibility = View.GONE
                    if (isGrid) {
                        requireView().findViewById<LinearLayout>(R.id.layout_grid_ratio34)!!.visibility = View.VISIBLE
                        requireView().findViewById<LinearLayout>(R.id.layout_grid_ratio11)!!.visibility = View.GONE
                    }
                }
                // When the grid is on, it is fitted again for the new ratio. For 1:1 the bottom
                // margin is the band height plus the capture bar, for example 360 + 670 = 1030.
                // For 3:4 it is the capture bar alone.
                when (ratio) {

                    11 ->
                        if (isGrid) {
                            val layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
                            // Read from the layout params, because the band's measured height does
                            // not reflect the new height until the next layout pass.
                            val layout_ratio11_height = requireView().findViewById<RelativeLayout>(R.id.layout_ratio11).layoutParams.height
                            layoutParams.bottomMargin = layout_ratio11_height + requireView().findViewById<RelativeLayout>(R.id.layout_bottom_capture).height
                            layoutParams.addRule(RelativeLayout.BELOW, requireView().findViewById<LinearLayout>(R.id.layout_top).id)
                            requireView().findViewById<LinearLayout>(R.id.layout_grid_ratio11).layoutParams = layoutParams
                            requireView().findViewById<LinearLayout>(R.id.layout_grid_ratio11).requestLayout()
                            requireView().findViewById<LinearLayout>(R.id.layout_grid_ratio11).visibility = View.VISIBLE
                        }
                    34 ->
                        if (isGrid) {
                            val layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
                            layoutParams.bottomMargin = requireView().findViewById<RelativeLayout>(R.id.layout_bottom_capture).height
                            layoutParams.addRule(RelativeLayout.BELOW, requireView().findViewById<LinearLayout>(R.id.layout_top).id)
                            requireView().findViewById<LinearLayout>(R.id.layout_grid_ratio34).layoutParams = layoutParams
                            requireView().findViewById<LinearLayout>(R.id.layout_grid_ratio34).requestLayout()
                            requireView().findViewById<LinearLayout>(R.id.layout_grid_ratio34).visibility = View.VISIBLE
                        }
                }
            }

        })
    }

    /**
     * Passes the current state, so changeGridForm(true) turns the grid off and
     * changeGridForm(false) turns it on.
     */
    private fun bindGrid() {
        requireView().findViewById<ImageButton>(R.id.btn_grid).setOnClickListener(object : View.OnClickListener{

            override fun onClick(v: View?) {
                if (isGrid) {
                    changeGridForm(true)
                } else {
                    changeGridForm(false)
                }
            }
        })
    }

    /**
     * isOn is the state before the click. It hides only the grid of the current ratio, or shows
     * and places it with the same margins bindRate uses.
     */
    private fun changeGridForm(isOn: Boolean) {
        if (isOn) {
            isGrid = false
            requireView().findViewById<ImageButton>(R.id.btn_grid).setImageResource(R.drawable.grid_off)
            when (ratio) {
                11 -> requireView().findViewById<LinearLayout>(R.id.layout_grid_ratio11)!!.visibility = View.GONE
                34 -> requireView().findViewById<LinearLayout>(R.id.layout_grid_ratio34)!!.visibility = View.GONE
            }
        } else {
            isGrid = true
            requireView().findViewById<ImageButton>(R.id.btn_grid).setImageResource(R.drawable.grid_on)
            when (ratio) {
                11 ->
                {
                    val layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
                    // Uses the measured band height. This is 0 if the band has not been laid out,
                    // for example while 3:4 was active with the band gone.
                    val layout_ratio11_height = requireView().findViewById<RelativeLayout>(R.id.layout_ratio11).height
                    layoutParams.bottomMargin = layout_ratio11_height + requireView().findViewById<RelativeLayout>(R.id.layout_bottom_capture).height
                    layoutParams.addRule(RelativeLayout.BELOW, requireView().findViewById<LinearLayout>(R.id.layout_top).id)
                    requireView().findViewById<LinearLayout>(R.id.layout_grid_ratio11).layoutParams = layoutParams
                    requireView().findViewById<LinearLayout>(R.id.layout_grid_ratio11).requestLayout()
                    requireView().findViewById<LinearLayout>(R.id.layout_grid_ratio11).visibility = View.VISIBLE
                }
                34 ->
                {
                    val layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
                    layoutParams.bottomMargin = requireView().findViewById<RelativeLayout>(R.id.layout_bottom_capture).height
                    layoutParams.addRule(RelativeLayout.BELOW, requireView().findViewById<LinearLayout>(R.id.layout_top).id)
                    requireView().findViewById<LinearLayout>(R.id.layout_grid_ratio34).layoutParams = layoutParams
                    requireView().findViewById<LinearLayout>(R.id.layout_grid_ratio34).requestLayout()
                    requireView().findViewById<LinearLayout>(R.id.layout_grid_ratio34).visibility = View.VISIBLE
                }
            }
        }
    }


    private fun bindReverse() {
        requireView().findViewById<ImageButton>(R.id.btn_reverse).setOnClickListener(ReverseClickListener(this))
    }

    /**
     * While a countdown runs, this only cancels it and does not switch cameras. Otherwise it
     * toggles front and back, pauses the old preview object, builds and resumes a new one, and
     * attaches the listeners again. Switches are ignored until loading completes.
     */
    fun reverseCamera() {
        if (isTimerWorking == true) {
            stopTimer()
            // ReverseClickListener hid the preview behind the loading animation: bring it back.
            onLoadingComplete()
        } else {
            if (isLoadingComplete == false) return

            isLoadingComplete = false
            currentCameraId_ver2 = if (currentCameraId_ver2 == Camera.CameraInfo.CAMERA_FACING_FRONT) Camera.CameraInfo.CAMERA_FACING_BACK else Camera.CameraInfo.CAMERA_FACING_FRONT
            LogUtil.e("changed reverseCamera : currentCameraId_ver2 =  $currentCameraId_ver2")
            if (mPreview2 != null) mPreview2?.onPause()
            mPreview2 = CameraPreview_Api_CameraVer2(activity as MainActivity, requireView().findViewById(R.id.autoFit_texture), currentCameraId_ver2)
            if (mPreview2 != null) mPreview2?.onResume()
            mPreview2?.setCaptureListener(this)
            mPreview2?.setLoadingCompleteListener(this)
        }
    }

    /**
     * Resume and pause below are forwarded to the current preview object, so the camera follows
     * the fragment lifecycle.
     */
    override fun onResume() {
        super.onResume()
        if (mPreview2 != null) mPreview2?.onResume()
    }

    override fun onPause() {
        LogUtil.e("onPause CameraFragment")
        if (mPreview2 != null) mPreview2?.onPause()

        super.onPause()
    }

    override fun onDestroyView() {
        // These live in the companion object and outlive this fragment. They go back to flash
        // off, isCatPosChange false and 3:4 with the views that show them.
        isFlash = false
        isCatPosChange = false
        ratio = 34

        super.onDestroyView()
    }

    override fun onCaptureSuccess() {
        // The work is posted to the UI thread because it changes views. With no activity attached,
        // nothing runs.
        activity?.runOnUiThread {
            requireView().findViewById<RelativeLayout>(R.id.layout_bottom_capture)!!.visibility = View.VISIBLE
            // Hides the top bar, shows the save bar and anchors the preview above the save bar.
            // The visible cat stops taking clicks so the captured layout stays fixed until save or
            // back.
            requireView().findViewById<LinearLayout>(R.id.layout_top)!!.visibility = View.INVISIBLE
            requireView().findViewById<RelativeLayout>(R.id.layout_bottom_save)!!.visibility = View.VISIBLE

            isVisible_bottom_save_layout = true
            changeFrameLayoutRule()
            when (ratio) {
                11 -> requireView().findViewById<ImageView>(R.id.imageview_cat_ratio11)!!.isClickable = false
                34 -> requireView().findViewById<ImageView>(R.id.imageview_cat_ratio34)!!.isClickable = false
            }
        }
    }

    /**
     * Inner class, so it can read isVisible_bottom_save_layout and the size fields. While the save
     * bar is visible, onTouch returns false, so gestures are not detected and the event is not
     * consumed.
     */
    open inner class OnSwipeTouchListener(activity: Activity) : View.OnTouchListener {
        private val gestureDetector: GestureDetector

        override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
            return if (!isVisible_bottom_save_layout) {
                gestureDetector.onTouchEvent(motionEvent)
            } else false
        }

        open fun onSwipeLeft() {}
        open fun onSwipeRight() {}
        open fun onSwipeTop() {}
        open fun onSwipeBottom() {}
        fun onTouch(motionEvent: MotionEvent): Boolean {
            return gestureDetector.onTouchEvent(motionEvent)
        }

        private inner class GestureListener : GestureDetector.SimpleOnGestureListener() {
            /**
             * Both limits are in pixels: a fling must travel more than 120px horizontally at more
             * than 200px per second.
             */
            private val SWIPE_THRESHOLD_VELOCITY = 200
            private val SWIPE_MIN_DISTANCE = 120

            /**
             * Returning true here makes onTouch return true for the down event, so the view keeps
             * sending the rest of the gesture to the detector.
             */
            override fun onDown(event: MotionEvent): Boolean {
                LogUtil.e("onDown")
                return true
            }

            /**
             * Tap cycle example: a 450px view with 50dp giving 150px becomes 300, then 100dp
             * giving 300px makes it 150, then it returns to 450. The bitmap sizes follow the same
             * steps. createScaledBitmap throws if a target side reaches 0 or below, so the cat
             * must be larger than 100dp's pixel amount.
             */
            override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                LogUtil.e("onSingleTap")

                var targetCatHeight = 0
                var targetCatWidth = 0
                var targetCatHeightForBitmap = 0
                var targetCatWidthForBitmap = 0
                // Each tap shrinks the cat by 50dp, then 100dp, then restores the original size
                when(catSize) {
                    0 -> {
                        val dp50 = DisplayUtil.dpToPxWidth(50f,activity!!.resources)
                        catSize = 1
                        targetCatHeight = imgView_catHeight - dp50
                        targetCatWidth = imgView_catWidth - dp50

                        targetCatHeightForBitmap = bitmap_catHeight - dp50
                        targetCatWidthForBitmap = bitmap_catWidth - dp50

                    }
                    1-> {
                        val dp100 = DisplayUtil.dpToPxWidth(100f,activity!!.resources)
                        catSize = 2
                        targetCatHeight = imgView_catHeight - dp100
                        targetCatWidth = imgView_catWidth - dp100

                        targetCatHeightForBitmap = bitmap_catHeight - dp100
                        targetCatWidthForBitmap = bitmap_catWidth - dp100

                    }
                    2-> {
                        catSize = 0
                        targetCatHeight = imgView_catHeight
                        targetCatWidth = imgView_catWidth

                        targetCatHeightForBitmap = bitmap_catHeight
                        targetCatWidthForBitmap = bitmap_catWidth
                    }
                }

                requireView().findViewById<ImageView>(R.id.imageview_cat_ratio34).layoutParams.height = targetCatHeight
                requireView().findViewById<ImageView>(R.id.imageview_cat_ratio34).layoutParams.width = targetCatWidth
                requireView().findViewById<ImageView>(R.id.imageview_cat_ratio34).requestLayout()

                requireView().findViewById<ImageView>(R.id.imageview_cat_ratio11).layoutParams.height = targetCatHeight
                requireView().findViewById<ImageView>(R.id.imageview_cat_ratio11).layoutParams.width = targetCatWidth
                requireView().findViewById<ImageView>(R.id.imageview_cat_ratio11).requestLayout()

                // Scaled from the original bitmapCat without filtering. Step 2 therefore yields a
                // full-size copy rather than null, and save keeps using it.
                changedBitmap = Bitmap.createScaledBitmap(bitmapCat, targetCatWidthForBitmap, targetCatHeightForBitmap, false)

                return false
            }



            /**
             * Only horizontal flings count, so onSwipeTop and onSwipeBottom are never called from
             * here. Example: x going from 600 to 400 is 200 > 120, and |velocityX| of 900 > 200,
             * so it is a left swipe.
             */
            override fun onFling(e1: MotionEvent, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
                var result = false
                try {
                    if (e1.x - e2.x > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                        LogUtil.e("onSwipeLeft")
                        onSwipeLeft()
                        result = true
                    } else if (e2.x - e1.x > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                        LogUtil.e("onSwipeRight")
                        onSwipeRight()
                        result = true
                    }
                } catch (exception: Exception) {
                    exception.printStackTrace()
                }
                return result
            }

        }

        init {
            // The detector is built with the activity and the inner GestureListener, so its
            // callbacks reach the overridden swipe methods.
            gestureDetector = GestureDetector(activity, GestureListener())
        }
    }

    override fun onBackPressed() {
        // A countdown is cancelled first. Otherwise, when the save bar is showing, the preview
        // restarts and the capture layout comes back without writing any file. In all other cases
        // only the log line runs here.
        if (isTimerWorking) {
            stopTimer()
        } else if (isVisible_bottom_save_layout) {
            mPreview2?.onPause()
            mPreview2?.onResume()
            requireView().findViewById<RelativeLayout>(R.id.layout_bottom_capture)!!.visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.layout_top)!!.visibility = View.VISIBLE
            requireView().findViewById<RelativeLayout>(R.id.layout_bottom_save)!!.visibility = View.GONE

            isVisible_bottom_save_layout = false
            changeFrameLayoutRule()
        }

        LogUtil.d("뒤로가기 버튼 누림 ")
    }

    fun stopTimer() {
        // Clears the flag before cancelling, then empties and hides the countdown text.
        isTimerWorking = false
        timer.cancel()
        requireView().findViewById<TextView>(R.id.text_count)?.text = ""
        requireView().findViewById<TextView>(R.id.text_count)?.visibility = View.GONE
    }

    fun isVisibleBottomSaveLayout(): Boolean = isVisible_bottom_save_layout

    /**
     * Measures the navigation bar as the real display height minus the usable height, for example
     * 2400 - 2274 = 126. Before API 17, or when the real height is not larger, it returns 0.
     */
    private fun getSoftButtonsBarHeight(): Int {

        // The difference between the real and the usable display height is the navigation bar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            val metrics = DisplayMetrics()
            this.activity?.windowManager?.defaultDisplay?.getMetrics(metrics)
            val usableHeight: Int = metrics.heightPixels
            this.activity?.windowManager?.defaultDisplay?.getRealMetrics(metrics)
            val realHeight: Int = metrics.heightPixels
            return if (realHeight > usableHeight) realHeight - usableHeight else 0
        }


        return 0
    }
    override fun onLoadingComplete() {
        // Handler() binds to the calling thread's Looper, so this must be called on a thread that
        // has one. After 600ms it shows the texture, pauses the loading animation and allows
        // camera switches again.
        Handler().postDelayed({
            // The screen may have been left in the meantime.
            if (view == null) return@postDelayed
            requireView().findViewById<AutoFitTextureView>(R.id.autoFit_texture)?.visibility = View.VISIBLE
            stopLoadingAnimation()
            isLoadingComplete = true
        }, 600)
    }

    /**
     * These values belong to the class, not to an instance, so they outlive a single fragment
     * view.
     */
    companion object {
        private const val MEDIA_TYPE_IMAGE = 1
        private const val MEDIA_TYPE_VIDEO = 3
        var isFlash = false
        var isCatPosChange = false
        var ratio = 34

        /**
         * Builds a path under the public Pictures folder in Selfiecat, creating the folder when it
         * is missing. The name uses a yyyyMMdd_HHmmss stamp. A folder that cannot be made, or a
         * type other than image or video, gives null. Only the path is made here; no file is
         * created.
         */
        fun getOutputMediaFile(type: Int): File? {
            val mediaStorageDir = File(
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                    "Selfiecat"
            )

            if (!mediaStorageDir.exists()) {
                if (!mediaStorageDir.mkdirs()) {
                    LogUtil.e("failed to create directory")
                    return null
                }
            }

            val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())

            var mediaFile: File? = null
            when (type) {
                MEDIA_TYPE_IMAGE -> mediaFile = File(mediaStorageDir.path + File.separator + "IMG_" + timeStamp + ".jpg")
                MEDIA_TYPE_VIDEO -> mediaFile = File(mediaStorageDir.path + File.separator + "VID_" + timeStamp + ".mp4")
            }
            return mediaFile
        }

        /**
         * Returns a fresh DisplayMetrics filled from the default display. If the activity has no
         * window manager, every field keeps its default of 0.
         */
        fun getDisplayMetrics(activity: Activity): DisplayMetrics {
            val metrics = DisplayMetrics()
            activity.windowManager?.defaultDisplay?.getMetrics(metrics)
            return metrics
        }
    }

}
