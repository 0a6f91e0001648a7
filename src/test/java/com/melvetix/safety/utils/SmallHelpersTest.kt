/*
 * Checks two small helpers. ShareUtils.callEmergencyService must open the dialer on a tel: URI in
 * a new task. IpAddressManager must return its stored address while the stored timestamp is under
 * six hours old.
 */
package com.melvetix.safety.utils

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.melvetix.safety.app
import com.melvetix.safety.helpers.IpAddressManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class SmallHelpersTest {

    @Test
    fun callEmergencyServiceOpensTheDialerOn999() {
        // The call is launched in a coroutine on Dispatchers.Main. Idling the main looper runs it
        // before the started activity is read.
        CoroutineScope(Dispatchers.Main).launch { ShareUtils.callEmergencyService(app, "fire") }
        ShadowLooper.idleMainLooper()
        val dial = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals(Uri.parse("tel:999"), dial.data)
        // Only the new-task bit is checked, because the activity is started from the application
        // context.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, dial.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    @Test
    fun ipAddressManagerAnswersFromItsCacheWithinSixHours() {
        // The timestamp is five hours old, inside the six-hour window, so the stored string must
        // come back unchanged. commit() writes synchronously, so the manager reads the new values.
        app.getSharedPreferences("IpPrefs", Context.MODE_PRIVATE).edit()
            .putString("stored_ip_address", "203.0.113.7")
            .putLong("ip_request_timestamp", System.currentTimeMillis() - 5 * 60 * 60 * 1000L)
            .commit()
        assertEquals("203.0.113.7", IpAddressManager(app).getPublicIpAddress())
    }
}
