/*
 * Hosts the app's fragments in one container, prepares a scaled cat bitmap and its mirror image
 * for other screens to fetch, asks for camera and storage permissions, and routes the back key.
 * The normal bitmap must be built before the flipped one, because the mirror is copied from it.
 * Back presses depend on state set from outside: a gallery flag that absorbs one press, the
 * registered camera fragment whose timer and save layout decide whether the listener gets the
 * press, and a timestamp that drives the two-press exit.
 */
package co.braratix.selfiecatandroid.activity

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.os.Build
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.widget.Toast

import co.braratix.selfiecatandroid.R
import co.braratix.selfiecatandroid.fragment.CameraFragment
import co.braratix.selfiecatandroid.fragment.MainFragment
import co.braratix.selfiecatandroid.util.DisplayUtil

class MainActivity : AppCompatActivity() {
    private var bitmapCat: Bitmap? = null
    private var bitmapCatFlip: Bitmap? = null
    private var toast: Toast? = null
    /**
     * Counts permission refusals; it is read and incremented only in onRequestPermissionsResult.
     */
    private var count = 0
    /**
     * Time in milliseconds of the back press that opened the current two-second exit window; 0
     * until the first press.
     */
    private var backKeyPressedTime: Long = 0
    private var cameraFragment: CameraFragment? = null
    private var isFromGallery: Boolean = false

    private val REQUEST_PERMISSION = 2

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        supportActionBar!!.hide()

        adjustSizeBitmapCat()
        flipBitmapCat()

        supportFragmentManager.beginTransaction().add(R.id.container, MainFragment()).commit()

        // Because && binds tighter than ||, the request fires when storage is missing on any
        // version, or when camera is missing from Lollipop up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE), REQUEST_PERMISSION)
        }
    }

    private fun flipBitmapCat() {
        val matrix = Matrix()

        // A scale of -1 on x mirrors left to right, and taking the full width and height keeps the
        // copy the same size as the scaled cat.
        matrix.preScale(-1f, 1f)
        bitmapCatFlip = Bitmap.createBitmap(bitmapCat, 0, 0, bitmapCat!!.width, bitmapCat!!.height, matrix, true)
    }

    private fun adjustSizeBitmapCat() {
        bitmapCat = BitmapFactory.decodeResource(resources, R.drawable.cat)

        val catSize = DisplayUtil.getCatSize(this)

        // Both sides use catSize, so the drawable becomes a square whatever its own aspect ratio.
        bitmapCat = Bitmap.createScaledBitmap(bitmapCat, catSize, catSize, true)
    }

    fun getNormalCat(): Bitmap? {
        return bitmapCat
    }

    fun getFlippedCat(): Bitmap? {
        return bitmapCatFlip
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == REQUEST_PERMISSION) {
            // An interrupted request comes back with no results: neither a grant nor a refusal.
            if (grantResults.isEmpty()) return
            // Indexes follow the order of the requested array: 0 is camera and 1 is storage.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {    /* Permission was granted */
                return
            }
            /* Permission was denied: ask again, quit on the second refusal */
            if (count++ == 1) {
                finishAffinity()
                return
            }
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE), REQUEST_PERMISSION)
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    interface OnBackPressedListener {
        fun onBackPressed()
    }

    private var mOnKeyBackPressListener: OnBackPressedListener? = null

    fun setOnKeyBackPressListener(listener: OnBackPressedListener) {
        mOnKeyBackPressListener = listener
    }

    override fun onBackPressed() {
        // A pending gallery return uses up this press and clears the flag without touching any
        // fragment.
        if (isFromGallery) {
            setFromGallery(false)
            return
        }

        if (supportFragmentManager.backStackEntryCount != 0) {
            // A running timer or a visible save layout sends the press to the listener instead of
            // popping the camera screen.
            val isWorking = cameraFragment?.isTimerWorking!! || cameraFragment?.isVisibleBottomSaveLayout()!!

            when {
                isWorking -> mOnKeyBackPressListener?.onBackPressed()
                else -> supportFragmentManager.popBackStack()
            }

        } else {
            // Without a camera fragment the elvis branch already handles the exit check
            when (cameraFragment?.isTimerWorking ?: checkFinish()) {
                true -> mOnKeyBackPressListener?.onBackPressed()
                false -> checkFinish()
            }
        }
    }

    private fun showGuide() {
        toast = Toast.makeText(this, "'뒤로'버튼을 한 번 더 누르시면 앱이 종료됩니다", Toast.LENGTH_SHORT)
        toast?.show()
    }

    private fun checkFinish() {
        // Example: a press at 10000 ms stores 10000 and shows the guide; a press at 11500 falls
        // within 12000 and exits, while one at 12500 starts a new window.
        if (System.currentTimeMillis() > backKeyPressedTime + 2000) {
            backKeyPressedTime = System.currentTimeMillis()
            showGuide()
            return
        }

        if (System.currentTimeMillis() <= backKeyPressedTime + 2000) {
            try {
                finishAffinity()
                // Cancelling removes the guide so it does not stay on screen after the activities
                // close.
                toast?.cancel()
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
    }

    fun setCameraFragment(cameraFragment: CameraFragment) {
        this.cameraFragment = cameraFragment
    }

    fun setFromGallery(isFromGallery: Boolean) {
        this.isFromGallery = isFromGallery
    }
}
