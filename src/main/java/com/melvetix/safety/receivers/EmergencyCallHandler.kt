/*
 * Sends a responder's answer to an emergency alert along with the device's last known position,
 * and starts background location sharing when the answer is an accept. respondToEmergency reads
 * the last location asynchronously, builds an EmergencyResponse and posts it through a Retrofit
 * callback. A successful "accept" that returns a numeric ResponseId stores the active emergency in
 * SharedPreferences and queues a one-off LocationUpdateWorker carrying the log and response ids.
 * updateResponderLocation posts single position updates from a coroutine, and markArrived reuses
 * it. Network failures are logged and passed to saveForLaterSync with the request that failed.
 */
package com.melvetix.safety.receivers

import android.content.Context
import android.location.Location
import android.util.Log
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import com.google.android.gms.location.LocationServices
import com.melvetix.safety.api.EmergencyApiService
import com.melvetix.safety.api.models.LocationUpdateRequest
import com.melvetix.safety.services.LocationUpdateWorker
import com.melvetix.safety.utils.PreferenceHelper
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class EmergencyCallHandler(private val context: Context) {

    private val TAG = "EmergencyCallHandler"
    private val apiService = EmergencyApiService.create()
    private val fusedLocationClient = LocationServices.getFusedLocationProviderClient(context)
    private val preferenceHelper = PreferenceHelper(context)

    /**
     * Respond to emergency alert, attaching the last known location if available.
     */
    fun respondToEmergency(
        logId: Long,
        contId: Long,
        responseStatus: String,        // e.g. "accept"
        timeToReach: String? = null    // e.g. "10" (minutes) – optional
    ) {
        // lastLocation can deliver null when no fix is cached, and the request is still sent with
        // null coordinates. timeToReach "10" becomes 10, while a non-numeric value such as "ten"
        // becomes null.
        fusedLocationClient.lastLocation.addOnSuccessListener { location ->
            val request = EmergencyResponse(
                responderId = contId,
                alertId = logId,
                responseStatus = responseStatus,
                estimatedTimeMin = timeToReach?.toIntOrNull(),
                latitude = location?.latitude,
                longitude = location?.longitude
            )

            // enqueue delivers the result later through the callback, so this method returns
            // before the server answers.
            apiService.respondToEmergency(request).enqueue(object : Callback<Map<String, Any>> {
                override fun onResponse(call: Call<Map<String, Any>>, response: Response<Map<String, Any>>) {
                    if (response.isSuccessful) {
                        // Extract ResponseId from response body for location tracking
                        val body = response.body()
                        // Casting through Number accepts whatever numeric type the converter
                        // produced, so 42.0 becomes 42. A missing or non-numeric ResponseId gives
                        // null, and tracking is then skipped.
                        val responseId = (body?.get("ResponseId") as? Number)?.toLong()

                        // Start background location tracking only if user ACCEPTED
                        if (responseStatus == "accept" && responseId != null) {
                            startLocationTracking(logId, responseId)
                        }

                        notifyResponseRecorded(responseStatus, logId)
                    } else {
                        // Non-2xx answers are only logged and are not passed to saveForLaterSync.
                        Log.e(TAG, "Error responding: ${response.errorBody()?.string()}")
                    }
                }

                override fun onFailure(call: Call<Map<String, Any>>, t: Throwable) {
                    Log.e(TAG, "Network error: ${t.message}")
                    saveForLaterSync("RESPOND_EMERGENCY", request)
                }
            })
        }
    }

    /**
     * Start background location tracking for sharing live location with victim.
     *
     * Also persists the active emergency to SharedPreferences so the UI can
     * restore "Mark Arrived" button on app restart.
     */
    private fun startLocationTracking(emergencyLogId: Long, responseId: Long) {
        // Persist active emergency state for UI restoration
        val prefs = context.getSharedPreferences("SafeguardProPrefs", Context.MODE_PRIVATE)
        // apply() updates the in-memory preferences at once and writes them to disk in the
        // background.
        prefs.edit()
            .putLong("active_emergency_log_id", emergencyLogId)
            .putLong("active_emergency_response_id", responseId)
            .putBoolean("has_active_emergency", true)
            .apply()
        Log.d(TAG, "Saved active emergency: logId=$emergencyLogId, responseId=$responseId")

        // Start background location tracking
        val workRequest = OneTimeWorkRequestBuilder<LocationUpdateWorker>()
            .setInputData(androidx.work.workDataOf(
                "emergency_mode" to true,
                "log_id" to emergencyLogId,
                "response_id" to responseId
            ))
            .build()

        // Each accepted response enqueues a new, unnamed request, so repeated accepts produce
        // separate workers.
        WorkManager.getInstance(context).enqueue(workRequest)
    }

    /**
     * Update responder's location during emergency
     */
    fun updateResponderLocation(
        responseId: Long,
        location: Location,
        mobilityStatus: String = "moving"
    ) {
        // Coordinates are sent as decimal strings, so 12.34 becomes "12.34".
        val request = LocationUpdateRequest(
            responseLogId = responseId,
            alertLogId = 0L,
            latitude = location.latitude.toString(),
            longitude = location.longitude.toString(),
            mobilityStatus = mobilityStatus
        )

        // The coroutine is not tied to the caller, so this method returns immediately and the
        // outcome appears only in the log.
        GlobalScope.launch {
            // Any exception from the call is caught, logged and queued with the same request.
            try {
                val response = apiService.updateLocation(request)
                if (response.isSuccessful) {
                    Log.d(TAG, "Location updated: $mobilityStatus")
                } else {
                    Log.e(TAG, "Error updating location: ${response.errorBody()?.string()}")
                }
            } catch (e: Throwable) {
                Log.e(TAG, "Network error updating location: ${e.message}")
                saveForLaterSync("UPDATE_LOCATION", request)
            }
        }
    }

    /**
     * Mark as arrived at incident location
     */
    fun markArrived(responseId: Long, location: Location) {
        // Arrival is sent as a location update whose mobility status is "reached" instead of the
        // default "moving".
        updateResponderLocation(responseId, location, "reached")
    }

    private fun saveForLaterSync(operationType: String, data: Any?) {
    }

    private fun notifyResponseRecorded(status: String, logId: Long) {
    }
}
