package com.melvetix.safety

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import androidx.startup.AppInitializer
import androidx.work.impl.WorkManagerImpl
import com.melvetix.safety.database.AppDatabase
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

val app: Application get() = RuntimeEnvironment.getApplication()

/** Runs the main looper until the condition holds, for work that other threads hand back. */
fun waitFor(what: String, seconds: Int = 10, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (!condition()) {
        if (System.currentTimeMillis() > end) fail("Timed out waiting for $what")
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/** A MockWebServer on this machine that the app's API calls go to, answering [codes] in turn. */
fun apiServer(vararg codes: Int): MockWebServer {
    val server = MockWebServer()
    codes.forEach { server.enqueue(MockResponse().setResponseCode(it).setBody("{\"ResponseId\": 42}")) }
    server.start()
    System.setProperty("safety.api.url", server.url("/api/").toString())
    return server
}

fun signIn(userId: String = "7", token: String = "secret-token") {
    app.getSharedPreferences("safety_prefs", Context.MODE_PRIVATE).edit()
        .putString("user_id", userId).putString("api_token", token).commit()
}

fun notifications(): List<Notification> =
    shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

fun notification(id: Int): Notification? =
    shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(id)

val Notification.title: String? get() = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString()

fun startedServices(): List<Intent> = shadowOf(app).allStartedServices

fun location(lat: Double, lng: Double, speed: Float = 0f) = Location(LocationManager.GPS_PROVIDER).apply {
    latitude = lat
    longitude = lng
    this.speed = speed
    time = System.currentTimeMillis()
    elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
}

val locationManager get() = shadowOf(app.getSystemService(LocationManager::class.java))

/**
 * WorkManager, androidx.startup and AppDatabase keep their instances in statics, which outlive
 * each test's application; this drops them so that the manifest's InitializationProvider starts
 * afresh and the workers of earlier tests write to their own database.
 */
fun resetSingletons() {
    AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
    WorkManagerImpl.setDelegate(null)
    WorkManagerImpl::class.java.getDeclaredField("sDefaultInstance").apply { isAccessible = true }.set(null, null)
    AppInitializer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
}
