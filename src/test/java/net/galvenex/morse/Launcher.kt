/*
 * Runs MainActivity under Robolectric as a small host. main puts the command-line words into the
 * morse.text property, runs the start test through JUnit and exits with its result. start uses the
 * app's launch intent, or an ACTION_SEND text intent when the property is set, then prints the
 * four text views and draws the window into target/screen.png.
 */
package net.galvenex.morse

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.widget.TextView
import java.io.FileOutputStream
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start: Robolectric is the app's host here. Opens MainActivity through its launch intent (with
 * the command line's text as shared text), prints what the screen shows and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class Launcher {
    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        // Taking the launch intent's component makes the share intent explicit, so it reaches the
        // same activity.
        val intent = System.getProperty("morse.text")?.let {
            Intent(Intent.ACTION_SEND).setComponent(launch.component).setType("text/plain").putExtra(Intent.EXTRA_TEXT, it)
        } ?: launch
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // Runs the queued main-looper work before the views are read.
        shadowOf(Looper.getMainLooper()).idle()
        for ((name, id) in listOf("From" to R.id.convert_from, "To" to R.id.convert_to, "Input" to R.id.input, "Output" to R.id.output)) {
            println("$name: ${activity.findViewById<TextView>(id).text}")
        }
        val screen = activity.window.decorView
        // The bitmap takes the decor view's laid-out size, which follows the w360dp-h640dp-xhdpi
        // qualifiers set on the class.
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        FileOutputStream("target/screen.png").use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen: target/screen.png")
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            if (args.isNotEmpty()) {
                System.setProperty("morse.text", args.joinToString(" "))
            }
            // Turns off Robolectric's preinstrumented Android jars for this run.
            System.setProperty("robolectric.usePreinstrumentedJars", "false")
            val result = JUnitCore.runClasses(Launcher::class.java)
            // runClasses collects failures instead of throwing them, so each stack trace is
            // printed here.
            result.failures.forEach { println(it.trace) }
            // Robolectric's threads would keep Maven waiting
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
