/*
 * Runs AlertService with the intents that WebAppInterface calls hand to the system. It checks the
 * alarm player, volume, vibration, the request sent to a mock server, and notifications 54321 and
 * 54322. runServiceFor creates the service from the first intent, and later commands are replayed
 * into the same controller with rising start ids. The status and cancel tests check that intents
 * are acted on only when their alert id matches the current alert. setUp records every MediaPlayer
 * created, and tearDown shuts down the server if a test started one.
 */
package com.melvetix.safety.services

import android.app.Notification
import android.content.Intent
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Vibrator
import com.melvetix.safety.apiServer
import com.melvetix.safety.app
import com.melvetix.safety.communication.WebAppInterface
import com.melvetix.safety.location
import com.melvetix.safety.notification
import com.melvetix.safety.signIn
import com.melvetix.safety.startedServices
import com.melvetix.safety.title
import com.melvetix.safety.waitFor
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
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
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AlertServiceTest {
    private val players = mutableListOf<MediaPlayer>()
    private var server: MockWebServer? = null
    private val bridge = WebAppInterface(app)

    @Before
    fun setUp() {
        // Gives every data source a 1000 ms duration and no preparation delay, so the service's
        // player can be prepared.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
        // The cached fix is shared across tests; clearing it keeps a fix from an earlier test out
        // of the trigger request.
        LocationTrackingService.lastLocation.value = null
    }

    @After
    fun tearDown() {
        server?.shutdown()
    }

    /** Runs AlertService with the intent that the bridge call handed to the system. */
    private fun runServiceFor(call: () -> Unit): ServiceController<AlertService> {
        shadowOf(app).clearStartedServices()
        call()
        // The bridge call must start exactly one service, and that service's intent becomes the
        // start command.
        val intent = startedServices().single()
        return Robolectric.buildService(AlertService::class.java, intent).create().startCommand(0, 1)
    }

    private fun ServiceController<AlertService>.deliver(call: () -> Unit) {
        shadowOf(app).clearStartedServices()
        call()
        // Only the AlertService intent is taken, so other services the call may start do not break
        // single.
        withIntent(startedServices().single { it.component?.className == AlertService::class.java.name }).startCommand(0, 2)
    }

    private val Notification.text get() = extras.getCharSequence(Notification.EXTRA_TEXT)?.toString()

    private fun triggerSent(): ServiceController<AlertService> {
        signIn("7")
        server = apiServer(200)
        val controller = runServiceFor { bridge.triggerEmergency("police", "Followed") }
        // The title changes to "Alert Sent" only after the server's 200 reply is handled, so it is
        // polled for.
        waitFor("Alert Sent") { notification(54321)?.title == "Alert Sent" }
        return controller
    }

    /** The intent behind the critical notification's ACCEPT (0) or REJECT (1) action. */
    private fun criticalAction(index: Int): Intent = shadowOf(notification(54322)!!.actions[index].actionIntent).savedIntent

    @Test
    fun playAlarmLoopsAlarmOneAtAlarmVolumeAndStopAlarmEndsIt() {
        val controller = runServiceFor { bridge.playAlarm() }

        val player = shadowOf(players.single())
        assertEquals(ShadowMediaPlayer.State.STARTED, player.state)
        assertTrue(players.single().isLooping)
        assertEquals(AudioManager.STREAM_ALARM, player.theAudioStreamType)
        val audio = app.getSystemService(AudioManager::class.java)
        // Playing the alarm raises the alarm stream to its maximum volume.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), audio.getStreamVolume(AudioManager.STREAM_ALARM))
        assertTrue(shadowOf(app.getSystemService(Vibrator::class.java)).isVibrating)
        val critical = notification(54322)!!
        assertEquals("EMERGENCY ALERT!", critical.title)
        assertEquals(listOf("ACCEPT", "REJECT"), critical.actions.map { it.title.toString() })

        controller.deliver { bridge.stopAlarm("False alarm") }
        assertEquals(ShadowMediaPlayer.State.END, player.state)
        assertNull(notification(54322))
        // Stopping releases the player, removes the critical notification and posts a cancellation
        // under id 0.
        assertEquals("Alert Cancelled", notification(0)?.title)
    }

    @Test
    fun triggerEmergencyStartsTrackingAndRecordingPostsTheAlertThenShowsAlertSent() {
        signIn("7")
        server = apiServer(200)
        LocationTrackingService.lastLocation.value = location(51.5, -0.12)

        val controller = runServiceFor { bridge.triggerEmergency("fire", "Kitchen fire") }
        assertEquals("Emergency Alert: FIRE", shadowOf(controller.get()).lastForegroundNotification.title)
        // Keyed by class name: the trigger also starts audio recording and switches location
        // tracking to emergency mode.
        val started = startedServices().associateBy { it.component?.className }
        assertTrue(AudioRecordingService::class.java.name in started)
        assertEquals("com.melvetix.safety.SET_EMERGENCY_MODE", started[LocationTrackingService::class.java.name]?.action)
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.single()).state)

        val posted = server!!.takeRequest(5, TimeUnit.SECONDS)!!
        assertEquals("/api/emergency/trigger", posted.path)
        val body = JSONObject(posted.body.readUtf8())
        assertEquals(7, body.getInt("userId"))
        assertEquals("fire", body.getString("alarmType"))
        assertEquals("Kitchen fire", body.getString("alarmMessage"))
        // The latitude is sent as the string "51.5", not as a number.
        assertEquals("51.5", body.getString("lat"))
        waitFor("Alert Sent") { notification(54321)?.title == "Alert Sent" }
    }

    @Test
    fun anUnknownTypeIsGeneralAndARefusedAlertIsNotSent() {
        signIn("7")
        server = apiServer(500)
        val controller = runServiceFor { bridge.triggerEmergency("earthquake", "Shaking") }
        assertEquals("Emergency Alert: GENERAL", shadowOf(controller.get()).lastForegroundNotification.title)
        assertEquals("general", JSONObject(server!!.takeRequest(5, TimeUnit.SECONDS)!!.body.readUtf8()).getString("alarmType"))
        // With a 500 reply, 54321 keeps the emergency title; the pause and idle give the response
        // time to be handled before the title is checked.
        Thread.sleep(500)
        ShadowLooper.idleMainLooper()
        assertEquals("Emergency Alert: GENERAL", notification(54321)?.title)
    }

    @Test
    fun statusUpdatesFollowTheCurrentAlertAndBadNamesAreIgnored() {
        val controller = triggerSent()
        val accept = criticalAction(0)
        assertEquals("ACCEPTED", accept.getStringExtra(AlertService.EXTRA_ALERT_STATUS))
        controller.withIntent(accept).startCommand(0, 2)
        assertEquals("Alert Accepted", notification(54321)?.title)
        assertEquals("Help is on the way!", notification(54321)?.text)

        controller.withIntent(criticalAction(1)).startCommand(0, 3)
        assertEquals("Alert has been rejected", notification(54321)?.text)

        // The status name becomes the title with only its first letter capitalised, so IN_PROGRESS
        // shows as "Alert In_progress".
        val update = Intent(accept).putExtra(AlertService.EXTRA_ALERT_STATUS, "IN_PROGRESS")
        controller.withIntent(update).startCommand(0, 4)
        assertEquals("Alert In_progress", notification(54321)?.title)
        // A lowercase status and a status for another alert id both leave the title and the
        // running service unchanged.
        controller.withIntent(Intent(update).putExtra(AlertService.EXTRA_ALERT_STATUS, "accepted")).startCommand(0, 5)
        controller.withIntent(Intent(update).putExtra(AlertService.EXTRA_ALERT_ID, "other").putExtra(AlertService.EXTRA_ALERT_STATUS, "RESOLVED")).startCommand(0, 6)
        assertEquals("Alert In_progress", notification(54321)?.title)
        assertFalse(shadowOf(controller.get()).isStoppedBySelf)

        // RESOLVED ends the player and stops the service.
        controller.withIntent(Intent(update).putExtra(AlertService.EXTRA_ALERT_STATUS, "RESOLVED")).startCommand(0, 7)
        assertEquals("Emergency has been resolved", notification(54321)?.text)
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.single()).state)
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
    }

    @Test
    fun cancelStopsTheVibrationOfAnAlertSentAfterItsAlarmWasSilenced() {
        signIn("7")
        // The reply is held back for 500 ms so the alarm can be silenced before the alert is sent;
        // the system property points the service at this server.
        server = MockWebServer().apply { enqueue(MockResponse().setBody("{}").setHeadersDelay(500, TimeUnit.MILLISECONDS)) }
        System.setProperty("safety.api.url", server!!.url("/api/").toString())
        val controller = runServiceFor { bridge.triggerEmergency("police", "Followed") }
        // The alert id is read from the critical notification before stopAlarm removes it.
        val alertId = criticalAction(0).getStringExtra(AlertService.EXTRA_ALERT_ID)
        controller.deliver { bridge.stopAlarm("Silenced") }
        val vibrator = shadowOf(app.getSystemService(Vibrator::class.java))
        assertFalse(vibrator.isVibrating)

        // Vibration starts again once the delayed alert is sent, and the cancel carrying this
        // alert's id stops it.
        waitFor("the sent alert's vibration") { vibrator.isVibrating }
        val cancel = Intent(app, AlertService::class.java).setAction(AlertService.ACTION_CANCEL_ALERT)
        controller.withIntent(cancel.putExtra(AlertService.EXTRA_ALERT_ID, alertId)).startCommand(0, 3)
        assertFalse(vibrator.isVibrating)
    }

    @Test
    fun cancelStopsTheCurrentAlertOnly() {
        val controller = triggerSent()
        val alertId = criticalAction(0).getStringExtra(AlertService.EXTRA_ALERT_ID)
        val cancel = Intent(app, AlertService::class.java).setAction(AlertService.ACTION_CANCEL_ALERT)

        controller.withIntent(Intent(cancel).putExtra(AlertService.EXTRA_ALERT_ID, "other")).startCommand(0, 2)
        // A cancel naming another alert, or no alert at all, leaves the service running.
        controller.withIntent(cancel).startCommand(0, 3)
        assertFalse(shadowOf(controller.get()).isStoppedBySelf)

        // Cleared so that the single started service below is the tracking-mode change caused by
        // this cancel.
        shadowOf(app).clearStartedServices()
        controller.withIntent(Intent(cancel).putExtra(AlertService.EXTRA_ALERT_ID, alertId)).startCommand(0, 4)
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.single()).state)
        assertEquals("com.melvetix.safety.SET_NORMAL_MODE", startedServices().single().action)
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
    }
}
