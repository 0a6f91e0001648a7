/*
 * Drives the JavaScript bridge that MainActivity attaches to its WebView and checks what each call
 * causes: tracking-mode service intents, location and route events sent back to the page, share
 * intents, and log lines from parsing user data. Events are read back from the last evaluated
 * script by lastEvent, and asynchronous effects are polled for with waitFor.
 */
package com.melvetix.safety.communication

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.webkit.WebView
import com.melvetix.safety.R
import com.melvetix.safety.activities.MainActivity
import com.melvetix.safety.app
import com.melvetix.safety.location
import com.melvetix.safety.locationManager
import com.melvetix.safety.services.LocationTrackingService
import com.melvetix.safety.startedServices
import com.melvetix.safety.utils.LocationUtils
import com.melvetix.safety.waitFor
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

/** Calls the bridge as the page does, through the "Android" interface that MainActivity attaches. */
@RunWith(RobolectricTestRunner::class)
class WebAppInterfaceTest {
    private lateinit var activity: MainActivity
    private lateinit var webView: WebView
    private lateinit var bridge: WebAppInterface

    @Before
    fun setUp() {
        // The cached fix outlives any one test, so a value left by an earlier test would change
        // which path getCurrentLocation and shareLocation take.
        LocationTrackingService.lastLocation.value = null
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        webView = activity.findViewById(R.id.webView)
        bridge = shadowOf(webView).getJavascriptInterface("Android") as WebAppInterface
        // Drops whatever the activity launched while starting, so waitForActivity sees only
        // activities started by the bridge.
        shadowOf(activity).clearNextStartedActivities()
    }

    /** The data of the newest event of this type that the app sent to the page. */
    private fun lastEvent(type: String): JSONObject? {
        // Only the newest script is read, so an event of this type stops being visible as soon as
        // any later script runs; callers poll until it is the latest.
        val script = shadowOf(webView).lastEvaluatedJavascript ?: return null
        val prefix = "window.receiveDataFromApp(\"$type\", JSON.parse(\""
        if (!script.startsWith(prefix)) return null
        // Strips the call wrapper and undoes the string escaping, quotes before backslashes,
        // leaving plain JSON to parse.
        return JSONObject(script.removePrefix(prefix).removeSuffix("\"));").replace("\\\"", "\"").replace("\\\\", "\\"))
    }

    private fun waitForActivity(): Intent {
        var started: Intent? = null
        waitFor("an activity") { shadowOf(activity).nextStartedActivity?.also { started = it } != null }
        return started!!
    }

    @Test
    fun updateLocationFrequencySwitchesTrackingMode() {
        // "HIGH" and "Emergency" both give the emergency action, while "normal" and the empty
        // string give the normal one, so the mode name is matched without regard to case.
        val modes = listOf("HIGH", "Emergency", "normal", "").map { mode ->
            bridge.updateLocationFrequency(mode)
            startedServices().last().also {
                assertEquals(LocationTrackingService::class.java.name, it.component?.className)
            }.action
        }
        val emergency = "com.melvetix.safety.SET_EMERGENCY_MODE"
        val normal = "com.melvetix.safety.SET_NORMAL_MODE"
        assertEquals(listOf(emergency, emergency, normal, normal), modes)
    }

    @Test
    fun getCurrentLocationSendsTheCachedOrAFreshFixAndSetDestinationARoute() {
        // With no fix known yet, the destination is stored but no route can be built, so none is
        // sent.
        bridge.setDestination(51.6, -0.2)
        assertEquals(Pair(51.6, -0.2), LocationUtils.getDestination())
        assertNull(lastEvent("route"))

        bridge.getCurrentLocation()
        locationManager.simulateLocation(location(51.5, -0.1))
        waitFor("the fresh fix") { lastEvent("location") != null }
        assertEquals(51.5, lastEvent("location")!!.getDouble("latitude"), 0.0)
        // No listener is left after the fix arrives, which shows that the bridge asks for a single
        // update rather than continuous tracking.
        assertTrue("a single fix is asked for", locationManager.locationUpdateListeners.isEmpty())

        LocationTrackingService.lastLocation.value = location(10.0, 20.0)
        bridge.getCurrentLocation()
        waitFor("the cached fix") { lastEvent("location")?.getDouble("latitude") == 10.0 }

        // From the cached fix (10, 20) to (11, 21), the route is expected to hold 11 points, with
        // point 5 halfway at latitude 10.5 and point 10 at the destination. One degree of latitude
        // is about 111 km and one of longitude near 10 degrees about 109 km, which gives roughly
        // 156 km. The duration is that distance in metres divided by 1.4 and truncated.
        bridge.setDestination(11.0, 21.0)
        waitFor("the route") { lastEvent("route") != null }
        val route = lastEvent("route")!!
        val points = route.getJSONArray("points")
        assertEquals(11, points.length())
        assertEquals(10.5, points.getJSONObject(5).getDouble("lat"), 1e-9)
        assertEquals(21.0, points.getJSONObject(10).getDouble("lng"), 1e-9)
        val distance = route.getDouble("distance")
        assertTrue(distance > 150_000 && distance < 160_000)
        assertEquals((distance / 1.4).toInt(), route.getInt("duration"))
    }

    @Test
    fun shareLocationOpensWhatsAppSmsOrTheChooserWithAMapsLink() {
        bridge.shareLocation("whatsapp", "Mum", "Help")
        waitFor("the toast") { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Unable to get current location", ShadowToast.getTextOfLatestToast())

        LocationTrackingService.lastLocation.value = location(51.5, -0.12)
        val maps = "https://maps.google.com/?q=51.5,-0.12"
        // The phone number loses its spaces and brackets but keeps the plus, and the text is the
        // message, a newline and a maps link built from the cached fix.
        bridge.shareLocation("WhatsApp", "+44 (20) 1234", "Help")
        val whatsapp = waitForActivity().data!!
        assertTrue(whatsapp.toString().startsWith("https://api.whatsapp.com/send?phone=+44201234&"))
        assertEquals("Help\nMy current location: $maps", whatsapp.getQueryParameter("text"))

        bridge.shareLocation("sms", "020 1234", "Help")
        val sms = waitForActivity()
        assertEquals(Uri.parse("smsto:0201234"), sms.data)
        assertTrue(sms.getStringExtra("sms_body")!!.endsWith(maps))

        // Any other app name goes to a system chooser with the text as EXTRA_TEXT, and the number
        // is not used.
        bridge.shareLocation("telegram", "ignored", "Help")
        val chooser = waitForActivity()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val shared = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith(maps))
    }

    @Test
    fun withoutWhatsAppTheLocationGoesBySms() {
        LocationTrackingService.lastLocation.value = location(51.5, -0.12)
        // With activity checking on, starting an intent that nothing resolves fails, so the
        // WhatsApp intent fails and only the SMS intent registered below can start.
        shadowOf(app).checkActivities(true)
        val smsApp = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "sms.app"; name = "Sms" } }
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:0201234")), smsApp)

        bridge.shareLocation("whatsapp", "020 1234", "Help")
        val sms = waitForActivity()
        assertEquals(Intent.ACTION_SENDTO, sms.action)
        assertEquals("WhatsApp is not installed on this device", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun receiveUserDataProcessesEachKnownTypeAndLogsTheRest() {
        val list = { key: String -> """{"$key": [{"name": "A"}, {"name": "B"}]}""" }
        listOf("guards", "contacts", "solicitors", "doctors").forEach { bridge.receiveUserData(it, list(it)) }
        bridge.receiveUserData("subscription", """{"planType": "SafeGuardProPlus"}""")
        bridge.receiveUserData("profile", """{"name": "Ada"}""")
        // Type names are case-sensitive: "Guards" is logged as unknown rather than processed as
        // guards.
        bridge.receiveUserData("Guards", list("guards"))
        bridge.receiveUserData("contacts", "{not json")

        val expected = listOf(
            "Processed 2 guards", "Processed 2 contacts", "Processed 2 solicitors", "Processed 2 doctors",
            "Processed subscription: SAFEGUARD_PRO_PLUS", "Processing user profile:", "Unknown data type: Guards",
            "Error processing data"
        )
        val logs = { ShadowLog.getLogsForTag("WebAppInterface").map { it.msg } }
        waitFor("the processed data") { expected.all { line -> logs().any { it.startsWith(line) } } }

        // A number in the guards array cannot be read as an object, so the error names JSONObject.
        // The next call then shows that one bad payload does not stop later data, and that an
        // empty object still counts as a contact.
        bridge.receiveUserData("guards", """{"guards": [1]}""")
        waitFor("the bad entry logged") { logs().any { it.startsWith("Error processing data") && it.contains("JSONObject") } }
        bridge.receiveUserData("contacts", """{"contacts": [{}]}""")
        waitFor("later data still processed") { "Processed 1 contacts" in logs() }
    }
}
