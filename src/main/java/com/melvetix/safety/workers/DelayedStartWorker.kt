/*
 * Runs as a WorkManager job that reads the stored user id and API token and, only when both are
 * non-empty, starts the location, voice, fall and crash detection services. Starting stops at the
 * first exception and the job reports failure; missing credentials are only logged and the job
 * still reports success.
 */
package com.melvetix.safety.workers

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.melvetix.safety.services.CrashDetectionService
import com.melvetix.safety.services.FallDetectionService
import com.melvetix.safety.services.LocationTrackingService
import com.melvetix.safety.services.VoiceDetectionService
import com.melvetix.safety.utils.PreferenceHelper

class DelayedStartWorker(appContext: Context, workerParams: WorkerParameters) :
    Worker(appContext, workerParams) {
    override fun doWork(): Result {
        // Always get the latest session info at the time the work runs
        val prefHelper = PreferenceHelper(applicationContext)
        val userId = prefHelper.getUserId()
        val apiToken = prefHelper.getApiToken()
        // Only start the services if both userId and apiToken are set
        if (!userId.isNullOrEmpty() && !apiToken.isNullOrEmpty()) {
            // Services start in order (location, voice, fall, crash). An exception from any start
            // skips the rest, and services already started are not stopped here.
            try {
                // Start location tracking service
                Intent(applicationContext, LocationTrackingService::class.java).also { intent ->
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                        // On API 26 and above, a service started from the background must use
                        // startForegroundService and then call startForeground promptly.
                        applicationContext.startForegroundService(intent)
                    } else {
                        applicationContext.startService(intent)
                    }
                }
                // Start voice detection service
                val voiceServiceIntent = Intent(applicationContext, VoiceDetectionService::class.java)
                // ContextCompat makes the same SDK-version choice as the location block above.
                ContextCompat.startForegroundService(applicationContext, voiceServiceIntent)

                // Start fall detection service
                val fallDetectionIntent = Intent(applicationContext, FallDetectionService::class.java)
                ContextCompat.startForegroundService(applicationContext, fallDetectionIntent)

                // Start crash detection service
                val crashDetectionIntent = Intent(applicationContext, CrashDetectionService::class.java)
                ContextCompat.startForegroundService(applicationContext, crashDetectionIntent)
            } catch (e: Exception) {
                Log.e("DelayedStartWorker", "Failed to start services: ${e.message}")
                // failure() rather than retry() means WorkManager will not rerun this work by
                // itself.
                return Result.failure()
            }
        } else {
            // With no credentials the result is still success, so WorkManager treats the work as
            // finished.
            Log.d("DelayedStartWorker", "No valid userId/apiToken, skipping auto-login and service start.")
        }
        return Result.success()
    }
}
