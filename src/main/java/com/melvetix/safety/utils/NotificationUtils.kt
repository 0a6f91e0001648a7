/*
 * Holds the notification plumbing the services share: channel setup, one builder for every alert,
 * and PendingIntents that reopen MainActivity with an acknowledge or dismiss action. On Android 8
 * and above a notification posted to a channel id that was never created is not shown, so
 * createNotificationChannels must run before any notify call. showNotification and
 * showActionNotification both start from builder. The action variant adds two buttons whose
 * intents come from getAcknowledgeIntent and getDismissIntent.
 */
package com.melvetix.safety.utils

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.melvetix.safety.R
import com.melvetix.safety.activities.MainActivity

/**
 * Notification channels and the app's plain and two-action notifications.
 */
object NotificationUtils {
    /** CrashDetectionService and AudioRecordingService post their foreground notifications here. */
    const val EMERGENCY_CHANNEL_ID = "emergency_notifications"

    const val ACTION_ACKNOWLEDGE_ALERT = "com.melvetix.safety.ACTION_ACKNOWLEDGE_ALERT"
    const val ACTION_DISMISS_NOTIFICATION = "com.melvetix.safety.ACTION_DISMISS_NOTIFICATION"
    const val EXTRA_NOTIFICATION_ID = "notification_id"

    /** The id the detection services post their action notification under, which Dismiss removes. */
    private const val DETECTION_NOTIFICATION_ID = 1

    fun createNotificationChannels(context: Context) {
        // Channels exist only from API 26. Older versions take priority from the builder instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(
            NotificationChannel(EMERGENCY_CHANNEL_ID, "Emergency Notifications", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "Emergency alerts and detection"
                enableVibration(true)
            }
        )
        notificationManager.createNotificationChannel(
            NotificationChannel(Config.NOTIFICATION_CHANNEL_ID, "Location Tracking", NotificationManager.IMPORTANCE_LOW).apply {
                description = "Keeps location tracking running"
            }
        )
    }

    fun showNotification(context: Context, title: String, message: String, notificationId: Int) {
        val notification = builder(context, title, message).build()
        // Posting again with the same id replaces the shown notification rather than adding a
        // second one.
        NotificationManagerCompat.from(context).notify(notificationId, notification)
    }

    fun showActionNotification(
        context: Context,
        title: String,
        message: String,
        acknowledgeIntent: PendingIntent,
        dismissIntent: PendingIntent,
        notificationId: Int
    ) {
        val notification = builder(context, title, message)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .addAction(R.drawable.ic_notification, "I'm OK", acknowledgeIntent)
            .addAction(R.drawable.ic_stop, "Dismiss", dismissIntent)
            .build()
        NotificationManagerCompat.from(context).notify(notificationId, notification)
    }

    /**
     * Request code 0 here and 1 in getDismissIntent keep the two PendingIntents apart.
     */
    fun getAcknowledgeIntent(context: Context): PendingIntent =
        mainActivityIntent(context, 0, Intent(context, MainActivity::class.java).setAction(ACTION_ACKNOWLEDGE_ALERT))

    fun getDismissIntent(context: Context): PendingIntent =
        mainActivityIntent(
            context,
            1,
            Intent(context, MainActivity::class.java)
                .setAction(ACTION_DISMISS_NOTIFICATION)
                .putExtra(EXTRA_NOTIFICATION_ID, DETECTION_NOTIFICATION_ID)
        )

    /**
     * SINGLE_TOP lets a MainActivity already on top receive the intent through onNewIntent instead
     * of opening a second copy. NEW_TASK lets it start from a service context. A mutability flag
     * is required from Android 12, and FLAG_UPDATE_CURRENT gives an existing matching
     * PendingIntent the new extras.
     */
    private fun mainActivityIntent(context: Context, requestCode: Int, intent: Intent): PendingIntent {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        return PendingIntent.getActivity(
            context,
            requestCode,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    /**
     * Every notification from this object goes to the emergency channel at high priority.
     * setAutoCancel removes it when its body is tapped.
     */
    private fun builder(context: Context, title: String, message: String) =
        NotificationCompat.Builder(context, EMERGENCY_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(message)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
}
