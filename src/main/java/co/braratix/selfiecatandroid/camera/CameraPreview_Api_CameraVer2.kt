/*
 * Runs a Camera2 preview into the texture view and freezes it on a still capture. onResume opens
 * the camera at once if the texture already has a surface, or else waits for the texture listener.
 * openCamera picks the first camera whose lens faces the requested way, sizes the view and buffer,
 * and opens the device. Its onOpened callback then starts a preview session. takePicture stops the
 * repeating preview and sends one still request to the same surface, so the texture keeps showing
 * the last frame. The resumed flag, cameraDevice, session and surface are shared by these
 * callbacks and by onPause, which closes and clears the last three. Every camera callback runs on
 * the main-looper handler.
 */
package co.braratix.selfiecatandroid.camera

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.support.annotation.RequiresApi
import android.util.Size
import android.view.Surface
import android.view.TextureView

import co.braratix.selfiecatandroid.customview.AutoFitTextureView
import co.braratix.selfiecatandroid.fragment.CameraFragment
import co.braratix.selfiecatandroid.util.ListenerUtil
import co.braratix.selfiecatandroid.util.LogUtil

/**
 * Camera2 preview on an AutoFitTextureView. cameraId follows Camera.CameraInfo: 1 opens the front
 * camera, 0 the back one. Callbacks arrive on the main thread.
 */
@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
class CameraPreview_Api_CameraVer2(private val activity: Activity,
                                   private val textureView: AutoFitTextureView,
                                   private val cameraId: Int) {
    /**
     * Main-looper handler passed to every camera call, so device, session and capture callbacks
     * run on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Told right after a still request is queued, not when the capture completes; see takePicture.
     */
    private var captureListener: ListenerUtil.OnCaptureSuccessListener? = null
    /**
     * Told once the preview session is configured and its repeating request is running.
     */
    private var loadingCompleteListener: ListenerUtil.OnCameraLoadingCompleteListener? = null
    /**
     * Set only in onOpened while resumed, and cleared by onPause and on disconnect or error.
     * startPreview's session callback compares against it to notice a camera that was closed
     * meanwhile.
     */
    private var cameraDevice: CameraDevice? = null
    /**
     * Set in onConfigured; while it is null, takePicture does nothing.
     */
    private var session: CameraCaptureSession? = null
    /**
     * Wraps the texture's SurfaceTexture; made in startPreview, reused as the still request's
     * target and released in onPause.
     */
    private var surface: Surface? = null
    /**
     * Read from the chosen camera in openCamera; stays false when the camera reports no flash or
     * no value at all.
     */
    private var hasFlash = false
    /**
     * Lets onOpened tell whether a camera finished opening after onPause, in which case it closes
     * the camera at once.
     */
    private var resumed = false

    fun setCaptureListener(listener: ListenerUtil.OnCaptureSuccessListener) {
        captureListener = listener
    }

    fun setLoadingCompleteListener(listener: ListenerUtil.OnCameraLoadingCompleteListener) {
        loadingCompleteListener = listener
    }

    /**
     * With no surface yet, this installs a listener that opens the camera when one appears; each
     * such call replaces the earlier listener.
     */
    fun onResume() {
        resumed = true
        if (textureView.isAvailable) {
            openCamera()
        } else {
            textureView.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
                override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) = openCamera()
                override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) {}
                // Returning true lets the texture view release its SurfaceTexture itself when the
                // texture is destroyed.
                override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean = true
                override fun onSurfaceTextureUpdated(texture: SurfaceTexture) {}
            }
        }
    }

    /**
     * Closes the session before its device and releases the surface last. Nulling each field makes
     * takePicture return early and lets a later onResume start from nothing. With nothing open,
     * the ?. calls skip each step.
     */
    fun onPause() {
        resumed = false
        session?.close()
        session = null
        cameraDevice?.close()
        cameraDevice = null
        surface?.release()
        surface = null
    }

    /**
     * Stops the preview so the texture holds the current frame, with the flash when
     * CameraFragment.isFlash is set and this camera has one.
     */
    fun takePicture() {
        // With no opened device or no configured session, it returns without capturing and without
        // telling the capture listener.
        val device = cameraDevice ?: return
        val currentSession = session ?: return
        try {
            val request = device.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE)
            // surface is assigned in startPreview before the session is created, so it is set
            // whenever session is.
            request.addTarget(surface!!)
            // Both switches must hold. For example, the front camera with no flash ignores
            // isFlash, and the request keeps its template's exposure mode.
            if (CameraFragment.isFlash && hasFlash) {
                request.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH)
            }
            // With the repeating preview stopped first, no later frame reaches the surface, so the
            // texture keeps the captured one.
            currentSession.stopRepeating()
            // No capture callback is given, so completion goes unobserved and the listener below
            // is told as soon as the request is queued.
            currentSession.capture(request.build(), null, handler)
            captureListener?.onCaptureSuccess()
        } catch (e: CameraAccessException) {
            LogUtil.e("takePicture : ${e.message}")
        }
    }

    @SuppressLint("MissingPermission")
    private fun openCamera() {
        val manager = activity.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        // Maps the Camera.CameraInfo id to a Camera2 lens direction: 1 becomes LENS_FACING_FRONT,
        // and any other value becomes LENS_FACING_BACK.
        val facing = if (cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT) CameraCharacteristics.LENS_FACING_FRONT else CameraCharacteristics.LENS_FACING_BACK
        try {
            // Skips cameras with the wrong facing or with no stream configuration map; the first
            // one that passes both checks is used.
            for (id in manager.cameraIdList) {
                val characteristics = manager.getCameraCharacteristics(id)
                if (characteristics.get(CameraCharacteristics.LENS_FACING) != facing) continue
                val map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP) ?: continue
                // The candidates are the sizes this camera can output to a SurfaceTexture.
                val previewSize = choosePreviewSize(map.getOutputSizes(SurfaceTexture::class.java))
                hasFlash = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true
                // Sensor sizes are landscape; the screen is portrait.
                textureView.setAspectRatio(previewSize.height, previewSize.width)
                // The buffer keeps the landscape sensor size while the view ratio is swapped. For
                // example, 1440x1080 gives the view a 1080:1440 ratio and a 1440x1080 buffer. The
                // !! relies on openCamera running only once the texture is available.
                textureView.surfaceTexture!!.setDefaultBufferSize(previewSize.width, previewSize.height)
                manager.openCamera(id, object : CameraDevice.StateCallback() {
                    override fun onOpened(camera: CameraDevice) {
                        // Paused while the camera was opening.
                        if (!resumed) return camera.close()
                        cameraDevice = camera
                        startPreview(camera)
                    }

                    // Dropping the device makes takePicture return early until the camera is
                    // opened again.
                    override fun onDisconnected(camera: CameraDevice) {
                        camera.close()
                        cameraDevice = null
                    }

                    override fun onError(camera: CameraDevice, error: Int) {
                        LogUtil.e("camera $id error : $error")
                        // After logging, an error is handled the same way as a disconnect.
                        onDisconnected(camera)
                    }
                }, handler)
                // Only the first matching camera is opened; the rest of the list is not looked at.
                return
            }
            // Reached when no camera has the wanted facing together with a configuration map.
            // Nothing is opened and neither listener is told.
            LogUtil.e("no camera facing $facing")
        } catch (e: CameraAccessException) {
            LogUtil.e("openCamera : ${e.message}")
        }
    }

    /**
     * Creates the preview surface and a session whose only output is that surface. The request is
     * finished inside onConfigured, so autofocus and repeating begin only once the session exists.
     */
    private fun startPreview(camera: CameraDevice) {
        val previewSurface = Surface(textureView.surfaceTexture)
        surface = previewSurface
        val request = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)
        request.addTarget(previewSurface)
        camera.createCaptureSession(listOf(previewSurface), object : CameraCaptureSession.StateCallback() {
            override fun onConfigured(configured: CameraCaptureSession) {
                // The camera may have been closed while the session was being set up.
                if (cameraDevice != camera) return
                session = configured
                // Continuous-picture autofocus is set on the preview request only; the still
                // request keeps its template default.
                request.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
                configured.setRepeatingRequest(request.build(), null, handler)
                loadingCompleteListener?.onLoadingComplete()
            }

            // On failure the error is only logged: session stays null, so takePicture does nothing
            // and the loading listener is not told.
            override fun onConfigureFailed(failed: CameraCaptureSession) {
                LogUtil.e("preview session configuration failed")
            }
        }, handler)
    }

    /** The largest 4:3 size (3:4 upright) no wider than 1920, else the first size the camera offers. */
    private fun choosePreviewSize(sizes: Array<Size>): Size =
            sizes.filter { it.width * 3 == it.height * 4 && it.width <= 1920 }.maxByOrNull { it.width } ?: sizes[0]
}
