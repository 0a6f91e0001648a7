package com.melvetix.safety.utils

import android.app.Activity
import android.content.Context
import android.content.IntentSender
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast

import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.Priority

/**
 * Helper class to handle location-related functionality, especially GPS settings
 */
class LocationHelper(private val context: Context) {
    
    companion object {
        /**
         * Used only as the interval of the LocationRequest built for the settings check; no
         * location updates are requested from it in this class. The value is in milliseconds
         * (10000 = 10 s).
         */
        private const val GPS_CHECK_INTERVAL = 10000L // 10 seconds
        /**
         * Same value (1001) as PermissionHandler.GPS_REQUEST_CODE, so a dialog result started here
         * also passes PermissionHandler.handleActivityResult's request-code check.
         */
        const val GPS_REQUEST_CODE = 1001
    }
    
    /**
     * Bound to the main looper so the delayed check and its callback run on the UI thread, where
     * the callers show Toasts.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Holds at most one scheduled check; scheduling a new one cancels and replaces it.
     */
    private var pendingGpsCheck: Runnable? = null
    /**
     * Waits for the GPS dialog's result, which handleActivityResult hands on.
     */
    private var pendingDialogResult: ((Boolean) -> Unit)? = null
    
    /**
     * Check if GPS is enabled
     */
    fun isGPSEnabled(): Boolean {
        // Checks only GPS_PROVIDER; a device with network location alone reports false here.
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
    }
    
    /**
     * Check if network location is enabled
     */
    fun isNetworkLocationEnabled(): Boolean {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    }
    
    /**
     * Check if any location provider is enabled
     */
    fun isAnyLocationProviderEnabled(): Boolean {
        // True when either provider is on, so network-only location counts as enabled here but not
        // in isGPSEnabled.
        return isGPSEnabled() || isNetworkLocationEnabled()
    }
    
    /**
     * Request to enable GPS with system dialog
     */
    fun requestEnableGPS(activity: Activity, resultCallback: (Boolean) -> Unit) {
        // resultCallback runs later from a Play Services listener or handleActivityResult, or
        // synchronously from the outer catch. This try only covers building and submitting the request; failures inside the
        // listeners are handled there.
        try {
            Log.d("LocationHelper", "Requesting to enable GPS via Google Play Services")
            
            // Cancel any pending checks
            cancelPendingGpsChecks()
            
            // Create location request with high accuracy
            val locationRequest = LocationRequest.Builder(GPS_CHECK_INTERVAL)
                .setPriority(Priority.PRIORITY_HIGH_ACCURACY)
                .build()
            
            val builder = LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest)
                .setAlwaysShow(true)
            
            val settingsClient = LocationServices.getSettingsClient(activity)
            val task = settingsClient.checkLocationSettings(builder.build())
            
            // Success means current settings already satisfy a high-accuracy request; no dialog is
            // shown.
            task.addOnSuccessListener {
                // GPS is already enabled - good to proceed
                Log.d("LocationHelper", "GPS is already enabled")
                resultCallback(true)
            }
            
            task.addOnFailureListener { exception ->
                if (exception is ResolvableApiException) {
                    // Location settings are not satisfied, show user dialog
                    try {
                        Log.d("LocationHelper", "Showing system dialog to enable GPS")
                        // Show the dialog by calling startResolutionForResult()
                        // The user's choice is delivered to the activity's onActivityResult with
                        // GPS_REQUEST_CODE, which passes it to handleActivityResult.
                        exception.startResolutionForResult(activity, GPS_REQUEST_CODE)
                        
                        // Wait for the dialog's result
                        pendingDialogResult = { isEnabled ->
                            if (isEnabled) {
                                resultCallback(true)
                            } else {
                                Log.d("LocationHelper", "GPS still not enabled after dialog")
                                resultCallback(false)
                            }
                        }
                    } catch (sendEx: IntentSender.SendIntentException) {
                        Log.e("LocationHelper", "Error showing GPS dialog: ${sendEx.message}")
                        resultCallback(false)
                    } catch (ex: Exception) {
                        Log.e("LocationHelper", "Unexpected error showing dialog: ${ex.message}")
                        resultCallback(false)
                    }
                } else {
                    // Other error
                    Log.e("LocationHelper", "Unexpected error: ${exception.message}")
                    // Non-resolvable failures show no dialog; the caller gets false straight away.
                    resultCallback(false)
                }
            }
        } catch (e: Exception) {
            Log.e("LocationHelper", "Error requesting GPS: ${e.message}")
            resultCallback(false)
        }
    }
    
    /**
     * Schedule a verification of GPS status after a delay
     */
    private fun scheduleGpsVerification(activity: Activity, callback: (Boolean) -> Unit) {
        // Only the latest verification survives; a replaced one never calls its callback.
        cancelPendingGpsChecks()
        
        pendingGpsCheck = Runnable {
            val isEnabled = isGPSEnabled()
            Log.d("LocationHelper", "Delayed GPS verification: enabled=$isEnabled")
            callback(isEnabled)
        }
        
        // The 3000 ms wait is separate from GPS_CHECK_INTERVAL. The !! holds because the field was
        // assigned just above on the same thread.
        handler.postDelayed(pendingGpsCheck!!, 3000) // Check after 3 seconds
    }
    
    /**
     * Handle activity result for the GPS dialog
     * Call this from Activity.onActivityResult
     */
    fun handleActivityResult(requestCode: Int, resultCode: Int) {
        if (requestCode == GPS_REQUEST_CODE) {
            pendingDialogResult?.invoke(resultCode == Activity.RESULT_OK)
            pendingDialogResult = null
        }
    }
    
    private fun cancelPendingGpsChecks() {
        // The field is not cleared after the runnable runs. Removing an already-run runnable has
        // no effect.
        pendingGpsCheck?.let {
            handler.removeCallbacks(it)
            pendingGpsCheck = null
        }
    }
    
    /**
     * Verify GPS status and proceed with the callback if enabled
     */
    fun verifyGpsStatus(activity: Activity, onGpsEnabled: () -> Unit) {
        // Only the GPS provider is checked, so network-only location still triggers the enable
        // request.
        if (!isGPSEnabled()) {
            Log.d("LocationHelper", "GPS is disabled, requesting to enable it")
            
            // onGpsEnabled runs at most once. On failure only a Toast is shown and the caller is
            // never told.
            requestEnableGPS(activity) { isEnabled ->
                if (isEnabled) {
                    Log.d("LocationHelper", "GPS enabling request was successful")
                    
                    // Double-check to see if GPS is actually enabled
                    if (isGPSEnabled()) {
                        Log.d("LocationHelper", "GPS is confirmed enabled, proceeding")
                        onGpsEnabled()
                    } else {
                        // Schedule a check after a delay
                        Log.d("LocationHelper", "GPS still not enabled despite successful request")
                        scheduleGpsVerification(activity) { delayedCheck ->
                            if (delayedCheck) {
                                onGpsEnabled()
                            } else {
                                Toast.makeText(
                                    activity,
                                    "Please enable GPS for full functionality",
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                        }
                    }
                } else {
                    Log.d("LocationHelper", "GPS enabling request failed")
                    Toast.makeText(
                        activity,
                        "Location services are required for this app to function properly",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        } else {
            // GPS is already enabled
            onGpsEnabled()
        }
    }
}
