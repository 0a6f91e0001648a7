/*
 * Checks that AlertReceiver turns accept, reject and arrived broadcasts into AlertService
 * status-update intents plus a confirmation notification. It also checks that each alert's pending
 * intent keeps its own extras, and that a broadcast missing either id starts nothing and shows
 * nothing.
 */
package com.melvetix.safety.receivers

import android.content.Intent
import android.os.Looper
import com.melvetix.safety.app
import com.melvetix.safety.notification
import com.melvetix.safety.services.AlertService
import com.melvetix.safety.startedServices
import com.melvetix.safety.title
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AlertReceiverTest {

    /**
     * Clears earlier service starts and idles the main looper so the receiver runs. The result is
     * the single service this broadcast started, or null if it started none or several.
     */
    private fun broadcast(intent: Intent): Intent? {
        shadowOf(app).clearStartedServices()
        app.sendBroadcast(intent)
        shadowOf(Looper.getMainLooper()).idle()
        return startedServices().singleOrNull()
    }

    @Test
    fun acceptRejectAndArrivedUpdateTheAlertAndConfirm() {
        // Accept posts its confirmation under id 2, while reject and arrived use id 0.
        val accepted = broadcast(AlertReceiver.createAcceptIntent(app, "alert-1", "receiver-9"))!!
        assertEquals(AlertService::class.java.name, accepted.component?.className)
        assertEquals(AlertService.ACTION_UPDATE_ALERT_STATUS, accepted.action)
        assertEquals("alert-1", accepted.getStringExtra(AlertService.EXTRA_ALERT_ID))
        assertEquals("ACCEPTED", accepted.getStringExtra(AlertService.EXTRA_ALERT_STATUS))
        assertEquals("Alert Accepted", notification(2)?.title)

        val rejected = broadcast(AlertReceiver.createRejectIntent(app, "alert-1", "receiver-9"))!!
        assertEquals("REJECTED", rejected.getStringExtra(AlertService.EXTRA_ALERT_STATUS))
        assertEquals("Alert Rejected", notification(0)?.title)

        // savedIntent is the intent wrapped by the pending intent, so the arrived path can be
        // broadcast directly.
        val arrivedIntent = shadowOf(AlertReceiver.createArrivedPendingIntent(app, "alert-1", "receiver-9")).savedIntent
        val arrived = broadcast(arrivedIntent)!!
        // Arrival reaches the service as the IN_PROGRESS status.
        assertEquals("IN_PROGRESS", arrived.getStringExtra(AlertService.EXTRA_ALERT_STATUS))
        assertEquals("Arrived at Location", notification(0)?.title)
    }

    @Test
    fun anOlderAlertsActionStillAnswersThatAlert() {
        val older = AlertReceiver.createAcceptPendingIntent(app, "alert-1", "receiver-9")
        // A pending intent for a second alert is made before the first one is sent, yet the first
        // must still name alert-1.
        AlertReceiver.createAcceptPendingIntent(app, "alert-2", "receiver-9")
        shadowOf(app).clearStartedServices()
        older.send()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("alert-1", startedServices().single().getStringExtra(AlertService.EXTRA_ALERT_ID))
    }

    @Test
    fun aBroadcastWithoutBothIdsIsIgnored() {
        val accept = AlertReceiver.createAcceptIntent(app, "alert-1", "receiver-9")
        // Copying the intent first lets each case drop just one of the two ids.
        assertEquals(null, broadcast(Intent(accept).apply { removeExtra(AlertReceiver.EXTRA_RECEIVER_ID) }))
        assertEquals(null, broadcast(Intent(accept).apply { removeExtra(AlertReceiver.EXTRA_ALERT_ID) }))
        assertTrue(shadowOf(app.getSystemService(android.app.NotificationManager::class.java)).allNotifications.isEmpty())
    }
}
