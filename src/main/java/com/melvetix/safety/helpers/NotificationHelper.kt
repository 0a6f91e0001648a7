/*
 * Posts, replaces and cancels app notifications on one high-importance channel, and records some
 * posted IDs in the private "notification_prefs" preferences file. Each show method builds on
 * CHANNEL_ID and posts through NotificationManagerCompat, checking POST_NOTIFICATIONS first on
 * Android 13+. Only showNotification creates the channel itself, so on Android 8+
 * createNotificationChannel must run before the other show methods, or their posts are not
 * displayed. The preferences hold two separate records: a single "current" ID used by
 * showOrReplaceNotification and cancelCurrentNotification, and a string set of IDs kept by
 * showNotificationWithActions, cancelNotification and cancelAllNotifications.
 */
package com.melvetix.safety.helpers

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import android.widget.Toast

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import com.melvetix.safety.R

/**
 * A receiver created by the system uses the no-argument constructor, which leaves the lateinit
 * preferences field unset; methods that read that field need an instance made with the Context
 * constructor.
 */
class NotificationHelper : BroadcastReceiver {
    companion object {
        /**
         * Every builder here posts to this channel ID, so renaming it on its own leaves later
         * posts pointing at a channel that createNotificationChannel has not yet made.
         */
        const val CHANNEL_ID = "service_notification_channel"

        private const val TAG = "NotificationHelper"
        private const val NOTIFICATION_PREFS = "notification_prefs"
        private const val NOTIFICATION_IDS_KEY = "notification_ids"

        private const val CURRENT_NOTIFICATION_ID_KEY = "current_notification_id"
        private const val CURRENT_NOTIFICATION_ID_DEFAULT = 0

        private const val ACCEPT_ACTION = "accept"
        private const val DECLINE_ACTION = "decline"
        /**
         * Holds the same string as CURRENT_NOTIFICATION_ID_KEY; the code reads and writes the
         * current-ID record only through this constant.
         */
        private const val CURRENT_NOTIFICATION_ID = "current_notification_id"
    }
    private var context: Context? = null
    /**
     * Read by saveCurrentNotificationId, getCurrentNotificationId and clearCurrentNotificationId;
     * the ID-set helpers open the same file again from their own context argument.
     */
    private lateinit var sharedPreferences: SharedPreferences
    /**
     * Kept in memory per instance and never persisted; the persisted ID set lives under
     * NOTIFICATION_IDS_KEY.
     */
    private val notificationIds = mutableListOf<Int>()

    constructor()

    constructor(context: Context) {
        this.context = context
        sharedPreferences = context.getSharedPreferences(NOTIFICATION_PREFS, Context.MODE_PRIVATE)
    }

    /**
     * Every delivered broadcast posts the same fixed text, whatever the intent carries. It uses
     * the context passed in, so it works on the no-argument instance.
     */
    override fun onReceive(context: Context, intent: Intent) {
        showNotification(context, "Notification", "This is a sample notification.")
    }

    /**
     * Posts under the fixed ID 1, so each call replaces the previous one. getCurrentNotificationId
     * also defaults to 1, so showOrReplaceNotification with nothing saved replaces this
     * notification as well. No permission check is made here.
     */
    fun showNotification(context: Context, title: String, message: String) {
        // Create the notification channel (required for Android 8.0+)
        createNotificationChannel(context)

        // Build the notification
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(message)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()

        // Show the notification
        notificationManager.notify(1, notification)
    }

    fun createNotificationChannel(context: Context) {
        // NotificationChannel exists only on API 26+, and older versions need no channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                "Service Notifications",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Service alerts for tracking, recording, alarms, and calls"
                enableLights(false)
                enableVibration(true)
                // Values alternate off and on durations in milliseconds: wait 0, vibrate 500,
                // pause 1000, vibrate 500.
                vibrationPattern = longArrayOf(0, 500, 1000, 500)
                // Shows the full title and text on the lock screen.
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            }

            val notificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }

    /**
     * Ongoing with no auto-cancel, so the user cannot swipe it away. The caller must cancel it
     * with the same notificationId, for example from the code that stopPendingIntent triggers.
     */
    fun showStickyNotification(
        context: Context,
        title: String,
        message: String,
        notificationId: Int,
        stopPendingIntent: PendingIntent
    ) {
        val notificationBuilder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setContentTitle(title)
            .setContentText(message)
            .setSmallIcon(R.drawable.ic_notification)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setAutoCancel(false)
            .setOngoing(true)
            .addAction(R.drawable.ic_stop, "Stop", stopPendingIntent)

        // A missing permission is only logged; the caller is not told that nothing was posted.
        if (checkNotificationPermission(context)) {
            NotificationManagerCompat.from(context).notify(notificationId, notificationBuilder.build())
        } else {
            Log.e(TAG, "Notification permission not granted.")
        }
    }

    /**
     * setTimeoutAfter(5000) makes the system remove the notification after 5000 ms. When
     * permission is missing, a Toast is shown instead, which needs a thread with a Looper, such as
     * the main thread.
     */
    fun showTemporaryNotification(context: Context, message: String, notificationId: Int) {
        val notificationBuilder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setContentTitle("Service Alert")
            .setContentText(message)
            .setSmallIcon(R.drawable.ic_notification)
            .setPriority(NotificationCompat.PRIORITY_HIGH)  // High priority to grab user's attention
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)  // Category for message style
            .setTimeoutAfter(5000)  // Automatically dismiss after 5 seconds

        // Check if the app has notification permission (for Android 13 and higher)
        if (checkNotificationPermission(context)) {
            NotificationManagerCompat.from(context).notify(notificationId, notificationBuilder.build())
        } else {
            Toast.makeText(context, "Notification permission required.", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Kotlin resolves remove on a MutableList<Int> with an Int argument to removal by element, not
     * by index, so the ID value itself is removed from the list. The persisted set is then updated
     * separately.
     */
    fun cancelNotification(context: Context, notificationId: Int) {
        NotificationManagerCompat.from(context).cancel(notificationId)
        notificationIds.remove(notificationId)  // Remove the ID from the list
        removeNotificationId(context, notificationId)  // Clean up preferences as well
    }

    /**
     * Below API 33 there is no runtime notification permission, so this returns true without
     * checking anything.
     */
    private fun checkNotificationPermission(context: Context): Boolean {
        // Check for notification permission for Android 13+
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
        } else {
            // For Android versions below 13, permission is granted by default
            true
        }
    }

    /**
     * Reads the saved current ID, posts under it and saves it again, so repeated calls replace one
     * notification instead of stacking them. For example, with empty prefs the first call uses 1
     * and saves 1, and the second call reads 1 and replaces it. After cancelCurrentNotification
     * clears the key, the next call starts at 1 again.
     */
    fun showOrReplaceNotification(
        context: Context,
        message: String,
        acceptPendingIntent: PendingIntent,
        declinePendingIntent: PendingIntent
    ) {
        val notificationId = getCurrentNotificationId()  // Get current notification ID

        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setContentTitle("Alert Received from SG Pro")
            .setContentText(message)
            .setSmallIcon(R.drawable.ic_launcher_round)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setAutoCancel(false)  // Keep notification persistent
            .setOngoing(true)      // Make it non-removable
            .addAction(createAction(R.drawable.accept, "Accept", acceptPendingIntent))
            .addAction(createAction(R.drawable.decline, "Decline", declinePendingIntent))

        // Check if notification permission is granted (for Android 13 and above)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Returning here skips saveCurrentNotificationId, so a denied post leaves the stored
            // current ID unchanged.
            if (ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                Log.e(TAG, "Notification permission not granted. Cannot show notification.")
                return
            }
        }

        // Show notification
        with(NotificationManagerCompat.from(context)) {
            notify(notificationId, builder.build())
            // Saved only after notify, so the stored ID always names a notification that was
            // actually posted.
            saveCurrentNotificationId(notificationId) // Store notification ID
        }
    }
    /**
     * With no saved key the getter yields 1, and 1 > 0 passes, so ID 1 is cancelled and the absent
     * key is removed. That can cancel the notification posted by showNotification.
     */
    fun cancelCurrentNotification(context: Context) {
        val notificationId = getCurrentNotificationId()  // Get current notification ID
        if (notificationId > 0) {  // Ensure valid notification ID
            with(NotificationManagerCompat.from(context)) {
                cancel(notificationId)  // Cancel the specific notification
                clearCurrentNotificationId() // Remove the saved ID
            }
        }
    }

    // Helper function to create an action
    private fun createAction(icon: Int, title: String, pendingIntent: PendingIntent): NotificationCompat.Action {
        return NotificationCompat.Action.Builder(icon, title, pendingIntent).build()
    }

    // Save and retrieve the current notification ID
    private fun saveCurrentNotificationId(notificationId: Int) {
        sharedPreferences.edit().putInt(CURRENT_NOTIFICATION_ID, notificationId).apply()
    }

    private fun getCurrentNotificationId(): Int {
        // A missing key gives 1, not CURRENT_NOTIFICATION_ID_DEFAULT.
        return sharedPreferences.getInt(CURRENT_NOTIFICATION_ID, 1)  // Default to 1 if not found
    }

    private fun clearCurrentNotificationId() {
        sharedPreferences.edit().remove(CURRENT_NOTIFICATION_ID).apply()
    }


    /**
     * The caller chooses the ID, so distinct IDs stack as separate ongoing notifications and an
     * equal ID replaces the earlier one. Each posted ID is added to the persisted set.
     */
    fun showNotificationWithActions(
        context: Context,
        message: String,
        notificationId: Int,
        acceptPendingIntent: PendingIntent,
        declinePendingIntent: PendingIntent
    ) {
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setContentTitle("Alert Received from SG Pro")
            .setContentText(message)
            .setSmallIcon(R.drawable.ic_launcher_round)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setAutoCancel(false)  // Not cancelled when tapped
            .setOngoing(true)      // Ongoing, cannot be swiped away
            .addAction(createAction(R.drawable.accept, "Accept", acceptPendingIntent))
            .addAction(createAction(R.drawable.decline, "Decline", declinePendingIntent))

        // Check if notification permission is granted (for Android 13+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                Log.e(TAG, "Notification permission not granted. Cannot show notification.")
                return  // Prevent showing notification if permission is denied
            }
        }

        // Show the notification using NotificationManagerCompat
        with(NotificationManagerCompat.from(context)) {
            notify(notificationId, builder.build())

            // Store the posted ID for future reference
            storeNotificationId(context, notificationId)
        }
    }


    /**
     * Cancels every notification this app has posted, ongoing ones included, then drops the
     * persisted ID set. The current-ID key is left in place.
     */
    fun cancelAllNotifications(context: Context) {
        with(NotificationManagerCompat.from(context)) {
            cancelAll()
            clearAllNotificationIds(context)  // Clear stored IDs
        }
    }

    /**
     * IDs are stored as decimal strings in a set, so adding an ID that is already present changes
     * nothing. For example, {"3"} plus 7 gives {"3","7"}, while {"3"} plus 3 stays {"3"}. Set
     * order is not kept.
     */
    private fun storeNotificationId(context: Context, notificationId: Int) {
        val sharedPreferences = context.getSharedPreferences(NOTIFICATION_PREFS, Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()

        // Copy the current set of notification IDs; the set returned by SharedPreferences must not be modified
        val notificationIds = (sharedPreferences.getStringSet(NOTIFICATION_IDS_KEY, mutableSetOf()) ?: mutableSetOf()).toMutableSet()

        // Add the new ID to the set
        notificationIds.add(notificationId.toString())

        // Store the updated set back to SharedPreferences
        editor.putStringSet(NOTIFICATION_IDS_KEY, notificationIds)
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a later read in this process already sees the new set.
        editor.apply()
    }

    /**
     * Removing an ID that is not in the set leaves it unchanged, but the set is still written
     * back.
     */
    private fun removeNotificationId(context: Context, notificationId: Int) {
        val sharedPreferences = context.getSharedPreferences(NOTIFICATION_PREFS, Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()

        // Copy the current set of notification IDs; the set returned by SharedPreferences must not be modified
        val notificationIds = (sharedPreferences.getStringSet(NOTIFICATION_IDS_KEY, mutableSetOf()) ?: mutableSetOf()).toMutableSet()

        // Remove the ID from the set
        notificationIds.remove(notificationId.toString())

        // Store the updated set back to SharedPreferences
        editor.putStringSet(NOTIFICATION_IDS_KEY, notificationIds)
        editor.apply()
    }

    /**
     * Later reads of the key return the empty default, as if no IDs had been stored.
     */
    private fun clearAllNotificationIds(context: Context) {
        val sharedPreferences = context.getSharedPreferences(NOTIFICATION_PREFS, Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()

        // Remove all stored notification IDs
        editor.remove(NOTIFICATION_IDS_KEY)
        editor.apply()
    }

    /**
     * Returns the set held by SharedPreferences, so callers only read it;
     * logAllStoredNotificationIds just prints it.
     */
    private fun getStoredNotificationIds(context: Context): Set<String> {
        val sharedPreferences = context.getSharedPreferences(NOTIFICATION_PREFS, Context.MODE_PRIVATE)
        return sharedPreferences.getStringSet(NOTIFICATION_IDS_KEY, mutableSetOf()) ?: mutableSetOf()
    }

    fun logAllStoredNotificationIds(context: Context) {
        val notificationIds = getStoredNotificationIds(context)
        Log.d(TAG, "Stored Notification IDs: $notificationIds")
    }

    private fun storeNotificationIdInPreferences(context: Context, notificationId: Int) {
        val sharedPreferences = context.getSharedPreferences(NOTIFICATION_PREFS, Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()

        val existingIds = sharedPreferences.getStringSet(NOTIFICATION_IDS_KEY, mutableSetOf()) ?: mutableSetOf()
        existingIds.add(notificationId.toString())
        editor.putStringSet(NOTIFICATION_IDS_KEY, existingIds)
        editor.apply()
    }

    private fun removeNotificationIdFromPreferences(context: Context, notificationId: Int) {
        val sharedPreferences = context.getSharedPreferences(NOTIFICATION_PREFS, Context.MODE_PRIVATE)
        val existingIds = sharedPreferences.getStringSet(NOTIFICATION_IDS_KEY, mutableSetOf()) ?: mutableSetOf()
        existingIds.remove(notificationId.toString())

        sharedPreferences.edit().putStringSet(NOTIFICATION_IDS_KEY, existingIds).apply()
    }


    /**
     * Uses a platform icon and default priority, and auto-cancel removes it when tapped. With the
     * permission missing on Android 13+, a Toast is shown and nothing is posted.
     */
    fun showSimpleNotification(context: Context, title: String, message: String, notificationId: Int) {
        // Create the notification builder
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setContentTitle(title)
            .setContentText(message)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)

        // Check if notification permission is granted (for Android 13+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                // Permission not granted, show a toast or alert
                Toast.makeText(context, "Notification permission is required to show alerts.", Toast.LENGTH_SHORT).show()
                return  // Prevent showing notification if permission is denied
            }
        }

        // Show the notification using NotificationManagerCompat
        with(NotificationManagerCompat.from(context)) {
            // The caller's ID is not recorded, so cancelNotification and the persisted set know
            // nothing of this post unless the caller keeps the ID.
            notify(notificationId, builder.build())
        }
    }


}
