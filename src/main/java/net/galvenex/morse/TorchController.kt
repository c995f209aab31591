/*
 * Drives the camera flash as a torch. openCamera takes the camera once, turnOn lights the flash
 * and can post a timed turn-off on the main looper, and release cancels that post, turns the flash
 * off and frees the camera. If Camera.open throws, camera stays null and every call leaves the
 * flash alone.
 */
package net.galvenex.morse

import android.hardware.Camera
import android.os.Handler
import android.os.Looper

// The camera's flash used as a torch; without a camera every call does nothing
@Suppress("DEPRECATION")
class TorchController {
    private var camera: Camera? = null
    private val handler = Handler(Looper.getMainLooper())
    /**
     * A single shared Runnable, so removeCallbacks can cancel whichever turn-off is pending.
     */
    private val turnOff = Runnable { setTorch(false) }

    fun openCamera() {
        if (camera == null) {
            camera = try {
                Camera.open()
            } catch (e: RuntimeException) {
                null
            }
        }
    }

    fun release() {
        handler.removeCallbacks(turnOff)
        setTorch(false)
        camera?.release()
        camera = null
    }

    /** Lights the torch for timeMs, or until scheduleTurnOff for -1 */
    fun turnOn(timeMs: Long) {
        // Cancels an earlier timed turn-off so that it cannot cut this flash short.
        handler.removeCallbacks(turnOff)
        setTorch(true)
        if (timeMs >= 0) {
            scheduleTurnOff(timeMs)
        }
    }

    fun scheduleTurnOff(delayMs: Long) {
        handler.removeCallbacks(turnOff)
        handler.postDelayed(turnOff, delayMs)
    }

    private fun setTorch(on: Boolean) {
        camera?.let {
            val parameters = it.parameters
            parameters.flashMode = if (on) Camera.Parameters.FLASH_MODE_TORCH else Camera.Parameters.FLASH_MODE_OFF
            it.parameters = parameters
        }
    }
}
