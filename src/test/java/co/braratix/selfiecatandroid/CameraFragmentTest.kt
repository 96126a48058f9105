/*
 * Drives the camera screen of MainActivity end to end under Robolectric with two fake cameras: a
 * back one with a flash and a front one without, both offering 1920x1080 and 1440x1080 outputs.
 * RecordingCaptureSession shadows the device's capture session. It appends the camera id of every
 * repeating preview, and of every still request together with the request itself, to shared lists
 * that the tests read to see which camera ran and how a picture was taken. Each test reaches the
 * screen through the main screen's camera button and hands the texture a SurfaceTexture so the
 * preview starts. It then clicks, taps and swipes the fragment's views and checks visibility,
 * layout sizes, icon colours, saved JPEGs and the recorded requests.
 */
package co.braratix.selfiecatandroid

import android.Manifest
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.SurfaceTexture
import android.graphics.drawable.BitmapDrawable
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.net.Uri
import android.os.Handler
import android.util.Size
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import co.braratix.selfiecatandroid.activity.MainActivity
import co.braratix.selfiecatandroid.customview.AutoFitTextureView
import co.braratix.selfiecatandroid.fragment.CameraFragment
import co.braratix.selfiecatandroid.fragment.MainFragment
import com.airbnb.lottie.LottieAnimationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.StreamConfigurationMapBuilder
import java.time.Duration

/** The device's capture session: records which camera runs the preview and the pictures taken. */
@Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
class RecordingCaptureSession : ShadowCameraCaptureSessionImpl() {
    /**
     * Robolectric injects the framework session this shadow belongs to; its device gives the
     * camera id.
     */
    @RealObject
    private lateinit var session: CameraCaptureSession

    @Implementation
    override fun setRepeatingRequest(request: CaptureRequest, callback: CameraCaptureSession.CaptureCallback?, handler: Handler?): Int {
        // One entry per call, so a preview restarted on the same camera is recorded twice, as in
        // listOf(front, front).
        previews += session.device.id
        return super.setRepeatingRequest(request, callback, handler)
    }

    @Implementation
    override fun capture(request: CaptureRequest, callback: CameraCaptureSession.CaptureCallback?, handler: Handler?): Int {
        // The whole request is kept so that tests can read fields such as CONTROL_AE_MODE.
        pictures += session.device.id to request
        return super.capture(request, callback, handler)
    }

    /**
     * Kept in the companion so the shadow instances and the tests share them; they persist between
     * tests and are cleared in registerCameras.
     */
    companion object {
        val previews = mutableListOf<String>()
        val pictures = mutableListOf<Pair<String, CaptureRequest>>()
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp", shadows = [RecordingCaptureSession::class])
class CameraFragmentTest {
    /**
     * Ids under which the fake cameras are registered. The preview class picks a camera by lens
     * facing, not by these ids.
     */
    private val back = "0"
    private val front = "1"
    /**
     * Colour the tests expect in the cat's filled pixels in a saved picture.
     */
    private val orange = Color.rgb(0xFF, 0x98, 0x00)
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var activity: MainActivity
    private lateinit var fragment: CameraFragment

    @Before
    fun registerCameras() {
        RecordingCaptureSession.previews.clear()
        RecordingCaptureSession.pictures.clear()
        // CameraFragment keeps these settings statically, so each test starts again from flash
        // off, the cat on the right and ratio 34.
        CameraFragment.isFlash = false
        CameraFragment.isCatPosChange = false
        CameraFragment.ratio = 34
        val manager = RuntimeEnvironment.getApplication().getSystemService(CameraManager::class.java)
        // The back camera reports a flash and the front one does not;
        // flashIsUsedWhenItIsOnAndTheCameraHasOne depends on this.
        shadowOf(manager).addCamera(back, camera(CameraCharacteristics.LENS_FACING_BACK, flash = true))
        shadowOf(manager).addCamera(front, camera(CameraCharacteristics.LENS_FACING_FRONT, flash = false))
        // Granted before the activity is built; MainActivityTest covers the launch where they are
        // not granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    /**
     * Both sizes are landscape, and choosePreviewSize picks 1440x1080. Here 1440*3 = 4320 =
     * 1080*4, while 1920*3 = 5760 does not equal 1080*4.
     */
    private fun camera(facing: Int, flash: Boolean) = ShadowCameraCharacteristics.newCameraCharacteristics().also {
        val characteristics = shadowOf(it)
        characteristics.set(CameraCharacteristics.LENS_FACING, facing)
        characteristics.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash)
        characteristics.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                StreamConfigurationMapBuilder.newBuilder().addOutputSize(Size(1920, 1080)).addOutputSize(Size(1440, 1080)).build())
    }

    /** Opens the camera screen from the main screen's camera button; [display] gives the texture its surface. */
    private fun openCameraScreen(display: Boolean = true) {
        // setup() takes the activity through create, start and resume, and makes it visible.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
        idle(Duration.ofSeconds(1))
        activity.findViewById<View>(R.id.btn_camera).performClick()
        idle()
        // single() fails the test if the click left no CameraFragment, or more than one.
        fragment = activity.supportFragmentManager.fragments.filterIsInstance<CameraFragment>().single()
        if (display) showPreview()
    }

    private fun showPreview(wait: Duration = Duration.ofSeconds(1)) {
        val texture = view<AutoFitTextureView>(R.id.autoFit_texture)
        val surface = SurfaceTexture(0)
        texture.setSurfaceTexture(surface)
        // Until this runs, no preview is recorded (see previewRunsOnTheFrontCamera...); calling
        // the installed listener by hand is what opens the camera. The !! needs onResume to have
        // found the texture unavailable and set the listener.
        texture.surfaceTextureListener!!.onSurfaceTextureAvailable(surface, texture.width, texture.height)
        idle(wait)
    }

    /**
     * fragment.view!! requires the fragment to have created its view.
     */
    private fun <T : View> view(id: Int): T = fragment.view!!.findViewById(id)

    /** Clicks through the 600 ms guard of the single-click listeners. */
    private fun click(id: Int) {
        idle(Duration.ofSeconds(1))
        // The idle before the click means two clicks in a row each count.
        view<View>(id).performClick()
    }

    /**
     * Samples the middle of pixel row 2 from the top; the icon must be a BitmapDrawable, or the
     * cast fails.
     */
    private fun iconColour(id: Int) = (view<ImageButton>(id).drawable as BitmapDrawable).bitmap.let { it.getPixel(it.width / 2, 2) }

    /**
     * orEmpty() turns a missing folder, for which listFiles returns null, into no files.
     */
    private fun savedJpegs() = saveFolder().listFiles().orEmpty()

    private fun assertCaptureBar() {
        assertEquals(View.VISIBLE, view<View>(R.id.layout_bottom_capture).visibility)
        assertEquals(View.VISIBLE, view<View>(R.id.layout_top).visibility)
        assertEquals(View.GONE, view<View>(R.id.layout_bottom_save).visibility)
    }

    private fun assertSaveBar() {
        assertEquals(View.INVISIBLE, view<View>(R.id.layout_top).visibility)
        assertEquals(View.VISIBLE, view<View>(R.id.layout_bottom_save).visibility)
        // While the save bar is up, the cat no longer takes taps.
        assertFalse(view<View>(R.id.imageview_cat_ratio34).isClickable)
    }

    @Test
    fun cameraButtonOpensTheCameraScreenAndBackReturnsToTheMainScreen() {
        openCameraScreen(display = false)
        // Back comes within the 600 ms after the preview has loaded.
        showPreview(Duration.ZERO)
        // The screen starts on the front camera, and exactly one preview has run.
        assertEquals(listOf(front), RecordingCaptureSession.previews)
        assertEquals(1, activity.supportFragmentManager.backStackEntryCount)
        activity.onBackPressed()
        idle(Duration.ofSeconds(1))
        assertEquals(0, activity.supportFragmentManager.backStackEntryCount)
        assertEquals(listOf<CameraFragment>(), activity.supportFragmentManager.fragments.filterIsInstance<CameraFragment>())
        assertTrue(activity.supportFragmentManager.fragments.any { it is MainFragment && it.isVisible })
    }

    @Test
    fun previewRunsOnTheFrontCameraAndTheLoadingAnimationStopsThen() {
        openCameraScreen(display = false)
        // The animation's composition loads with no preview recorded, because the texture has no
        // surface yet.
        waitFor { view<LottieAnimationView>(R.id.loading).composition != null }
        assertEquals(listOf<String>(), RecordingCaptureSession.previews)
        showPreview()
        assertEquals(listOf(front), RecordingCaptureSession.previews)
        assertEquals(View.VISIBLE, view<View>(R.id.autoFit_texture).visibility)
    }

    @Test
    fun captureTakesThePictureAtOnceAndShowsTheSaveBar() {
        openCameraScreen()
        click(R.id.button_capture)
        // With the timer off, the first click takes the picture at once, on the front camera.
        assertEquals(front, RecordingCaptureSession.pictures.single().first)
        assertSaveBar()
        val cat = view<ImageView>(R.id.imageview_cat_ratio34)
        tap(cat)
        // The height stays 240, two thirds of the 360 px width, because the unclickable cat
        // ignores the tap. A clickable cat would go to 190 first, as swipeMovesTheCat... shows.
        assertEquals(240, cat.layoutParams.height)
    }

    @Test
    fun saveBarCoversTheCaptureBarFromAFingerOnTheReverseButton() {
        openCameraScreen()
        click(R.id.button_capture)
        idle(Duration.ofSeconds(1))
        val reverse = view<View>(R.id.btn_reverse)
        // Window coordinates of the reverse button. Tapping its centre through the decor view
        // shows whether the save bar above it takes the touch.
        val at = IntArray(2).also { reverse.getLocationInWindow(it) }
        // The decor view hands a touch to the activity first, as the window does with a finger's.
        tap(activity.window.decorView, at[0] + reverse.width / 2f, at[1] + reverse.height / 2f)
        // No second preview was recorded: the touch never reached the reverse button.
        assertEquals(listOf(front), RecordingCaptureSession.previews)
        assertSaveBar()
    }

    @Test
    fun captureWithTheTimerCountsDownFirst() {
        openCameraScreen()
        click(R.id.btn_timer)
        click(R.id.button_capture)
        val count = view<TextView>(R.id.text_count)
        assertEquals(View.VISIBLE, count.visibility)
        // After 1.1 s the count shows 2 and no picture has been taken; the first timer setting is
        // 3500 ms, as the next test shows.
        idle(Duration.ofMillis(1100))
        assertEquals("2", count.text.toString())
        assertTrue(RecordingCaptureSession.pictures.isEmpty())
        // Three more seconds pass the end of the 3.5 s timer, by which time exactly one picture
        // has been taken.
        idle(Duration.ofSeconds(3))
        assertEquals(View.GONE, count.visibility)
        assertEquals(1, RecordingCaptureSession.pictures.size)
        assertSaveBar()
    }

    @Test
    fun timerButtonCyclesOffThreeFiveAndTenSecondsWithItsIcon() {
        openCameraScreen()
        // Four clicks from the default off state. Each pair is the fragment's timerTime and the
        // icon colour after that click, so the cycle ends back at 0.
        val steps = (1..4).map { click(R.id.btn_timer); fragment.timerTime to iconColour(R.id.btn_timer) }
        assertEquals(listOf(3500 to Color.rgb(0x81, 0xD4, 0xFA), 5500 to Color.rgb(0x21, 0x96, 0xF3),
                10500 to Color.rgb(0x0D, 0x47, 0xA1), 0 to Color.rgb(0x9E, 0x9E, 0x9E)), steps)
    }

    @Test
    fun flashIsUsedWhenItIsOnAndTheCameraHasOne() {
        openCameraScreen()
        click(R.id.btn_flash)
        assertTrue(CameraFragment.isFlash)
        assertEquals(Color.rgb(0xFF, 0xEB, 0x3B), iconColour(R.id.btn_flash))
        click(R.id.button_capture)
        // Back in the save state returns to the capture bar, as backStopsTheCountdown... shows.
        // Reverse then switches to the back camera for the second picture.
        activity.onBackPressed()
        idle(Duration.ofSeconds(1))
        click(R.id.btn_reverse)
        idle(Duration.ofSeconds(1))
        click(R.id.button_capture)

        // Destructuring needs at least two recorded pictures: the front one first, then the back
        // one.
        val (frontPicture, backPicture) = RecordingCaptureSession.pictures
        assertEquals(front, frontPicture.first)
        // The front camera has no flash, so isFlash alone does not set the always-flash mode.
        assertNotEquals(CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH, frontPicture.second.get(CaptureRequest.CONTROL_AE_MODE))
        assertEquals(back, backPicture.first)
        assertEquals(CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH, backPicture.second.get(CaptureRequest.CONTROL_AE_MODE))
        click(R.id.btn_flash)
        assertFalse(CameraFragment.isFlash)
        assertEquals(Color.rgb(0x79, 0x55, 0x48), iconColour(R.id.btn_flash))
    }

    @Test
    fun ratioButtonSwitchesToOneToOneWithItsCoverCatAndGridAndSavesASquare() {
        openCameraScreen()
        click(R.id.btn_grid)
        click(R.id.btn_ratio)
        assertEquals(11, CameraFragment.ratio)
        assertEquals(Color.rgb(0xE9, 0x1E, 0x63), iconColour(R.id.btn_ratio))
        val band = view<View>(R.id.layout_ratio11)
        assertEquals(View.VISIBLE, band.visibility)
        // The band is the 3:4 frame's 480 px height on the 360 px width, minus the 360 px square:
        // 120.
        assertEquals(480 - 360, band.layoutParams.height)
        assertEquals(View.VISIBLE, view<View>(R.id.imageview_cat_ratio11).visibility)
        assertEquals(View.GONE, view<View>(R.id.imageview_cat_ratio34).visibility)
        // The 1:1 cat sits 5 px above the band: 120 - 5 = 115.
        assertEquals(480 - 360 - 5, (view<View>(R.id.imageview_cat_ratio11).layoutParams as FrameLayout.LayoutParams).bottomMargin)
        assertEquals(View.VISIBLE, view<View>(R.id.layout_grid_ratio11).visibility)
        assertEquals(View.GONE, view<View>(R.id.layout_grid_ratio34).visibility)

        click(R.id.button_capture)
        click(R.id.textview_save)
        val jpeg = BitmapFactory.decodeFile(savedJpegs().single().path)
        // In 1:1 mode the saved picture is cropped to the 360x360 square.
        assertEquals(360, jpeg.width)
        assertEquals(360, jpeg.height)

        click(R.id.btn_ratio)
        assertEquals(34, CameraFragment.ratio)
        // Back in 3:4, the band hides and the 3:4 grid returns, because the grid was left on.
        assertEquals(View.GONE, band.visibility)
        assertEquals(View.VISIBLE, view<View>(R.id.layout_grid_ratio34).visibility)
    }

    @Test
    fun gridButtonShowsAndHidesTheGrid() {
        openCameraScreen()
        val grid = view<View>(R.id.layout_grid_ratio34)
        click(R.id.btn_grid)
        assertEquals(View.VISIBLE, grid.visibility)
        assertEquals(Color.rgb(0x8B, 0xC3, 0x4A), iconColour(R.id.btn_grid))
        click(R.id.btn_grid)
        assertEquals(View.GONE, grid.visibility)
        // Each grid click flips the grid's visibility and the icon colour.
        assertEquals(Color.rgb(0x61, 0x61, 0x61), iconColour(R.id.btn_grid))
    }

    @Test
    fun reverseSwitchesCamerasBehindTheLoadingAnimation() {
        openCameraScreen()
        val texture = view<View>(R.id.autoFit_texture)
        click(R.id.btn_reverse)
        // Right after the click the texture is hidden and the back camera has not started yet.
        assertEquals(View.INVISIBLE, texture.visibility)
        assertEquals(listOf(front), RecordingCaptureSession.previews)
        idle(Duration.ofSeconds(1))
        // A second later the back camera's preview has been recorded after the front one's, and
        // the texture is visible again.
        assertEquals(listOf(front, back), RecordingCaptureSession.previews)
        assertEquals(View.VISIBLE, texture.visibility)

        // Back within the 300 ms before the switch leaves the screen all the same.
        click(R.id.btn_reverse)
        // This back press comes inside the 300 ms before the switch runs.
        activity.onBackPressed()
        idle(Duration.ofSeconds(1))
        assertEquals(0, activity.supportFragmentManager.backStackEntryCount)
    }

    @Test
    fun reverseDuringTheCountdownCancelsTheTimerInstead() {
        openCameraScreen()
        click(R.id.btn_timer)
        click(R.id.button_capture)
        // Pressed while the countdown runs, reverse cancels it and the camera is not switched.
        click(R.id.btn_reverse)
        idle(Duration.ofSeconds(5))
        assertFalse(fragment.isTimerWorking)
        assertEquals(View.GONE, view<View>(R.id.text_count).visibility)
        assertTrue(RecordingCaptureSession.pictures.isEmpty())
        // Even after 5 s, longer than the 3.5 s timer, no picture was taken and no back preview
        // was started.
        assertEquals(listOf(front), RecordingCaptureSession.previews)
        assertEquals(View.VISIBLE, view<View>(R.id.autoFit_texture).visibility)
    }

    @Test
    fun swipeMovesTheCatToEitherCornerAndTapCyclesItsSize() {
        openCameraScreen()
        val cat = view<ImageView>(R.id.imageview_cat_ratio34)
        // A swipe from x 200 to 20, right to left, moves the cat to the left corner and sets the
        // flag. Both the 3:4 cat and the 1:1 cat follow.
        swipe(cat, 200f, 20f)
        assertTrue(CameraFragment.isCatPosChange)
        for (id in listOf(R.id.imageview_cat_ratio34, R.id.imageview_cat_ratio11)) {
            assertEquals(Gravity.BOTTOM or Gravity.LEFT, (view<View>(id).layoutParams as FrameLayout.LayoutParams).gravity)
        }
        // The mirrored cat fills its lower right half.
        waitFor { (cat.drawable as? BitmapDrawable)?.bitmap?.let { Color.alpha(it.getPixel(it.width - 1, 0)) > 0 } == true }
        // A pause, as when the screen turns off, leaves the cat where it is.
        controller.pause().resume()
        // A left-to-right swipe brings the cat back to the right corner and clears the flag.
        swipe(cat, 20f, 200f)
        assertFalse(CameraFragment.isCatPosChange)
        assertEquals(Gravity.BOTTOM or Gravity.RIGHT, (cat.layoutParams as FrameLayout.LayoutParams).gravity)

        // Three taps starting from 240 give 190, 140, then 240 again, and the 1:1 cat's width
        // follows the 3:4 cat's height.
        val sizes = (1..3).map { tap(cat); cat.layoutParams.height to view<View>(R.id.imageview_cat_ratio11).layoutParams.width }
        assertEquals(listOf(190 to 190, 140 to 140, 240 to 240), sizes)
    }

    @Test
    fun saveWritesTheFrameWithTheMirroredTappedCatAndRestartsThePreview() {
        openCameraScreen()
        val cat = view<ImageView>(R.id.imageview_cat_ratio34)
        swipe(cat, 200f, 20f)
        // The cat is now on the left, mirrored, and one tap has made it 190 px.
        tap(cat)
        click(R.id.button_capture)
        // Where the folder can't be made, nothing is saved and the frame shows again with the save bar.
        val unblock = blockSaveFolder()
        click(R.id.textview_save)
        idle(Duration.ofSeconds(1))
        assertSaveBar()
        assertEquals(View.VISIBLE, view<View>(R.id.autoFit_texture).visibility)
        // Once the folder can be made, the second save writes exactly one file.
        unblock()
        click(R.id.textview_save)

        val saved = savedJpegs().single()
        val jpeg = BitmapFactory.decodeFile(saved.path)
        assertEquals(360, jpeg.width)
        // 3:4 on the 360 px width gives 480 px of height.
        assertEquals(480, jpeg.height)
        // The 190 px cat, mirrored, spans x -10 to 180 and fills its lower right half.
        assertTrue(near(orange, jpeg.getPixel(170, jpeg.height - 170)))
        // The point (185, 20 px above the bottom) lies right of the cat's 180 px edge, so the
        // frame's black shows there.
        assertTrue(near(Color.BLACK, jpeg.getPixel(185, jpeg.height - 20)))
        // Exactly one media-scan broadcast was sent, and it names the saved file.
        val scan = shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents.single { it.action == Intent.ACTION_MEDIA_SCANNER_SCAN_FILE }
        assertEquals(Uri.fromFile(saved), scan.data)
        idle(Duration.ofSeconds(1))
        // Saving restarts the preview on the same camera, which adds a second front entry.
        assertEquals(listOf(front, front), RecordingCaptureSession.previews)
        assertCaptureBar()
        // Back in the capture state, the cat takes taps again.
        assertTrue(cat.isClickable)
    }

    @Test
    fun backStopsTheCountdownThenDismissesTheSaveBar() {
        openCameraScreen()
        click(R.id.btn_timer)
        click(R.id.button_capture)
        // Back during the countdown only stops the timer; the screen stays.
        activity.onBackPressed()
        assertFalse(fragment.isTimerWorking)
        assertEquals(View.GONE, view<View>(R.id.text_count).visibility)

        click(R.id.btn_timer)
        click(R.id.btn_timer)
        // From the 3500 ms left by the first click, these go 5500, 10500, then 0, so the next
        // capture is immediate.
        click(R.id.btn_timer)
        click(R.id.button_capture)
        assertSaveBar()
        activity.onBackPressed()
        idle(Duration.ofSeconds(1))
        assertCaptureBar()
        assertEquals(listOf(front, front), RecordingCaptureSession.previews)
        // Still one back-stack entry: the camera screen was not left.
        assertEquals(1, activity.supportFragmentManager.backStackEntryCount)
    }
}
