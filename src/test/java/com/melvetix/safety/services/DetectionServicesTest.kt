/*
 * Drives the crash, fall and voice detection services through Robolectric's shadow sensor manager,
 * location manager and speech recognizer, and checks when each one raises its alert. Crash
 * detection needs an acceleration spike together with a drop in GPS speed from the fix known at
 * start. Fall detection needs a near-weightless reading followed by an impact. Voice detection
 * must react to a call for help and keep listening after results and errors. Alerts are read back
 * as notification 1, which carries acknowledge and dismiss actions.
 */
package com.melvetix.safety.services

import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.LocationManager
import android.os.Bundle
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import com.melvetix.safety.app
import com.melvetix.safety.location
import com.melvetix.safety.locationManager
import com.melvetix.safety.models.EmergencyType
import com.melvetix.safety.notification
import com.melvetix.safety.startedServices
import com.melvetix.safety.title
import com.melvetix.safety.utils.NotificationUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowSpeechRecognizer

@RunWith(RobolectricTestRunner::class)
class DetectionServicesTest {
    /**
     * A getter, so each access asks the current application for the sensor manager.
     */
    private val sensorManager get() = app.getSystemService(SensorManager::class.java)
    private lateinit var accelerometer: Sensor

    @Before
    fun setUp() {
        // A new accelerometer is registered before each test, so each service finds one when it
        // registers its listener.
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        shadowOf(sensorManager).addSensor(accelerometer)
    }

    /**
     * Sends one reading to every registered listener. It then runs the main looper, so any work
     * the listener posts, such as the alert, happens before the caller asserts.
     */
    private fun accelerate(x: Float, y: Float, z: Float) {
        val event = SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(floatArrayOf(x, y, z))
            .setTimestamp(System.nanoTime()).build()
        shadowOf(sensorManager).sendSensorEventToListeners(event)
        ShadowLooper.idleMainLooper()
    }

    /**
     * Only sets the last known GPS fix and delivers nothing to listeners, so it affects only code
     * that reads the last known location.
     */
    private fun moveAt(speed: Float) {
        locationManager.setLastKnownLocation(LocationManager.GPS_PROVIDER, location(51.5, -0.1, speed))
    }

    /**
     * The alert must have the given title and exactly two actions, acknowledge and then dismiss,
     * in that order.
     */
    private fun assertAlert(title: String) {
        val alert = notification(1)!!
        assertEquals(title, alert.title)
        val intents = alert.actions.map { shadowOf(it.actionIntent).savedIntent.action }
        assertEquals(listOf(NotificationUtils.ACTION_ACKNOWLEDGE_ALERT, NotificationUtils.ACTION_DISMISS_NOTIFICATION), intents)
    }

    @Test
    fun aSpikeThenASpeedDropIsACrash() {
        // A speed of 20 at start is the baseline the later drop is measured from. Idling the
        // looper lets the service's start-up work read it.
        moveAt(20f)
        val service = Robolectric.buildService(CrashDetectionService::class.java).create().startCommand(0, 1).get()
        assertEquals("Crash Detection Active", shadowOf(service).lastForegroundNotification.title)
        ShadowLooper.idleMainLooper()

        moveAt(5f)
        // This vector is about 9.82 long (√96.38), roughly gravity at rest. There is no spike, so
        // no alert follows even though speed fell from 20 to 5.
        accelerate(9.8f, 0.5f, 0.3f)
        ShadowLooper.idleMainLooper()
        assertNull("no spike, no crash", notification(1))

        // This vector is about 26.6 long (√706), a spike. With speed already down to 5 (a quarter
        // of 20), the crash alert follows.
        accelerate(20f, 15f, 9f)
        assertAlert("Possible Crash Detected!")
    }

    @Test
    fun aSpikeWithoutASpeedDropIsNoCrash() {
        moveAt(20f)
        Robolectric.buildService(CrashDetectionService::class.java).create().startCommand(0, 1)
        ShadowLooper.idleMainLooper()
        // Speed 14 is 70% of the starting 20, which is not drop enough, so the same spike raises
        // nothing.
        moveAt(14f)
        accelerate(20f, 15f, 9f)
        assertNull(notification(1))
    }

    @Test
    fun aFreeFallThenAnImpactIsAFall() {
        val service = Robolectric.buildService(FallDetectionService::class.java).create().startCommand(0, 1).get()
        assertEquals("Fall Detection Active", shadowOf(service).lastForegroundNotification.title)

        // This vector is 30 long (√900), an impact, but no low reading came before it.
        accelerate(20f, 20f, 10f)
        assertNull("an impact alone is no fall", notification(1))

        // This vector is about 0.62 long (√0.38), near weightless. The impact that follows
        // completes the fall.
        accelerate(0.5f, 0.3f, 0.2f)
        accelerate(20f, 20f, 10f)
        assertAlert("Possible Fall Detected!")
    }

    @Test
    fun aCallForHelpTriggersTheAlertAndListeningGoesOn() {
        val controller = Robolectric.buildService(VoiceDetectionService::class.java).create().startCommand(0, 1)
        // This is the recognizer the service created when it started.
        val recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        val first = recognizer.lastRecognizerIntent
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, first.action)

        // "helpful" starts no service, so the match is not a plain substring test on "help".
        recognizer.triggerOnResults(Bundle().apply {
            putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("nice weather", "helpful"))
        })
        assertTrue(startedServices().isEmpty())
        val second = recognizer.lastRecognizerIntent
        // A new recognizer intent shows that listening began again after the results.
        assertNotSame(first, second)

        // An error such as no match must also restart listening.
        recognizer.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
        assertNotSame(second, recognizer.lastRecognizerIntent)

        recognizer.triggerOnResults(Bundle().apply {
            putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("please Help me"))
        })
        // Exactly one service start is expected: the alert service, with the trigger action and
        // the GENERAL emergency type.
        val alert = startedServices().single()
        assertEquals(AlertService.ACTION_TRIGGER_ALERT, alert.action)
        @Suppress("DEPRECATION")
        assertEquals(EmergencyType.GENERAL, alert.getSerializableExtra(AlertService.EXTRA_EMERGENCY_TYPE))

        // Destroying the service must also destroy its recognizer.
        controller.destroy()
        assertTrue(recognizer.isDestroyed)
    }
}
