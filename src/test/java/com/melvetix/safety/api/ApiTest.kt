/*
 * Runs the network layer against a local mock web server: first the auth interceptor's headers
 * before and after sign-in, then the emergency service's request paths, query encoding and JSON
 * mapping.
 */
package com.melvetix.safety.api

import com.melvetix.safety.apiServer
import com.melvetix.safety.app
import com.melvetix.safety.signIn
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ApiTest {

    @Test
    fun authInterceptorSendsJsonWithTheStoredBearerToken() {
        val server = apiServer(200, 200)
        val client = OkHttpClient.Builder().addInterceptor(AuthInterceptor(app)).build()
        // Closing the response frees the connection, and each call uses one of the server's queued
        // responses, so this lambda is called exactly twice.
        val call = { client.newCall(Request.Builder().url(server.url("/api/ping")).build()).execute().close() }

        call()
        // takeRequest returns null once the five-second wait runs out, and the double bang turns a
        // missing request into a test failure.
        val anonymous = server.takeRequest(5, TimeUnit.SECONDS)!!
        assertEquals("application/json", anonymous.getHeader("Content-Type"))
        assertNull(anonymous.getHeader("Authorization"))

        // The same client is reused, so the interceptor must read the token as each request is
        // made, not when the client was built.
        signIn(token = "secret-token")
        call()
        assertEquals("Bearer secret-token", server.takeRequest(5, TimeUnit.SECONDS)!!.getHeader("Authorization"))
        server.shutdown()
    }

    @Test
    fun activeEmergenciesAndCancelReachTheirEndpoints() {
        val server = apiServer()
        server.enqueue(MockResponse().setBody(
            """{"success": true, "emergencies": [{"id": 3, "alertLogId": 5, "userId": 7, "emergencyType": "fire",
               "status": "active", "latitude": 51.5, "longitude": -0.1, "responders": [{"id": 9, "name": "Sam", "status": "en route"}]}]}"""
        ))
        // Responses are served in the order queued, so the active-emergencies call gets the first
        // body and cancel gets this one.
        server.enqueue(MockResponse().setBody("""{"cancelled": true}"""))
        val api = EmergencyApiService.create()

        val active = runBlocking { api.getActiveEmergencies(7L) }.body()!!
        assertEquals("/api/emergency/active/7", server.takeRequest().path)
        val emergency = active.emergencies!!.single()
        assertEquals(5L, emergency.alertLogId)
        assertEquals("Sam", emergency.responders!!.single().name)

        val cancelled = runBlocking { api.cancelEmergency(5L, "safe now", 7L) }
        assertEquals(true, cancelled.body()!!["cancelled"])
        val cancel = server.takeRequest()
        assertEquals("POST", cancel.method)
        // The three arguments become the logId, reason and userId query parameters in that order,
        // with the space in "safe now" sent as %20.
        assertEquals("/api/emergency/cancel?logId=5&reason=safe%20now&userId=7", cancel.path)
        server.shutdown()
    }
}
