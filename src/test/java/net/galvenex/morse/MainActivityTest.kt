/*
 * Drives MainActivity under Robolectric and checks it through views and shadows: encoding as you
 * type, the Morse key, swapping modes, the output toggles, the torch permission flow, the drawer,
 * the clipboard and shared text. Each test begins from a fresh activity built by start. click and
 * touchKey idle the paused main looper for one second after acting, so posted and delayed work
 * runs. Sound is watched through a ShadowAudioTrack listener and polled with waitFor instead of
 * being idled to.
 */
package net.galvenex.morse

import android.Manifest
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Camera
import android.os.Looper
import android.os.SystemClock
import android.os.Vibrator
import android.provider.Settings
import android.support.design.widget.NavigationView
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.AlertDialog
import android.support.v7.widget.Toolbar
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.RotateAnimation
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import java.time.Duration
import java.util.Collections
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var activity: MainActivity

    @Before
    fun start() {
        // The default start uses an empty Intent, so no shared text; sharedTextLandsInTheInput
        // calls start again with its own intent, which replaces controller and activity.
        start(Intent())
    }

    private fun start(intent: Intent) {
        // setup() drives the activity through create, start, post-create, resume and visible, in
        // that order.
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        activity = controller.get()
        idle()
    }

    /**
     * Moves the main looper's clock on by one second and runs every task that falls due, such as a
     * torch turn-off that TorchController posted.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    private fun <T : View> view(id: Int): T = activity.findViewById(id)

    private fun text(id: Int) = view<TextView>(id).text.toString()

    private fun click(id: Int) {
        view<View>(id).performClick()
        idle()
    }

    /**
     * Does not idle: the tests read the output right after typing, so they expect it to follow the
     * input with no looper work.
     */
    private fun type(text: String) = view<EditText>(R.id.input).setText(text)

    private fun swap() = click(R.id.btn_swap)

    /**
     * The event's downTime is now and its eventTime is timeMs later, so the up event's own two
     * times differ by exactly timeMs, even though idle moved the clock one second between the down
     * call and the up call.
     */
    private fun touchKey(action: Int, timeMs: Long = 0) {
        val down = SystemClock.uptimeMillis()
        view<View>(R.id.btn_morse).dispatchTouchEvent(MotionEvent.obtain(down, down + timeMs, action, 0f, 0f, 0))
        idle()
    }

    private fun pressKey(timeMs: Long) {
        touchKey(MotionEvent.ACTION_DOWN)
        touchKey(MotionEvent.ACTION_UP, timeMs)
    }

    /**
     * distinct().single() fails the test unless all three key buttons share one visibility, and
     * then returns whether that visibility is VISIBLE.
     */
    private fun keyButtonsShown() = listOf(R.id.btn_morse, R.id.btn_space, R.id.btn_back).map { view<View>(it).visibility == View.VISIBLE }.distinct().single()

    /**
     * Icons are compared by the R.drawable id that the shadow recorded for the button's image.
     */
    private fun icon(id: Int) = shadowOf(view<ImageButton>(id).drawable).createdFromResId

    /**
     * Reads the flash mode from a camera opened through Robolectric's camera shadow; the
     * assertions rely on it showing the mode the app last set.
     */
    private fun flashMode(): String? = Camera.open().parameters.flashMode

    private fun enableTorch() {
        // Grants the flash feature and the CAMERA permission before the click;
        // torchNeedsAFlashUnitAndTheCameraPermission shows that without them the click only brings
        // up dialogs or does nothing.
        shadowOf(activity.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true)
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        click(R.id.flash)
    }

    private fun keyboard() = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

    /**
     * Polls every 10 ms against wall time for at most 5 s and fails with "timed out" after that;
     * it is used for the audio and vibration checks, which do not finish on a looper idle.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(10)
        }
    }

    /**
     * Counts tones as distinct AudioTracks that receive data, because SignalPlayer.play builds a
     * new track for each tone.
     */
    private fun recordTones(): MutableList<Any> {
        val tracks = Collections.synchronizedList(mutableListOf<Any>())
        // The listener can fire from playback threads, hence the synchronized list; the membership
        // check keeps repeated writes to one track from being counted twice.
        ShadowAudioTrack.addAudioDataListener { track, _, _ -> if (track !in tracks) tracks.add(track) }
        return tracks
    }

    @Test
    fun startsInTextToMorseModeWithBanner() {
        assertEquals("Text", text(R.id.convert_from))
        assertEquals("Morse", text(R.id.convert_to))
        assertFalse(keyButtonsShown())
        assertEquals(View.GONE, view<View>(R.id.output_parent).visibility)
        // The play button, id button, starts inside output_parent;
        // swapSwitchesModesAndMovesThePanel expects it to move to top in Morse mode.
        assertTrue(view<ViewGroup>(R.id.output_parent).findViewById<View>(R.id.button) != null)
        assertEquals("Ad", (view<ViewGroup>(R.id.ad_view).getChildAt(0) as TextView).text)
    }

    @Test
    fun textIsEncodedAsTyped() {
        type("SOS")
        // Each code is followed by one space, so SOS gives three codes, each ending in a space.
        assertEquals("... --- ... ", text(R.id.output))
        assertEquals(View.VISIBLE, view<View>(R.id.output_parent).visibility)
        type("Hi 5?")
        // Lower case is expected to encode like upper case, and the space becomes the word gap: H,
        // I, /, 5 and ? give five space-terminated codes.
        assertEquals(".... .. / ..... ..--.. ", text(R.id.output))
        type("a#\nb")
        // '#' has no code and is dropped, and the newline is written with no space after it,
        // giving ".- ", then the newline, then "-... ".
        assertEquals(".- \n-... ", text(R.id.output))
        type("")
        // Emptying the input hides the output panel again.
        assertEquals(View.GONE, view<View>(R.id.output_parent).visibility)
    }

    @Test
    fun everyCodeDecodesBackAndOthersAreRefused() {
        // ' '..'Z' covers codes 32 to 90: digits, upper case and most punctuation; characters with
        // no code are skipped by the safe call, and '\n' is added by hand.
        for (c in (' '..'Z') + '\n') {
            MorseCode.encodeChar(c)?.let {
                assertTrue(MorseCode.isValidCode(it))
                assertEquals(c, MorseCode.decodeCode(it))
            }
        }
        assertNull(MorseCode.encodeChar('#'))
        assertFalse(MorseCode.isValidCode(""))
        // Seven dots is not in the table, even though a single dot is.
        assertFalse(MorseCode.isValidCode("......."))
    }

    @Test
    fun swapSwitchesModesAndMovesThePanel() {
        type("SOS")
        // Clicks without idling so the RotateAnimation can be seen on the swap button before the
        // looper runs it.
        view<View>(R.id.btn_swap).performClick()
        assertTrue(view<View>(R.id.btn_swap).animation is RotateAnimation)
        idle()
        assertEquals("Morse", text(R.id.convert_from))
        assertEquals("Text", text(R.id.convert_to))
        assertEquals("", text(R.id.input))
        assertEquals("", text(R.id.output))
        assertTrue(keyButtonsShown())
        assertTrue(view<ViewGroup>(R.id.top).findViewById<View>(R.id.button) != null)
        assertTrue(view<ViewGroup>(R.id.output_parent).findViewById<View>(R.id.button) == null)
        swap()
        assertEquals("Text", text(R.id.convert_from))
        assertFalse(keyButtonsShown())
        assertTrue(view<ViewGroup>(R.id.top).findViewById<View>(R.id.button) == null)
    }

    @Test
    fun morseKeyTypesDotsDashesAndSpaces() {
        enableTorch()
        swap()
        // A 50 ms press is expected to read as a dot and a 300 ms press as a dash, which gives .-
        // and so A.
        pressKey(50)
        pressKey(300)
        assertEquals(".-", text(R.id.input))
        assertEquals("A ", text(R.id.output))
        // This pause is real time; afterwards the next press starts a new letter, as ".- ." shows,
        // whereas the idle seconds between the first two presses did not.
        Thread.sleep(600)
        touchKey(MotionEvent.ACTION_DOWN)
        // The torch is expected on only while the key is held and off once the key is released.
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, flashMode())
        touchKey(MotionEvent.ACTION_UP, 50)
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, flashMode())
        assertEquals(".- .", text(R.id.input))
        assertEquals("AE ", text(R.id.output))
    }

    @Test
    fun spaceAndBackspaceEditAtTheCursor() {
        swap()
        type("....... .-.")
        // Cursor 10 sits between the dash and the last dot of .-., so the space splits that code
        // into .- and ., giving AE; the seven leading dots have no code and yield nothing.
        view<EditText>(R.id.input).setSelection(10)
        click(R.id.btn_space)
        assertEquals("....... .- .", text(R.id.input))
        assertEquals("AE ", text(R.id.output))
        // From cursor 11, the first backspace removes the inserted space and the second removes
        // the dash at index 9, leaving "....... .." with the cursor at 9, which decodes to I.
        click(R.id.btn_back)
        click(R.id.btn_back)
        assertEquals("....... ..", text(R.id.input))
        assertEquals(9, view<EditText>(R.id.input).selectionStart)
        assertEquals("I ", text(R.id.output))
    }

    @Test
    fun morseInputHasNoCopyPasteAndShowsTheKeys() {
        swap()
        val input = view<EditText>(R.id.input)
        // Morse mode is expected to turn off long click and use ActionModeCallback, whose
        // onCreateActionMode returns false, so startActionMode gives null.
        assertFalse(input.isLongClickable)
        assertNull(input.startActionMode(input.customSelectionActionModeCallback))
        // Clicking play hides the key row, and clicking the input brings it back while the soft
        // keyboard stays hidden.
        click(R.id.button)
        assertFalse(keyButtonsShown())
        keyboard().showSoftInput(input, 0)
        click(R.id.input)
        assertTrue(keyButtonsShown())
        assertFalse(shadowOf(keyboard()).isSoftInputVisible)
        swap()
        // Back in text mode, long click and the default selection menu are expected to return.
        assertTrue(input.isLongClickable)
        assertNull(input.customSelectionActionModeCallback)
    }

    @Test
    fun playSignalsOnEveryOutputThatIsOn() {
        val vibrator = shadowOf(activity.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator)
        val tones = recordTones()
        // Vibration starts off and sound starts on, matching SettingsStore's defaults, so this
        // click turns vibration on.
        click(R.id.vib)
        enableTorch()
        type("ET")
        click(R.id.button)
        // E is a dot and T a dash: the last vibration is expected to be 150 ms for the dot, then
        // 450 ms for the dash, three times as long, with one new AudioTrack per letter.
        waitFor { vibrator.milliseconds == 150L && tones.size == 1 && flashMode() == Camera.Parameters.FLASH_MODE_TORCH }
        // The torch's turn-off is posted on the main looper, so the flash goes off only once idle
        // moves the clock on.
        idle()
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, flashMode())
        waitFor { vibrator.milliseconds == 450L && tones.size == 2 }
        // Each further click is waited on until the track count reaches the next value: 3, then 4,
        // and so on.
        repeat(20) {
            click(R.id.button)
            waitFor { tones.size == 3 + it }
        }
        // Pauses at the end; pauseStopsPlaybackAndReleasesTheCamera shows that a pause is expected
        // to stop playback.
        controller.pause()
    }

    @Test
    fun playDoesNothingWithEveryOutputOff() {
        val tones = recordTones()
        // Sound is the only output that starts on, so one click on it leaves every output off.
        click(R.id.sound)
        type("E")
        click(R.id.button)
        // A fixed real-time wait, since nothing can be polled for when nothing should play.
        Thread.sleep(300)
        assertTrue(tones.isEmpty())
        assertFalse(shadowOf(activity.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).isVibrating)
    }

    @Test
    fun outputTogglesSwitchTheirIconAndAreKept() {
        // The starting icons match SettingsStore's defaults: vibration off and sound on.
        assertEquals(R.drawable.ic_action_vibration_off, icon(R.id.vib))
        assertEquals(R.drawable.ic_action_sound_on, icon(R.id.sound))
        click(R.id.vib)
        click(R.id.sound)
        assertEquals(R.drawable.ic_action_vibration_on, icon(R.id.vib))
        assertEquals(R.drawable.ic_action_sound_off, icon(R.id.sound))
        // Destroying and rebuilding the activity shows that the toggles come back from shared
        // preferences rather than from memory.
        controller.pause().stop().destroy()
        start()
        assertEquals(R.drawable.ic_action_vibration_on, icon(R.id.vib))
        assertEquals(R.drawable.ic_action_sound_off, icon(R.id.sound))
        click(R.id.vib)
        assertEquals(R.drawable.ic_action_vibration_off, icon(R.id.vib))
    }

    @Test
    fun torchNeedsAFlashUnitAndTheCameraPermission() {
        // Without the flash feature, the click shows no dialog at all.
        click(R.id.flash)
        assertNull(ShadowDialog.getLatestDialog())
        shadowOf(activity.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true)
        click(R.id.flash)
        // With the feature but no permission, a Continue/Cancel dialog comes first, and Continue
        // requests only CAMERA.
        var dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Continue", dialog.getButton(AlertDialog.BUTTON_POSITIVE).text)
        assertEquals("Cancel", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).text)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        click(R.id.flash)
        // Once the request has been made and the permission is still not granted, the next click
        // offers Open Settings.
        assertEquals("Open Settings", (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).text)
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true)
        click(R.id.flash)
        dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The positive button of this dialog is expected to start the app's details page in the
        // system settings.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        // The bulb icon stays off until both the flash feature and the permission are present.
        assertEquals(R.drawable.ic_action_bulb_off, icon(R.id.flash))
        enableTorch()
        assertEquals(R.drawable.ic_action_bulb_on, icon(R.id.flash))
    }

    @Test
    fun longPressCopiesTheOutput() {
        type("SOS")
        // A long click on the output is expected to copy it to the clipboard and show a toast.
        view<View>(R.id.output).performLongClick()
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("... --- ... ", clipboard.primaryClip!!.getItemAt(0).text)
        assertEquals("Text copied to clipboard", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun drawerOpensFromTheToolbarAndItsItemsStartIntents() {
        val drawer = view<DrawerLayout>(R.id.drawer_layout)
        keyboard().showSoftInput(view(R.id.input), 0)
        // The navigation icon must be the toolbar's only ImageButton child, or single throws.
        val toolbar = view<Toolbar>(R.id.toolbar)
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.single { it is ImageButton }.performClick()
        // The drawer slides with a scroller, so the looper is idled and computeScroll is called
        // repeatedly until the drawer settles.
        repeat(20) {
            idle()
            drawer.computeScroll()
        }
        assertTrue(drawer.isDrawerOpen(GravityCompat.START))
        // The keyboard shown before opening is expected to be gone once the drawer has slid open.
        assertFalse(shadowOf(keyboard()).isSoftInputVisible)
        // Back is expected to close the open drawer rather than leave the activity.
        activity.onBackPressed()
        repeat(20) {
            idle()
            drawer.computeScroll()
        }
        assertFalse(drawer.isDrawerOpen(GravityCompat.START))
        val menu = view<NavigationView>(R.id.navigation_view).menu
        menu.performIdentifierAction(R.id.action_share, 0)
        // nextStartedActivity returns and removes the oldest started intent, so each menu action
        // is checked right after it fires.
        val share = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        val link = share.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(link.endsWith("details?id=net.galvenex.morse"))
        menu.performIdentifierAction(R.id.action_rate, 0)
        // No ActivityNotFoundException is thrown here, so openStore starts the market: URI and
        // never the web fallback.
        assertEquals("market://details?id=net.galvenex.morse", shadowOf(activity).nextStartedActivity.dataString)
        menu.performIdentifierAction(R.id.action_more, 0)
        assertEquals("market://search?q=pub:Galvenex", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun sharedTextLandsInTheInput() {
        val share = Intent(Intent.ACTION_SEND).setType("text/plain")
        start(Intent(share).putExtra(Intent.EXTRA_TEXT, "SOS"))
        assertEquals("SOS", text(R.id.input))
        assertEquals("... --- ... ", text(R.id.output))
        // newIntent delivers a second share to the running activity, and the input is expected to
        // take the new text.
        controller.newIntent(Intent(share).putExtra(Intent.EXTRA_TEXT, "E"))
        assertEquals("E", text(R.id.input))
    }

    @Test
    fun pauseStopsPlaybackAndReleasesTheCamera() {
        val tones = recordTones()
        enableTorch()
        // EE plays two tones; the test waits only for the first tone before pausing.
        type("EE")
        click(R.id.button)
        waitFor { tones.size == 1 }
        // The pause is expected to turn the torch off and, over two real seconds, start no second
        // tone.
        controller.pause()
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, flashMode())
        Thread.sleep(2000)
        assertEquals(1, tones.size)
        controller.resume()
        // After resume, the torch works again from the Morse key in Morse mode.
        swap()
        touchKey(MotionEvent.ACTION_DOWN)
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, flashMode())
        // ACTION_CANCEL is expected to end a press the way ACTION_UP does and turn the torch off.
        touchKey(MotionEvent.ACTION_CANCEL)
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, flashMode())
    }
}
