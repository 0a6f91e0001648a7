package com.melvetix.safety.utils

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.location.Location
import android.net.Uri
import android.util.Log
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Utility class for sharing location via different channels
 */
object ShareUtils {
    
    private const val TAG = "ShareUtils"
    
    /**
     * Share location via WhatsApp
     *
     * @param context The context to use for the intent
     * @param contact The contact to share with (phone number)
     * @param message The message to include
     * @param location The current location
     */
    suspend fun shareViaWhatsApp(
        context: Context,
        contact: String,
        message: String,
        location: Location
    ) = withContext(Dispatchers.Main) {
        // Toast must be shown on the main thread, which is why each function switches to
        // Dispatchers.Main.
        try {
            // Build location URL (Google Maps format)
            val locationUrl = "https://maps.google.com/?q=${location.latitude},${location.longitude}"
            val fullMessage = "$message\nMy current location: $locationUrl"
            
            // Format contact number (keep the + if it is in international format)
            val formattedContact = if (contact.startsWith("+")) {
                // Only the leading '+' is meaningful, but any '+' in the string survives this
                // filter. For example, "+44 (20) 1234" becomes "+44201234" and "(020) 1234"
                // becomes "0201234".
                contact.replace(Regex("[^\\d+]"), "")
            } else {
                // Assume domestic format, strip any non-numeric chars
                contact.replace(Regex("[^\\d]"), "")
            }
            
            // Uri.encode escapes the newline and any '&', '?' or '#' in the message so they cannot
            // end the text parameter early.
            val whatsappUri = Uri.parse("https://api.whatsapp.com/send?phone=$formattedContact&text=${Uri.encode(fullMessage)}")
            val intent = Intent(Intent.ACTION_VIEW, whatsappUri)
            context.startActivity(intent)
            
        } catch (e: ActivityNotFoundException) {
            // WhatsApp not installed
            Log.e(TAG, "WhatsApp not installed: ${e.message}")
            // The fallback passes the raw contact, since shareBySms strips it itself. Errors
            // inside the fallback are caught and toasted there.
            Toast.makeText(context, "WhatsApp is not installed on this device", Toast.LENGTH_SHORT).show()
            
            // Try fallback with SMS
            shareBySms(context, contact, message, location)
        } catch (e: Exception) {
            Log.e(TAG, "Error sharing via WhatsApp: ${e.message}")
            Toast.makeText(context, "Error sharing location via WhatsApp", Toast.LENGTH_SHORT).show()
        }
    }
    
    /**
     * Share location via SMS
     *
     * @param context The context to use for the intent
     * @param phoneNumber The phone number to send to
     * @param message The message to include
     * @param location The current location
     */
    suspend fun shareBySms(
        context: Context,
        phoneNumber: String,
        message: String,
        location: Location
    ) = withContext(Dispatchers.Main) {
        try {
            // Build location URL (Google Maps format)
            val locationUrl = "https://maps.google.com/?q=${location.latitude},${location.longitude}"
            val fullMessage = "$message\nMy current location: $locationUrl"
            
            // Format the phone number (remove any non-numeric chars except + for international)
            val formattedNumber = phoneNumber.replace(Regex("[^\\d+]"), "")
            
            val smsIntent = Intent(Intent.ACTION_SENDTO).apply {
                data = Uri.parse("smsto:$formattedNumber")
                // "sms_body" is the extra that SMS apps read as the prefilled text.
                putExtra("sms_body", fullMessage)
            }
            
            context.startActivity(smsIntent)
            
        } catch (e: Exception) {
            Log.e(TAG, "Error sharing via SMS: ${e.message}")
            Toast.makeText(context, "Error sending SMS", Toast.LENGTH_SHORT).show()
        }
    }
    
    /**
     * Share to any app that supports sharing text
     *
     * @param context The context to use for the intent
     * @param message The message to include
     * @param location The current location
     */
    suspend fun shareGeneric(
        context: Context,
        message: String,
        location: Location
    ) = withContext(Dispatchers.Main) {
        try {
            val locationUrl = "https://maps.google.com/?q=${location.latitude},${location.longitude}"
            val fullMessage = "$message\nMy current location: $locationUrl"
            
            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, fullMessage)
            }
            
            val chooserIntent = Intent.createChooser(shareIntent, "Share location via")
            context.startActivity(chooserIntent)
            
        } catch (e: Exception) {
            Log.e(TAG, "Error sharing generically: ${e.message}")
            Toast.makeText(context, "Error sharing location", Toast.LENGTH_SHORT).show()
        }
    }
    
    /**
     * Dial emergency services
     *
     * @param context The context to use for the intent
     * @param emergencyType The type of emergency (police, fire, ambulance)
     */
    suspend fun callEmergencyService(
        context: Context,
        emergencyType: String
    ) = withContext(Dispatchers.Main) {
        // ACTION_DIAL only opens the dialer with the number filled in and the user must press
        // call, so no CALL_PHONE permission is needed. Unknown types fall through to the same
        // number.
        try {
            // Every emergency type currently dials the same number
            val number = when (emergencyType.lowercase()) {
                "police" -> "999"
                "fire" -> "999"
                "ambulance" -> "999"
                else -> "999"
            }
            
            val callIntent = Intent(Intent.ACTION_DIAL).apply {
                data = Uri.parse("tel:$number")
                // Starting an activity from a context that is not an Activity requires
                // FLAG_ACTIVITY_NEW_TASK, so this dial still works when called with an application
                // or service context.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            
            context.startActivity(callIntent)
            
        } catch (e: Exception) {
            Log.e(TAG, "Error making emergency call: ${e.message}")
            Toast.makeText(context, "Unable to make emergency call", Toast.LENGTH_SHORT).show()
        }
    }
}
