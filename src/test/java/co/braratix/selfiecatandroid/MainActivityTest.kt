/*
 * Checks MainActivity's launch, permission handling, double-back exit and image picking under
 * Robolectric on a 360 px wide screen. Each test builds and resumes a fresh activity through
 * launch, which grants the camera and storage permissions unless told not to. It then answers the
 * activity's for-result intents through its shadow, playing the permission dialog or the image
 * picker, and checks what the activity started, showed or whether it is finishing.
 */
package co.braratix.selfiecatandroid

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.widget.ImageView
import co.braratix.selfiecatandroid.activity.MainActivity
import co.braratix.selfiecatandroid.activity.PictureActivity
import co.braratix.selfiecatandroid.fragment.MainFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp")
class MainActivityTest {
    private fun launch(granted: Boolean = true): MainActivity {
        // Granting before setup() leaves the launch without the pending permission request that
        // the ungranted tests answer.
        if (granted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle(Duration.ofSeconds(3))
        return activity
    }

    @Test
    fun launchHidesTheBarMakesTheCatAndItsMirrorAndAsksForPermissions() {
        val activity = launch(granted = false)
        assertFalse(activity.supportActionBar!!.isShowing)
        val cat = activity.getNormalCat()!!
        val flipped = activity.getFlippedCat()!!
        // The cat bitmap is two thirds of the 360 px width, 240 px, and square.
        assertEquals(360 * 2 / 3, cat.width)
        assertEquals(cat.width, cat.height)
        assertEquals(cat.width, flipped.width)
        assertEquals(cat.height, flipped.height)
        // The cat is a triangle filling its lower left half: the mirror fills the lower right.
        assertEquals(Color.TRANSPARENT, cat.getPixel(cat.width - 1, 0))
        // Mirroring moves the transparent corner: the flipped cat is clear at the top left and
        // filled at the top right.
        assertEquals(Color.TRANSPARENT, flipped.getPixel(0, 0))
        assertTrue(Color.alpha(flipped.getPixel(cat.width - 1, 0)) > 0)
        assertTrue(activity.supportFragmentManager.fragments.single() is MainFragment)
        val request = shadowOf(activity).lastRequestedPermission
        // Both permissions are asked for in one request, camera first.
        assertEquals(listOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE), request.requestedPermissions.toList())
    }

    @Test
    fun aRefusedPermissionIsAskedAgainAndASecondRefusalClosesTheApp() {
        val activity = launch(granted = false)
        // An interrupted request comes back with no results: neither a grant nor a refusal.
        shadowOf(activity).receiveResult(shadowOf(activity).peekNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null)
        // The cancelled result neither closes the app nor counts as a refusal.
        assertFalse(activity.isFinishing)
        refuse(activity)
        assertFalse(activity.isFinishing)
        // The first refusal keeps the app open and asks again; only the second one finishes it.
        refuse(activity)
        assertTrue(activity.isFinishing)
    }

    /** Answers the pending permission request, which must be there, with two refusals. */
    private fun refuse(activity: MainActivity) {
        // Reading nextStartedActivityForResult takes the pending intent off the queue, so each
        // call answers one request and fails if none is pending.
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        // Answers under the platform's permission-result extras, both denied, in the same order as
        // the request.
        val answer = Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED))
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, answer)
    }

    @Test
    fun mainScreenShowsAMainPictureAndTheCatAtTwoThirdsOfTheWidth() {
        val activity = launch()
        val picture = activity.findViewById<ImageView>(R.id.img_main).drawable as BitmapDrawable
        val colour = picture.bitmap.getPixel(1, 1)
        // img_1, img_2 and img_5 are blue, green and purple placeholders.
        assertTrue(colour in listOf(Color.rgb(0x3F, 0x51, 0xB5), Color.rgb(0x4C, 0xAF, 0x50), Color.rgb(0x9C, 0x27, 0xB0)))
        // The main-screen cat view is 240 px wide, two thirds of the width, like the cat bitmap.
        assertEquals(360 * 2 / 3, activity.findViewById<ImageView>(R.id.img_cat_main).layoutParams.width)
    }

    @Test
    fun backShowsTheGuideAndASecondPressWithinTwoSecondsClosesTheApp() {
        val activity = launch()
        activity.onBackPressed()
        // The first press shows this guide toast and keeps the app open.
        assertEquals("'뒤로'버튼을 한 번 더 누르시면 앱이 종료됩니다", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        // The window is measured on the wall clock.
        Thread.sleep(2100)
        activity.onBackPressed()
        // Once the two-second window has passed, the next press only starts a new window; the
        // press right after it, inside that window, finishes the app.
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun pictureButtonOpensThePickerAndThePickedImageOpensThePictureScreen() {
        val activity = launch()
        activity.findViewById<android.view.View>(R.id.btn_picture).performClick()
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, picker.intent.action)
        // The picker asks for any image type.
        assertEquals("image/*", picker.intent.type)

        val picked = Uri.parse("content://media/external/images/media/7")
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(picked))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(ComponentName(activity, PictureActivity::class.java), started.component)
        // The picture screen gets the picked uri as a string extra named imgUri.
        assertEquals(picked.toString(), started.getStringExtra("imgUri"))
    }

    @Test
    fun aCancelledPickStaysOnTheMainScreen() {
        val activity = launch()
        activity.findViewById<android.view.View>(R.id.btn_picture).performClick()
        val picker = shadowOf(activity).nextStartedActivityForResult
        // Cleared so that the check below sees only what the cancelled result starts.
        shadowOf(activity).clearNextStartedActivities()
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null)
        assertFalse(activity.isFinishing)
        assertEquals(null, shadowOf(activity).nextStartedActivity)
        assertEquals(0, ShadowToast.shownToastCount())
        assertTrue(activity.supportFragmentManager.fragments.single() is MainFragment)
    }
}
