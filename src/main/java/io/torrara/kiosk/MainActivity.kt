/*
 * Shows one resolved web target in a WebView and reacts to configuration, schedule, power and
 * network events. onCreate builds the views and helpers, registers the broadcast receivers and the
 * network callback, then loads and applies the configuration. Later changes mostly arrive as
 * broadcasts, which re-run loadConfiguration or applySchedule. Nearly every method shares the
 * mutable config field, and each load replaces it wholesale, so helpers read it through lambdas or
 * at call time. onPause and onDestroy cancel or release the timers, posted runnables, receivers
 * and wake lock set up here, while hidden tap gestures and a four-digit PIN dialog gate settings
 * and the other exit paths.
 */
package io.torrara.kiosk

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.media.MediaPlayer
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.animation.DecelerateInterpolator
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebStorage
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import io.torrara.kiosk.proof.ProofLog
import io.torrara.kiosk.schedule.ScheduleApi
import io.torrara.kiosk.schedule.ScheduleSlot
import io.torrara.kiosk.schedule.ScreenSchedule
import io.torrara.kiosk.ui.ErrorPage
import io.torrara.kiosk.ui.ExternalDisplayManager
import io.torrara.kiosk.ui.KioskStateOverlays
import io.torrara.kiosk.ui.Lockdown
import io.torrara.kiosk.ui.PowerSchedule
import io.torrara.kiosk.ui.ReloadController
import io.torrara.kiosk.ui.ScreenContent
import io.torrara.kiosk.ui.ScreenContentResolver
import io.torrara.kiosk.ui.ScreenMirror
import io.torrara.kiosk.ui.ScreenWaker
import io.torrara.kiosk.ui.StreamWidgetOverlay
import io.torrara.kiosk.ui.UrlPolicy
import io.torrara.kiosk.ui.WebWidgetOverlay
import java.net.InetSocketAddress
import java.net.Socket
import java.util.Calendar
import java.util.Locale
import java.util.Timer
import java.util.TimerTask

/**
 * The kiosk's main screen: renders whatever the primary content resolves to
 * (a modular layout, a tour, or the setup wizard) in a WebView and wires the
 * long-lived subsystems together — config loading, kiosk lockdown and the power
 * schedule ([Lockdown], [PowerSchedule]), reload and timeout handling
 * ([ReloadController]), scheduling and proof-of-play ([ScheduleApi], [ProofLog]),
 * browser policy ([UrlPolicy]), sleep/wake ([ScreenWaker]), the state overlays
 * ([KioskStateOverlays], [ErrorPage]), the widget overlays and the control
 * receivers / network callback.
 *
 * The device-wide settings menu lives in [SettingsActivity], reached from the PIN dialog.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Wraps the offline and loading overlay views. It is built in initializeViews, so it must not
     * be used before that runs, and onDestroy checks isInitialized before releasing it.
     */
    private lateinit var overlays: KioskStateOverlays

    // Views
    private lateinit var webView: WebView
    private lateinit var progressBar: ProgressBar
    /**
     * These are the bar and percentage label that showReloadProgress drives from WebChromeClient
     * progress. They are nullable, so a layout without them simply skips the progress display.
     */
    private var reloadProgress: ProgressBar? = null
    private var reloadPercent: TextView? = null
    private var reloadRunnable: Runnable? = null
    /**
     * This main-looper handler runs every delayed task in the activity. Because all posted
     * runnables run on the main thread, they can touch views and the shared fields without
     * locking.
     */
    val handler = Handler(Looper.getMainLooper())
    /**
     * This is the pending hide of the progress views after a load finishes. Each new progress
     * update cancels it, so a late hide cannot blank the bar of the next load.
     */
    private var reloadResetRunnable: Runnable? = null

    /**
     * True only when the primary content resolves to a layout. The swipe-down toolbar and its hint
     * are offered only then, and applyConfiguration clears the widget overlays when it is false.
     */
    private var hasUserContent = false
    /**
     * showScreenSaver reads this flag, so a timer that fires while another activity is on top does
     * not stack a screen saver over it.
     */
    private var isForeground = false // tracks whether this Activity is in the foreground
    private var toolbarVisible = false
    private var hideToolbarRunnable: Runnable? = null
    /**
     * Holds the last touch of either the toolbar or the config navbar. Both hide runnables compare
     * against this single value, so resetting one bar's timer also changes the elapsed-time check
     * of the other.
     */
    private var lastInteractionTime = 0L
    private var swipeHint: LinearLayout? = null
    private lateinit var tvIpAddress: TextView
    private var clickSound: MediaPlayer? = null

    // Config navbar
    private lateinit var configNavbar: CardView
    private var configNavbarVisible = false

    /**
     * The partial wake lock is not reference-counted, so one release undoes any number of
     * acquires. onResume acquires it, and onPause, turnOffScreen and onDestroy release it.
     */
    private lateinit var wakeLock: PowerManager.WakeLock

    // PIN brute-force protection
    private var pinAttemptsRemaining = MAX_PIN_ATTEMPTS
    /**
     * Wall-clock milliseconds until which showPinDialog refuses to open; zero means no lockout.
     * Because it uses currentTimeMillis, changing the device clock moves the end of the lockout.
     */
    private var pinLockedUntil = 0L
    private var pinDialog: Dialog? = null
    /**
     * Holds the digits typed so far, at most MAX_PIN_LENGTH. It lives on the activity rather than
     * in the dialog, so a dialog rebuilt after a configuration change shows the same entry.
     */
    private var pinEntered: String = ""

    /**
     * pinOnSuccess is stored before the lockout check, so a refused open still replaces the
     * pending action, and nothing runs until a later correct entry.
     */
    private fun showPinDialog(onSuccess: () -> Unit = { openSettingsActivity() }) {
        // Remember what the caller wants to do once the correct PIN is entered.
        // Default: open the full settings screen (the toolbar-gear / admin-trigger path).
        // Callers like `guarded` pass their own closure so the gated action still runs
        // after unlock instead of being silently replaced with "open settings".
        pinOnSuccess = onSuccess

        val now = System.currentTimeMillis()
        if (pinLockedUntil > now) {
            // Turns the remaining lockout into whole minutes plus one, so the message never says
            // zero. For example, 90 000 ms left gives 1 + 1 = 2 min, and 20 000 ms gives 0 + 1 = 1
            // min.
            val minsLeft = ((pinLockedUntil - now) / 60_000) + 1
            showToast("Locked out — try again in $minsLeft min")
            return
        }

        // A fresh open always starts with an empty entry and the full timeout. The rebuild in
        // onConfigurationChanged calls buildPinDialog directly and skips this reset.
        pinEntered = ""
        pinSecondsLeft = PIN_DIALOG_TIMEOUT_SECONDS
        buildPinDialog()
    }

    /**
     * Instantiates and shows the custom kiosk numpad dialog. The XML
     * (res/layout/dialog_pin.xml) is the single source of truth — this method only
     * wires up the interactive bits: masked 4-dot display, button/backspace/clear
     * handlers, countdown timer, matching logic, and orientation-aware width.
     *
     * Called from [showPinDialog] and again when a configuration change rebuilds
     * an open dialog.
     */
    private fun buildPinDialog() {
        // Creates a new Dialog on every call. pinDialog holds the only reference, which
        // dismissPinDialog and onConfigurationChanged use to close it.
        val dialog = Dialog(this)
        dialog.setContentView(R.layout.dialog_pin)
        pinDialog = dialog

        // Taps outside are ignored, so the numpad closes only through an explicit path such as
        // Cancel, a correct PIN or the lockout.
        dialog.setCanceledOnTouchOutside(false)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        // Keep the keypad compact so the full touch panel stays on-screen, especially on
        // low-height landscape kiosks. Slightly wider in landscape for the horizontal layout.
        val dm = resources.displayMetrics
        val isLandscape = resources.configuration.orientation ==
            Configuration.ORIENTATION_LANDSCAPE
        // Example at density 2: a portrait screen 1080 px wide gives min(1080 × 0.92 = 993.6, 480
        // × 2 = 960) = 960 px. A landscape screen 1920 px wide gives min(1382.4, 1440), truncated
        // to 1382 px.
        val capPx = (if (isLandscape) 720 else 480) * dm.density
        val dialogWidth = minOf(
            dm.widthPixels * if (isLandscape) 0.72f else 0.92f,
            capPx
        ).toInt()
        dialog.window?.setLayout(dialogWidth, WindowManager.LayoutParams.WRAP_CONTENT)

        val tvCountdown = dialog.findViewById<TextView>(R.id.tvCountdown)
        val btnCancel = dialog.findViewById<Button>(R.id.btnCancel)
        val btnOk = dialog.findViewById<Button>(R.id.btnOk)

        // The four dot views mirror pinEntered's length. A missing id yields null, and renderDots
        // and onWrongPin step over nulls with ?.
        val dots = listOf(
            dialog.findViewById<View>(R.id.pinDot1),
            dialog.findViewById<View>(R.id.pinDot2),
            dialog.findViewById<View>(R.id.pinDot3),
            dialog.findViewById<View>(R.id.pinDot4)
        )

        // Fills the first pinEntered.length dots and empties the rest. For example, two digits
        // entered leaves dots 1 and 2 filled and dots 3 and 4 empty.
        fun renderDots() {
            dots.forEachIndexed { i, dot ->
                val filled = i < pinEntered.length
                dot?.setBackgroundResource(if (filled) R.drawable.pin_dot_filled else R.drawable.pin_dot_empty)
            }
        }

        // Taps beyond four digits are ignored. The fourth digit submits at once, so OK is only
        // needed for a shorter entry.
        fun digitButton(id: Int, digit: String) {
            dialog.findViewById<Button>(id)?.setOnClickListener {
                if (pinEntered.length < MAX_PIN_LENGTH) {
                    pinEntered += digit
                    renderDots()
                    if (pinEntered.length == MAX_PIN_LENGTH) {
                        trySubmit(dots)
                    }
                }
            }
        }

        digitButton(R.id.btn0, "0")
        digitButton(R.id.btn1, "1")
        digitButton(R.id.btn2, "2")
        digitButton(R.id.btn3, "3")
        digitButton(R.id.btn4, "4")
        digitButton(R.id.btn5, "5")
        digitButton(R.id.btn6, "6")
        digitButton(R.id.btn7, "7")
        digitButton(R.id.btn8, "8")
        digitButton(R.id.btn9, "9")

        // Removes only the last digit and leaves an empty entry untouched. Clear-all below empties
        // the entry in one step.
        dialog.findViewById<View>(R.id.btnClear)?.setOnClickListener {
            if (pinEntered.isNotEmpty()) {
                pinEntered = pinEntered.dropLast(1)
                renderDots()
            }
        }
        dialog.findViewById<View>(R.id.btnClearAll)?.setOnClickListener {
            pinEntered = ""
            renderDots()
        }

        renderDots()
        tvCountdown?.text = "${pinSecondsLeft}s"

        // The runnable is given the activity, the countdown label and the dialog. It is stored so
        // onConfigurationChanged can remove it before rebuilding, and it is first posted one
        // second out to follow the whole-second label set just above.
        val tickRunnable = PinCountdownRunnable(this, tvCountdown, dialog)
        pinCountdownRunnable = tickRunnable

        handler.postDelayed(tickRunnable, 1000)
        btnCancel?.setOnClickListener { dismissPinDialog() }
        btnOk?.setOnClickListener { trySubmit(dots) }
        // Removing the tick on dismiss means every close path, including Cancel, a correct PIN and
        // the lockout, stops the countdown without each caller doing it.
        dialog.setOnDismissListener {
            handler.removeCallbacks(tickRunnable)
        }

        dialog.show()
    }

    /**
     * The nested admin PIN wins. The deprecated top-level value is used only when the nested one
     * is empty.
     */
    private fun currentPin(): String =
        config.admin.adminPin.ifEmpty {
            @Suppress("DEPRECATION") config.adminPin
        }

    /** What to do once the PIN is correct. Set by [showPinDialog]. */
    private var pinOnSuccess: (() -> Unit)? = null

    /** Countdown ticker for the open PIN dialog, kept so it can be cancelled on rebuilds. */
    private var pinCountdownRunnable: Runnable? = null

    /** Seconds left on the open PIN dialog before it dismisses itself. */
    internal var pinSecondsLeft = PIN_DIALOG_TIMEOUT_SECONDS

    /**
     * Each wrong entry clears the digits and spends one attempt. With five attempts, the fourth
     * miss reports 1 remaining, and the fifth sets a 15-minute lockout, closes the dialog and
     * restores the full count for use after the lockout ends.
     */
    private fun onWrongPin(dots: List<View?>) {
        pinEntered = ""
        dots.forEach { it?.setBackgroundResource(R.drawable.pin_dot_empty) }
        pinAttemptsRemaining--
        if (pinAttemptsRemaining <= 0) {
            pinLockedUntil = System.currentTimeMillis() + PIN_LOCKOUT_MS
            pinAttemptsRemaining = MAX_PIN_ATTEMPTS
            dismissPinDialog()
            showToast("Too many attempts — locked for 15 minutes")
        } else {
            showToast("Incorrect PIN — $pinAttemptsRemaining attempt(s) remaining")
        }
    }

    /**
     * A partial entry submitted with OK is compared as well and counts as a miss, and an empty
     * entry is never accepted. The success action is copied out first and invoked only after the
     * dialog is gone, so an action that opens an activity does not start under the numpad.
     */
    private fun trySubmit(dots: List<View?>) {
        if (pinEntered.isNotEmpty() && pinEntered == currentPin()) {
            pinAttemptsRemaining = MAX_PIN_ATTEMPTS
            val onSuccess = pinOnSuccess
            dismissPinDialog()
            onSuccess?.invoke()
        } else {
            onWrongPin(dots)
        }
    }

    /**
     * Can be called when no dialog exists or it is already closed. It always clears the reference,
     * so the next open builds a fresh dialog.
     */
    fun dismissPinDialog() {
        pinDialog?.let { if (it.isShowing) it.dismiss() }
        pinDialog = null
    }

    // Configuration change (e.g. rotation): rebuild an open PIN dialog so its width
    // and layout track the new orientation.
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val wasOpen = pinDialog?.isShowing == true
        if (wasOpen) {
            // The tick is removed here as well as by the dismiss listener. pinEntered and
            // pinSecondsLeft are left unchanged, so the rebuilt dialog shows the same digits and
            // the same remaining seconds.
            pinCountdownRunnable?.let { handler.removeCallbacks(it) }
            pinDialog?.dismiss()
            pinDialog = null
            buildPinDialog()
        }
    }

    /** Runs [action] directly, or behind the PIN dialog when lockdown requires a PIN. */
    private fun guarded(action: () -> Unit) {
        // When lockdown does not require a PIN, the action runs at once with no dialog. Otherwise
        // it runs only after a correct PIN, and never on cancel or lockout.
        if (config.admin.lockdown.requirePinForExit) {
            showPinDialog(action)
            return
        }
        action()
    }

    private fun openSettingsActivity() {
        startActivity(Intent(this, SettingsActivity::class.java))
    }

    private fun applyBrightness(brightness: Int) {
        val attributes = window.attributes
        // Maps the 0–255 setting onto the window's 0–1 brightness: 128 gives about 0.50, 255 gives
        // 1.0 and 0 gives 0. Only this window is affected, not the system brightness setting.
        attributes.screenBrightness = brightness / 255f
        window.attributes = attributes
    }

    // UI state
    private var reload: ReloadController? = null
    /**
     * Holds the URL last handed to the WebView by applyConfiguration. applyConfiguration compares
     * it with the newly resolved target to decide whether a load is needed.
     */
    private var appliedUrl: String? = null
    /** A page failed to load — leave the error screen in place instead of hiding it. */
    private var currentPageFailed = false
    /**
     * Holds the layout id the schedule chose last time. It is null until the first applySchedule,
     * which lets start-up record a baseline without reloading.
     */
    private var scheduledLayoutId: String? = null
    /**
     * Holds the single pending boundary re-check. applySchedule replaces it on every call, so at
     * most one is queued.
     */
    private var scheduleBoundary: Runnable? = null
    /** Rolls up and trims the proof-of-play log once a day. */
    private var rollUpRunnable: Runnable? = null
    /**
     * Kept so onDestroy can unregister the time, time-zone and date receiver.
     */
    private var clockReceiver: BroadcastReceiver? = null

    private lateinit var swipeDownArea: View
    private lateinit var leftSwipeArea: View
    private lateinit var customToolbar: CardView
    private lateinit var displayName: TextView
    private lateinit var urlDisplay: TextView
    private lateinit var giraffeIcon: ImageView
    private lateinit var topLeftCorner: View
    private lateinit var topRightCorner: View
    private lateinit var bottomLeftCorner: View
    private lateinit var bottomRightCorner: View

    /**
     * Both overlays attach to the WebView in onCreate. applyConfiguration clears them when no
     * layout is shown, and onDestroy detaches them.
     */
    private var streamWidgets: StreamWidgetOverlay? = null
    private var webWidgets: WebWidgetOverlay? = null
    
    // Gesture detection
    private var tapCount = 0
    private var lastTapTime = 0L
    private var cornerTapCount = 0
    private var lastCornerTapTime = 0L
    /**
     * The swipe listeners measure movement from these touch-down positions. They are raw screen
     * pixels, so the 80-pixel threshold does not scale with density.
     */
    private var initialTouchY = 0f
    private var initialTouchX = 0f

    // Timers
    private var idleTimer: Timer? = null
    /**
     * java.util.Timer runs its tasks on a background thread. That is why both timer tasks hop back
     * with runOnUiThread before touching the WebView or starting an activity.
     */
    private var screenSaverTimer: Timer? = null
    private var lastActivityTime = System.currentTimeMillis()
    /**
     * Time of the last blocked-navigation toast, used to enforce the five-second cooldown.
     */
    private var lastBlockedNavigationAt = 0L
    
    /**
     * Starts as defaults and is replaced by ConfigManager in loadConfiguration. Anything that
     * reads config before that sees the defaults.
     */
    private var config: KioskConfig = KioskConfig()

    /**
     * Handles the app's own control actions plus screen-off. It is registered without a handler,
     * so onReceive runs on the main thread and can call view and WebView methods directly.
     */
    private val configReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null) return
            when (intent.action) {
                "io.torrara.kiosk.CONFIG_CHANGED" -> {
                    // Dropping the cached config first makes loadConfiguration read fresh values.
                    // Passing false reloads the page only if the resolved target or the legacy
                    // kiosk URL changed.
                    ConfigManager.invalidate()
                    loadConfiguration(false)
                }
                "io.torrara.kiosk.SCHEDULE_CHANGED" -> {
                    // applySchedule reloads the whole configuration only when the scheduled layout
                    // differs from the last one seen.
                    ConfigManager.invalidate()
                    applySchedule("edited")
                }
                "io.torrara.kiosk.RELOAD_PAGE" -> {
                    animateReloadButton()
                    reloadHomePage()
                }
                "io.torrara.kiosk.WAKE_SCREEN" -> wakeScreen()
                // The screen was switched off: turn it back on shortly if lockdown asks for it.
                "android.intent.action.SCREEN_OFF" -> if (config.admin.lockdown.turnScreenOnWhenLocked) {
                    // Waits 1.2 s before waking. wakeScreen is not forced here, so outside the
                    // allowed power hours the wake is refused.
                    handler.postDelayed({ wakeScreen() }, 1200)
                }
                "io.torrara.kiosk.REQUEST_PERMISSIONS" ->
                    startActivity(Intent(context, PermissionActivity::class.java))
                "io.torrara.kiosk.SLEEP_DEVICE" -> turnOffScreen()
                "io.torrara.kiosk.BRIGHTNESS_CHANGED" -> {
                    // A missing extra defaults to 128, roughly half brightness on the 0–255 scale.
                    val brightness = intent.getIntExtra("brightness", 128)
                    applyBrightness(brightness)
                }
                "io.torrara.kiosk.LAUNCH_APP" -> {
                    val packageName = intent.getStringExtra("packageName")
                    // launchApp still applies the lockdown allowed-apps list before starting
                    // anything.
                    if (packageName != null) launchApp(packageName)
                }
            }
        }
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Keep the screen on and show the kiosk over the keyguard
        window.addFlags(
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
            WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD or
            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        )
        
        setContentView(R.layout.activity_main)
        
        // Partial wake lock, held while the activity is in the foreground.
        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TorraRa::Background").apply {
            setReferenceCounted(false)
        }

        // Registered before any content loads, so the back key is intercepted from the first
        // frame.
        setupBackHandling()

        Lockdown.reassertWhenImeCloses(this, config.admin.lockdown.hideStatusBar, config.admin.lockdown.hideNavigationBar)

        // Views must be bound before ReloadController and the widget overlays are built, because
        // both take the lateinit WebView.
        initializeViews()
        reloadProgress = findViewById(R.id.reloadProgress)
        reloadPercent = findViewById(R.id.reloadPercent)
        // The lambdas let the controller read the reload settings, the home target and the current
        // URL at each use, since config and the resolved target change after construction. The
        // remaining callbacks hand it reloadHomePage, turnOffScreen and showScreenSaver.
        reload = ReloadController(
            webView,
            { config.general.reload },
            { primaryTarget() },
            { webView.url },
            { reloadHomePage() },
            { turnOffScreen() },
            { showScreenSaver() },
        )
        setupToolbar()
        setupConfigNavbar()
        setupSwipeGestures()
        setupCornerTapGestures()
        setupInteractionDetector()
        ScreenMirror.register("", window)
        streamWidgets = StreamWidgetOverlay(webView) { message ->
            Log.w(TAG, "stream widget: $message")
        }.also { it.attach() }
        webWidgets = WebWidgetOverlay(webView) { message ->
            Log.w(TAG, "Web widget could not load: $message")
        }.also { it.attach() }

        // Start the web config foreground service
        val serviceIntent = Intent(this, WebConfigService::class.java)
        startForegroundService(serviceIntent)

        val filter = IntentFilter().apply {
            addAction("io.torrara.kiosk.CONFIG_CHANGED")
            addAction("io.torrara.kiosk.SCHEDULE_CHANGED")
            addAction("io.torrara.kiosk.RELOAD_PAGE")
            addAction("io.torrara.kiosk.SLEEP_DEVICE")
            addAction("io.torrara.kiosk.WAKE_SCREEN")
            addAction(Intent.ACTION_SCREEN_OFF)
            addAction(Intent.ACTION_USER_PRESENT)
            addAction("io.torrara.kiosk.BRIGHTNESS_CHANGED")
            addAction("io.torrara.kiosk.REQUEST_PERMISSIONS")
            addAction("io.torrara.kiosk.LAUNCH_APP")
        }
        // Registered as not exported, so other apps cannot deliver these actions here; system
        // broadcasts such as screen-off still reach it.
        ContextCompat.registerReceiver(this, configReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        
        // Admin trigger - tap 5 times quickly
        findViewById<View>(R.id.adminTrigger).setOnClickListener {
            handleAdminTrigger()
        }
        
        // Mirror the kiosk to attached external displays.
        externalDisplays = ExternalDisplayManager(this).also { it.start() }

        registerNetworkCallback()
        // Connecting power wakes the screen.
        powerReceiver = PowerReceiver { wakeScreen() }.also {
            // Plugging in power goes through the same non-forced wakeScreen, so the power schedule
            // can still refuse the wake.
            ContextCompat.registerReceiver(
                this, it,
                IntentFilter(Intent.ACTION_POWER_CONNECTED),
                ContextCompat.RECEIVER_EXPORTED,
            )
        }

        // Start proof-of-play: recover after a restart, mark the screen awake,
        // and roll up anything old enough to be final.
        ProofLog.recoverAfterRestart(this)
        ProofLog.setScreenOn(true)
        ProofLog.rollUpAndTrim(this)
        // This daily job reposts itself. Its first run is a day after start because rollUpAndTrim
        // was already called just above, and onDestroy removes it.
        rollUpRunnable = object : Runnable {
            override fun run() {
                ProofLog.rollUpAndTrim(this@MainActivity)
                handler.postDelayed(this, 24 * 60 * 60 * 1000L)
            }
        }.also { handler.postDelayed(it, 24 * 60 * 60 * 1000L) }

        // Re-evaluate the schedule whenever the clock, time zone or date changes.
        clockReceiver = object : BroadcastReceiver() {
            // applySchedule cancels the pending boundary and recomputes it from the new clock, so
            // a time or zone change does not leave a re-check queued at the old offset.
            override fun onReceive(context: Context?, intent: Intent?) {
                Log.i(TAG, "Clock or timezone changed; re-evaluating the schedule")
                applySchedule("clock")
            }
        }.also { receiver ->
            val clockFilter = IntentFilter(Intent.ACTION_TIME_CHANGED).apply {
                addAction(Intent.ACTION_TIMEZONE_CHANGED)
                addAction(Intent.ACTION_DATE_CHANGED)
            }
            ContextCompat.registerReceiver(
                this,
                receiver,
                clockFilter,
                ContextCompat.RECEIVER_EXPORTED,
            )
        }

        updateIpDisplay()
        // The configuration must load before kiosk mode, lockdown and the power schedule read it.
        // applySchedule runs after it, so its first call only records the baseline layout and
        // queues the first boundary.
        loadConfiguration()
        enableKioskMode()
        applyLockscreenVisibility()
        applyHardwareLockdown()
        setupPowerSchedule()
        applySchedule("start")
        externalDisplays?.refresh()
    }
    
    private fun initializeViews() {
        webView = findViewById(R.id.webView)
        progressBar = findViewById(R.id.progressBar)
        tvIpAddress = findViewById(R.id.tvIpAddress)
        customToolbar = findViewById(R.id.customToolbar)
        configNavbar = findViewById(R.id.configNavbar)
        swipeDownArea = findViewById(R.id.swipeDownArea)
        leftSwipeArea = findViewById(R.id.leftSwipeArea)
        displayName = findViewById(R.id.displayName)
        urlDisplay = findViewById(R.id.urlDisplay)
        giraffeIcon = findViewById(R.id.giraffeIcon)
        topLeftCorner = findViewById(R.id.topLeftCorner)
        topRightCorner = findViewById(R.id.topRightCorner)
        bottomLeftCorner = findViewById(R.id.bottomLeftCorner)
        bottomRightCorner = findViewById(R.id.bottomRightCorner)

        swipeHint = findViewById(R.id.swipeHint)

        // Shows the loading overlay at once, so the blank WebView stays hidden until the first
        // onPageFinished hides it.
        overlays = KioskStateOverlays(
            findViewById(R.id.offlineOverlay),
            findViewById(R.id.loadingOverlay),
        )
        overlays.showLoadingNow()
    }

    /**
     * Spins the toolbar's reload icon once. The config navbar button and the reload broadcast call
     * this too, and it always animates the toolbar button.
     */
    private fun animateReloadButton() {
        findViewById<ImageButton>(R.id.btnToolbarReload)?.let { btn ->
            val anim = ObjectAnimator.ofFloat(btn, "rotation", 0f, 360f).setDuration(500)
            anim.interpolator = DecelerateInterpolator()
            anim.start()
        }
    }

    private fun setupToolbar() {
        // Reloads the page currently shown. The config navbar button and the reload broadcast
        // instead return to the home target through reloadHomePage.
        findViewById<ImageButton>(R.id.btnToolbarReload)?.setOnClickListener {
            resetHideTimer()
            animateReloadButton()
            webView.reload()
            showToast("Refreshing page...")
        }

        // Opens the PIN dialog with its default action, the settings screen.
        findViewById<ImageButton>(R.id.btnToolbarSettings)?.setOnClickListener {
            resetHideTimer()
            showPinDialog()
        }

        updateToolbarVisibility()
    }

    /**
     * Refresh-button visibility is set before the early return, so it follows config even while
     * the toolbar is hidden.
     */
    private fun updateToolbarVisibility() {
        // Respect the browser-controls refresh toggle.
        val reloadBtn = findViewById<ImageButton>(R.id.btnToolbarReload)
        reloadBtn?.visibility = if (config.toolbar.browserControls.refreshButton) View.VISIBLE else View.GONE

        // When no layout is shown, or the toolbar is always hidden, the toolbar, the hint and the
        // swipe strip are all switched off.
        if (!hasUserContent || config.toolbar.alwaysHideToolbar) {
            customToolbar.visibility = View.GONE
            swipeHint?.visibility = View.GONE
            swipeDownArea.isEnabled = false
            return
        }

        customToolbar.visibility = View.VISIBLE
        swipeDownArea.isEnabled = config.toolbar.showToolbarOnSwipeDown

        // Show the swipe hint after a short delay while the toolbar is hidden.
        handler.postDelayed({
            // The condition is read when the delay fires. If the toolbar opens or content goes
            // away within those 3 s, the hint stays hidden.
            if (!toolbarVisible && hasUserContent) swipeHint?.visibility = View.VISIBLE
        }, 3000)
    }
    
    /**
     * The title falls back to a fixed name when empty. The label shows the resolved layout's name,
     * or the untitled string when that name is blank, and hasUserContent is set by the same rule
     * that applyConfiguration uses.
     */
    private fun updateDisplayInfo() {
        displayName.text = config.general.kioskTitle.ifEmpty { "TorraRa" }
        val content = ScreenContentResolver.forPrimary(config, scheduleSlots())
        if (content is ScreenContent.Layout) {
            urlDisplay.text = content.layout.name.ifBlank { getString(R.string.layout_untitled) }
            urlDisplay.visibility = View.VISIBLE
            hasUserContent = true
        } else {
            urlDisplay.visibility = View.GONE
            hasUserContent = false
        }
        updateToolbarVisibility()
    }

    private fun setupConfigNavbar() {
        // Settings button in config navbar
        findViewById<ImageButton>(R.id.btnConfigSettings)?.setOnClickListener {
            resetConfigNavbarHideTimer()
            showPinDialog()
        }

        // Reload button in config navbar
        findViewById<ImageButton>(R.id.btnConfigReload)?.setOnClickListener {
            resetConfigNavbarHideTimer()
            animateReloadButton()
            reloadHomePage()
        }

        // Web config and the app drawer go through guarded, so with requirePinForExit on they open
        // only after a correct PIN. The settings button always asks for the PIN.
        findViewById<ImageButton>(R.id.btnWebConfig)?.setOnClickListener {
            resetConfigNavbarHideTimer()
            guarded { openWebConfig() }
        }

        findViewById<ImageButton>(R.id.btnAppDrawer)?.setOnClickListener {
            resetConfigNavbarHideTimer()
            guarded { openAppDrawer() }
        }
    }

    /**
     * All four corners feed one counter, so the taps may be spread across different corners.
     */
    private fun setupCornerTapGestures() {
        val corners = listOf(topLeftCorner, topRightCorner, bottomLeftCorner, bottomRightCorner)
        for (corner in corners) {
            corner.setOnClickListener {
                handleCornerTap()
            }
        }
    }

    private fun handleCornerTap() {
        val currentTime = System.currentTimeMillis()
        
        // Reset if too much time has passed (more than 2 seconds)
        if (currentTime - lastCornerTapTime > 2000) {
            cornerTapCount = 0
        }
        
        cornerTapCount++
        lastCornerTapTime = currentTime
        
        if (cornerTapCount >= 5) {
            cornerTapCount = 0
            showConfigNavbar()
        }
    }

    private fun setupSwipeGestures() {
        // Swipe down from top to show the toolbar
        swipeDownArea.setOnTouchListener { _, event ->
            when (event.action) {
                // Returning true on touch-down keeps the following move events coming to this
                // strip.
                MotionEvent.ACTION_DOWN -> {
                    initialTouchY = event.rawY
                    true
                }
                MotionEvent.ACTION_MOVE -> {
                    val deltaY = event.rawY - initialTouchY
                    // The finger must move 80 raw pixels downward. The toolbarVisible check stops
                    // repeated move events from restarting the animation.
                    if (deltaY > 80 && !toolbarVisible) {
                        showToolbar()
                    }
                    true
                }
                else -> false
            }
        }

        // Swipe right from left edge to show config navbar
        leftSwipeArea.setOnTouchListener { _, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    initialTouchX = event.rawX
                    true
                }
                MotionEvent.ACTION_MOVE -> {
                    val deltaX = event.rawX - initialTouchX
                    // Uses the same 80-pixel rule horizontally, guarded by configNavbarVisible so
                    // repeated move events do not restart the animation.
                    if (deltaX > 80 && !configNavbarVisible) {
                        showConfigNavbar()
                    }
                    true
                }
                else -> false
            }
        }
    }

    private fun setupInteractionDetector() {
        // Detect user interaction to keep toolbars up and restart the idle timers
        interactionDetector = View.OnTouchListener { _, event ->
            when (event.action) {
                // Only touch-down counts as activity. Each one notifies the reload controller,
                // restarts the hide timer of any visible bar, and restarts both idle timers.
                MotionEvent.ACTION_DOWN -> {
                    lastActivityTime = System.currentTimeMillis()
                    reload?.noteInteraction()
                    if (toolbarVisible) resetHideTimer()
                    if (configNavbarVisible) resetConfigNavbarHideTimer()
                    resetIdleTimer()
                    resetScreenSaverTimer()
                }
            }
            // Returning false leaves the touch to be handled normally, so this listener only
            // observes.
            false
        }.also { findViewById<View>(android.R.id.content).setOnTouchListener(it) }
    }

    /** Sees the touches the content view gets; the WebView passes on those it keeps for itself. */
    private var interactionDetector: View.OnTouchListener? = null

    private var hideConfigNavbarRunnable: Runnable? = null
    
    private fun showConfigNavbar() {
        if (configNavbarVisible) return
        
        configNavbarVisible = true
        
        // Slides up 100 px from below while fading in over 400 ms, then arms the 10-second hide
        // timer.
        val slideUp = ObjectAnimator.ofFloat(configNavbar, "translationY", 100f, 0f)
        val fadeIn = ObjectAnimator.ofFloat(configNavbar, "alpha", 0f, 1f)
        
        val animatorSet = AnimatorSet().apply {
            playTogether(slideUp, fadeIn)
            duration = 400
            interpolator = DecelerateInterpolator(2f)
        }
        animatorSet.start()
        
        resetConfigNavbarHideTimer()
    }

    /**
     * Does not cancel the pending hide runnable. A late run calls this again, and the visibility
     * check makes it return at once.
     */
    private fun hideConfigNavbar() {
        if (!configNavbarVisible) return
        
        configNavbarVisible = false
        
        val slideDown = ObjectAnimator.ofFloat(configNavbar, "translationY", 0f, 100f)
        val fadeOut = ObjectAnimator.ofFloat(configNavbar, "alpha", 1f, 0f)
        
        val animatorSet = AnimatorSet().apply {
            playTogether(slideDown, fadeOut)
            duration = 300
        }
        animatorSet.start()
    }

    private fun resetConfigNavbarHideTimer() {
        lastInteractionTime = System.currentTimeMillis()
        hideConfigNavbarRunnable?.let { handler.removeCallbacks(it) }
        
        // The runnable re-checks elapsed time because lastInteractionTime is shared with the
        // toolbar timer. It hides the navbar only if 10 s have passed since the latest touch of
        // either bar.
        hideConfigNavbarRunnable = Runnable {
            if (System.currentTimeMillis() - lastInteractionTime >= 10000) {
                hideConfigNavbar()
            }
        }
        
        handler.postDelayed(hideConfigNavbarRunnable!!, 10000)
    }

    /**
     * Builds the config address from the device's reported IP and port 8080, and hands it to
     * whichever app handles VIEW for http.
     */
    private fun openWebConfig() {
        val status = DeviceController.getDeviceStatus(this)
        val url = "http://${status.ipAddress}:8080"
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        startActivity(intent)
    }

    private fun openAppDrawer() {
        val intent = Intent(this, AppDrawerActivity::class.java)
        startActivity(intent)
    }

    /**
     * Refused when no layout is shown, so the toolbar never appears over tour or setup content.
     */
    private fun showToolbar() {
        if (toolbarVisible || !hasUserContent) return
        
        toolbarVisible = true
        
        swipeHint?.visibility = View.GONE
        
        val slideDown = ObjectAnimator.ofFloat(customToolbar, "translationY", -100f, 0f)
        val fadeIn = ObjectAnimator.ofFloat(customToolbar, "alpha", 0f, 1f)
        
        val animatorSet = AnimatorSet().apply {
            playTogether(slideDown, fadeIn)
            duration = 400
            interpolator = DecelerateInterpolator(2f)
        }
        animatorSet.start()
        
        resetHideTimer()
    }

    private fun resetHideTimer() {
        lastInteractionTime = System.currentTimeMillis()
        hideToolbarRunnable?.let { handler.removeCallbacks(it) }
        
        // Follows the same pattern as the navbar timer but with 8 s; the check uses the shared
        // lastInteractionTime.
        hideToolbarRunnable = Runnable {
            if (System.currentTimeMillis() - lastInteractionTime >= 8000) {
                hideToolbar()
            }
        }
        
        handler.postDelayed(hideToolbarRunnable!!, 8000)
    }

    private fun hideToolbar() {
        if (!toolbarVisible) return
        
        toolbarVisible = false
        
        val slideUp = ObjectAnimator.ofFloat(customToolbar, "translationY", 0f, -100f)
        val fadeOut = ObjectAnimator.ofFloat(customToolbar, "alpha", 1f, 0f)
        
        val animatorSet = AnimatorSet().apply {
            playTogether(slideUp, fadeOut)
            duration = 300
        }
        animatorSet.start()
        
        // After hiding, the swipe hint returns 1 s later if the toolbar is still hidden.
        if (hasUserContent) {
            handler.postDelayed({
                if (!toolbarVisible) swipeHint?.visibility = View.VISIBLE
            }, 1000)
        }
    }

    private fun resetIdleTimer() {
        idleTimer?.cancel()
        // Needs both the idle flag and a positive timeout; otherwise the old timer is cancelled
        // and no new one starts. For example, 5 minutes gives 5 × 60 × 1000 = 300 000 ms after the
        // last touch-down.
        if (config.general.idlePageTimeout && config.general.timeoutMinutes > 0) {
            idleTimer = Timer()
            idleTimer?.schedule(object : TimerTask() {
                override fun run() {
                    runOnUiThread {
                        // Reload with optional data clearing for privacy
                        reloadHomePage()
                        if (config.pageContent.clearCache) {
                            webView.clearCache(true)
                        }
                        if (config.pageContent.clearWebStorage) {
                            // WebStorage.deleteAllData wipes stored data for every origin, not
                            // just the current page's.
                            webView.clearFormData()
                            WebStorage.getInstance().deleteAllData()
                        }
                    }
                }
            }, config.general.timeoutMinutes * 60 * 1000L)
        }
    }

    /** Shows the screen saver once the configured idle time has passed. */
    private fun resetScreenSaverTimer() {
        screenSaverTimer?.cancel()
        // Has the same shape as the idle timer, but its action is the screen saver. A touch-down
        // resets both together.
        if (config.display.screenSaver.enabled && config.display.screenSaver.timeoutMinutes > 0) {
            screenSaverTimer = Timer()
            screenSaverTimer?.schedule(object : TimerTask() {
                override fun run() {
                    runOnUiThread {
                        showScreenSaver()
                    }
                }
            }, config.display.screenSaver.timeoutMinutes * 60 * 1000L)
        }
    }

    private fun showScreenSaver() {
        if (!isForeground) return
        val intent = Intent(this, ScreenSaverActivity::class.java)
        // The whole config travels as JSON in the intent, so the screen saver sees the values
        // current at launch, not later edits.
        intent.putExtra("config", config.toJson())
        startActivity(intent)
    }

    private fun applyTheme(theme: ThemeType) {
        // Only the toolbar title and the label colours change.
        val themeConfig = ThemeConfig.getThemeConfig(theme)
        
        // Apply theme colors to toolbar
        displayName.setTextColor(Color.parseColor(themeConfig.textColor))
        urlDisplay.setTextColor(Color.parseColor(themeConfig.textColor))
    }

    private fun applyScreenOrientation(orientation: ScreenOrientation) {
        requestedOrientation = orientation.value
    }

    /**
     * The kiosk's home/entry point: the primary layout, a tour, or the setup wizard.
     */
    private fun primaryTarget(): String =
        when (val content = ScreenContentResolver.forPrimary(config, scheduleSlots())) {
            is ScreenContent.Layout -> content.url
            is ScreenContent.Tour -> content.url
            // Setup is the remaining case when neither a layout nor a tour resolves. It loads the
            // setup page from the embedded server.
            ScreenContent.Setup -> "http://127.0.0.1:8080/setup.html"
        }

    /** Content served by the embedded local server. */
    private fun isLocalContent(url: String): Boolean =
        url.startsWith("http://127.0.0.1:8080") || url.startsWith("http://localhost:8080")

    /** The schedule's slots, or none when they cannot be read. */
    private fun scheduleSlots(): List<ScheduleSlot> =
        runCatching { ScheduleApi.slots(this) }.getOrDefault(emptyList())

    /**
     * Reconciles the display with the schedule now, then re-asserts at the next slot
     * boundary, so a boundary passing with nothing else happening still changes the
     * content.
     */
    private fun applySchedule(reason: String) {
        // Cancels the pending boundary first, so calls from broadcasts, clock changes and the
        // boundary itself never leave two re-checks queued.
        scheduleBoundary?.let { handler.removeCallbacks(it) }
        scheduleBoundary = null

        val slots = scheduleSlots()
        val now = Calendar.getInstance()
        val current = ScreenContentResolver
            .scheduledLayout(slots, "", config.display.primaryLayoutId, now)

        // The first run has no baseline, so start-up does not reload a page that has
        // not loaded yet.
        val previous = scheduledLayoutId
        // Only a change of layout triggers a full loadConfiguration. The same layout at a boundary
        // does nothing beyond the proof record.
        if (previous != null && previous != current) {
            Log.i(TAG, "Schedule ($reason) changed the layout to '$current'")
            loadConfiguration()
        }
        scheduledLayoutId = current
        // A proof session is recorded on every run, whether or not the layout changed.
        recordSession(slots, now)

        // With no slots there is no boundary to wait for. No re-check is posted until a schedule
        // edit or clock change calls this again.
        if (slots.isEmpty()) return
        val nowMin = ScreenSchedule.minutesOf(now)
        // Example: at 09:14:20 with the next boundary at 09:30, nowMin is 554 and nextMin is 570,
        // giving 16 × 60 000 − 20 000 + 1 000 = 941 000 ms, which fires at 09:30:01. When the sum
        // is below 1 s, for instance if nextMin equals nowMin, the floor of 1 s applies.
        val nextMin = ScreenSchedule.nextBoundary(slots, "", nowMin)
        // Wake one second past the boundary minute.
        val delayMs = ((nextMin - nowMin) * 60_000L - now.get(Calendar.SECOND) * 1000L + 1000L)
            .coerceAtLeast(1000L)
        // The re-check calls applySchedule, which posts the next one, so the chain continues until
        // onDestroy removes it.
        val next = Runnable { applySchedule("boundary") }
        scheduleBoundary = next
        handler.postDelayed(next, delayMs)
    }

    /**
     * Starts a proof-of-play session for the layout on screen, or ends the session
     * when no layout is shown.
     */
    private fun recordSession(slots: List<ScheduleSlot>, now: Calendar) {
        // Nothing reads the log unless proof is on; do not leave entries behind for it.
        if (!config.proof.enabled) return
        // Resolves content at the same instant applySchedule used, so the session matches the
        // layout just chosen.
        when (val content = ScreenContentResolver.forPrimary(config, slots, now)) {
            is ScreenContent.Layout -> {
                // The slot id and label become blank when no slot is active. The revision falls
                // back to 0 when the layout is missing from the config's list.
                val slot = ScreenContentResolver.activeSlot(slots, "", now)
                ProofLog.sessionStarted(
                    this, "",
                    content.layout.id,
                    content.layout.name,
                    config.display.layouts
                        .firstOrNull { it.id == content.layout.id }?.publishedRevision ?: 0,
                    slot?.id ?: "",
                    slot?.label ?: "",
                )
            }
            else -> ProofLog.sessionEnded(this, "", "config")
        }
    }

    /** Local content waits for the embedded server to accept connections before loading;
     * the wait runs off the main thread, the navigation itself back on it. */
    private fun loadContent(url: String) {
        // Remote URLs load at once; only URLs on the local server wait.
        if (!isLocalContent(url)) { webView.loadUrl(url); return }
        // Polls the port on a background thread. Each try may take up to 300 ms to connect plus a
        // 150 ms pause, so about 13 tries fit in the 6 s window, and after the deadline the page
        // loads anyway and a refused connection reaches onReceivedError.
        Thread {
            val deadline = System.currentTimeMillis() + LOCAL_SERVER_WAIT_MS
            var serving = false
            while (!serving && System.currentTimeMillis() < deadline) {
                serving = runCatching {
                    Socket().use { it.connect(InetSocketAddress("127.0.0.1", 8080), 300) }
                }.isSuccess
                if (!serving) Thread.sleep(150)
            }
            // The activity may have finished during the wait; this check keeps the load out of a
            // destroyed WebView.
            runOnUiThread { if (!isFinishing && !isDestroyed) webView.loadUrl(url) }
        }.start()
    }

    /**
     * Asks the controller to clear browsing data, then loads the home target. The target is
     * resolved at call time, so the schedule's current layout is used.
     */
    private fun reloadHomePage() {
        reload?.clearBrowsingData()
        loadContent(primaryTarget())
    }

    /** Loads the bundled error page for a failed main-frame load. */
    private fun showErrorPage(view: WebView?, url: String, description: String) {
        if (view == null) return
        // The error page is itself an asset — do not recurse into it on a failed load.
        if (view.url?.startsWith("file:///android_asset/web/error.html") == true) return
        // The error kind comes from the failed URL and the description. The page URL is built from
        // that kind and the failed URL, and loaded into the same WebView.
        val kind = ErrorPage.classify(this, url, description)
        Log.w(TAG, "Load failed (${kind.name}) for $url: $description")
        view.loadUrl(ErrorPage.url(this, kind, url))
    }

    private fun showOfflineState(reason: KioskStateOverlays.OfflineReason) {
        // The retry action clears the failed flag before reloading, so the retry's onPageFinished
        // can hide the overlay again.
        overlays.showOffline(reason) { currentPageFailed = false; reloadHomePage() }
    }

    private fun isNetworkAvailable(): Boolean {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(network) ?: return false
        // Reports only whether the default network claims internet capability. It does not test
        // the content host, which is why a failure with a network present is labelled
        // content-unreachable.
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    private var externalDisplays: ExternalDisplayManager? = null

    /** Tells the reload controller when the network comes back. */
    private fun registerNetworkCallback() {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // Let the network settle before reacting.
                handler.postDelayed({ reload?.onNetworkReconnected() }, 1500L)
            }
        }
        // If registration throws a SecurityException, networkCallback stays null and onDestroy has
        // nothing to unregister.
        try {
            cm.registerDefaultNetworkCallback(callback)
            networkCallback = callback
        } catch (_: SecurityException) {
            // Without the callback, reconnects are simply not reported.
        }
    }
    
    fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }
    
    private fun loadConfiguration(reloadContent: Boolean = true) {
        // Replaces config wholesale. The loading title is set before applyConfiguration so any
        // load it starts shows the new title. reloadContent defaults to true and forces a load;
        // the config broadcast passes false.
        config = ConfigManager.loadConfig(this)
        // Show the current kiosk title on the loading screen.
        overlays.setLoadingTitle(config.general.kioskTitle)
        applyConfiguration(reloadContent)
        updateDisplayInfo()
        isConfigLoaded = true
    }

    private var isConfigLoaded = false

    private fun applyConfiguration(reloadContent: Boolean = true) {
        // Only older builds set a kiosk URL, and loading clears it, so a blank one reloads nothing.
        val urlChanged = config.general.kioskUrl.isNotBlank() && appliedUrl != config.general.kioskUrl

        // Apply theme
        applyTheme(config.display.theme)

        // Apply screen orientation
        requestedOrientation = if (config.display.lockScreenOrientation) {
            config.display.orientation.value
        } else {
            ActivityInfo.SCREEN_ORIENTATION_SENSOR
        }

        // The WebView settings and clients are reapplied on each apply, so edits to JavaScript,
        // zoom, user agent and popups take effect on the next load.
        configureWebView()

        val content = ScreenContentResolver.forPrimary(config, scheduleSlots())
        // Uses the same rule as updateDisplayInfo: only a layout counts as user content.
        hasUserContent = content is ScreenContent.Layout
        val target = when (content) {
            is ScreenContent.Layout -> content.url
            is ScreenContent.Tour -> content.url
            ScreenContent.Setup -> "http://127.0.0.1:8080/setup.html"
        }
        val targetChanged = appliedUrl != target

        // Example: a config broadcast (reloadContent false) that keeps the same layout URL and
        // sets no legacy URL meets none of the three conditions. The page stays, while theme,
        // timers and lockdown are still reapplied below.
        if (reloadContent || urlChanged || targetChanged) {
            appliedUrl = target
            // A page's widgets overlay that page; clear them when no layout is shown.
            if (!hasUserContent) { webWidgets?.clear(); streamWidgets?.clear() }
            // When the controller exists, the load goes through its delayedInitialLoad.
            // loadContent is called directly only when there is no controller.
            reload?.also { it.delayedInitialLoad { loadContent(target) } } ?: loadContent(target)
        }
        
        // Apply brightness
        if (Settings.System.canWrite(this)) {
            // A negative brightness in the power settings falls back to the top-level value. The
            // whole step is skipped without the write-settings grant.
            val level = config.display.power.brightness.takeIf { it >= 0 } ?: config.brightness
            applyBrightness(level)
        }

        applyInteraction()
        applyLockscreenVisibility()
        applyHardwareLockdown()
        setupPowerSchedule()
        externalDisplays?.refresh()

        // The reload, idle and screen-saver timers restart here, so new timeouts apply at once
        // rather than after the next touch.
        setupAutoReload()
        resetIdleTimer()
        resetScreenSaverTimer()

        // Apply kiosk mode (immersive full-screen) if enabled
        if (config.display.fullScreenMode) {
            enableKioskMode()
        }

        // If prevent lock is enabled, re-apply the lock-related settings
        if (config.preventLock) {
            applyLockscreenVisibility()
            applyHardwareLockdown()
            setupPowerSchedule()
            externalDisplays?.refresh()
        }
    }
    
    @SuppressLint("SetJavaScriptEnabled")
    private fun configureWebView() {
        webView.settings.apply {
            javaScriptEnabled = config.pageContent.enableJavaScript
            // DOM storage is enabled regardless of config, unlike the other page-content switches.
            domStorageEnabled = true
            loadWithOverviewMode = config.pageContent.overviewMode
            useWideViewPort = config.pageContent.useWideViewport
            builtInZoomControls = config.pageContent.pageZooming
            displayZoomControls = false
            setSupportZoom(config.pageContent.pageZooming)
            // Let media autoplay without a tap.
            mediaPlaybackRequiresUserGesture = false
            
            // Zero or less keeps the WebView's default text zoom. Otherwise the value is a
            // percentage, so 150 gives 150 %.
            if (config.pageContent.initialZoomLevel > 0) {
                setTextZoom(config.pageContent.initialZoomLevel)
            }

            // A null agent makes the WebView use its default. The desktop string is sent for
            // DESKTOP, or for any other type when desktopMode is on.
            userAgentString = when (config.pageContent.userAgent) {
                UserAgentType.DESKTOP -> "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/91.0.4472.124 Safari/537.36"
                UserAgentType.CUSTOM -> config.pageContent.customUserAgent
                else -> if (config.pageContent.desktopMode) {
                    "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/91.0.4472.124 Safari/537.36"
                } else null
            }

            // Popups need both settings. With allowPopups off, scripts cannot open new windows.
            javaScriptCanOpenWindowsAutomatically = config.pageContent.allowPopups
            setSupportMultipleWindows(config.pageContent.allowPopups)
        }

        // Hands the download URL and MIME type to another app; the kiosk saves nothing itself. A
        // missing handler shows a toast instead of crashing.
        webView.setDownloadListener { url, userAgent, contentDisposition, mimeType, contentLength ->
            if (!config.pageContent.allowDownloads) {
                showToast("Downloads are disabled on this display")
                return@setDownloadListener
            }
            try {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                intent.setDataAndType(Uri.parse(url), mimeType)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(intent)
            } catch (e: Exception) {
                showToast("Nothing on this device can open that file")
            }
        }

        webView.webViewClient = object : WebViewClient() {

            // Returning false lets the WebView load the URL, and returning true cancels it. Local
            // server URLs skip the allowed and blocked lists entirely.
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                val url = request?.url?.toString() ?: return false
                // Content from our own server is always allowed.
                if (isLocalContent(url)) return false
                // The lists are parsed on every navigation, so edited lists apply without
                // reconfiguring the WebView.
                val allowed = UrlPolicy.parse(config.pageContent.allowedUrls)
                val blocked = UrlPolicy.parse(config.pageContent.blockedUrls)
                if (UrlPolicy.isAllowed(url, allowed, blocked)) return false
                val now = System.currentTimeMillis()
                // One toast per burst, not one per blocked request.
                if (now - lastBlockedNavigationAt > BLOCKED_NAVIGATION_COOLDOWN_MS) {
                    // Example: blocked navigations at 0 s, 3 s and 6 s show toasts at 0 s and 6 s
                    // only. The redirect home also happens only on those two.
                    lastBlockedNavigationAt = now
                    showToast("That page is not available on this display")
                    if (config.pageContent.redirectBlockedToStart) reloadHomePage()
                }
                return true // blocked either way: returning true cancels this navigation
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                // Each new page starts with no failure. An error during its load sets the flag
                // again before onPageFinished runs.
                currentPageFailed = false
                overlays.showLoading(R.string.loading_subtitle_content)
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                overlays.hideLoading()
                reload?.onPageLoaded()
                // Keep the offline overlay up while the page has failed.
                if (!currentPageFailed) overlays.hideOffline()

                // Clearing runs after every finished load, including error pages.
                if (config.pageContent.clearCacheOnPageLoad) {
                    webView.clearCache(true)
                }
            }
            
            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                // Sub-resource failures (images, scripts) must not blank the screen.
                if (request?.isForMainFrame != true) return
                // This flag keeps onPageFinished from hiding the offline overlay.
                currentPageFailed = true
                reload?.onPageError()
                // customErrorPage returns null when the failing URL is the custom page itself,
                // which sends this branch to the bundled page instead of looping.
                val customErrorUrl = customErrorPage(request.url?.toString())
                if (customErrorUrl != null) {
                    view?.loadUrl(customErrorUrl)
                } else {
                    // Show the bundled error page and lay the offline overlay over it.
                    showErrorPage(view, request.url?.toString() ?: "", error?.description?.toString() ?: "")
                    showOfflineState(
                        if (isNetworkAvailable()) KioskStateOverlays.OfflineReason.CONTENT_UNREACHABLE
                        else KioskStateOverlays.OfflineReason.NO_NETWORK
                    )
                }
            }

            override fun onReceivedHttpError(
                view: WebView?,
                request: WebResourceRequest?,
                errorResponse: WebResourceResponse?
            ) {
                if (request?.isForMainFrame != true) return
                // A missing response is reported as status 0. Unlike the network error, the
                // overlay reason here is always content-unreachable.
                val status = errorResponse?.statusCode ?: 0
                currentPageFailed = true
                reload?.onPageError()
                val customErrorUrl = customErrorPage(request.url?.toString())
                if (customErrorUrl != null) {
                    view?.loadUrl(customErrorUrl)
                } else {
                    showErrorPage(view, request.url?.toString() ?: "", "HTTP $status")
                    showOfflineState(KioskStateOverlays.OfflineReason.CONTENT_UNREACHABLE)
                }
            }

            // Inside this override, handler is the SslErrorHandler parameter, which shadows the
            // activity's Handler field.
            override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                if (config.pageContent.ignoreCertificateErrors) {
                    handler?.proceed()
                } else {
                    handler?.cancel()
                    currentPageFailed = true
                    // Show the offline overlay instead of the engine's blank page.
                    showOfflineState(KioskStateOverlays.OfflineReason.CONTENT_UNREACHABLE)
                }
            }
        }

        webView.webChromeClient = object : WebChromeClient() {
            // Every progress report, from any page the WebView loads, drives the bar.
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                showReloadProgress(newProgress)
            }

            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                // Returning true claims the request, so the default chooser does not run.
                if (config.pageContent.preventUploads) {
                    showToast("File uploads are disabled")
                    return true
                }
                return super.onShowFileChooser(webView, filePathCallback, fileChooserParams)
            }
        }
    }

    /** The custom error page for a failed main-frame load, or null for the bundled one: when none
     *  is set, or when the custom page itself failed, which gets the bundled one, not another try. */
    private fun customErrorPage(failedUrl: String?): String? =
        config.pageContent.customErrorUrl.takeIf { it.isNotBlank() && failedUrl?.trimEnd('/') != it.trimEnd('/') }
    
    private fun setupAutoReload() {
        reloadRunnable?.let { handler.removeCallbacks(it) }
        reloadRunnable = null

        // Example: with alwaysReload on, a 5-minute timeout and no interval, intervalSeconds
        // becomes 300. The change lives only in the in-memory config until the next load replaces
        // it.
        if (config.general.alwaysReload &&
            config.general.timeoutMinutes > 0 && config.general.reload.intervalSeconds == 0) {
            config.general.reload.intervalSeconds = config.general.timeoutMinutes * 60
        }

        // Layout content stops the controller; tour and setup content start it.
        val dynamic = ScreenContentResolver.forPrimary(config, scheduleSlots()) is ScreenContent.Layout
        if (dynamic) reload?.stop() else reload?.start()
    }

    private fun showReloadProgress(percent: Int) {
        val progress = reloadProgress ?: return
        val text = reloadPercent ?: return
        reloadResetRunnable?.let { handler.removeCallbacks(it) }

        // Values 0–99 show progress. 100, or any value outside that range, counts as done: the bar
        // goes to 100 and the done text shows for 900 ms, then both views hide.
        if (percent in 0..99) {
            progress.visibility = View.VISIBLE
            progress.progress = percent
            text.visibility = View.VISIBLE
            text.text = "$percent%"
        } else {
            // Finished — give the bar a beat at 100%, then clear for the next load.
            progress.progress = 100
            text.text = getString(R.string.reload_done)
            reloadResetRunnable = Runnable {
                progress.visibility = View.GONE
                text.visibility = View.GONE
            }.also { handler.postDelayed(it, 900) }
        }
    }

    /** Date and "HH:mm" of the last power action, so one action fires once per minute, each day. */
    private var lastScheduleFireAt: String? = null
    private var scheduleRunnable: Runnable? = null

    private fun setupPowerSchedule() {
        scheduleRunnable?.let { handler.removeCallbacks(it) }
        scheduleRunnable = null

        val power = config.display.power
        // With neither time set, no polling runs at all.
        if (power.wakeAt.isBlank() && power.sleepAt.isBlank()) return

        // Polls every 30 s, so each minute is seen at least once. Times must be zero-padded HH:mm
        // strings, so "07:00" matches but "7:00" never does, and power is captured here, so edits
        // apply only after setupPowerSchedule runs again.
        scheduleRunnable = object : Runnable {
            override fun run() {
                val now = Calendar.getInstance()
                val time = String.format(
                    Locale.US, "%02d:%02d",
                    now.get(Calendar.HOUR_OF_DAY),
                    now.get(Calendar.MINUTE),
                )
                // The stamp joins the ISO date and the time. A second poll in the same minute sees
                // the same stamp and does nothing, while the same time the next day differs and
                // fires.
                val stamp = String.format(Locale.US, "%tF %s", now, time)
                when {
                    // If sleep and wake are set to the same time, the sleep branch always wins.
                    time == power.sleepAt && stamp != lastScheduleFireAt -> {
                        lastScheduleFireAt = stamp
                        turnOffScreen()
                    }
                    time == power.wakeAt && stamp != lastScheduleFireAt -> {
                        lastScheduleFireAt = stamp
                        // The scheduled wake is forced, bypassing PowerSchedule.wakeAllowed.
                        wakeScreen(force = true)
                    }
                }
                handler.postDelayed(this, 30_000L)
            }
        }.also { handler.postDelayed(it, 30_000L) }
    }

    /** Powers the screen back on; returns false when the power schedule refuses the wake. */
    private fun wakeScreen(force: Boolean = false): Boolean {
        val power = config.display.power
        // Non-forced wakes (broadcast, screen-off, power connected) are checked against the
        // allowed hours. minutesNow gives minutes since midnight, so 14:35 gives 14 × 60 + 35 =
        // 875.
        if (!force && !PowerSchedule.wakeAllowed(minutesNow(), power)) {
            Log.i(TAG, "Wake refused: outside the panel's scheduled hours")
            return false
        }
        ProofLog.setScreenOn(true)
        ScreenWaker.wake(this)
        // FLAG_KEEP_SCREEN_ON is added back only when the power settings ask for it.
        if (power.keepScreenOn) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        moveKioskToFront()
        return true
    }

    private fun minutesNow(): Int {
        val now = Calendar.getInstance()
        return now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)
    }

    /** A wake also brings the kiosk forward over any other app. */
    private fun moveKioskToFront(): Result<Unit> =
        runCatching {
            // SINGLE_TOP with REORDER_TO_FRONT brings the existing instance forward instead of
            // creating another. Failures are logged and returned, not thrown.
            startActivity(
                Intent(this, MainActivity::class.java).addFlags(
                    Intent.FLAG_ACTIVITY_SINGLE_TOP or
                        Intent.FLAG_ACTIVITY_REORDER_TO_FRONT,
                )
            )
        }.onFailure { Log.w(TAG, "Could not bring the kiosk forward: ${it.message}") }

    /** Applies how the panel accepts input from a visitor. */
    private fun applyInteraction() {
        val interaction = config.display.interaction
        // Without the virtual keyboard, keep the input method away from the window.
        if (interaction.virtualKeyboard) {
            // With FLAG_ALT_FOCUSABLE_IM set, the window does not interact with the input method,
            // so no soft keyboard appears. Clearing it lets text fields raise the keyboard.
            window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
        }
        // The detector always sees the touch first, so idle timers still reset when touch is
        // disabled. Returning true then consumes the event before the WebView handles it.
        webView.setOnTouchListener { view, event ->
            interactionDetector?.onTouch(view, event)
            !interaction.touchEnabled
        }
        // Long-press and text selection ride on the same switch.
        webView.isLongClickable = interaction.textSelection
        // A long-click listener that returns true consumes the long press, which keeps text
        // selection from starting.
        if (!interaction.textSelection) {
            webView.setOnLongClickListener { true }
        } else {
            webView.setOnLongClickListener(null)
        }
    }

    /** Screen capture and the stay-awake flag; lockdown policy, not browser policy. */
    private fun applyHardwareLockdown() {
        // FLAG_SECURE blocks screenshots and keeps the window's content out of screen recordings.
        if (config.admin.lockdown.blockScreenshots) {
            window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
        // Clearing here also removes the flag that onCreate added.
        if (config.display.power.keepScreenOn) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    /** Swallows the volume keys when lockdown disables them. */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        val lockdown = config.admin.lockdown
        // Returning true consumes the key, so the volume does not change. All other keys go to the
        // default handling.
        if (lockdown.disableVolumeKeys) {
            when (keyCode) {
                KeyEvent.KEYCODE_VOLUME_UP,
                KeyEvent.KEYCODE_VOLUME_DOWN,
                KeyEvent.KEYCODE_VOLUME_MUTE -> return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    private fun applyLockscreenVisibility() {
        Lockdown.applyLockscreenVisibility(
            this,
            config.admin.lockdown.showOverLockscreen,
            config.admin.lockdown.turnScreenOnWhenLocked,
        )
    }

    private var powerReceiver: PowerReceiver? = null

    private fun turnOffScreen() {
        // The proof log is updated first, so sessions close at the switch-off moment. The waker
        // and the wake lock are released before any attempt to turn the screen off.
        ProofLog.setScreenOn(false)
        // Close every open play at the real switch-off instant.
        ProofLog.allSessionsEnded(this, "sleep")
        ScreenWaker.release(this)

        // Release the wake lock so the device can actually sleep.
        if (wakeLock.isHeld) {
            runCatching { wakeLock.release() }
        }

        // goToSleep is not available to normal apps; then device administration is
        // tried, and failing both the screen is dimmed.
        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        // goToSleep is looked up by reflection. Any failure, such as a missing method or a refused
        // call, leaves slept false.
        val slept = runCatching {
            PowerManager::class.java.getMethod("goToSleep", Long::class.javaPrimitiveType)
                .invoke(pm, System.currentTimeMillis())
        }.isSuccess

        when {
            slept -> Log.i(TAG, "Screen off via PowerManager.goToSleep")
            // Fallback: device admin lockNow() turns the screen off on any admin-enabled device.
            KioskDeviceAdmin.lockNow(this) ->
                Log.i(TAG, "Screen off via device administration")
            else -> {
                Log.w(TAG,
                    "Cannot switch the screen off on this device — dimming instead. " +
                    "Enable device administration in Settings for a real screen-off.")
                // The last fallback only sets the window brightness to 0; the screen stays on.
                applyBrightness(0)
            }
        }
    }
    
    private fun updateIpDisplay() {
        val status = DeviceController.getDeviceStatus(this)
        tvIpAddress.text = "Config: http://${status.ipAddress}:8080"
        // The config address shows for 10 s, fades over 500 ms, and is then removed from the
        // layout.
        handler.postDelayed({
            val fadeOut = ObjectAnimator.ofFloat(tvIpAddress, "alpha", 1f, 0f)
            fadeOut.duration = 500
            fadeOut.start()
            handler.postDelayed({ tvIpAddress.visibility = View.GONE }, 500)
        }, 10000)
    }
    
    /**
     * Follows the same rule as the corner taps (five taps, each within 2 s of the previous one)
     * but keeps its own counter and opens the PIN dialog.
     */
    private fun handleAdminTrigger() {
        val currentTime = System.currentTimeMillis()
        
        // Reset if too much time has passed (more than 2 seconds)
        if (currentTime - lastTapTime > 2000) {
            tapCount = 0
        }
        
        tapCount++
        lastTapTime = currentTime
        
        if (tapCount >= 5) {
            tapCount = 0
            showPinDialog()
        }
    }

    private fun launchApp(packageName: String) {
        val lockdown = config.admin.lockdown
        // An empty allowed list permits any package.
        if (lockdown.allowedApps.isNotEmpty() && packageName !in lockdown.allowedApps) {
            Log.w(TAG, "Refused to launch $packageName: not on the allowed list")
            showToast(getString(R.string.app_not_allowed))
            return
        }
        try {
            // A package with no launch intent gets a toast instead.
            packageManager.getLaunchIntentForPackage(packageName)?.let { intent ->
                startActivity(intent)
            } ?: showToast("Cannot launch $packageName")
        } catch (e: Exception) {
            showToast("Error launching app: ${e.message}")
        }
    }
    
    private fun enableKioskMode() {
        // `fullScreenMode` is the master switch for whether the bars are hidden at all.
        val lockdown = config.admin.lockdown
        val fullscreen = config.display.fullScreenMode
        // For example, with hideStatusBar on and fullScreenMode off, no bars are hidden.
        Lockdown.apply(
            this,
            lockdown.hideStatusBar && fullscreen,
            lockdown.hideNavigationBar && fullscreen,
        )
    }
    
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Reapplied on every focus gain, since dialogs and system panels can bring the bars back.
        if (hasFocus) {
            enableKioskMode()
        }
    }
    
    private fun setupBackHandling() {
        // Back never leaves this screen: it walks the WebView history, then (if the
        // admin enables it) toggles the immersive mode — first press reveals the hidden
        // status/nav bars for a while, the next re-hides them.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            // When neither branch matches, the press is consumed and nothing happens.
            override fun handleOnBackPressed() {
                when {
                    webView.canGoBack() && config.toolbar.browserControls.backIcon -> webView.goBack()
                    config.display.backButtonTogglesFullscreen && config.display.fullScreenMode -> {
                        val lockdown = config.admin.lockdown
                        // A press while the bars are hidden reveals them for revealSeconds. A
                        // press while they show hides them again at once.
                        if (Lockdown.barsHidden(this@MainActivity)) {
                            Lockdown.revealTemporarily(
                                this@MainActivity,
                                lockdown.revealSeconds * 1000L,
                                lockdown.hideStatusBar,
                                lockdown.hideNavigationBar,
                            )
                        } else {
                            enableKioskMode()
                        }
                    }
                }
            }
        })
    }
    
    override fun onDestroy() {
        super.onDestroy()
        ScreenMirror.unregister("")
        webWidgets?.detach()
        streamWidgets?.detach()
        try {
            // Each unregister sits inside a try because unregistering a receiver that was never
            // registered throws.
            unregisterReceiver(configReceiver)
        } catch (e: Exception) { Log.d(TAG, "Config receiver was not registered: ${e.message}") }
        // The tracked runnables and timers are removed, so they cannot post into the destroyed
        // activity.
        reloadRunnable?.let { handler.removeCallbacks(it) }
        hideToolbarRunnable?.let { handler.removeCallbacks(it) }
        hideConfigNavbarRunnable?.let { handler.removeCallbacks(it) }
        idleTimer?.cancel()
        screenSaverTimer?.cancel()
        reload?.stop()
        externalDisplays?.stop()
        scheduleRunnable?.let { handler.removeCallbacks(it) }
        scheduleBoundary?.let { handler.removeCallbacks(it) }
        rollUpRunnable?.let { handler.removeCallbacks(it) }
        // Close every open play at shutdown.
        ProofLog.allSessionsEnded(this, "shutdown")
        clockReceiver?.let {
            try { unregisterReceiver(it) } catch (e: Exception) { Log.d(TAG, "Clock receiver was not registered: ${e.message}") }
        }
        powerReceiver?.let {
            try { unregisterReceiver(it) } catch (e: Exception) { Log.d(TAG, "Power receiver was not registered: ${e.message}") }
        }
        // Release the network callback so it does not outlive this screen.
        networkCallback?.let { cb ->
            try {
                (getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).unregisterNetworkCallback(cb)
            } catch (e: Exception) { Log.d(TAG, "Network callback was not registered: ${e.message}") }
        }
        clickSound?.release()
        if (::overlays.isInitialized) overlays.release()
        // The wake lock is released last, if it is still held.
        if (wakeLock.isHeld) wakeLock.release()
    }

    override fun onResume() {
        super.onResume()
        isForeground = true

        enableKioskMode()

        // Reload the page on resume if configured
        if (config.general.reloadOnScreenOn) {
            // With reloadOnScreenOn set, every resume returns to the home target, including coming
            // back from settings or the screen saver.
            reloadHomePage()
        }
        resetIdleTimer()
        resetScreenSaverTimer()
        streamWidgets?.resume()

        // Hold the partial wake lock while the activity is in the foreground.
        if (!wakeLock.isHeld) wakeLock.acquire()
    }

    override fun onPause() {
        super.onPause()
        isForeground = false
        // Both timers are cancelled and nulled; onResume creates new ones through the reset
        // methods.
        idleTimer?.cancel()
        idleTimer = null
        screenSaverTimer?.cancel()
        screenSaverTimer = null
        streamWidgets?.pause()
        // Release the wake lock when the activity is not in the foreground.
        if (wakeLock.isHeld) wakeLock.release()
    }

    companion object {
        private const val TAG = "KioskMain"
        /**
         * Minimum gap between blocked-navigation toasts and redirects.
         */
        private const val BLOCKED_NAVIGATION_COOLDOWN_MS = 5_000L
        private const val MAX_PIN_ATTEMPTS = 5
        private const val MAX_PIN_LENGTH = 4
        /**
         * 15 × 60 × 1000 = 900 000 ms, the 15 minutes the lockout toast names.
         */
        private const val PIN_LOCKOUT_MS = 15L * 60 * 1000L
        /**
         * Seconds the PIN dialog starts with, shown on its countdown label.
         */
        private const val PIN_DIALOG_TIMEOUT_SECONDS = 30
        /** How long local content waits for the embedded server before loading anyway. */
        private const val LOCAL_SERVER_WAIT_MS = 6_000L
    }

}
