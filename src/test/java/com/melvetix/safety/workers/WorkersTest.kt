/*
 * Runs the app's workers and EmergencyCallHandler through a real WorkManager, started by
 * InitializationProvider, with a MockWebServer for the API and the shadow location manager for
 * fixes. Accepting an emergency with a response id stores the active emergency and starts
 * LocationUpdateWorker. That worker posts each fix, as responder or as sender, and stores fixes
 * whose upload fails in the pending-update table. DelayedStartWorker runs under a shadow that
 * refuses plain service starts, and must start the four monitoring services only once a session
 * exists. Singletons are reset before each test, and the server is shut down after it.
 */
package com.melvetix.safety.workers

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import androidx.startup.InitializationProvider
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkRequest
import androidx.work.impl.foreground.SystemForegroundService
import androidx.work.workDataOf
import com.melvetix.safety.apiServer
import com.melvetix.safety.app
import com.melvetix.safety.database.AppDatabase
import com.melvetix.safety.location
import com.melvetix.safety.locationManager
import com.melvetix.safety.receivers.EmergencyCallHandler
import com.melvetix.safety.resetSingletons
import com.melvetix.safety.services.CrashDetectionService
import com.melvetix.safety.services.FallDetectionService
import com.melvetix.safety.services.LocationTrackingService
import com.melvetix.safety.services.LocationUpdateWorker
import com.melvetix.safety.services.VoiceDetectionService
import com.melvetix.safety.signIn
import com.melvetix.safety.startedServices
import com.melvetix.safety.waitFor
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowContextImpl
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** Refuses a plain service start, as Android 8+ does while the app is in the background. */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
class BackgroundContextShadow : ShadowContextImpl() {
    /**
     * Every plain startService call throws, the way a start from the background does on Android 8
     * and later.
     */
    @Implementation
    override fun startService(service: Intent): ComponentName? =
        throw IllegalStateException("Not allowed to start service $service: app is in background")

    /**
     * Foreground starts go to the normal shadow start, so they are recorded and startedServices()
     * can see them.
     */
    @Implementation
    override fun startForegroundService(service: Intent): ComponentName? = super.startService(service)
}

/** Workers run through WorkManager as the manifest's InitializationProvider starts it. */
@RunWith(RobolectricTestRunner::class)
class WorkersTest {
    /**
     * Every test assigns it before anything else, since tearDown shuts it down.
     */
    private lateinit var server: MockWebServer

    @Before
    fun setUp() {
        // Shared objects are reset before WorkManager is set up again, so nothing from the
        // previous test is reused.
        resetSingletons()
        // Creating the provider runs the app's startup initializers, which include WorkManager's.
        Robolectric.setupContentProvider(InitializationProvider::class.java)
    }

    @After
    fun tearDown() {
        server.shutdown()
    }

    /**
     * Enqueues the request and polls until its state is finished (succeeded, failed or cancelled),
     * then returns that final state.
     */
    private fun run(request: WorkRequest): WorkInfo.State {
        WorkManager.getInstance(app).enqueue(request)
        waitFor("the work to finish") {
            WorkManager.getInstance(app).getWorkInfoById(request.id).get().state.isFinished
        }
        return WorkManager.getInstance(app).getWorkInfoById(request.id).get().state
    }

    /**
     * Takes the next recorded request, failing if none arrives within 5 s, and parses its body as
     * JSON.
     */
    private fun postedJson(): JSONObject = JSONObject(server.takeRequest(5, TimeUnit.SECONDS)!!.body.readUtf8())

    /**
     * The active emergency flag and response id are read from this preferences file.
     */
    private val activeEmergency get() = app.getSharedPreferences("SafeguardProPrefs", Context.MODE_PRIVATE)

    @Test
    fun anAcceptedResponseStartsTrackingTheResponder() {
        // Three OK answers, one for each request the test goes on to read.
        server = apiServer(200, 200, 200)
        locationManager.setLastKnownLocation(LocationManager.GPS_PROVIDER, location(51.5, -0.1))
        val handler = EmergencyCallHandler(app)

        // Alert 5, responder 9 and the estimate "10", which must reach the server as the number
        // 10.
        handler.respondToEmergency(5L, 9L, "accept", "10")
        waitFor("the active emergency") { activeEmergency.getBoolean("has_active_emergency", false) }
        val response = server.takeRequest(5, TimeUnit.SECONDS)!!
        assertEquals("/api/emergency/respond", response.path)
        val sent = JSONObject(response.body.readUtf8())
        assertEquals(9, sent.getInt("responderId"))
        assertEquals(5, sent.getInt("alertId"))
        assertEquals(10, sent.getInt("estimatedTimeMin"))
        assertEquals(51.5, sent.getDouble("latitude"), 0.0)
        // 42 appears nowhere in the request, so the stored response id must come from the server's
        // answer.
        assertEquals(42L, activeEmergency.getLong("active_emergency_response_id", 0))
        waitFor("LocationUpdateWorker to listen") { locationManager.locationUpdateListeners.isNotEmpty() }

        // An update is posted as "moving" and the arrival as "reached", each tagged with response
        // log 42.
        handler.updateResponderLocation(42L, location(51.6, -0.2))
        assertEquals("moving", postedJson().getString("mobilityStatus"))
        handler.markArrived(42L, location(51.7, -0.3))
        val arrived = postedJson()
        assertEquals(42, arrived.getInt("responseLogId"))
        assertEquals("reached", arrived.getString("mobilityStatus"))
        assertEquals("51.7", arrived.getString("latitude"))
    }

    @Test
    fun onlyAnAcceptWithAResponseIdStartsTracking() {
        server = apiServer(200)
        // The first answer is for the decline. The accept gets "{}", which has no response id.
        server.enqueue(MockResponse().setBody("{}"))
        val handler = EmergencyCallHandler(app)

        for ((count, status) in listOf(1 to "decline", 2 to "accept")) {
            handler.respondToEmergency(5L, 9L, status)
            // The pause and the looper run give any follow-up work time to happen before the final
            // checks.
            waitFor("the $status to be answered") { server.requestCount == count }
            Thread.sleep(300)
            ShadowLooper.idleMainLooper()
        }
        // Neither a decline nor an accept without an id may set the flag or register a location
        // listener.
        assertFalse(activeEmergency.contains("has_active_emergency"))
        assertTrue(locationManager.locationUpdateListeners.isEmpty())
    }

    @Test
    fun locationUpdateWorkerPostsEachFixAndStoresOneThatFails() {
        // The first fix is posted with 200, and the second gets 500 and must be stored.
        server = apiServer(200, 500)
        val worker = OneTimeWorkRequestBuilder<LocationUpdateWorker>()
            .setInputData(workDataOf("emergency_mode" to true, "log_id" to 5L, "response_id" to 42L))
            .build()
        WorkManager.getInstance(app).enqueue(worker)
        waitFor("the worker to listen") { locationManager.locationUpdateListeners.isNotEmpty() }

        // A fix with speed 2 is posted as "moving". The later fix, which has no speed, is stored
        // as "stationary".
        locationManager.simulateLocation(location(51.5, -0.1, speed = 2f))
        ShadowLooper.idleMainLooper()
        val request = server.takeRequest(5, TimeUnit.SECONDS)!!
        assertEquals("/api/emergency/location/update", request.path)
        val responder = JSONObject(request.body.readUtf8())
        assertEquals(42, responder.getInt("responseLogId"))
        assertEquals("moving", responder.getString("mobilityStatus"))

        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS)
        locationManager.simulateLocation(location(51.6, -0.2))
        ShadowLooper.idleMainLooper()
        server.takeRequest(5, TimeUnit.SECONDS)!!
        val pending = AppDatabase.getInstance(app).pendingLocationUpdateDao()
        // The failed update is stored off the test thread, hence the wait. single() then requires
        // exactly one row.
        waitFor("the failed update to be stored") { runBlocking { pending.getAllPendingUpdates() }.isNotEmpty() }
        val stored = runBlocking { pending.getAllPendingUpdates() }.single()
        assertEquals(51.6, stored.latitude, 0.0)
        // The response id is stored as a string.
        assertEquals("42", stored.responseId)
        assertEquals("stationary", stored.mobilityStatus)
    }

    @Test
    fun locationUpdateWorkerStoresAFixOnceWhenTheServerCannotBeReached() {
        // The server is started and then shut down at once, so connections to its address fail.
        server = apiServer().apply { shutdown() }
        val worker = OneTimeWorkRequestBuilder<LocationUpdateWorker>()
            .setInputData(workDataOf("log_id" to 5L, "response_id" to 6L))
            .build()
        WorkManager.getInstance(app).enqueue(worker)
        waitFor("the worker to listen") { locationManager.locationUpdateListeners.isNotEmpty() }
        locationManager.simulateLocation(location(52.2053, 0.1218))
        ShadowLooper.idleMainLooper()
        waitFor("the failure to be logged") {
            ShadowLog.getLogsForTag("LocationUpdateWorker").any { it.msg.startsWith("Error updating location") }
        }
        // The short pause lets any further store finish. single() then proves the fix was stored
        // only once.
        Thread.sleep(300)
        val stored = runBlocking { AppDatabase.getInstance(app).pendingLocationUpdateDao().getAllPendingUpdates() }.single()
        assertEquals(52.2053, stored.latitude, 0.0)
        assertEquals("6", stored.responseId)
    }

    @Test
    fun locationUpdateWorkerWithoutAResponseIdPostsAsTheSender() {
        server = apiServer(200)
        // With only log_id set, the worker posts as the sender: alertLogId 5 and responseLogId 0.
        val worker = OneTimeWorkRequestBuilder<LocationUpdateWorker>().setInputData(workDataOf("log_id" to 5L)).build()
        WorkManager.getInstance(app).enqueue(worker)
        waitFor("the worker to listen") { locationManager.locationUpdateListeners.isNotEmpty() }
        locationManager.simulateLocation(location(51.5, -0.1))
        ShadowLooper.idleMainLooper()
        val sender = postedJson()
        assertEquals(5, sender.getInt("alertLogId"))
        assertEquals(0, sender.getInt("responseLogId"))
        // A started SystemForegroundService shows the worker ran as foreground work.
        assertTrue("runs in the foreground", startedServices().any { it.component?.className == SystemForegroundService::class.java.name })

        // Cancelling the work must remove the worker's location listener.
        WorkManager.getInstance(app).cancelWorkById(worker.id)
        waitFor("the location updates to stop") { locationManager.locationUpdateListeners.isEmpty() }
    }

    @Test
    @Config(shadows = [BackgroundContextShadow::class])
    fun delayedStartStartsTheFourServicesOnlyWithASession() {
        server = apiServer()
        // Without a session the worker still succeeds, but it starts nothing.
        assertEquals(WorkInfo.State.SUCCEEDED, run(OneTimeWorkRequestBuilder<DelayedStartWorker>().build()))
        assertTrue(startedServices().isEmpty())

        signIn()
        assertEquals(WorkInfo.State.SUCCEEDED, run(OneTimeWorkRequestBuilder<DelayedStartWorker>().build()))
        // The services must start in this order, and through startForegroundService, since plain
        // starts throw under the shadow.
        assertEquals(
            listOf(LocationTrackingService::class, VoiceDetectionService::class, FallDetectionService::class, CrashDetectionService::class)
                .map { it.java.name },
            startedServices().map { it.component?.className }
        )
    }
}
