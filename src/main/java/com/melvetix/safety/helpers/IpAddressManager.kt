package com.melvetix.safety.helpers

import android.content.Context
import android.content.SharedPreferences

import java.net.URL

/**
 * Caches the device's public IP address in private preferences and refetches it once the cached
 * value is six hours old.
 */
class IpAddressManager(private val context: Context) {
    private val sharedPreferences: SharedPreferences = context.getSharedPreferences("IpPrefs", Context.MODE_PRIVATE)

    companion object {
        private const val IP_ADDRESS_KEY = "stored_ip_address"
        private const val TIMESTAMP_KEY = "ip_request_timestamp"
        // 6 × 60 × 60 × 1000 = 21,600,000 ms.
        private const val SIX_HOURS_IN_MILLIS = 6 * 60 * 60 * 1000L // 6 hours in milliseconds
    }

    // Function to get IP address
    fun getPublicIpAddress(): String? {
        val currentTime = System.currentTimeMillis()
        // A missing timestamp reads as 0, so the age check is met on the first call even if an
        // address were present.
        val lastRequestTime = sharedPreferences.getLong(TIMESTAMP_KEY, 0L)
        val storedIpAddress = sharedPreferences.getString(IP_ADDRESS_KEY, null)

        // Check if it's been less than 6 hours since the last request
        return if (storedIpAddress == null || currentTime - lastRequestTime >= SIX_HOURS_IN_MILLIS) {
            val newIpAddress = fetchNewIpAddress()
            // A failed fetch writes nothing, so the next call tries again; that call returns null,
            // not the older stored address.
            if (newIpAddress != null) {
                saveIpAddress(newIpAddress, currentTime)  // Save the new IP address and timestamp
            }
            newIpAddress
        } else {
            storedIpAddress  // Return the stored IP address
        }
    }

    // Fetch new IP address from a public API
    private fun fetchNewIpAddress(): String? {
        return try {
            // Blocking network read on the calling thread. On the main thread Android throws, the
            // catch below turns that into null.
            URL("https://api.ipify.org").readText()
        } catch (e: Exception) {
            null  // Return null if fetching fails
        }
    }

    // Save the new IP address and timestamp in SharedPreferences
    private fun saveIpAddress(ipAddress: String, timestamp: Long) {
        with(sharedPreferences.edit()) {
            putString(IP_ADDRESS_KEY, ipAddress)
            putLong(TIMESTAMP_KEY, timestamp)
            // apply() writes in the background. A read on this same object still sees the new
            // values straight away.
            apply()
        }
    }
}
