/*
 * Runs the main screen of a two-way Morse converter. In text mode, typed text is encoded into dots
 * and dashes each time it changes; in Morse mode, a press-and-hold key builds dots, dashes and
 * spaces that are decoded into text. toggleMode flips textToMorse, swaps the labels, shows or
 * hides the key buttons, and moves a panel of output toggles and a replay button between the two
 * cards. The toggles read and write a SettingsStore. Replay runs a PlaybackThread that walks
 * outputText or inputText and drives vibration, tone and torch through signal. The volatile
 * stopRequested flag and thread interrupts end playback when the mode switches, replay restarts or
 * the activity pauses.
 */
package net.galvenex.morse

import android.Manifest
import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.PorterDuff
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.Settings
import android.support.design.widget.NavigationView
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.ActionBarDrawerToggle
import android.support.v7.app.AlertDialog
import android.support.v7.widget.CardView
import android.support.v7.widget.Toolbar
import android.text.Editable
import android.text.TextWatcher
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import net.galvenex.morse.R.id as Id

/**
 * Also serves as the navigation drawer's item listener, registered in onCreate.
 */
class MainActivity : AdActivity(), NavigationView.OnNavigationItemSelectedListener {
    /**
     * Shared between the UI thread and the tone thread started on ACTION_DOWN. The tone thread's
     * playUntil watches it, and ACTION_UP or ACTION_CANCEL sets it back to false.
     */
    private var keyHeld: AtomicBoolean? = null
    /**
     * Upper-cased copy of the input field, written by convertInput and the text watcher. In Morse
     * mode, PlaybackThread replays it line by line.
     */
    private var inputText: String? = null
    /**
     * Result of the last conversion, shown by refreshOutput. In text mode, PlaybackThread replays
     * it.
     */
    private var outputText: String? = null

    /** True when text is converted to Morse, false when Morse is converted to text  */
    private var textToMorse = false
    @Volatile
    private var stopRequested = false

    // Features and resources
    private var playbackThread: Thread? = null
    /**
     * Created in onCreate before the first toggleMode. Every block that reads an option goes
     * through let, so nothing happens while this is null.
     */
    private var features: SettingsStore? = null
    /**
     * Opened in onResume and released in onPause.
     */
    private var flashlight: TorchController? = null
    private var drawerToggle: ActionBarDrawerToggle? = null
    /**
     * The inflated toggle and replay panel. It is re-inflated on every mode switch and attached to
     * whichever card the current mode uses.
     */
    private var buttonPanel: View? = null
    /**
     * Vibrates once for timeMs milliseconds.
     */
    private fun vibrate(timeMs: Long) {
        val vibrator = getSystemService(VIBRATOR_SERVICE) as Vibrator
        // API 26 and up uses a one-shot VibrationEffect at the default amplitude; older releases
        // fall back to the plain duration overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(timeMs, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            vibrator.vibrate(timeMs)
        }
    }

    /**
     * Drives every enabled output for delayMs: 150 for a dot and 450 for a dash. It is called from
     * PlaybackThread, not the UI thread. With no store, or with all three options off, it does
     * nothing.
     */
    private fun signal(delayMs: Long) {
        features?.let {
            if (it.isEnabled(SettingsStore.Option.Vibration)) {
                vibrate(delayMs)
            }
            if (it.isEnabled(SettingsStore.Option.Sound)) {
                SignalPlayer.playTone(delayMs)
            }
            if (it.isEnabled(SettingsStore.Option.Torch)) {
                flashlight?.turnOn(delayMs)
            }
        }
    }

    /**
     * Shared by the four panel buttons. Replay restarts playback, and each of the other three
     * flips its option and swaps its icon to match the new state.
     */
    private val buttonClickListener = View.OnClickListener { v ->
        features?.let {
            when(v.id) {
                R.id.button -> restartPlayback()
                // Turning the torch off always succeeds. Turning it on also needs a flash unit and
                // a granted camera permission; if either is missing, the option and icon stay off.
                R.id.flash ->
                    if (it.isEnabled(SettingsStore.Option.Torch)) {
                        (v as ImageButton).setImageResource(R.drawable.ic_action_bulb_off)
                        it.setEnabled(SettingsStore.Option.Torch, false)
                    } else if (hasFlashlight() && ensureCameraPermission()) {
                        (v as ImageButton).setImageResource(R.drawable.ic_action_bulb_on)
                        it.setEnabled(SettingsStore.Option.Torch, true)
                    }
                R.id.sound ->
                    if (it.isEnabled(SettingsStore.Option.Sound)) {
                        (v as ImageButton).setImageResource(R.drawable.ic_action_sound_off)
                        it.setEnabled(SettingsStore.Option.Sound, false)
                    } else {
                        (v as ImageButton).setImageResource(R.drawable.ic_action_sound_on)
                        it.setEnabled(SettingsStore.Option.Sound, true)
                    }
                R.id.vib ->
                    if (it.isEnabled(SettingsStore.Option.Vibration)) {
                        (v as ImageButton).setImageResource(R.drawable.ic_action_vibration_off)
                        it.setEnabled(SettingsStore.Option.Vibration, false)
                    } else {
                        (v as ImageButton).setImageResource(R.drawable.ic_action_vibration_on)
                        it.setEnabled(SettingsStore.Option.Vibration, true)
                    }
            }
        }
    }

    /**
     * Only btn_morse is checked, because showControlButtons and hideControlButtons always change
     * all three key buttons together. During a hide animation this still reports true, since GONE
     * is set only when the animation ends.
     */
    private fun isMorseButtonShown(): Boolean {
        val button = findViewById<ImageButton>(Id.btn_morse)
        return button != null && button.visibility == View.VISIBLE
    }

    /**
     * The home-as-up icon lets the ActionBarDrawerToggle created in onCreate act as the drawer
     * button.
     */
    private fun setupToolbar() {
        val toolbar = findViewById<Toolbar>(Id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    private fun hasFlashlight(): Boolean {
        return packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)
    }

    /**
     * Returns true only when the camera permission is already granted. Otherwise it shows a
     * non-cancelable dialog and returns false at once, so the flash toggle stays off and the user
     * must tap it again after granting.
     */
    private fun ensureCameraPermission(): Boolean {
        val permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            return true
        }

        val dialog = AlertDialog.Builder(this).create()
        dialog.setCancelable(false)
        dialog.setTitle("Permission required")
        // With a rationale due, or once the prompt was asked for before (a refusal for good shows
        // it no more), the user is sent to the app's details page; otherwise the system
        // permission prompt is requested directly.
        val preferences = getPreferences(MODE_PRIVATE)
        if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA) || preferences.getBoolean("cameraPermissionRequested", false)) {
            dialog.setMessage("This app requires the Camera permission to use the flashlight, please enable it in the app settings.")
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, "Open Settings") { _, _ ->
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName"));
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                startActivity(intent);
            }
        } else {
            dialog.setMessage("This app requires the Camera permission to use the flashlight, please continue to enable it.")
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, "Continue") { _, _ ->
                preferences.edit().putBoolean("cameraPermissionRequested", true).apply()
                // REQUEST_CAMERA_PERMISSION identifies this request to the system.
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), REQUEST_CAMERA_PERMISSION)
            }
        }
        // Cancel just closes the dialog, leaving the permission state unchanged.
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", CancelListener)
        dialog.show()
        // The dialog's outcome arrives later, so the caller always gets false on this path.
        return false
    }

    /**
     * Called once from onCreate and then from btn_swap. Every call clears both fields and builds a
     * fresh buttonPanel.
     */
    private fun toggleMode() {
        findViewById<View>(Id.btn_swap)?.startAnimation(AnimationUtils.loadAnimation(applicationContext, R.anim.animation_swap_rotate))

        // Clear the input and output views
        findViewById<EditText>(Id.input)?.setText("")
        // Clearing the input fires the text watcher, which in text mode re-encodes the empty text
        // and hides the output card.
        findViewById<TextView>(Id.output)?.text = ""

        // Request any running playback to stop
        stopRequested = true

        // textToMorse tells the current mode, so true on entry means switching to Morse input,
        // false means switching to text input.
        if (textToMorse) {
            // Change to Morse input
            textToMorse = false
            findViewById<TextView>(Id.convert_from)?.text = "Morse"
            findViewById<TextView>(Id.convert_to)?.text = "Text"

            // Show the Morse key buttons
            if (!isMorseButtonShown()) {
                showControlButtons()
            }

            // Hide keyboard
            hideKeyboard()

            // In Morse mode the panel sits in the top card, so the old panel, which text mode
            // placed in output_parent, is removed from there.
            if (buttonPanel != null) {
                // Remove buttons from previous layout
                findViewById<CardView>(R.id.output_parent).removeView(buttonPanel)
            }
            // Inflated without a parent so it can be added below with explicit FrameLayout
            // parameters.
            buttonPanel = LayoutInflater.from(this).inflate(R.layout.buttons, null)
            buttonPanel?.findViewById<View>(R.id.vib)?.setOnClickListener(buttonClickListener)
            // In Morse mode all four icons are tinted gray (replay darker); the text-mode branch
            // leaves them untinted.
            val vibrationIcon = buttonPanel?.findViewById<View>(R.id.vib) as ImageButton
            vibrationIcon.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN)
            buttonPanel?.findViewById<View>(R.id.sound)?.setOnClickListener(buttonClickListener)
            val soundIcon = buttonPanel?.findViewById<View>(R.id.sound) as ImageButton
            soundIcon.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN)
            buttonPanel?.findViewById<View>(R.id.flash)?.setOnClickListener(buttonClickListener)
            val flashIcon = buttonPanel?.findViewById<View>(R.id.flash) as ImageButton
            flashIcon.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN)
            buttonPanel?.findViewById<View>(R.id.button)?.setOnClickListener(buttonClickListener)
            val replayIcon = buttonPanel?.findViewById<View>(R.id.button) as ImageButton
            replayIcon.setColorFilter(Color.DKGRAY, PorterDuff.Mode.SRC_IN)

            // Place buttons in text area
            val lp = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            // Anchors the panel to the card's bottom-end corner.
            lp.gravity = Gravity.BOTTOM or Gravity.END
            findViewById<CardView>(R.id.top).addView(buttonPanel, lp)

            // Adjust margins of input and output
            var params = findViewById<TextView>(Id.output)?.layoutParams as FrameLayout.LayoutParams
            params.setMargins(0, 0, 0, 0)
            findViewById<TextView>(Id.output)?.layoutParams = params

            params = findViewById<EditText>(Id.input)?.layoutParams as FrameLayout.LayoutParams
            // A 48 dp bottom margin on the input keeps typed Morse clear of the panel that now
            // overlays the top card. The output's margin is cleared because the panel left its
            // card.
            params.setMargins(0, 0, 0, resources.displayMetrics.let { TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48f, it).toInt() })
            findViewById<EditText>(Id.input)?.layoutParams = params

            // Disable copy/paste actions
            findViewById<EditText>(Id.input)?.isLongClickable = false
            // ActionModeCallback is set alongside long-click being disabled.
            findViewById<EditText>(Id.input)?.customSelectionActionModeCallback = ActionModeCallback()
        } else {
            // Change to text input
            textToMorse = true
            findViewById<TextView>(Id.convert_from)?.text = "Text"
            findViewById<TextView>(Id.convert_to)?.text = "Morse"

            // Hide the Morse key buttons
            if (isMorseButtonShown()) {
                hideControlButtons()
            }

            if (buttonPanel != null) {
                // Remove buttons from previous layout
                findViewById<CardView>(R.id.top).removeView(buttonPanel)
            }
            // Mirrors the Morse branch: the old panel is removed from the top card and a fresh one
            // is inflated for output_parent, with no tint applied.
            buttonPanel = LayoutInflater.from(this).inflate(R.layout.buttons, null)

            buttonPanel?.findViewById<View>(R.id.vib)?.setOnClickListener(buttonClickListener)
            buttonPanel?.findViewById<View>(R.id.sound)?.setOnClickListener(buttonClickListener)
            buttonPanel?.findViewById<View>(R.id.flash)?.setOnClickListener(buttonClickListener)
            buttonPanel?.findViewById<View>(R.id.button)?.setOnClickListener(buttonClickListener)

            // Place buttons in text area
            val lp = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            lp.gravity = Gravity.BOTTOM or Gravity.END
            // In text mode the panel overlays the output card rather than the input.
            findViewById<CardView>(R.id.output_parent).addView(buttonPanel, lp)

            // Adjust margins of input and output
            var params = findViewById<TextView>(Id.input)?.layoutParams as FrameLayout.LayoutParams
            params.setMargins(0, 0, 0, 0)
            findViewById<TextView>(Id.input)?.layoutParams = params
            params = findViewById<TextView>(Id.output)?.layoutParams as FrameLayout.LayoutParams
            // Now the output card holds the panel, so the 48 dp bottom margin moves to the output
            // and the input's margin is cleared.
            params.setMargins(0, 0, 0, resources.displayMetrics.let { TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48f, it).toInt() })
            findViewById<TextView>(Id.output)?.layoutParams = params

            // Enable copy/paste actions
            findViewById<EditText>(Id.input)?.isLongClickable = true
            // Clearing the callback, together with enabling long-click, restores the field's
            // normal selection menu.
            findViewById<EditText>(Id.input)?.customSelectionActionModeCallback = null
        }

        // Properly indicate the settings on UI
        features?.let {
            // Only enabled options get their "on" icon here. Disabled ones keep whatever icon the
            // freshly inflated layout shows.
            if (it.isEnabled(SettingsStore.Option.Vibration)) {
                (buttonPanel?.findViewById<View>(R.id.vib) as ImageButton).setImageResource(R.drawable.ic_action_vibration_on)
            }
            if (it.isEnabled(SettingsStore.Option.Sound)) {
                (buttonPanel?.findViewById<View>(R.id.sound) as ImageButton).setImageResource(R.drawable.ic_action_sound_on)
            }
            if (it.isEnabled(SettingsStore.Option.Torch)) {
                (buttonPanel?.findViewById<View>(R.id.flash) as ImageButton).setImageResource(R.drawable.ic_action_bulb_on)
            }
        }
    }

    /**
     * One animation instance is started on all three key buttons. They are made visible
     * immediately, so they show while animating in.
     */
    private fun showControlButtons() {
        val anim = AnimationUtils.loadAnimation(this, R.anim.animation_button_show)
        findViewById<ImageButton>(Id.btn_space).startAnimation(anim)
        findViewById<ImageButton>(Id.btn_space).visibility = View.VISIBLE
        findViewById<ImageButton>(Id.btn_morse).startAnimation(anim)
        findViewById<ImageButton>(Id.btn_morse).visibility = View.VISIBLE
        findViewById<ImageButton>(Id.btn_back).startAnimation(anim)
        findViewById<ImageButton>(Id.btn_back).visibility = View.VISIBLE
    }

    /**
     * Unlike showing, hiding sets GONE only in onAnimationEnd, so the buttons stay visible until
     * the hide animation completes.
     */
    private fun hideControlButtons() {
        val anim = AnimationUtils.loadAnimation(this, R.anim.animation_button_hide)
        anim.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}
            override fun onAnimationRepeat(animation: Animation) {}
            // Runs once for the shared animation, hiding all three buttons together.
            override fun onAnimationEnd(animation: Animation) {
                findViewById<ImageButton>(Id.btn_morse).visibility = View.GONE
                findViewById<ImageButton>(Id.btn_space).visibility = View.GONE
                findViewById<ImageButton>(Id.btn_back).visibility = View.GONE
            }
        })
        findViewById<ImageButton>(Id.btn_morse).startAnimation(anim)
        findViewById<ImageButton>(Id.btn_space).startAnimation(anim)
        findViewById<ImageButton>(Id.btn_back).startAnimation(anim)
    }

    private fun hideKeyboard() {
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        // The !! throws if the layout has no input view.
        imm.hideSoftInputFromWindow(findViewById<EditText>(Id.input)!!.windowToken, 0)
    }

    /**
     * Hides the Morse key buttons first if they are showing. Playback restarts only when at least
     * one output is enabled; with all three off, nothing stops or starts.
     */
    private fun restartPlayback() {
        features?.let {
            if (isMorseButtonShown()) {
                hideControlButtons()
            }
            // Stop the running playback and start a new one
            if (it.isEnabled(SettingsStore.Option.Sound)
                || it.isEnabled(SettingsStore.Option.Vibration)
                || it.isEnabled(SettingsStore.Option.Torch)) {
                // Set before join so the running thread leaves its loop at its next character,
                // and the interrupt cuts its pause short; join waits for it, then the new thread
                // starts.
                stopRequested = true
                // The interrupt wakes the old thread from sleep. Its pause restores the interrupt
                // flag, so the loop's isInterrupted check then ends it.
                playbackThread?.interrupt()
                try {
                    playbackThread?.join()
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }
                // A Thread can be started only once, so each replay needs a new PlaybackThread.
                playbackThread = PlaybackThread()
                // Cleared after join and before start, so the new thread does not see the stop
                // meant for the old one.
                stopRequested = false
                playbackThread?.start()
            }
        }
    }

    /**
     * Rebuilds the whole decoded output from the Morse in the input field after each key action.
     * Each line is split on single spaces, only codes that MorseCode.isValidCode accepts are
     * decoded, and one space is appended per line.
     */
    private fun convertInput() {
        inputText = findViewById<EditText>(Id.input)?.text.toString().uppercase(Locale.getDefault())
        outputText = ""
        // For example, ".- -..." decodes ".-" and "-..." back to back, then adds a space. Trailing
        // empty lines from a final newline are dropped before the loop.
        inputText?.split("\n".toRegex())?.dropLastWhile { it.isEmpty() }?.toTypedArray()?.forEach { line ->
            line.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray().filter { morseCode -> MorseCode.isValidCode(morseCode) }.forEach { morseCode -> outputText += MorseCode.decodeCode(morseCode) }
            // This space ends each input line, so two lines give two words separated by a space.
            outputText += " "
        }
        refreshOutput()
    }

    /**
     * Synchronized on the activity, so overlapping calls set the text and the card visibility as a
     * unit.
     */
    @Synchronized
    private fun refreshOutput() {
        findViewById<TextView>(Id.output)?.text = outputText
        // An empty result hides the output card and any other result shows it. If outputText is
        // null, the visibility is left as it was.
        outputText?.let { text ->
            findViewById<CardView>(Id.output_parent).visibility = if (text.isEmpty()) View.GONE else View.VISIBLE
        }
    }

    /**
     * Plays the current Morse with one 850 ms pause after every character, and 900 ms more after
     * every line.
     */
    private inner class PlaybackThread : Thread() {
        override fun run() {
            // In text mode the Morse is in outputText; in Morse mode it is the typed input. Either
            // one is read when the thread starts, not when it was created.
            val codes: Array<String>? = if (textToMorse) {
                outputText?.split("\n".toRegex())?.dropLastWhile { it.isEmpty() }?.toTypedArray()
            } else {
                inputText?.split("\n".toRegex())?.dropLastWhile { it.isEmpty() }?.toTypedArray()
            }
            // For "... --- ... " this gives nine signals and three silent spaces: twelve 850 ms
            // pauses, then a 900 ms pause for the line.
            codes?.forEach { code ->
                for (j in code.indices) {
                    // The stop check happens once per character, so a stop takes effect before the
                    // next dot, dash or space.
                    if (stopRequested || isInterrupted) {
                        return
                    }
                    if (code[j] == '.') {
                        signal(150)
                    } else if (code[j] == '-') {
                        signal(450)
                    }
                    // Spaces, newlines and any other characters fall through the two checks above,
                    // so they produce only this pause.
                    pause(850)
                }
                // No stop check runs here, so this pause still runs for a line that finishes
                // uninterrupted.
                pause(900)
            }
        }

        /**
         * Sleeps timeMs milliseconds on the playback thread.
         */
        private fun pause(timeMs: Long) {
            try {
                sleep(timeMs)
            } catch (e: InterruptedException) {
                // Sleep clears the interrupt flag when it throws, so re-interrupting sets it again
                // for the isInterrupted check in run.
                interrupt()
            }
        }
    }

    /**
     * Time of the last Morse key release in epoch milliseconds. At 0, the first press is far more
     * than 2540 ms later, so it never adds a space.
     */
    private var lastRelease: Long = 0

    /**
     * This constant is true, so only the timing window and a non-empty input decide whether a word
     * space is added.
     */
    private val allowSpace = true

    /** Inserts a text at the cursor of the input text view  */
    fun appendText(text: String) {
        // Inserts at selectionStart only; a selected range is not replaced. Editing the Editable
        // fires the text watcher.
        findViewById<EditText>(Id.input)?.let { input ->
            val start = input.selectionStart
            // The insert length is the whole text.
            input.text.insert(start, text, 0, text.length)
        }
    }

    /**
     * Closes the drawer before acting on the item. Returning true marks the item as handled.
     */
    override fun onNavigationItemSelected(menuItem: MenuItem): Boolean {
        findViewById<DrawerLayout>(Id.drawer_layout)?.closeDrawer(GravityCompat.START)
        when (menuItem.itemId) {
            R.id.action_share -> shareApp()
            R.id.action_rate -> rateApp()
            R.id.action_more -> openDeveloperPage()
        }
        return true
    }

    /**
     * Supplies AdActivity with the id of the ad view in this layout.
     */
    override val adViewId: Int
        get() = R.id.ad_view

    /**
     * Back closes an open drawer first and leaves the activity only when the drawer is closed.
     */
    public override fun onBackPressed() {
        val drawer = findViewById<DrawerLayout>(Id.drawer_layout)
        if (drawer != null && drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Forwarded so the drawer toggle can update on configuration changes.
     */
    public override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        drawerToggle?.onConfigurationChanged(newConfig)
    }

    /**
     * Touch handling on btn_morse returns true without performing a click, which is what the lint
     * suppression covers.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setupToolbar()

        // Use hardware volume buttons to control playback volume
        volumeControlStream = AudioManager.STREAM_MUSIC
        // Created before any touch can reach btn_morse, so the tone thread's keyHeld!! has a
        // value.
        keyHeld = AtomicBoolean(false)

        // Handle clicks on the text input views
        findViewById<EditText>(Id.input)?.setOnClickListener(View.OnClickListener {
            // In Morse mode, tapping the input brings back the key buttons and hides the soft
            // keyboard.
            if (!textToMorse) {
                if (!isMorseButtonShown()) {
                    showControlButtons()
                }
                hideKeyboard()
            }
        })
        findViewById<EditText>(Id.input)?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(editable: Editable) {
                // Encoding happens only in text mode. In Morse mode, convertInput does the
                // decoding after each key action.
                if (textToMorse) {
                    inputText = findViewById<EditText>(Id.input)?.text.toString().uppercase(Locale.getDefault())
                    outputText = ""
                    inputText?.let {
                        for (i in it.indices) {
                            // Characters with no code are skipped. A newline code is appended
                            // bare, so output lines follow input lines; each other code gets a
                            // trailing space. For example, "SO" becomes the code for S, a space,
                            // the code for O and a space.
                            MorseCode.encodeChar(it[i])?.let { code ->
                                outputText += if (code == "\n") code else "$code "
                            }
                        }
                    }
                    refreshOutput()
                }
            }
        })
        findViewById<Button>(Id.btn_swap)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                toggleMode()
            }
        })
        findViewById<ImageButton>(Id.btn_space)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                appendText(" ")
                convertInput()
            }
        })
        findViewById<ImageButton>(Id.btn_back)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Deletes the one character before the cursor, then decodes again.
                val inputText = findViewById<EditText>(Id.input)?.text.toString()
                var pos = findViewById<EditText>(Id.input)?.selectionStart
                // At position 0, or with no cursor, there is nothing to delete and nothing is
                // re-decoded.
                if (pos != null && pos > 0) {
                    // setText moves the cursor, so the next line puts it back one place left of
                    // where it was.
                    findViewById<EditText>(Id.input)?.setText(inputText.substring(0, pos - 1) + inputText.substring(pos, inputText.length))
                    // Pre-decrement: for a cursor at 5, the character at index 4 is removed and
                    // the cursor ends at 4.
                    findViewById<EditText>(Id.input)?.setSelection(--pos)
                    convertInput()
                }
            }
        })
        // A straight-key press: the hold time chooses dot or dash, and the gap since the last
        // release may add a word space.
        findViewById<ImageButton>(Id.btn_morse)?.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        findViewById<ImageButton>(Id.btn_morse)?.setColorFilter(Color.parseColor("#7dc4bf"), PorterDuff.Mode.SRC_IN)
                        val now = System.currentTimeMillis()
                        // A new press 540 to 2540 ms after the last release adds one space first;
                        // a press 1000 ms later does, but one at 300 ms or 3000 ms does not.
                        // convertInput runs only on release, so the space shows in the output
                        // then.
                        if (now - lastRelease > 540 && now - lastRelease < 2540
                            && findViewById<EditText>(Id.input)?.text.toString().isNotEmpty()
                            && allowSpace) {
                            appendText(" ")
                        }
                        // Set before the tone thread starts, so playUntil sees the key down from
                        // its start.
                        keyHeld?.set(true)
                        // The torch and the tone run only while the key is held, and only for
                        // options enabled at the moment of the press.
                        features?.let {
                            if (it.isEnabled(SettingsStore.Option.Torch)) {
                                flashlight?.turnOn(-1)
                            }
                            if (it.isEnabled(SettingsStore.Option.Sound)) {
                                // A new thread per press keeps the blocking playUntil call off the
                                // UI thread.
                                object : Thread() {
                                    override fun run() {
                                        SignalPlayer.playUntil(keyHeld!!)
                                    }
                                }.start()
                            }
                        }
                    }
                    MotionEvent.ACTION_UP -> {
                        findViewById<ImageButton>(Id.btn_morse)?.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
                        // The hold time comes from event timestamps. A 100 ms hold gives ".",
                        // while 140 ms or longer, such as 300 ms, gives "-".
                        if (event.eventTime - event.downTime < 140) {
                            appendText(".")
                            convertInput()
                        } else {
                            appendText("-")
                            convertInput()
                        }
                        // Recorded after the symbol is added, and read by the next ACTION_DOWN's
                        // space rule.
                        lastRelease = System.currentTimeMillis()
                        keyHeld?.set(false)
                        flashlight?.scheduleTurnOff(0)
                    }
                    // A cancelled gesture stops tone and torch but adds no symbol and leaves
                    // lastRelease unchanged.
                    MotionEvent.ACTION_CANCEL -> {
                        keyHeld?.set(false)
                        flashlight?.scheduleTurnOff(0)
                    }
                }
                return true
            }
        })
        // Long-press copies the displayed output as plain text and shows a toast.
        findViewById<TextView>(Id.output)?.setOnLongClickListener(View.OnLongClickListener {
            Toast.makeText(this@MainActivity, "Text copied to clipboard", Toast.LENGTH_SHORT).show()
            val output = findViewById<TextView>(Id.output)?.text.toString()
            val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            // The first argument is only the clip's label; the copied content is output.
            val clip = ClipData.newPlainText("net.example.morse", output)
            clipboard.setPrimaryClip(clip)
            true
        })

        // Created before toggleMode and never started here; restartPlayback replaces it before any
        // start.
        playbackThread = PlaybackThread()
        features = SettingsStore(this)
        flashlight = TorchController()
        // textToMorse starts false, so this first call switches to text input.
        toggleMode()

        // Both content-description resource ids are 0.
        drawerToggle = ActionBarDrawerToggle(this, findViewById<DrawerLayout>(Id.drawer_layout), 0, 0)
        drawerToggle?.let {
            findViewById<DrawerLayout>(Id.drawer_layout)?.addDrawerListener(it)
        }
        findViewById<DrawerLayout>(Id.drawer_layout).addDrawerListener(KeyboardHidingDrawerListener())
        findViewById<NavigationView>(Id.navigation_view).setNavigationItemSelectedListener(this)
        initAdsAndAnalytics()

        // Take over text passed in the starting intent
        onNewIntent(intent)
    }

    /**
     * Puts EXTRA_TEXT from a starting or new intent into the input field. Since onCreate calls
     * toggleMode first, this lands in text mode and the watcher encodes it.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        intent?.getStringExtra(Intent.EXTRA_TEXT)?.let {
            findViewById<EditText>(Id.input)?.setText(it)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toggle consumes home-button presses to open or close the drawer; other items go to
        // the base class.
        return if (drawerToggle?.onOptionsItemSelected(item) == true) {
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    /**
     * The flag stops a running PlaybackThread at its next character; no interrupt is sent, so a
     * pause in progress runs out.
     */
    override fun onPause() {
        stopRequested = true
        flashlight?.release()
        super.onPause()
    }

    /**
     * Syncs the drawer indicator after the activity's state is restored.
     */
    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        drawerToggle?.syncState()
    }

    /**
     * Runs after onCreate and after every return from onPause, reopening the camera that onPause
     * released.
     */
    public override fun onResume() {
        super.onResume()
        flashlight?.openCamera()
    }

    companion object {
        /**
         * Request code passed to requestPermissions for the camera prompt.
         */
        private const val REQUEST_CAMERA_PERMISSION = 123
    }
}
