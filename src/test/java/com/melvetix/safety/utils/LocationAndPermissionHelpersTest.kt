/*
 * Exercises LocationHelper and PermissionHandler on a Robolectric activity, switching the shadow
 * location manager's providers on and off. LocationHelper answers requestEnableGPS at once when
 * any provider is on. Otherwise it launches a resolution that opens the location settings, and
 * answers only when the activity result arrives. PermissionHandler asks for one missing permission
 * per request and moves on after each result. When no provider is on, it first shows the GPS
 * dialog and picks its next request from that dialog's result.
 */
package com.melvetix.safety.utils

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.CALL_PHONE
import android.Manifest.permission.POST_NOTIFICATIONS
import android.Manifest.permission.RECORD_AUDIO
import android.Manifest.permission.SEND_SMS
import android.app.Activity
import android.content.pm.PackageManager
import android.location.LocationManager
import android.provider.Settings
import com.melvetix.safety.app
import com.melvetix.safety.locationManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class LocationAndPermissionHelpersTest {
    /**
     * JUnit creates a new test instance for each test, so each test gets its own activity.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    /**
     * Both providers are set together, because the helpers check them separately.
     */
    private fun providers(gps: Boolean, network: Boolean) {
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, gps)
        locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, network)
    }

    @Test
    fun locationHelperChecksProvidersAndOffersTheLocationSettings() {
        val helper = LocationHelper(activity)
        providers(gps = false, network = true)
        assertFalse(helper.isGPSEnabled())
        assertTrue(helper.isNetworkLocationEnabled())
        assertTrue(helper.isAnyLocationProviderEnabled())

        val results = mutableListOf<Boolean>()
        // The list collects every answer, so the test sees both how many arrived and in what
        // order.
        helper.requestEnableGPS(activity) { results += it }
        ShadowLooper.idleMainLooper()
        // The network provider alone is enough: true comes back straight away, with no dialog.
        assertEquals("a provider is on, so the settings suffice", listOf(true), results)

        providers(gps = false, network = false)
        helper.requestEnableGPS(activity) { results += it }
        ShadowLooper.idleMainLooper()
        // With both providers off, the helper starts an intent-sender resolution under
        // GPS_REQUEST_CODE. Sending it opens the location source settings.
        val resolution = shadowOf(activity).lastIntentSenderRequest
        assertEquals(LocationHelper.GPS_REQUEST_CODE, resolution.requestCode)
        resolution.send()
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).nextStartedActivity.action)
        // Advancing the main looper three seconds adds no answer: the second answer waits for
        // handleActivityResult.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        assertEquals("no answer while the dialog is open", listOf(true), results)
        providers(gps = true, network = false)
        // GPS is switched on before the result is handed in, and the answer that follows is true.
        helper.handleActivityResult(LocationHelper.GPS_REQUEST_CODE, Activity.RESULT_OK)
        assertEquals(listOf(true, true), results)

        var proceeded = false
        // With GPS on, the callback has already run by the time verifyGpsStatus returns.
        helper.verifyGpsStatus(activity) { proceeded = true }
        assertTrue(proceeded)
    }

    @Test
    fun permissionHandlerAsksForEachMissingPermissionInTurn() {
        // Both providers are on, so no GPS dialog appears. Notifications are granted, so they are
        // never asked for.
        providers(gps = true, network = true)
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        val handler = PermissionHandler(activity)
        var done = false
        handler.startPermissionSequence { done = true }

        val asked = mutableListOf<Pair<Int, String>>()
        // Each denied result must lead straight to the next request. The loop ends when the
        // sequence's callback runs, and the check stops it at ten requests.
        while (!done) {
            val request = shadowOf(activity).lastRequestedPermission!!
            asked += request.requestCode to request.requestedPermissions.first()
            handler.handlePermissionResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
            check(asked.size < 10)
        }
        // Location (100), audio (104), phone (103) and SMS (105) are each asked for alone, in this
        // order, even though every earlier one was denied.
        assertEquals(
            listOf(100 to ACCESS_FINE_LOCATION, 104 to RECORD_AUDIO, 103 to CALL_PHONE, 105 to SEND_SMS),
            asked
        )
    }

    @Test
    fun permissionHandlerWaitsForTheGpsDialogThenAsksForLocationOrMovesOn() {
        providers(gps = false, network = false)
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        // RESULT_OK leads to the location permission request. RESULT_CANCELED skips it and goes on
        // to record audio.
        for ((answer, next) in listOf(Activity.RESULT_OK to ACCESS_FINE_LOCATION, Activity.RESULT_CANCELED to RECORD_AUDIO)) {
            // A fresh activity for each case, so lastRequestedPermission starts out null.
            val screen = Robolectric.buildActivity(Activity::class.java).setup().get()
            val handler = PermissionHandler(screen)
            handler.startPermissionSequence {}
            ShadowLooper.idleMainLooper()
            assertEquals(PermissionHandler.GPS_REQUEST_CODE, shadowOf(screen).lastIntentSenderRequest.requestCode)
            // null shows that no permission prompt was raised before the dialog's result came
            // back.
            assertNull("no prompt over the GPS dialog", shadowOf(screen).lastRequestedPermission)
            handler.handleActivityResult(PermissionHandler.GPS_REQUEST_CODE, answer)
            assertEquals(next, shadowOf(screen).lastRequestedPermission.requestedPermissions.first())
        }
    }
}
