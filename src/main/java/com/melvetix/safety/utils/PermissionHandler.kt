package com.melvetix.safety.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.os.Build
import android.provider.Settings
import android.util.Log
import android.widget.Toast

import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.Priority

/**
 * Centralized handler for all permission requests
 * Handles requesting permissions one by one with appropriate sequence
 */
class PermissionHandler(private val activity: Activity) {
    
    // State tracking
    private val permissionManager = PermissionManager(activity)
    /**
     * Invoked once the queue drains, whether each permission was granted or denied.
     */
    private var onAllPermissionsGrantedCallback: (() -> Unit)? = null
    /**
     * Processed first-in, first-out in the order LOCATION, NOTIFICATION (API 33+), MICROPHONE,
     * CALL_PHONE, SMS.
     */
    private val permissionQueue = mutableListOf<PermissionRequest>()
    /**
     * True from the moment a request is taken off the queue until a result handler or a handle*
     * method clears it. It keeps only one system prompt in flight.
     */
    private var isRequestingPermission = false
    /**
     * Waits for the GPS dialog's result, which handleActivityResult hands on.
     */
    private var pendingGpsResult: ((Boolean) -> Unit)? = null
    
    // Permission request types
    enum class PermissionType {
        LOCATION,
        NOTIFICATION,
        MICROPHONE,
        CALL_PHONE,
        SMS
    }
    
    // Permission request with callbacks
    data class PermissionRequest(
        val type: PermissionType,
        val onGranted: () -> Unit,
        val onDenied: () -> Unit
    )
    
    /**
     * Start permission sequence with all required permissions
     * @param onAllPermissionsGranted Called after all permissions are processed
     */
    fun startPermissionSequence(onAllPermissionsGranted: () -> Unit) {
        Log.d("PermissionHandler", "Starting permission sequence")
        /**
         * Calling this again replaces the callback and the queue. If a request is still in flight,
         * processNextPermission returns early and the new queue starts only when that result
         * arrives.
         */
        this.onAllPermissionsGrantedCallback = onAllPermissionsGranted
        
        // Clear any existing queue
        permissionQueue.clear()
        
        // Add all permissions in the desired order
        permissionQueue.add(
            PermissionRequest(
                type = PermissionType.LOCATION,
                onGranted = {
                    Log.d("PermissionHandler", "Location permission granted")
                },
                onDenied = {
                    Log.d("PermissionHandler", "Location permission denied")
                }
            )
        )
        
        // Only add notification permission on Android 13+ (API 33+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // POST_NOTIFICATIONS is a runtime permission only from API 33. Older versions skip
            // this entry.
            permissionQueue.add(
                PermissionRequest(
                    type = PermissionType.NOTIFICATION,
                    onGranted = {
                        Log.d("PermissionHandler", "Notification permission granted")
                    },
                    onDenied = {
                        Log.d("PermissionHandler", "Notification permission denied")
                    }
                )
            )
        }
        
        permissionQueue.add(
            PermissionRequest(
                type = PermissionType.MICROPHONE,
                onGranted = {
                    Log.d("PermissionHandler", "Microphone permission granted")
                },
                onDenied = {
                    Log.d("PermissionHandler", "Microphone permission denied")
                }
            )
        )
        
        permissionQueue.add(
            PermissionRequest(
                type = PermissionType.CALL_PHONE,
                onGranted = {
                    Log.d("PermissionHandler", "Call phone permission granted")
                },
                onDenied = {
                    Log.d("PermissionHandler", "Call phone permission denied")
                }
            )
        )
        
        permissionQueue.add(
            PermissionRequest(
                type = PermissionType.SMS,
                onGranted = {
                    Log.d("PermissionHandler", "SMS permission granted")
                },
                onDenied = {
                    Log.d("PermissionHandler", "SMS permission denied")
                }
            )
        )
        
        // Start processing the queue
        processNextPermission()
    }
    
    /**
     * Process the next permission in the queue
     */
    private fun processNextPermission() {
        // If already requesting a permission, wait
        if (isRequestingPermission) {
            Log.d("PermissionHandler", "Already requesting a permission, waiting...")
            // Nothing is queued here; the pending result handler calls processNextPermission
            // again.
            return
        }
        
        // If queue is empty, all permissions are done
        if (permissionQueue.isEmpty()) {
            Log.d("PermissionHandler", "All permissions processed")
            // Also runs immediately if the queue is empty when processing starts.
            onAllPermissionsGrantedCallback?.invoke()
            return
        }
        
        // Get next permission request
        val request = permissionQueue.removeAt(0)
        isRequestingPermission = true
        
        // Handle based on permission type
        when (request.type) {
            PermissionType.LOCATION -> handleLocationPermission(request)
            PermissionType.NOTIFICATION -> handleNotificationPermission(request)
            PermissionType.MICROPHONE -> handleMicrophonePermission(request)
            PermissionType.CALL_PHONE -> handleCallPhonePermission(request)
            PermissionType.SMS -> handleSmsPermission(request)
        }
    }
    
    /**
     * Handle location permission with GPS check
     * Follows the sequence:
     * 1. First check/enable GPS
     * 2. Only request location permission after GPS is enabled
     */
    private fun handleLocationPermission(request: PermissionRequest) {
        Log.d("PermissionHandler", "Handling location permission")
        
        // STEP 1: Check if GPS is enabled first
        if (!isGPSEnabled()) {
            Log.d("PermissionHandler", "GPS is not enabled, requesting to enable it first")
            
            // Request to enable GPS
            requestEnableGPS { gpsEnabled ->
                if (gpsEnabled) {
                    // STEP 2: Only after GPS is enabled, check/request location permission
                    Log.d("PermissionHandler", "GPS enabled successfully, now requesting location permission")
                    
                    // Now request location permission if needed
                    if (permissionManager.hasLocationPermissions()) {
                        Log.d("PermissionHandler", "Location permission already granted")
                        request.onGranted.invoke()
                        isRequestingPermission = false
                        processNextPermission()
                    } else {
                        Log.d("PermissionHandler", "Requesting location permission")
                        // On this path neither onGranted nor onDenied runs. The queue resumes only
                        // from handlePermissionResult.
                        permissionManager.requestLocationPermissions(activity)
                        // Note: We'll handle the result in onRequestPermissionsResult
                    }
                } else {
                    // GPS was not enabled
                    Log.d("PermissionHandler", "GPS enabling failed or was denied")
                    // Denying GPS skips the location permission prompt entirely and moves on.
                    request.onDenied.invoke()
                    isRequestingPermission = false
                    processNextPermission()
                }
            }
        } else {
            // GPS is already enabled, check/request location permission
            if (permissionManager.hasLocationPermissions()) {
                Log.d("PermissionHandler", "Location permission already granted")
                request.onGranted.invoke()
                isRequestingPermission = false
                processNextPermission()
            } else {
                Log.d("PermissionHandler", "Requesting location permission")
                permissionManager.requestLocationPermissions(activity)
                // Note: We'll handle the result in onRequestPermissionsResult
            }
        }
    }
    
    /**
     * Handle notification permission
     */
    private fun handleNotificationPermission(request: PermissionRequest) {
        Log.d("PermissionHandler", "Handling notification permission")
        
        // Each handle* method advances synchronously when the permission is already held.
        // Otherwise it waits for handlePermissionResult.
        if (permissionManager.hasNotificationPermission()) {
            Log.d("PermissionHandler", "Notification permission already granted")
            request.onGranted.invoke()
            isRequestingPermission = false
            processNextPermission()
        } else {
            Log.d("PermissionHandler", "Requesting notification permission")
            permissionManager.requestNotificationPermission(activity)
            // Note: We'll handle the result in onRequestPermissionsResult
        }
    }
    
    /**
     * Handle microphone permission
     */
    private fun handleMicrophonePermission(request: PermissionRequest) {
        Log.d("PermissionHandler", "Handling microphone permission")
        
        if (permissionManager.hasMicrophonePermission()) {
            Log.d("PermissionHandler", "Microphone permission already granted")
            request.onGranted.invoke()
            isRequestingPermission = false
            processNextPermission()
        } else {
            Log.d("PermissionHandler", "Requesting microphone permission")
            permissionManager.requestMicrophonePermission(activity)
            // Note: We'll handle the result in onRequestPermissionsResult
        }
    }
    
    /**
     * Handle call phone permission
     */
    private fun handleCallPhonePermission(request: PermissionRequest) {
        Log.d("PermissionHandler", "Handling call phone permission")
        
        if (permissionManager.hasCallPhonePermission()) {
            Log.d("PermissionHandler", "Call phone permission already granted")
            request.onGranted.invoke()
            isRequestingPermission = false
            processNextPermission()
        } else {
            Log.d("PermissionHandler", "Requesting call phone permission")
            permissionManager.requestCallPhonePermission(activity)
            // Note: We'll handle the result in onRequestPermissionsResult
        }
    }
    
    /**
     * Handle SMS permission
     */
    private fun handleSmsPermission(request: PermissionRequest) {
        Log.d("PermissionHandler", "Handling SMS permission")
        
        if (permissionManager.hasSmsPermissions()) {
            Log.d("PermissionHandler", "SMS permission already granted")
            request.onGranted.invoke()
            isRequestingPermission = false
            processNextPermission()
        } else {
            Log.d("PermissionHandler", "Requesting SMS permission")
            permissionManager.requestSmsPermissions(activity)
            // Note: We'll handle the result in onRequestPermissionsResult
        }
    }
    
    /**
     * Handle result from permission request
     * Call this from Activity.onRequestPermissionsResult
     */
    fun handlePermissionResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // requestCode and grantResults are not inspected; any permission result advances the
        // queue.
        Log.d("PermissionHandler", "Handling permission result: $requestCode")
        
        // Mark as not requesting anymore
        isRequestingPermission = false
        
        // Process next permission in the queue
        processNextPermission()
    }
    
    /**
     * Handle activity result for the GPS dialog
     */
    fun handleActivityResult(requestCode: Int, resultCode: Int) {
        Log.d("PermissionHandler", "Handling activity result: $requestCode, $resultCode")
        
        // Only GPS dialog results are handled here; other request codes are ignored. The result
        // goes to the waiting requestEnableGPS callback, which asks for location or moves on.
        if (requestCode == GPS_REQUEST_CODE) {
            pendingGpsResult?.invoke(resultCode == Activity.RESULT_OK)
            pendingGpsResult = null
        }
    }
    
    /**
     * Check if GPS is enabled
     */
    fun isGPSEnabled(): Boolean {
        // GPS_PROVIDER only; network location alone counts as disabled.
        val locationManager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
    }
    
    /**
     * Request to enable GPS with proper callback handling
     */
    fun requestEnableGPS(callback: (Boolean) -> Unit) {
        // Every path below calls callback exactly once, the dialog path when its result arrives.
        // Failure paths first open the system location settings screen.
        try {
            Log.d("PermissionHandler", "Requesting to enable GPS")
            
            // Create location request with high accuracy
            val locationRequest = LocationRequest.Builder(10000L)
                .setPriority(Priority.PRIORITY_HIGH_ACCURACY)
                .build()
            
            val builder = LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest)
                .setAlwaysShow(true)
            
            val settingsClient = LocationServices.getSettingsClient(activity)
            val task = settingsClient.checkLocationSettings(builder.build())
            
            task.addOnSuccessListener {
                // GPS is already enabled - good to proceed
                Log.d("PermissionHandler", "GPS is already enabled")
                callback(true)
            }
            
            task.addOnFailureListener { exception ->
                if (exception is ResolvableApiException) {
                    // Location settings are not satisfied, show user dialog
                    try {
                        Log.d("PermissionHandler", "Showing system dialog to enable GPS")
                        
                        // Show the dialog by calling startResolutionForResult()
                        // The dialog's outcome arrives through handleActivityResult with
                        // GPS_REQUEST_CODE.
                        exception.startResolutionForResult(activity, GPS_REQUEST_CODE)
                        
                        // Wait for the dialog's result
                        pendingGpsResult = callback
                    } catch (ex: Exception) {
                        Log.e("PermissionHandler", "Error showing GPS dialog: ${ex.message}")
                        // If we can't show the API dialog, offer direct settings access
                        showDirectGpsSettings()
                        // Reported as false immediately, so the sequence continues while the user
                        // is in the settings screen.
                        callback(false)
                    }
                } else {
                    // Other error
                    Log.e("PermissionHandler", "Unexpected error: ${exception.message}")
                    // Show direct settings as fallback
                    showDirectGpsSettings()
                    callback(false)
                }
            }
        } catch (e: Exception) {
            // Only synchronous failures, from building or submitting the settings request, reach
            // this catch.
            Log.e("PermissionHandler", "Error requesting GPS: ${e.message}")
            // Show direct settings as fallback
            showDirectGpsSettings()
            callback(false)
        }
    }
    
    /**
     * Direct method to open system location settings
     * Works as fallback when Google Play Services dialog fails
     */
    private fun showDirectGpsSettings() {
        Log.d("PermissionHandler", "Showing direct GPS settings")
        
        Toast.makeText(
            activity,
            "Please enable Location Services for this app to function properly",
            Toast.LENGTH_LONG
        ).show()
        
        val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
        // Opens the system location settings; the user's choice there is not reported back to this
        // class.
        activity.startActivity(intent)
    }
    
    companion object {
        /**
         * Same value as LocationHelper.GPS_REQUEST_CODE. Results from dialogs started by either
         * class match the check in handleActivityResult.
         */
        const val GPS_REQUEST_CODE = 1001
    }
}
