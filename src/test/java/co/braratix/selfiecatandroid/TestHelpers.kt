package co.braratix.selfiecatandroid

import android.graphics.Color
import android.os.Environment
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.file.Files
import java.time.Duration

/** A finger's horizontal swipe on the view, from fromX to toX. */
fun swipe(view: View, fromX: Float, toX: Float) {
    val down = SystemClock.uptimeMillis()
    view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, 50f, 0))
    view.dispatchTouchEvent(MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 50f, 0))
    view.dispatchTouchEvent(MotionEvent.obtain(down, down + 40, MotionEvent.ACTION_UP, toX, 50f, 0))
    idle(Duration.ofSeconds(1))
}

/** A single tap on the view at (x, y), confirmed once the double-tap time has passed. */
fun tap(view: View, x: Float = 50f, y: Float = 50f) {
    val down = SystemClock.uptimeMillis()
    view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0))
    view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0))
    idle(Duration.ofSeconds(1))
}

fun idle(duration: Duration = Duration.ZERO) = shadowOf(Looper.getMainLooper()).idleFor(duration)

/** Idles the main looper until the condition holds, for work that Glide or Lottie does on their own threads. */
fun waitFor(condition: () -> Boolean) {
    repeat(500) {
        idle()
        if (condition()) return
        Thread.sleep(10)
    }
    throw AssertionError("timed out")
}

/** Whether the colour is near the expected one, as JPEG keeps it. */
fun near(expected: Int, actual: Int) =
        Math.abs(Color.red(expected) - Color.red(actual)) < 40 && Math.abs(Color.green(expected) - Color.green(actual)) < 40 &&
                Math.abs(Color.blue(expected) - Color.blue(actual)) < 40

/** Pictures/Selfiecat, where both screens save. */
fun saveFolder() = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Selfiecat")

/** Stands a link where the save folder goes that no folder can be made behind, as where storage can't be written; the returned call takes it away. */
fun blockSaveFolder(): () -> Unit {
    val file = File(RuntimeEnvironment.getApplication().cacheDir, "file").apply { createNewFile() }
    val link = Files.createSymbolicLink(saveFolder().toPath(), file.toPath().resolve("folder"))
    return { Files.delete(link) }
}
