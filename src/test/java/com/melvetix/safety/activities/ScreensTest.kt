/*
 * Drives SplashActivity and MainActivity under Robolectric and checks the app's screen behaviour
 * from the outside. It covers the splash handoff, WebView setup and link routing, page permission
 * prompts, the start-up permission sequence with the services it starts, and the notification
 * actions. Helpers at the top build fake WebView requests, read dialogs and drain started
 * activities. Permissions are granted through the shadow application between launches, so each
 * relaunch of MainActivity sees the state that earlier steps left. Started activities and services
 * are queues that reads consume, so tests clear or drain them before asserting on what follows.
 */
package com.melvetix.safety.activities

import android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.CALL_PHONE
import android.Manifest.permission.POST_NOTIFICATIONS
import android.Manifest.permission.RECORD_AUDIO
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.melvetix.safety.R
import com.melvetix.safety.app
import com.melvetix.safety.communication.WebAppInterface
import com.melvetix.safety.locationManager
import com.melvetix.safety.notification
import com.melvetix.safety.services.CrashDetectionService
import com.melvetix.safety.services.FallDetectionService
import com.melvetix.safety.services.LocationTrackingService
import com.melvetix.safety.services.VoiceDetectionService
import com.melvetix.safety.startedServices
import com.melvetix.safety.utils.NotificationUtils
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeUnit.MILLISECONDS

@RunWith(RobolectricTestRunner::class)
class ScreensTest {

    /**
     * setup() runs create, start and resume and makes the window visible, so start-up work in
     * those callbacks has already run when this returns. Passing an intent mimics opening the
     * activity from a notification.
     */
    private fun launchMain(intent: Intent? = null) =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

    private fun webViewOf(activity: Activity) = activity.findViewById<WebView>(R.id.webView)

    /**
     * A mainFrame of false models a subresource such as an image, which the client should not
     * answer with the error page.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * Dialogs shown from posted work exist only after the looper idles, so the idle must come
     * before reading the latest one.
     */
    private fun latestDialog(): AlertDialog {
        ShadowLooper.idleMainLooper()
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    private val AlertDialog.title get() = findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text.toString()

    private fun grant(vararg permissions: String) = shadowOf(app).grantPermissions(*permissions)

    /**
     * Each read removes an activity from the shadow's queue, and the sequence ends at the first
     * null. A second call therefore sees only starts made after the first call.
     */
    private fun startedActions(activity: Activity) =
        generateSequence { shadowOf(activity).nextStartedActivity }.map { it.action }.toList()

    /**
     * Reads SwipeRefreshLayout's private mListener by reflection so a test can fire a refresh
     * without a swipe gesture. If the library renames that field, this helper breaks.
     */
    private fun refreshListener(activity: Activity) = SwipeRefreshLayout::class.java.getDeclaredField("mListener")
        .apply { isAccessible = true }.get(activity.findViewById(R.id.swipeRefreshLayout)) as SwipeRefreshLayout.OnRefreshListener

    @Test
    fun splashTurnsRedThenOpensMainActivityAfterTwoSeconds() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val root = splash.findViewById<FrameLayout>(R.id.splash_root)

        // Idling runs the colour animation's frames, which end on red before the 2 s handoff.
        assertEquals(Color.parseColor("#D7263D"), (root.background as ColorDrawable).color)
        assertNull(shadowOf(splash).peekNextStartedActivity())

        // Advancing the clock by the 2 s delay releases the posted handoff.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component?.className)
        assertTrue(splash.isFinishing)

        // A splash taken through to destroy before the delay must cancel its pending start.
        val left = Robolectric.buildActivity(SplashActivity::class.java).setup().pause().stop().destroy().get()
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        assertNull("a splash left early opens nothing", shadowOf(left).peekNextStartedActivity())
    }

    @Test
    fun mainActivityLoadsTheWebAppWithItsBridgeAndRefreshes() {
        val activity = launchMain()
        val webView = webViewOf(activity)
        val shadow = shadowOf(webView)
        assertEquals("https://webapp.example/sgp/default/index", shadow.lastLoadedUrl)
        assertTrue(shadow.getJavascriptInterface("Android") is WebAppInterface)

        // Robolectric does not render pages, so the test calls onPageFinished itself to run the
        // bridge injection.
        shadow.webViewClient.onPageFinished(webView, shadow.lastLoadedUrl)
        assertTrue(shadow.lastEvaluatedJavascript.contains("window.receiveDataFromApp = function"))
        // The overlay is hidden by work posted after page load, and that work runs within the 500
        // ms advanced here.
        ShadowLooper.idleMainLooper(500, MILLISECONDS)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.splash_overlay).visibility)

        refreshListener(activity).onRefresh()
        assertEquals(1, shadow.reloadInvocations)
    }

    @Test
    fun backGoesBackInThePageElseAsksToExit() {
        val activity = launchMain()
        val shadow = shadowOf(webViewOf(activity))
        // canGoBack decides the branch: true goes back in the page history, and false opens the
        // exit dialog.
        shadow.setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadow.goBackInvocations)

        shadow.setCanGoBack(false)
        activity.onBackPressedDispatcher.onBackPressed()
        val dialog = latestDialog()
        assertEquals("Exit App", dialog.title)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun linksDialTextOrLeaveTheAppAndLoadErrorsShowTheErrorPage() {
        val activity = launchMain()
        val webView = webViewOf(activity)
        val client = shadowOf(webView).webViewClient
        // Clears the starts made during setup so the assertions below see only what the links
        // start.
        shadowOf(activity).clearNextStartedActivities()

        // Without CALL_PHONE the tel link is still consumed, but only a permission request follows
        // and no activity is started.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("tel:999")))
        assertEquals(CALL_PHONE, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        assertNull(shadowOf(activity).peekNextStartedActivity())
        grant(CALL_PHONE)
        assertTrue(client.shouldOverrideUrlLoading(webView, request("tel:999")))
        assertEquals(Intent.ACTION_DIAL, shadowOf(activity).nextStartedActivity.action)

        assertTrue(client.shouldOverrideUrlLoading(webView, request("sms:+441234")))
        assertEquals(Uri.parse("sms:+441234"), shadowOf(activity).nextStartedActivity.data)
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://maps.example/place")))
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).nextStartedActivity.action)
        // Other paths on the app's host and its subdomains return false, so the WebView loads them
        // itself.
        assertEquals(false, client.shouldOverrideUrlLoading(webView, request("https://webapp.example/sgp/other")))
        assertEquals(false, client.shouldOverrideUrlLoading(webView, request("https://cdn.webapp.example/app.js")))
        assertNull(shadowOf(activity).peekNextStartedActivity())

        // A failing subresource leaves the page as it is. Only a main-frame failure swaps in the
        // error page.
        client.onReceivedError(webView, request("https://webapp.example/logo.png", mainFrame = false), null)
        assertNull(shadowOf(webView).lastLoadDataWithBaseURL)
        client.onReceivedError(webView, request("https://webapp.example/sgp/default/index"), null)
        val errorPage = shadowOf(webView).lastLoadDataWithBaseURL.data
        assertTrue(errorPage.contains("<h2>Connection Error</h2>"))
        assertTrue("Retry opens the app again", errorPage.contains("location.href='https://webapp.example/sgp/default/index'"))
        // After the error page, a refresh loads the app address afresh instead of reloading, which
        // the zero reload count shows.
        refreshListener(activity).onRefresh()
        assertEquals("a refresh loads the app, not the error page", 0, shadowOf(webView).reloadInvocations)

        var cancelled = false
        // This handler records whether cancel was called. The client must cancel rather than
        // proceed, even with a null error.
        client.onReceivedSslError(webView, object : SslErrorHandler() {
            override fun cancel() { cancelled = true }
        }, null)
        assertTrue(cancelled)
    }

    @Test
    fun pagePermissionsFollowTheAppsAndPickedFilesReachThePage() {
        val activity = launchMain()
        val webView = webViewOf(activity)
        val chrome = shadowOf(webView).webChromeClient

        val geolocation = mutableListOf<Boolean>()
        val callback = GeolocationPermissions.Callback { _, allow, _ -> geolocation += allow }
        // The first prompt comes before location is granted, so it answers false and asks with
        // request code 100. After the grant, the same prompt answers true.
        chrome.onGeolocationPermissionsShowPrompt("https://webapp.example", callback)
        assertEquals(100, shadowOf(activity).lastRequestedPermission.requestCode)
        grant(ACCESS_FINE_LOCATION)
        chrome.onGeolocationPermissionsShowPrompt("https://webapp.example", callback)
        assertEquals(listOf(false, true), geolocation)

        val audio = mutableListOf<String>()
        val capture = object : PermissionRequest() {
            override fun getOrigin() = Uri.parse("https://webapp.example")
            override fun getResources() = arrayOf(RESOURCE_AUDIO_CAPTURE)
            override fun grant(resources: Array<out String>?) { audio += "granted" }
            override fun deny() { audio += "denied" }
        }
        // Audio capture follows the same pattern with request code 104: denied first, then granted
        // once RECORD_AUDIO is held.
        chrome.onPermissionRequest(capture)
        assertEquals(104, shadowOf(activity).lastRequestedPermission.requestCode)
        grant(RECORD_AUDIO)
        chrome.onPermissionRequest(capture)
        assertEquals(listOf("denied", "granted"), audio)

        val picked = mutableListOf<List<Uri>?>()
        val file = Uri.parse("content://media/picked.jpg")
        assertTrue(chrome.onShowFileChooser(webView, ValueCallback { picked += it?.toList() }, null))
        val chooser = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.intent.action)
        // An OK result hands the page a one-item list, and the cancelled second pick hands it
        // null. Together they give the expected list of one list and one null.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(file))
        chrome.onShowFileChooser(webView, ValueCallback { picked += it?.toList() }, null)
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals(listOf(listOf(file), null), picked)
    }

    @Test
    fun startUpAsksForEachPermissionInTurnAndStartsTheServicesItMay() {
        // On a fresh install the first launch opens the battery prompt, asks for location and
        // starts no service.
        val first = launchMain()
        assertTrue(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS in startedActions(first))
        assertArrayEquals(
            arrayOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION),
            shadowOf(first).lastRequestedPermission.requestedPermissions
        )
        assertTrue(startedServices().isEmpty())

        val steps = listOf(
            arrayOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION) to ACCESS_BACKGROUND_LOCATION,
            arrayOf(ACCESS_BACKGROUND_LOCATION) to POST_NOTIFICATIONS,
            arrayOf(POST_NOTIFICATIONS) to RECORD_AUDIO
        )
        // Each round grants what the last launch asked for and relaunches. The new launch must ask
        // only for the next permission, so location, background location, notifications and
        // microphone come one per launch.
        for ((granted, next) in steps) {
            grant(*granted)
            val activity = launchMain()
            assertEquals(next, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
            assertTrue("battery prompt shows once", Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS !in startedActions(activity))
        }
        // By this point several launches have started the two services repeatedly, hence distinct.
        // The voice and fall services are absent while the microphone is not granted.
        assertEquals(
            listOf(LocationTrackingService::class.java.name, CrashDetectionService::class.java.name),
            startedServices().map { it.component?.className }.distinct()
        )
        assertEquals("com.melvetix.safety.START_LOCATION_SERVICE", startedServices().first().action)

        grant(RECORD_AUDIO)
        shadowOf(app).clearStartedServices()
        val last = launchMain()
        // With every permission held nothing is requested, and the four services start in this
        // order.
        assertNull(shadowOf(last).lastRequestedPermission)
        assertEquals(
            listOf(LocationTrackingService::class, VoiceDetectionService::class, FallDetectionService::class, CrashDetectionService::class)
                .map { it.java.name },
            startedServices().map { it.component?.className }
        )

        // With location turned off in the system, a dialog appears instead, even though every
        // permission is granted.
        locationManager.setLocationEnabled(false)
        launchMain()
        assertEquals("Location Service Disabled", latestDialog().title)
    }

    @Test
    fun permissionResultsStartServicesOrOfferTheSettings() {
        val activity = launchMain()
        shadowOf(activity).clearNextStartedActivities()

        // A denied location result offers the settings page, and its button opens this app's
        // details screen.
        activity.onRequestPermissionsResult(100, arrayOf(ACCESS_FINE_LOCATION), intArrayOf(PackageManager.PERMISSION_DENIED))
        val dialog = latestDialog()
        assertEquals("Permission Required", dialog.title)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals(Uri.parse("package:com.melvetix.safety"), settings.data)

        shadowOf(app).clearStartedServices()
        // A granted microphone result starts only the voice service.
        activity.onRequestPermissionsResult(104, arrayOf(RECORD_AUDIO), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(VoiceDetectionService::class.java.name, startedServices().single().component?.className)

        activity.onRequestPermissionsResult(101, arrayOf(POST_NOTIFICATIONS), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals("Notification permission granted", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun notificationActionsAcknowledgeOrDismissTheirNotification() {
        NotificationUtils.showNotification(app, "Possible Crash Detected!", "Are you safe?", 1)
        launchMain(shadowOf(NotificationUtils.getAcknowledgeIntent(app)).savedIntent)
        assertEquals("Alert acknowledged", ShadowToast.getTextOfLatestToast())

        // Dismiss also cancels notification 1, the id that the Dismiss intent carries.
        launchMain(shadowOf(NotificationUtils.getDismissIntent(app)).savedIntent)
        assertEquals("Notification dismissed", ShadowToast.getTextOfLatestToast())
        assertNull(notification(1))
    }
}
