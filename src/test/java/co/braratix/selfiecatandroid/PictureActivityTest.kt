/*
 * Tests PictureActivity, which shows a picked image, lets the cat be moved and resized over it,
 * and saves the result. PickedImages answers media-store queries with a one-row cursor whose DATA
 * column is the uri's path parameter. A JPEG written to the cache folder can therefore be picked
 * through a content uri under the picked authority, which is registered before each test. picked
 * writes a two-colour JPEG with a chosen EXIF orientation and returns such a uri. open starts the
 * activity with that uri and waits until a picture is shown.
 */
package co.braratix.selfiecatandroid

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.media.ExifInterface
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView
import co.braratix.selfiecatandroid.activity.PictureActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import java.io.File
import java.io.FileOutputStream

/** The device's media store: serves the file path that a picked image's uri names. */
class PickedImages : ContentProvider() {
    override fun onCreate() = true
    /**
     * Ignores projection, selection and order. Every query gets one row holding the uri's path
     * parameter, or null when the uri has none.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor =
            MatrixCursor(arrayOf(MediaStore.Images.Media.DATA)).apply { addRow(arrayOf(uri.getQueryParameter("path"))) }
    override fun getType(uri: Uri): String? = null
    /**
     * Writes change nothing: they return no uri and report zero rows.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp")
class PictureActivityTest {
    private val red = Color.RED
    private val blue = Color.BLUE

    @Before
    fun registerMediaStore() {
        // Registers the provider under the authority picked, which matches the uris that picked()
        // builds.
        Robolectric.setupContentProvider(PickedImages::class.java, "picked")
    }

    /** A JPEG whose top half is [top] and bottom half [bottom], with the given EXIF orientation. */
    private fun picked(name: String, width: Int, height: Int, top: Int, bottom: Int, orientation: Int): Uri {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        Canvas(bitmap).apply {
            drawColor(top)
            // The whole bitmap is filled with top, then the lower half from height/2 is painted
            // bottom. For example, 80x60 gives rows 0 to 29 in top and rows 30 to 59 in bottom.
            drawRect(0f, height / 2f, width.toFloat(), height.toFloat(), Paint().apply { color = bottom })
        }
        val file = File(RuntimeEnvironment.getApplication().cacheDir, "$name.jpg")
        // Quality 100 keeps the two halves' colours close to the ones drawn.
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it) }
        // Adds the orientation tag to the written JPEG's EXIF data.
        ExifInterface(file.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, orientation.toString()); saveAttributes() }
        // The file path travels as a query parameter, which PickedImages reads back.
        return Uri.parse("content://picked/images").buildUpon().appendQueryParameter("path", file.path).build()
    }

    private fun open(uri: Uri): PictureActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), PictureActivity::class.java).putExtra("imgUri", uri.toString())
        val activity = Robolectric.buildActivity(PictureActivity::class.java, intent).setup().get()
        // Waits for the image view to get a drawable before any test reads it.
        waitFor { activity.findViewById<ImageView>(R.id.imageview_picture).drawable != null }
        return activity
    }

    /**
     * Null when the view shows nothing, or shows something other than a bitmap.
     */
    private fun shownPicture(activity: Activity) = (activity.findViewById<ImageView>(R.id.imageview_picture).drawable as? BitmapDrawable)?.bitmap

    /** Whether the colour is near the expected one, as JPEG keeps it. */

    @Test
    fun showsThePickedPictureTurnedByItsExifOrientationAndLaidOutByItsShape() {
        // Stored landscape with red on top; EXIF says to turn it 90 degrees clockwise.
        val activity = open(picked("turned", 80, 60, red, blue, ExifInterface.ORIENTATION_ROTATE_90))
        val picture = shownPicture(activity)!!
        assertTrue(near(blue, picture.getPixel(2, picture.height / 4)))
        // Turned clockwise, the lower blue half ends up on the left and the upper red half on the
        // right; both samples are taken in the top quarter.
        assertTrue(near(red, picture.getPixel(picture.width - 3, picture.height / 4)))
        // Turned upright, it is a portrait picture and gets the portrait frame.
        assertEquals(360 * 4 / 3, activity.findViewById<ImageView>(R.id.imageview_picture).layoutParams.height)
        val right = activity.findViewById<ImageView>(R.id.imageview_cat_right)
        assertEquals(View.VISIBLE, right.visibility)
        // The visible right cat is two thirds of the 360 px width: 240.
        assertEquals(360 * 2 / 3, right.layoutParams.width)
    }

    @Test
    fun swipingMovesTheCatAndTappingCyclesItsSize() {
        val activity = open(picked("cat", 60, 80, red, red, ExifInterface.ORIENTATION_NORMAL))
        val right = activity.findViewById<ImageView>(R.id.imageview_cat_right)
        val left = activity.findViewById<ImageView>(R.id.imageview_cat_left)
        swipe(right, 200f, 20f)
        // A right-to-left swipe hides the right cat and shows the left one; the reverse swipe
        // undoes it.
        assertEquals(View.GONE, right.visibility)
        assertEquals(View.VISIBLE, left.visibility)
        swipe(left, 20f, 200f)
        assertEquals(View.VISIBLE, right.visibility)
        assertEquals(View.GONE, left.visibility)

        // The size cycles from 240 to 190, then 140, then 240 again, and the hidden left cat
        // follows.
        val sizes = (1..3).map { tap(right); right.layoutParams.height to left.layoutParams.width }
        assertEquals(listOf(190 to 190, 140 to 140, 240 to 240), sizes)
    }

    @Test
    fun saveWritesThePictureWithTheCatAsAJpegAndCloses() {
        val activity = open(picked("save", 60, 80, red, red, ExifInterface.ORIENTATION_NORMAL))
        val view = activity.findViewById<ImageView>(R.id.imageview_picture)
        // Where the folder can't be made, nothing is saved and the screen stays for another try.
        val unblock = blockSaveFolder()
        activity.findViewById<View>(R.id.textview_save).performClick()
        // The failed save keeps the screen open.
        assertFalse(activity.isFinishing)
        unblock()
        activity.findViewById<View>(R.id.textview_save).performClick()

        // The failed attempt wrote nothing, so the folder holds exactly the one file from the
        // second save.
        val saved = saveFolder().listFiles()!!.single()
        val jpeg = BitmapFactory.decodeFile(saved.path)
        // The saved picture has the image view's size, not the 60x80 source size.
        assertEquals(view.width, jpeg.width)
        assertEquals(view.height, jpeg.height)
        assertTrue(near(red, jpeg.getPixel(5, 5)))
        // The cat, a triangle filling its lower left half, sits in the bottom right corner.
        assertTrue(near(Color.rgb(0xFF, 0x98, 0x00), jpeg.getPixel(jpeg.width - 200, jpeg.height - 20)))
        val scan = shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents.single { it.action == Intent.ACTION_MEDIA_SCANNER_SCAN_FILE }
        assertEquals(Uri.fromFile(saved), scan.data)
        // A successful save closes the screen.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun backOpensThePickerAgainWhoseNewPickReplacesThePictureAndWhoseCancelCloses() {
        val activity = open(picked("first", 80, 60, red, red, ExifInterface.ORIENTATION_NORMAL))
        // Back opens the picker again instead of closing the screen.
        activity.onBackPressed()
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, picker.intent.action)
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(picked("second", 60, 80, blue, blue, ExifInterface.ORIENTATION_NORMAL)))
        // Waits until the blue second pick has replaced the red first one.
        waitFor { shownPicture(activity)?.let { near(blue, it.getPixel(5, 5)) } == true }
        // The 60x80 second pick is portrait, so it gets the 480 px portrait frame.
        assertEquals(360 * 4 / 3, activity.findViewById<ImageView>(R.id.imageview_picture).layoutParams.height)
        assertFalse(activity.isFinishing)

        activity.onBackPressed()
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        // Cancelling the reopened picker closes the screen.
        assertTrue(activity.isFinishing)
    }
}
