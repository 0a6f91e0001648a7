/*
 * Hosts a web app inside a WebView and connects it to the device: a JavaScript bridge named
 * "Android", native handling of file pickers, microphone, camera and geolocation prompts, and an
 * event channel into the page through window.receiveDataFromApp. onCreate sets the order: views,
 * notification channels, WebView setup and first load, permission checks, background services,
 * then any notification action in the launching intent, then back handling. Permission requests go
 * out one at a time from checkRequiredPermissions. Their results come back through
 * onRequestPermissionsResult, which may call it again or start services. A flag tracks the offline
 * error page so that pull-to-refresh reloads the app rather than the error HTML.
 */
package com.melvetix.safety.activities

import android.Manifest
import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.View
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationManagerCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.melvetix.safety.R
import com.melvetix.safety.communication.WebAppInterface
import com.melvetix.safety.services.CrashDetectionService
import com.melvetix.safety.services.FallDetectionService
import com.melvetix.safety.services.LocationTrackingService
import com.melvetix.safety.services.VoiceDetectionService
import com.melvetix.safety.utils.LocationUtils
import com.melvetix.safety.utils.NotificationUtils
import com.melvetix.safety.utils.PermissionManager

import org.json.JSONObject

/**
 * The activity owns the WebView for its whole life. onResume, onPause and onDestroy forward to it,
 * so webView must be assigned in onCreate before any of them runs.
 */
class MainActivity : AppCompatActivity() {
    private val tag = "MainActivity"
    /**
     * The only address loaded at start, on refresh from the error page and by the error page's
     * Retry button. Its host also decides which links stay inside the WebView (see isAppHost).
     */
    private val rootUrl = "https://webapp.example/sgp/default/index"
    private lateinit var webView: WebView
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var webAppInterface: WebAppInterface
    private var exitingApp = false
    // Set while the built-in error page is shown, so that a refresh loads the app again
    private var showingErrorPage = false
    /**
     * Callback handed over by the page's file input, kept from onShowFileChooser until
     * onActivityResult. Each stored callback is answered once with URIs or null and then cleared.
     * It is dropped without an answer only when the picker fails to start.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    private lateinit var permissionManager: PermissionManager
    companion object {
        /**
         * Lets onActivityResult tell the picker's result apart from any other activity result.
         */
        private const val REQUEST_FILE_PICKER = 100
    }

    /**
     * initializeUI must run before setupWebView, because the WebView client sets
     * swipeRefreshLayout.isRefreshing as soon as the first load starts. permissionManager must
     * exist before setupWebView, because the WebView clients call it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Handle splash overlay
        val splash = findViewById<View>(R.id.splash_overlay)
        // The overlay stays visible until the first onPageFinished fades it out. The ?. means a
        // layout without the overlay is simply skipped.
        splash?.visibility = View.VISIBLE
        permissionManager = PermissionManager(this)

        // Initialize UI components
        initializeUI()

        // Create notification channels
        NotificationUtils.createNotificationChannels(this)

        // Setup WebView
        setupWebView()

        // Check and request necessary permissions
        checkRequiredPermissions()

        // Start background services
        startBackgroundServices()

        // Handle notification actions
        handleNotificationIntent(intent)

        // Handle back button press
        handleBackButton()
    }

    /**
     * Called both for a fresh launch (onCreate) and for a relaunch into this instance
     * (onNewIntent). Any other action, including a plain launcher intent, falls through the when
     * and does nothing.
     */
    private fun handleNotificationIntent(intent: Intent?) {
        if (intent == null) return

        when (intent.action) {
            "com.melvetix.safety.ACTION_DISMISS_NOTIFICATION" -> {
                // -1 stands for a missing extra; in that case nothing is cancelled and only the
                // toast is shown.
                val notificationId = intent.getIntExtra("notification_id", -1)
                if (notificationId != -1) {
                    // Cancel the notification if it exists
                    NotificationManagerCompat.from(this)
                        .cancel(notificationId)
                }
                Toast.makeText(this, "Notification dismissed", Toast.LENGTH_SHORT).show()
            }
            "com.melvetix.safety.ACTION_ACKNOWLEDGE_ALERT" -> {
                Toast.makeText(this, "Alert acknowledged", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun handleBackButton() {
        // The callback is tied to this activity's lifecycle and is always enabled, so it takes
        // every back press. Back first walks the WebView history. Only when there is no earlier
        // page does it ask before exiting, and "Yes" finishes the activity.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (::webView.isInitialized && webView.canGoBack()) {
                    webView.goBack()
                } else {
                    AlertDialog.Builder(this@MainActivity)
                        .setTitle("Exit App")
                        .setMessage("Are you sure you want to exit?")
                        .setPositiveButton("Yes") { _, _ -> finish() }
                        .setNegativeButton("No", null)
                        .show()
                }
            }
        })
    }

    private fun initializeUI() {
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout)
        // Reloading while the error page is shown would only reload the inline HTML. So while
        // showingErrorPage is set, a pull loads rootUrl instead.
        swipeRefreshLayout.setOnRefreshListener { if (showingErrorPage) webView.loadUrl(rootUrl) else webView.reload() }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView() {
        webView = findViewById(R.id.webView)
        webAppInterface = WebAppInterface(this)
        webAppInterface.setJavascriptCallback { eventType, data ->
            sendToWebView(eventType, data)
        }
        
        val webSettings = webView.settings
        webSettings.javaScriptEnabled = true
        webSettings.domStorageEnabled = true
        webSettings.databaseEnabled = true
        // navigator.geolocation in the page also needs onGeolocationPermissionsShowPrompt below to
        // answer the origin prompt.
        webSettings.setGeolocationEnabled(true)
        // No onCreateWindow opens new windows, so a link or window.open for one loads here
        webSettings.setSupportMultipleWindows(false)
        // Scripts may call window.open without a user gesture; with multiple windows off, the
        // target opens in this same view.
        webSettings.javaScriptCanOpenWindowsAutomatically = true
        webSettings.loadWithOverviewMode = true
        // With a wide viewport and overview mode, a page without a viewport meta tag is laid out
        // at desktop width and zoomed out to fit. Pages that have the tag use their own width.
        webSettings.useWideViewPort = true
        webSettings.setSupportZoom(true)
        webSettings.builtInZoomControls = true
        // Pinch zoom stays available while the on-screen zoom buttons are hidden.
        webSettings.displayZoomControls = false
        
        // Set additional WebView settings for better functionality
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // This setting exists only from API 26 onward, which is why it is version-gated.
            webSettings.safeBrowsingEnabled = true
        }
        webSettings.cacheMode = WebSettings.LOAD_DEFAULT
        // In this mode an HTTPS page may load some HTTP subresources, as the platform decides per
        // resource type.
        webSettings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE

        // Add JavaScript Interface
        webView.addJavascriptInterface(webAppInterface, "Android")

        // Handle page load events
        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                // The error page is loaded as data, and its URL does not start with http, so its
                // own start event does not clear the flag. Any real web navigation, including
                // Retry, clears it.
                if (url?.startsWith("http") == true) showingErrorPage = false
                // The spinner turns on at every page start and off in onPageFinished. This also
                // covers loads started by a pull-to-refresh.
                swipeRefreshLayout.isRefreshing = true
            }

            // Runs for every finished load, including the error page, so the splash fades even
            // when offline. The bridge is injected again each time, because every navigation wipes
            // window.receiveDataFromApp.
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                swipeRefreshLayout.isRefreshing = false
                // Fade out splash overlay
                val splash = findViewById<View>(R.id.splash_overlay)
                // The fade takes 400 ms, then GONE removes the overlay from layout. Later loads
                // run the animation again on a view that is already hidden.
                splash?.apply {
                    animate()
                        .alpha(0f)
                        .setDuration(400)
                        .withEndAction {
                            splash.visibility = View.GONE
                        }
                }
                // Inject JavaScript bridge and communication helpers
                injectCommunicationJavaScript()
                Log.d(tag, "Page loaded: $url")
            }

            // Any certificate error cancels the load; no option to continue is offered.
            override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler, error: SslError?) {
                // Reject pages with invalid certificates
                handler.cancel()
            }

            // Returning true means the app handled the URL and the WebView will not load it; false
            // lets the WebView load it. For tel: links, the dialer opens with the number only when
            // hasCallPhonePermission is true. Otherwise a request is made and the tap is dropped,
            // so the user must tap again after granting.
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                // With no request or URL, the WebView loads normally.
                val uri = request?.url ?: return false
                val url = uri.toString()
                return when {
                    url.startsWith("tel:") -> {
                        if (permissionManager.hasCallPhonePermission()) {
                            val intent = Intent(Intent.ACTION_DIAL, Uri.parse(url))
                            try { startActivity(intent) } catch (e: ActivityNotFoundException) { Log.e(tag, "No app for $url") }
                        } else {
                            permissionManager.requestCallPhonePermission(this@MainActivity)
                        }
                        true
                    }
                    // sms: links go to any app that handles ACTION_VIEW; if there is none, the
                    // failure is only logged.
                    url.startsWith("sms:") -> {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        try { startActivity(intent) } catch (e: ActivityNotFoundException) { Log.e(tag, "No app for $url") }
                        true
                    }
                    (url.startsWith("http:") || url.startsWith("https:")) && !isAppHost(uri.host) -> {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        try { startActivity(intent) } catch (e: ActivityNotFoundException) { Log.e(tag, "No app for $url") }
                        true
                    }
                    else -> false
                }
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                // This overload is only delivered on API 23 and up. Failures of subresources such
                // as images are only logged; only a main-frame failure replaces the page with the
                // error page.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Log.e(tag, "WebView error: ${error?.description}")
                    if (request?.isForMainFrame == true) {
                        // Show error page or retry option
                        showErrorPage()
                    }
                }
            }
        }

        // Handle file picker
        webView.webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                // A new chooser request first answers any still-pending one with null, so the
                // earlier input is released before its callback is replaced.
                this@MainActivity.filePathCallback?.onReceiveValue(null)
                this@MainActivity.filePathCallback = filePathCallback

                // createIntent builds an intent from the input's accept types and multiple flag.
                // Without params, the fallback accepts any openable file.
                val intent = fileChooserParams?.createIntent() ?: Intent(Intent.ACTION_GET_CONTENT).apply {
                    addCategory(Intent.CATEGORY_OPENABLE)
                    type = "*/*"
                }

                try {
                    // The picked result comes back in onActivityResult under REQUEST_FILE_PICKER.
                    startActivityForResult(intent, REQUEST_FILE_PICKER)
                    return true
                } catch (e: Exception) {
                    // On failure the stored callback is cleared and false is returned, which
                    // leaves the input to the WebView's default handling.
                    Log.e(tag, "Cannot open file chooser: ${e.message}")
                    this@MainActivity.filePathCallback = null
                    return false
                }
            }

            // Runs on the UI thread. Any request that includes audio capture, even together with
            // video, takes the microphone branch. That branch grants everything only if the app
            // already holds the microphone permission. Otherwise it starts an app permission
            // request and denies this one, so the page must ask again after the user grants.
            override fun onPermissionRequest(request: PermissionRequest?) {
                runOnUiThread {
                    // If requesting audio capture, check permission
                    if (request?.resources?.contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE) == true) {
                        if (permissionManager.hasMicrophonePermission()) {
                            request.grant(request.resources)
                        } else {
                            permissionManager.requestMicrophonePermission(this@MainActivity)
                            request.deny()
                        }
                    } else {
                        // For other resources (camera, etc.)
                        request?.grant(request.resources)
                    }
                }
            }

            // The answer is given with retain=false, so the WebView asks again on the next
            // geolocation call. This lets a later call succeed once the app-level location
            // permission has been granted.
            override fun onGeolocationPermissionsShowPrompt(
                origin: String?,
                callback: GeolocationPermissions.Callback?
            ) {
                // Check and request location permissions if needed
                if (permissionManager.hasLocationPermissions()) {
                    // Grant geolocation permission to WebView
                    callback?.invoke(origin, true, false)
                } else {
                    // Request location permissions
                    permissionManager.requestLocationPermissions(this@MainActivity)
                    // Don't grant yet - wait for permission result
                    callback?.invoke(origin, false, false)
                }
            }
        }

        // Load the URL
        webView.loadUrl(rootUrl)
    }

    /**
     * With app host h.test: h.test, H.TEST and m.h.test match, while xh.test and h.test.org do
     * not. A null host, as with data or about URLs, never matches, so such links take the other
     * branches.
     */
    private fun isAppHost(host: String?): Boolean {
        val appHost = Uri.parse(rootUrl).host ?: return false
        if (host == null) return false
        return host.equals(appHost, ignoreCase = true) ||
            host.endsWith(".$appHost", ignoreCase = true)
    }

    // Inject JavaScript helpers for better app-to-web communication
    private fun injectCommunicationJavaScript() {
        // window.receiveDataFromApp turns each app event into a DOM CustomEvent named app_event
        // whose detail holds type and data. Pages listen with addEventListener('app_event', ...).
        // Events sent before onPageFinished has injected this reach an undefined function.
        val javascript = """
            window.receiveDataFromApp = function(eventType, data) {
                console.log('Received data from app: ' + eventType);
                if (window.dispatchEvent) {
                    var event = new CustomEvent('app_event', {
                        detail: {
                            type: eventType,
                            data: data
                        }
                    });
                    window.dispatchEvent(event);
                }
            };
        """.trimIndent()
        
        // There is no result callback; the script only defines the function.
        webView.evaluateJavascript(javascript, null)
    }

    // Function to send data from App to Web
    private fun sendToWebView(eventType: String, data: JSONObject) {
        // Escape the JSON string properly to avoid parsing errors
        val jsonData = data.toString().replace("\\", "\\\\").replace("\"" , "\\\"")
        
        // Use evaluateJavascript to call a JavaScript function
        val script = "window.receiveDataFromApp(${JSONObject.quote(eventType)}, JSON.parse(\"$jsonData\"));"
        
        // evaluateJavascript must be called on the UI thread, and this may be reached from the
        // bridge callback on another thread.
        runOnUiThread {
            webView.evaluateJavascript(script) { result ->
                Log.d(tag, "JavaScript result: $result")
            }
        }
    }

    /**
     * Inline page shown when the main frame fails to load. The flag is set before the load, so a
     * pull during or after it already targets rootUrl. Retry navigates to rootUrl, whose start
     * event clears the flag.
     */
    private fun showErrorPage() {
        val errorHtml = """
            <!DOCTYPE html>
            <html>
            <head>
                <meta name="viewport" content="width=device-width, initial-scale=1">
                <style>
                    body { font-family: sans-serif; padding: 2em; text-align: center; }
                    button { padding: 1em; margin-top: 2em; }
                </style>
            </head>
            <body>
                <h2>Connection Error</h2>
                <p>Unable to connect to the server. Please check your internet connection.</p>
                <button onclick="location.href='$rootUrl'">Retry</button>
            </body>
            </html>
        """.trimIndent()
        
        showingErrorPage = true
        webView.loadDataWithBaseURL(null, errorHtml, "text/html", "UTF-8", null)
    }

    /**
     * The battery prompt appears once per install, because the flag is stored right after
     * prompting, whatever the user chose. After that, at most one request is made per call, in
     * this order: foreground location, location services, background location (Q+), notifications
     * (Tiramisu+), microphone. A granted location result with background location still missing is
     * the only result here that calls back into this method. Otherwise the chain resumes on the
     * next onCreate.
     */
    private fun checkRequiredPermissions() {
        val prefs = getSharedPreferences("safety_prefs", MODE_PRIVATE)
        val alreadyPrompted = prefs.getBoolean("battery_opt_prompted", false)
        if (!alreadyPrompted) {
            permissionManager.promptDisableBatteryOptimization(this)
            prefs.edit().putBoolean("battery_opt_prompted", true).apply()
        }
        Log.d("MainActivity", "hasLocationPermissions: " + permissionManager.hasLocationPermissions())
        // Before Q there is no separate background location permission, and before Tiramisu no
        // runtime notification permission, so each counts as granted on those versions. Example:
        // API 28 with location and microphone granted gives true.
        val allPermissionsGranted = permissionManager.hasLocationPermissions() &&
            (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || permissionManager.hasBackgroundLocationPermission()) &&
            (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || permissionManager.hasNotificationPermission()) &&
            permissionManager.hasMicrophonePermission()

        // Even with everything granted, disabled location services bring up the settings dialog
        // and end the check.
        if (allPermissionsGranted && !LocationUtils.isLocationEnabled(this)) {
            showLocationServicesDialog()
            return
        }

        if (allPermissionsGranted) {
            Log.d("MainActivity", "All permissions already granted!")
            return
        }

        when {
            !permissionManager.hasLocationPermissions() -> {
                Log.d("MainActivity", "Missing location permission")
                requestLocationPermission()
            }
            // Reached only when foreground location is granted but another permission is missing.
            !LocationUtils.isLocationEnabled(this) -> {
                showLocationServicesDialog()
            }
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !permissionManager.hasBackgroundLocationPermission() -> {
                Log.d("MainActivity", "Missing background location permission")
                requestBackgroundLocationPermission()
            }
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !permissionManager.hasNotificationPermission() -> {
                Log.d("MainActivity", "Missing notification permission")
                requestNotificationPermission()
            }
            !permissionManager.hasMicrophonePermission() -> {
                Log.d("MainActivity", "Missing microphone permission")
                requestMicrophonePermission()
            }
        }
    }

    private fun showLocationServicesDialog() {
        AlertDialog.Builder(this)
            .setTitle("Location Service Disabled")
            .setMessage("Please enable location services (GPS) to use emergency tracking.")
            .setPositiveButton("Open Settings") { _, _ ->
                startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * After an earlier denial, the rationale dialog explains first and requests when confirmed;
     * otherwise the request goes straight out. The three methods below follow the same pattern for
     * their own permission.
     */
    private fun requestLocationPermission() {
        if (permissionManager.shouldShowRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            permissionManager.showRationaleDialog(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION,
                "Location access is required for emergency tracking. Please grant location permission."
            ) {
                permissionManager.requestLocationPermissions(this)
            }
        } else {
            permissionManager.requestLocationPermissions(this)
        }
    }

    private fun requestBackgroundLocationPermission() {
        if (permissionManager.shouldShowRationale(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
            permissionManager.showRationaleDialog(
                this,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                "Background location is required for safety features to work even when the app is closed."
            ) {
                permissionManager.requestBackgroundLocationPermission(this)
            }
        } else {
            permissionManager.requestBackgroundLocationPermission(this)
        }
    }

    private fun requestNotificationPermission() {
        if (permissionManager.shouldShowRationale(this, Manifest.permission.POST_NOTIFICATIONS)) {
            permissionManager.showRationaleDialog(
                this,
                Manifest.permission.POST_NOTIFICATIONS,
                "Notification permission is required to receive emergency alerts."
            ) {
                permissionManager.requestNotificationPermission(this)
            }
        } else {
            permissionManager.requestNotificationPermission(this)
        }
    }

    private fun requestMicrophonePermission() {
        if (permissionManager.shouldShowRationale(this, Manifest.permission.RECORD_AUDIO)) {
            permissionManager.showRationaleDialog(
                this,
                Manifest.permission.RECORD_AUDIO,
                "Microphone access is required for voice emergency features."
            ) {
                permissionManager.requestMicrophonePermission(this)
            }
        } else {
            permissionManager.requestMicrophonePermission(this)
        }
    }

    /**
     * Each service is started with a plain startService, gated on current permissions: location
     * starts LocationTrackingService and CrashDetectionService, the microphone starts
     * VoiceDetectionService, and both together start FallDetectionService. This runs from onCreate
     * and again after a location grant, so a service can receive more than one start.
     */
    private fun startBackgroundServices() {
        if (permissionManager.hasLocationPermissions()) {
            val locationIntent = Intent(this, LocationTrackingService::class.java).apply {
                action = "com.melvetix.safety.START_LOCATION_SERVICE"
            }
            startService(locationIntent)
        }

        if (permissionManager.hasMicrophonePermission()) {
            val voiceIntent = Intent(this, VoiceDetectionService::class.java)
            startService(voiceIntent)
        }

        // Start fall detection if we have required permissions
        if (permissionManager.hasLocationPermissions() && permissionManager.hasMicrophonePermission()) {
            val fallDetectionIntent = Intent(this, FallDetectionService::class.java)
            startService(fallDetectionIntent)
        }

        // Start crash detection if we have location permissions
        if (permissionManager.hasLocationPermissions()) {
            val crashIntent = Intent(this, CrashDetectionService::class.java)
            startService(crashIntent)
        }
    }

    /**
     * Only the first grant result is read, so a request covering several permissions is judged by
     * the first one in the array. A denial with no rationale to show leads to the settings dialog;
     * otherwise a toast is shown.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        when (requestCode) {
            // Location permission
            PermissionManager.REQUEST_LOCATION -> {
                // grantResults is empty when the request was cancelled, which is treated as a
                // denial.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Check if we need background location
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !permissionManager.hasBackgroundLocationPermission()) {
                        // The next permission in the chain is requested. On older versions, or
                        // with background location already granted, the services start at once.
                        checkRequiredPermissions() // This will show the next permission request
                    } else {
                        startBackgroundServices()
                    }
                } else {
                    // After a denial, false here usually means the system will not prompt again,
                    // so only Settings can grant the permission.
                    if (!permissionManager.shouldShowRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                        permissionManager.showGoToSettingsDialog(
                            this,
                            "Location permission is required for emergency tracking. Please enable it in settings."
                        )
                    } else {
                        Toast.makeText(
                            this,
                            "Location features will be limited",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            }

            // Notification permission
            PermissionManager.REQUEST_NOTIFICATIONS -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "Notification permission granted", Toast.LENGTH_SHORT).show()
                } else {
                    if (!permissionManager.shouldShowRationale(this, Manifest.permission.POST_NOTIFICATIONS)) {
                        permissionManager.showGoToSettingsDialog(
                            this,
                            "Notification permission is required to receive alerts. Please enable it in settings."
                        )
                    } else {
                        Toast.makeText(
                            this,
                            "You may miss important alerts without notification permission",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            }

            // Microphone permission
            PermissionManager.REQUEST_MICROPHONE -> {
                // A microphone grant starts only VoiceDetectionService. FallDetectionService,
                // which also needs location, is not started here.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    val voiceIntent = Intent(this, VoiceDetectionService::class.java)
                    startService(voiceIntent)
                } else {
                    if (!permissionManager.shouldShowRationale(this, Manifest.permission.RECORD_AUDIO)) {
                        permissionManager.showGoToSettingsDialog(
                            this,
                            "Microphone access is required for voice emergency features. Please enable it in settings."
                        )
                    } else {
                        Toast.makeText(
                            this,
                            "Voice activation will not be available",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            }
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results for other request codes leave filePathCallback pending.
        if (requestCode != REQUEST_FILE_PICKER) return
        // The page gets the picked files, or null when the picker was cancelled.
        val clip = data?.clipData
        // Example: three files picked give a clipData of three URIs, and a single file comes in
        // data.data. A cancel, or RESULT_OK with neither, gives null.
        val uris = when {
            resultCode != RESULT_OK -> null
            clip != null -> Array(clip.itemCount) { clip.getItemAt(it).uri }
            else -> data?.data?.let { arrayOf(it) }
        }
        filePathCallback?.onReceiveValue(uris)
        // Cleared so that the next onShowFileChooser finds no pending callback to answer.
        filePathCallback = null
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // The new intent is passed directly, since getIntent() still returns the original launch
        // intent.
        handleNotificationIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        // Forwarding lets the WebView pause and resume its extra processing, such as animations
        // and geolocation, together with the activity.
        webView.onResume()
    }

    override fun onPause() {
        webView.onPause()
        super.onPause()
    }

    override fun onDestroy() {
        // Clean up webView to prevent memory leaks
        webView.destroy()
        super.onDestroy()
    }
}
