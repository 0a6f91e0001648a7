package com.melvetix.safety.communication

import android.content.Context
import android.content.Intent
import android.util.Log
import android.webkit.JavascriptInterface
import android.widget.Toast
import com.melvetix.safety.models.EmergencyType
import com.melvetix.safety.models.PlanType
import com.melvetix.safety.services.AlertService
import com.melvetix.safety.services.LocationTrackingService
import com.melvetix.safety.utils.LocationUtils
import com.melvetix.safety.utils.NotificationUtils
import com.melvetix.safety.utils.ShareUtils
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * JavaScript interface for communication between the native Android code and the web application.
 * This class is exposed to JavaScript in the WebView to enable bidirectional communication.
 *
 * Note: This class's methods are called from JavaScript and must be public and annotated with @JavascriptInterface.
 */
class WebAppInterface(private val context: Context) {
    private val tag = "WebAppInterface"
    /**
     * Calls from JavaScript arrive on a WebView background thread, so work here runs on IO and
     * anything touching the UI switches to Dispatchers.Main. This scope is never cancelled, so
     * launched jobs can outlive the WebView. A job that fails is logged and leaves the others
     * running.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO + CoroutineExceptionHandler { _, e ->
        Log.e(tag, "Error processing data: ${e.message}")
    })
    
    // Callback to send data back to the WebView
    private var jsCallback: ((String, JSONObject) -> Unit)? = null
    
    /**
     * Sets the callback for sending data back to JavaScript.
     */
    fun setJavascriptCallback(callback: (String, JSONObject) -> Unit) {
        // This replaces any earlier callback. Events sent before it is set are lost.
        this.jsCallback = callback
    }
    
    /**
     * Plays the emergency alarm sound.
     * Called from JavaScript when the UI needs to emit an alarm.
     */
    @JavascriptInterface
    fun playAlarm() {
        Log.d(tag, "playAlarm called from WebView")
        val intent = Intent(context, AlertService::class.java).apply {
            action = "com.melvetix.safety.START_ALARM"
            putExtra("emergency_type", EmergencyType.GENERAL)
        }
        context.startService(intent)
        
        // Notify the user
        scope.launch(Dispatchers.Main) {
            Toast.makeText(context, "Emergency Alarm Activated", Toast.LENGTH_SHORT).show()
        }
    }
    
    /**
     * Stops the emergency alarm sound.
     * Called from JavaScript when the UI needs to stop an alarm.
     */
    @JavascriptInterface
    fun stopAlarm(message: String) {
        Log.d(tag, "stopAlarm called from WebView with message: $message")
        val intent = Intent(context, AlertService::class.java).apply {
            action = "com.melvetix.safety.STOP_ALARM"
        }
        context.startService(intent)
        
        // Send notification about alarm being stopped
        NotificationUtils.showNotification(
            context,
            "Alert Cancelled",
            message,
            0
        )
    }
    
    /**
     * Triggers an emergency alert with the specified type and message.
     * Called from JavaScript when an emergency needs to be declared.
     */
    @JavascriptInterface
    fun triggerEmergency(emergencyType: String, customMessage: String) {
        Log.d(tag, "triggerEmergency called with type: $emergencyType, message: $customMessage")
        
        // Input is uppercased before lookup, so lowercase names match. Empty or unknown names fall
        // back to GENERAL instead of failing.
        val type = try {
            EmergencyType.valueOf(emergencyType.uppercase())
        } catch (e: IllegalArgumentException) {
            EmergencyType.GENERAL
        }
        
        val intent = Intent(context, AlertService::class.java).apply {
            action = "com.melvetix.safety.TRIGGER_ALERT"
            putExtra("emergency_type", type)
            putExtra("custom_message", customMessage)
        }
        context.startService(intent)
    }
    
    /**
     * Updates the frequency of location updates.
     * "emergency" and "high" switch to emergency mode, anything else to normal mode.
     */
    @JavascriptInterface
    fun updateLocationFrequency(mode: String) {
        Log.d(tag, "updateLocationFrequency called with mode: $mode")
        
        // This check ignores case, so "HIGH" selects emergency mode. Empty or unrecognised modes
        // select normal mode.
        val isEmergency = mode.lowercase() == "emergency" || mode.lowercase() == "high"
        
        val intent = Intent(context, LocationTrackingService::class.java).apply {
            action = if (isEmergency) {
                "com.melvetix.safety.SET_EMERGENCY_MODE"
            } else {
                "com.melvetix.safety.SET_NORMAL_MODE"
            }
        }
        context.startService(intent)
    }
    
    /**
     * Sets the destination for route calculation.
     * Called from JavaScript when the user sets a destination.
     */
    @JavascriptInterface
    fun setDestination(latitude: Double, longitude: Double) {
        Log.d(tag, "setDestination called with lat: $latitude, lng: $longitude")
        LocationUtils.setDestination(latitude, longitude)
        
        // Calculate route from current location to destination
        val currentLocation = LocationTrackingService.lastLocation.value
        // With no fix yet, the destination is stored but no route or routeError event is sent.
        if (currentLocation != null) {
            calculateRoute(currentLocation, latitude, longitude)
        }
    }
    
    /**
     * Gets the current location.
     * Called from JavaScript when the UI needs the current location.
     */
    @JavascriptInterface
    fun getCurrentLocation() {
        Log.d(tag, "getCurrentLocation called from WebView")
        val location = LocationTrackingService.lastLocation.value
        
        if (location != null) {
            sendLocationToWebView(location)
        } else {
            // When there is no cached fix, the result reaches JavaScript later as a "location"
            // event, not as a return value.
            LocationUtils.requestSingleLocationUpdate(context) { newLocation ->
                sendLocationToWebView(newLocation)
            }
        }
    }
    
    /**
     * Shares the current location via the specified app.
     * Called from JavaScript when a user wants to share their location.
     */
    @JavascriptInterface
    fun shareLocation(app: String, contact: String, message: String) {
        Log.d(tag, "shareLocation called with app: $app, contact: $contact, message: $message")
        
        val location = LocationTrackingService.lastLocation.value
        // This uses only the cached fix. With none, the user sees a toast and nothing is shared.
        if (location != null) {
            scope.launch {
                // Any app other than whatsapp or sms, including an empty string, uses the generic
                // share, and contact is ignored.
                when (app.lowercase()) {
                    "whatsapp" -> ShareUtils.shareViaWhatsApp(context, contact, message, location)
                    "sms" -> ShareUtils.shareBySms(context, contact, message, location)
                    else -> ShareUtils.shareGeneric(context, message, location)
                }
            }
        } else {
            scope.launch(Dispatchers.Main) {
                Toast.makeText(context, "Unable to get current location", Toast.LENGTH_SHORT).show()
            }
        }
    }
    
    /**
     * Receives user data from the WebView and dispatches it by data type.
     */
    @JavascriptInterface
    fun receiveUserData(dataType: String, jsonData: String) {
        Log.d(tag, "receiveUserData called with type: $dataType")
        
        try {
            // Parsing happens before launch, so malformed JSON is caught by this try. Exceptions
            // thrown inside the launched coroutine are logged by the scope's handler.
            val data = JSONObject(jsonData)
            
            scope.launch {
                // Unlike app and mode in other methods, dataType must match exactly, so "Guards"
                // falls to the unknown branch.
                when (dataType) {
                    "guards" -> processGuards(data)
                    "contacts" -> processContacts(data)
                    "profile" -> processUserProfile(data)
                    "subscription" -> processSubscription(data)
                    "solicitors" -> processSolicitors(data)
                    "doctors" -> processDoctors(data)
                    else -> Log.w(tag, "Unknown data type: $dataType")
                }
            }
        } catch (e: Exception) {
            Log.e(tag, "Error processing data: ${e.message}")
        }
    }
    
    // Private helper methods
    
    private suspend fun processGuards(data: JSONObject) {
        withContext(Dispatchers.IO) {
            // A missing "guards" key, or one that is not an array, returns silently with nothing
            // logged.
            val guardsArray = data.optJSONArray("guards") ?: return@withContext
            
            // Each entry must be a JSON object
            for (i in 0 until guardsArray.length()) {
                // Each entry is only checked. A non-object entry throws JSONException, which ends
                // this call before the count is logged.
                guardsArray.getJSONObject(i)
            }
            
            Log.d(tag, "Processed ${guardsArray.length()} guards")
        }
    }
    
    private suspend fun processContacts(data: JSONObject) {
        withContext(Dispatchers.IO) {
            val contactsArray = data.optJSONArray("contacts") ?: return@withContext
            
            // Each entry must be a JSON object
            for (i in 0 until contactsArray.length()) {
                contactsArray.getJSONObject(i)
            }
            
            Log.d(tag, "Processed ${contactsArray.length()} contacts")
        }
    }
    
    private suspend fun processUserProfile(data: JSONObject) {
        withContext(Dispatchers.IO) {
            // This logs the whole profile, indented by 2 spaces.
            Log.d(tag, "Processing user profile: ${data.toString(2)}")
        }
    }
    
    private suspend fun processSubscription(data: JSONObject) {
        withContext(Dispatchers.IO) {
            // Only "safeguardproplus", in any case such as "SafeGuardProPlus", selects PRO_PLUS. A
            // missing or different value gives SAFEGUARD_PRO.
            val planType = if (data.optString("planType", "").equals("safeguardproplus", ignoreCase = true)) {
                PlanType.SAFEGUARD_PRO_PLUS
            } else {
                PlanType.SAFEGUARD_PRO
            }
            
            Log.d(tag, "Processed subscription: $planType")
        }
    }
    
    private suspend fun processSolicitors(data: JSONObject) {
        withContext(Dispatchers.IO) {
            val solicitorsArray = data.optJSONArray("solicitors") ?: return@withContext
            // Each entry must be a JSON object
            for (i in 0 until solicitorsArray.length()) {
                solicitorsArray.getJSONObject(i)
            }
            Log.d(tag, "Processed ${solicitorsArray.length()} solicitors")
        }
    }
    
    private suspend fun processDoctors(data: JSONObject) {
        withContext(Dispatchers.IO) {
            val doctorsArray = data.optJSONArray("doctors") ?: return@withContext
            // Each entry must be a JSON object
            for (i in 0 until doctorsArray.length()) {
                doctorsArray.getJSONObject(i)
            }
            Log.d(tag, "Processed ${doctorsArray.length()} doctors")
        }
    }
    
    private fun sendLocationToWebView(location: android.location.Location) {
        val locationData = JSONObject().apply {
            put("latitude", location.latitude)
            put("longitude", location.longitude)
            put("accuracy", location.accuracy)
            put("speed", location.speed)
            put("timestamp", location.time)
            // Android's JSONObject.put drops the key when the value is null, so "provider" can be
            // absent.
            put("provider", location.provider)
            put("bearing", location.bearing)
        }
        
        sendToWebView("location", locationData)
    }
    
    private fun calculateRoute(
        currentLocation: android.location.Location,
        destLat: Double,
        destLng: Double
    ) {
        scope.launch {
            try {
                val route = LocationUtils.calculateRoute(
                    currentLocation,
                    destLat,
                    destLng
                )
                
                val routeData = JSONObject().apply {
                    put("distance", route.distanceMeters)
                    put("duration", route.durationSeconds)
                    put("eta", route.estimatedArrivalTime)
                    
                    val pointsArray = org.json.JSONArray()
                    // Points keep the order of route.points, so JavaScript can draw them in
                    // sequence.
                    route.points.forEach { point ->
                        val pointObject = JSONObject().apply {
                            put("lat", point.latitude)
                            put("lng", point.longitude)
                        }
                        pointsArray.put(pointObject)
                    }
                    put("points", pointsArray)
                }
                
                sendToWebView("route", routeData)
            } catch (e: Exception) {
                Log.e(tag, "Error calculating route: ${e.message}")
                val errorData = JSONObject().apply {
                    put("error", "Failed to calculate route")
                    // When e.message is null, the "message" key is omitted and only "error" is
                    // sent.
                    put("message", e.message)
                }
                sendToWebView("routeError", errorData)
            }
        }
    }
    
    /**
     * Sends data to the JavaScript running in the WebView.
     */
    private fun sendToWebView(eventType: String, data: JSONObject) {
        // The callback always runs on the main thread, where WebView calls must be made. If no
        // callback is set, the event is dropped and only a warning is logged.
        scope.launch(Dispatchers.Main) {
            jsCallback?.invoke(eventType, data) ?: run {
                Log.w(tag, "JavaScript callback not set, unable to send data to WebView")
            }
        }
    }
}
