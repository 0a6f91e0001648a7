/*
 * Checks that the location tracking service, started with its start action, posts its foreground
 * notification on the configured channel and stores each GPS fix in its shared lastLocation value.
 * GPS updates are requested every 60 s in normal mode and every 10 s in emergency mode. A start
 * with no action keeps the current mode, and destroying the service removes its listener.
 */
package com.melvetix.safety.services

import android.content.Intent
import android.location.LocationManager
import com.melvetix.safety.app
import com.melvetix.safety.location
import com.melvetix.safety.locationManager
import com.melvetix.safety.utils.Config
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class LocationTrackingServiceTest {

    /**
     * single() fails if a mode switch left the old request registered next to the new one, so each
     * check also proves the old request was replaced.
     */
    private fun interval() = locationManager.getLocationRequests(LocationManager.GPS_PROVIDER).single().intervalMillis

    private fun intent(action: String) = Intent(app, LocationTrackingService::class.java).setAction(action)

    @Test
    fun keepsTheLatestFixAtTheIntervalOfItsMode() {
        // lastLocation is static state that outlives a test, so it is cleared here; the later
        // assertion can only pass with this test's fix.
        LocationTrackingService.lastLocation.value = null
        val controller = Robolectric.buildService(LocationTrackingService::class.java, intent(LocationTrackingService.ACTION_START_LOCATION_SERVICE))
            .create().startCommand(0, 1)
        val foreground = shadowOf(controller.get()).lastForegroundNotification
        assertEquals(Config.NOTIFICATION_CHANNEL_ID, foreground.channelId)
        assertEquals(60_000L, interval())

        val fix = location(51.5, -0.1)
        locationManager.simulateLocation(fix)
        ShadowLooper.idleMainLooper()
        assertEquals(fix.latitude, LocationTrackingService.lastLocation.value!!.latitude, 0.0)

        controller.withIntent(intent(LocationTrackingService.ACTION_SET_EMERGENCY_MODE)).startCommand(0, 2)
        assertEquals(10_000L, interval())
        // Sent while in emergency mode, to show that a missing action leaves the 10 s interval in
        // place.
        controller.withIntent(Intent(app, LocationTrackingService::class.java)).startCommand(0, 3)
        assertEquals("no action keeps the mode", 10_000L, interval())
        controller.withIntent(intent(LocationTrackingService.ACTION_SET_NORMAL_MODE)).startCommand(0, 4)
        assertEquals(60_000L, interval())

        controller.destroy()
        assertTrue(locationManager.locationUpdateListeners.isEmpty())
    }

}
