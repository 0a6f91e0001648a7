/*
 * Wraps ContextCompat checks and ActivityCompat requests so callers ask one question per
 * permission. It also provides the dialogs and settings screens used when a request is refused.
 * The has* methods check through the context given to the constructor. The request* methods need
 * an Activity because the system delivers the answer to it, tagged with one of the companion's
 * codes. A request returns at once, and the outcome arrives later.
 */
package com.melvetix.safety.utils

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * Checks and requests the app's runtime permissions. MainActivity.onRequestPermissionsResult
 * reads the request codes. A permission that the running API level does not have counts as
 * granted.
 */
class PermissionManager(private val context: Context) {

    companion object {
        private const val TAG = "PermissionManager"

        /**
         * ScreensTest checks 100, 101 and 104 against requests and results, so renumbering these
         * codes has to be mirrored there.
         */
        const val REQUEST_LOCATION = 100
        const val REQUEST_NOTIFICATIONS = 101
        const val REQUEST_BACKGROUND_LOCATION = 102
        const val REQUEST_CALL_PHONE = 103
        const val REQUEST_MICROPHONE = 104
        const val REQUEST_SMS = 105
    }

    /**
     * Only fine location counts, so a user who grants just approximate location gets false here.
     */
    fun hasLocationPermissions(): Boolean = isGranted(Manifest.permission.ACCESS_FINE_LOCATION)

    fun hasBackgroundLocationPermission(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || isGranted(Manifest.permission.ACCESS_BACKGROUND_LOCATION)

    fun hasNotificationPermission(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || isGranted(Manifest.permission.POST_NOTIFICATIONS)

    fun hasMicrophonePermission(): Boolean = isGranted(Manifest.permission.RECORD_AUDIO)

    fun hasCallPhonePermission(): Boolean = isGranted(Manifest.permission.CALL_PHONE)

    fun hasSmsPermissions(): Boolean = isGranted(Manifest.permission.SEND_SMS)

    fun requestLocationPermissions(activity: Activity) {
        ActivityCompat.requestPermissions(
            activity,
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
            REQUEST_LOCATION
        )
    }

    fun requestBackgroundLocationPermission(activity: Activity) {
        // Background location is asked on its own, because on Android 11 and above the system
        // refuses it when it is bundled with foreground location, and it needs foreground location
        // granted first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ActivityCompat.requestPermissions(
                activity,
                arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION),
                REQUEST_BACKGROUND_LOCATION
            )
        }
    }

    fun requestNotificationPermission(activity: Activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ActivityCompat.requestPermissions(
                activity,
                arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                REQUEST_NOTIFICATIONS
            )
        }
    }

    fun requestMicrophonePermission(activity: Activity) {
        ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.RECORD_AUDIO), REQUEST_MICROPHONE)
    }

    fun requestCallPhonePermission(activity: Activity) {
        ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.CALL_PHONE), REQUEST_CALL_PHONE)
    }

    fun requestSmsPermissions(activity: Activity) {
        ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.SEND_SMS), REQUEST_SMS)
    }

    /**
     * Returns false both before the first request and after the user has refused for good, so
     * false alone cannot tell the two cases apart.
     */
    fun shouldShowRationale(activity: Activity, permission: String): Boolean =
        ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)

    /**
     * Explains why the permission is needed; onContinue runs when the user goes on.
     */
    fun showRationaleDialog(activity: Activity, permission: String, message: String, onContinue: () -> Unit) {
        Log.d(TAG, "Showing rationale for $permission")
        AlertDialog.Builder(activity)
            .setTitle("Permission Required")
            .setMessage(message)
            .setPositiveButton("Continue") { _, _ -> onContinue() }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * For a permission the user has denied for good: offers the app's page in the system settings.
     */
    fun showGoToSettingsDialog(activity: Activity, message: String) {
        AlertDialog.Builder(activity)
            .setTitle("Permission Required")
            .setMessage(message)
            .setPositiveButton("Go to Settings") { _, _ ->
                activity.startActivity(
                    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.packageName, null))
                )
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * Asks the system to stop optimising the app's battery use, unless it already does.
     */
    fun promptDisableBatteryOptimization(activity: Activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return
        val powerManager = activity.getSystemService(Context.POWER_SERVICE) as PowerManager
        // Returns early once the app is exempt, so calling this on every launch shows the system
        // dialog only until the user agrees.
        if (powerManager.isIgnoringBatteryOptimizations(activity.packageName)) return
        try {
            activity.startActivity(
                Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:${activity.packageName}"))
            )
        } catch (e: Exception) {
            Log.e(TAG, "Cannot ask to ignore battery optimisations: ${e.message}")
        }
    }

    /**
     * Checked against the constructor's context, which sees the same app-wide grant state as any
     * activity.
     */
    private fun isGranted(permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
}
