/*
 * Runs an emergency alert as a started service that is driven by intent actions. A trigger creates
 * an alert with a random UUID, starts AudioRecordingService and switches LocationTrackingService
 * into emergency mode. It then goes foreground, starts a looping alarm with vibration, and posts
 * the alert to the server from a background coroutine. Only one alert is held, in currentAlert,
 * and cancels or status updates whose ID does not match it are ignored. A cancel, or a status of
 * RESOLVED, stops the alarm, clears the shared isActive flag and stops the service, while
 * notification buttons send ACTION_UPDATE_ALERT_STATUS back to this same service.
 */
package com.melvetix.safety.services

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.IBinder
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.lifecycle.LifecycleService

import com.melvetix.safety.R
import com.melvetix.safety.activities.MainActivity
import com.melvetix.safety.api.EmergencyApiService
import com.melvetix.safety.api.EmergencyRequest
import com.melvetix.safety.models.Alert
import com.melvetix.safety.models.AlertStatus
import com.melvetix.safety.models.EmergencyType
import com.melvetix.safety.utils.PreferenceHelper

import java.util.Date
import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Extends LifecycleService, so each overridden callback calls super to keep that lifecycle in
 * step; clients reach it only through started intents, never by binding.
 */
class AlertService : LifecycleService() {

    companion object {
        private const val TAG = "AlertService"
        private const val CHANNEL_ID = "emergency_alert_channel"
        private const val HIGH_PRIORITY_CHANNEL_ID = "emergency_high_priority_channel"
        /**
         * Shared by the ongoing foreground notification and by status notices, which replace it in
         * place; NOTIFICATION_ID + 1, that is 54322, is the separate critical alarm notification
         * that stopAlarm removes.
         */
        private const val NOTIFICATION_ID = 54321
        
        // Intent actions
        const val ACTION_TRIGGER_ALERT = "com.melvetix.safety.TRIGGER_ALERT"
        const val ACTION_CANCEL_ALERT = "com.melvetix.safety.CANCEL_ALERT"
        /**
         * The ACCEPT and REJECT buttons on the critical notification send this action with an
         * alert ID and a status name.
         */
        const val ACTION_UPDATE_ALERT_STATUS = "com.melvetix.safety.UPDATE_ALERT_STATUS"
        /**
         * Plays the alarm and posts the critical notification without creating an alert, starting
         * other services or going foreground.
         */
        const val ACTION_START_ALARM = "com.melvetix.safety.START_ALARM"
        const val ACTION_STOP_ALARM = "com.melvetix.safety.STOP_ALARM"
        
        // Extras
        const val EXTRA_EMERGENCY_TYPE = "emergency_type"
        /**
         * Optional; when it is absent, every notification falls back to fixed default text.
         */
        const val EXTRA_CUSTOM_MESSAGE = "custom_message"
        const val EXTRA_ALERT_ID = "alert_id"
        /**
         * Must be spelled exactly as an AlertStatus enum name, since onStartCommand parses it with
         * valueOf.
         */
        const val EXTRA_ALERT_STATUS = "alert_status"
        
        // Service state
        var isActive = false
    }

    // Media objects
    private var mediaPlayer: MediaPlayer? = null
    /**
     * Set by startAlarm or vibrate. Because it is non-null, stopAlarm's guard lets a cleanup run
     * even when no sound is playing, so a vibration started on its own can still be cancelled.
     */
    private var vibrator: Vibrator? = null
    
    // State flags
    private var isAlarmPlaying = false
    
    // Coroutine scope for async operations
    private val serviceScope = CoroutineScope(Dispatchers.IO + Job())
    
    // Current alert
    private var currentAlert: Alert? = null
    
    // Vibration patterns
    private val vibrationPattern = longArrayOf(0, 1000, 500, 1000, 500, 1000)

    /**
     * Channels are created here, before any onStartCommand, so CHANNEL_ID already exists when
     * startForeground first posts to it.
     */
    override fun onCreate() {
        super.onCreate()
        
        // Create notification channels
        createNotificationChannels()
    }

    /**
     * Dispatches on the intent action. An unknown action, or a null intent from a sticky restart,
     * matches no branch, and the call does nothing beyond returning START_STICKY.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)

        when (intent?.action) {
            ACTION_TRIGGER_ALERT -> {
                // API 33 adds the typed getSerializableExtra, while older releases use the untyped
                // form with a safe cast; both turn a missing or mistyped extra into GENERAL.
                val emergencyType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    intent.getSerializableExtra(EXTRA_EMERGENCY_TYPE, EmergencyType::class.java)
                        ?: EmergencyType.GENERAL
                } else {
                    @Suppress("DEPRECATION")
                    intent.getSerializableExtra(EXTRA_EMERGENCY_TYPE) as? EmergencyType
                        ?: EmergencyType.GENERAL
                }
                val customMessage = intent.getStringExtra(EXTRA_CUSTOM_MESSAGE)
                
                triggerAlert(emergencyType, customMessage)
            }
            
            ACTION_CANCEL_ALERT -> {
                val alertId = intent.getStringExtra(EXTRA_ALERT_ID)
                // Without an ID nothing is cancelled; cancelAlert then also ignores any ID that
                // differs from the current alert's.
                alertId?.let {
                    cancelAlert(it)
                }
            }
            
            ACTION_UPDATE_ALERT_STATUS -> {
                val alertId = intent.getStringExtra(EXTRA_ALERT_ID)
                val status = intent.getStringExtra(EXTRA_ALERT_STATUS)
                
                if (alertId != null && status != null) {
                    try {
                        // valueOf matches names exactly, so "ACCEPTED" parses, while "accepted" or
                        // an unknown name throws and is only logged.
                        val alertStatus = AlertStatus.valueOf(status)
                        updateAlertStatus(alertId, alertStatus)
                    } catch (e: IllegalArgumentException) {
                        Log.e(TAG, "Invalid alert status: $status")
                    }
                }
            }
            
            ACTION_START_ALARM -> {
                val alertId = intent.getStringExtra(EXTRA_ALERT_ID)
                val emergencyType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    intent.getSerializableExtra(EXTRA_EMERGENCY_TYPE, EmergencyType::class.java)
                        ?: EmergencyType.GENERAL
                } else {
                    @Suppress("DEPRECATION")
                    intent.getSerializableExtra(EXTRA_EMERGENCY_TYPE) as? EmergencyType
                        ?: EmergencyType.GENERAL
                }
                val customMessage = intent.getStringExtra(EXTRA_CUSTOM_MESSAGE)
                
                // alertId may be null here, and startAlarm runs regardless of it.
                startAlarm(alertId, emergencyType, customMessage)
            }
            
            ACTION_STOP_ALARM -> {
                stopAlarm()
            }
        }

        // Asks the system to recreate the service after the process is killed. The restart usually
        // carries a null intent, which the when above ignores, and currentAlert starts out empty
        // in the new instance.
        return START_STICKY
    }

    /**
     * Trigger an emergency alert
     */
    private fun triggerAlert(emergencyType: EmergencyType, customMessage: String?) {
        // Create a new alert
        val alertId = UUID.randomUUID().toString()
        
        // Start audio recording service
        val audioIntent = Intent(this, AudioRecordingService::class.java)
        // Sent with no action or extras.
        startService(audioIntent)
        
        // Enable emergency location tracking
        val locationIntent = Intent(this, LocationTrackingService::class.java).apply {
            // cancelAlert undoes this by sending SET_NORMAL_MODE to the same service.
            action = "com.melvetix.safety.SET_EMERGENCY_MODE"
            putExtra("emergency_mode", true)
        }
        // The location is read right after this start request, so it is whatever lastLocation
        // already held. If that is null, latitude, longitude and accuracy all stay null in the
        // alert.
        startService(locationIntent)
        
        // Get current location
        val currentLocation = LocationTrackingService.lastLocation.value
        
        // Create alert object
        val alert = Alert(
            alertId = alertId,
            senderId = "current_user_id",
            emergencyType = emergencyType,
            customMessage = customMessage,
            latitude = currentLocation?.latitude,
            longitude = currentLocation?.longitude,
            accuracy = currentLocation?.accuracy,
            status = AlertStatus.CREATED
        )
        
        // Store the alert
        currentAlert = alert
        
        // Create and start foreground notification
        val notification = createAlertNotification(emergencyType, customMessage)
        // Promotes the service to foreground before the alarm starts. currentAlert must already be
        // set at this point, because startAlarm's critical notification copies its ID into the
        // ACCEPT and REJECT intents.
        startForeground(NOTIFICATION_ID, notification)
        
        // Start playing alarm sound
        startAlarm(alertId, emergencyType, customMessage)
        
        // Send alert to backend
        serviceScope.launch {
            // Runs on the IO dispatcher. A false result leaves the status at CREATED and does
            // nothing more; only a thrown exception reaches the catch below.
            try {
                // Send to server
                val success = sendAlertToServer(currentAlert!!)
                
                if (success) {
                    // updateAlertStatus checks the ID again, so if a later trigger has replaced
                    // currentAlert in the meantime, this SENT status is dropped.
                    updateAlertStatus(alertId, AlertStatus.SENT)
                    
                    // Start vibration pattern
                    vibrate(emergencyType)
                    
                    // Wake device if needed
                    wakeDevice()
                    
                    // The service state; the scope's own isActive would shadow it
                    if (!AlertService.isActive) {
                        Log.d(TAG, "Alert service becoming active")
                        AlertService.isActive = true
                    }
                }
            } catch (e: Exception) {
                // Any exception in the try block lands here, whether it came from the request or
                // from the steps after a successful send.
                Log.e(TAG, "Error sending alert: ${e.message}")
                
                // Fall back to SMS on failure
                sendAlertViaSMS(currentAlert!!)
            }
        }
    }
    
    /**
     * Cancel an active alert
     */
    private fun cancelAlert(alertId: String) {
        // Verify this is the current alert
        if (currentAlert?.alertId != alertId) return
        
        // Stop alarm
        stopAlarm()
        
        // Update alert status
        updateAlertStatus(alertId, AlertStatus.CANCELLED)
        
        // Disable emergency location tracking
        val locationIntent = Intent(this, LocationTrackingService::class.java).apply {
            // Reverses the emergency mode that triggerAlert switched on.
            action = "com.melvetix.safety.SET_NORMAL_MODE"
        }
        startService(locationIntent)
        
        // Stop foreground service
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The int-flag overload exists from API 24; earlier releases use the boolean form,
            // where true also removes the notification.
            stopForeground(STOP_FOREGROUND_REMOVE)
        } else {
            @Suppress("DEPRECATION")
            stopForeground(true)
        }
        
        // Update service state
        isActive = false
        
        // Stop the service
        stopSelf()
    }
    
    /**
     * Update the status of an active alert
     */
    private fun updateAlertStatus(alertId: String, status: AlertStatus) {
        // Verify this is the current alert
        if (currentAlert?.alertId != alertId) return
        
        // Update local alert
        currentAlert = currentAlert?.copy(
            status = status,
            updatedAt = Date()
        )
        
        // Update notification
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Reuses NOTIFICATION_ID, so the status notice replaces the foreground alert notification
        // instead of adding a second one.
        notificationManager.notify(NOTIFICATION_ID, createStatusUpdateNotification(status))
        
        // Send update to server
        serviceScope.launch {
            try {
                sendStatusUpdateToServer(alertId, status)
            } catch (e: Exception) {
                // Errors are only logged; the local status has already changed and is kept.
                Log.e(TAG, "Error updating alert status: ${e.message}")
            }
        }
        
        // If resolved, clean up and stop service
        if (status == AlertStatus.RESOLVED) {
            // Only RESOLVED ends the service here. ACCEPTED, REJECTED and every other status just
            // update the notification and the server, leaving the alarm running.
            stopAlarm()
            
            // Update service state
            isActive = false
            
            // Stop the service
            stopSelf()
        }
    }
    
    /**
     * Start playing the alarm sound and vibration
     */
    private fun startAlarm(alertId: String?, emergencyType: EmergencyType, customMessage: String?) {
        // Prevents a second MediaPlayer while one is looping, for example when ACTION_START_ALARM
        // arrives during a triggered alert.
        if (isAlarmPlaying) return
        
        try {
            // Get audio manager
            val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
            
            // Set alarm volume to maximum
            val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM)
            // Flag 0 sets the alarm stream volume without showing the system volume UI.
            audioManager.setStreamVolume(AudioManager.STREAM_ALARM, maxVolume, 0)
            
            // Get sound resource based on emergency type
            val soundResourceId = getAlarmResourceForEmergencyType(emergencyType)
            
            // Create and configure MediaPlayer
            mediaPlayer = MediaPlayer().apply {
                // Plays on the alarm stream, the same stream whose volume was just raised.
                setAudioStreamType(AudioManager.STREAM_ALARM)
                // openRawResourceFd gives a descriptor into the raw resource, and prepare() then
                // loads it synchronously on the calling thread before start.
                setDataSource(applicationContext.resources.openRawResourceFd(soundResourceId))
                // Looping continues until stopAlarm stops and releases the player.
                isLooping = true
                prepare()
                start()
            }
            
            // Set only after start() returns. If any step above throws, the flag stays false and a
            // later startAlarm call tries again.
            isAlarmPlaying = true
            
            // Set up vibration
            try {
                // Vibration failures are caught separately, so the sound keeps playing and the
                // notification below is still posted.
                vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                
                // For Android 8.0+, use VibrationEffect
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Timings alternate off and on in milliseconds, and repeat index 0 loops the
                    // whole array until cancel(). One pass is off 0, on 1000, off 500, on 1000,
                    // off 500, on 1000, which is 4500 ms.
                    val vibrationEffect = VibrationEffect.createWaveform(vibrationPattern, 0)
                    vibrator?.vibrate(vibrationEffect)
                } else {
                    @Suppress("DEPRECATION")
                    vibrator?.vibrate(vibrationPattern, 0)
                }
            } catch (ve: Exception) {
                Log.e(TAG, "Vibration error: ${ve.message}")
            }
            
            // Show high priority notification
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Reached only when playback started, since any earlier exception jumps to the outer
            // catch. Its separate ID lets stopAlarm remove it without touching the foreground
            // notification.
            notificationManager.notify(
                NOTIFICATION_ID + 1,
                createHighPriorityNotification(emergencyType, customMessage)
            )
            
        } catch (e: Exception) {
            Log.e(TAG, "Error playing alarm: ${e.message}")
        }
    }
    
    /**
     * Stop the alarm sound and vibration
     */
    private fun stopAlarm() {
        // This is a no-op unless startAlarm got as far as starting playback or vibrate started a
        // vibration.
        if (!isAlarmPlaying && vibrator == null) return
        
        try {
            // Stop and release MediaPlayer
            mediaPlayer?.apply {
                if (isPlaying) {
                    stop()
                }
                // Releasing the player and clearing the field lets the next startAlarm build a
                // fresh one, so a repeated stopAlarm skips this block.
                release()
            }
            mediaPlayer = null
            isAlarmPlaying = false
            
            // Stop vibration
            try {
                // Cancels whichever vibration is current, whether it came from startAlarm's loop
                // or from vibrate.
                vibrator?.cancel()
            } catch (e: Exception) {
                Log.e(TAG, "Vibration cancel error: ${e.message}")
            }
            vibrator = null
            
            // Remove high priority notification
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Removes only the critical notification; the foreground notification under
            // NOTIFICATION_ID stays.
            notificationManager.cancel(NOTIFICATION_ID + 1)
            
        } catch (e: Exception) {
            Log.e(TAG, "Error stopping alarm: ${e.message}")
        }
    }
    
    /**
     * Alarm sound resource for the emergency type; every type uses alarm1
     */
    private fun getAlarmResourceForEmergencyType(emergencyType: EmergencyType): Int {
        // The critical channel's sound URI names the same raw resource, alarm1, so changing the
        // value here does not change the channel's sound.
        return R.raw.alarm1
    }
    
    /**
     * Start vibration pattern for the emergency type
     */
    private fun vibrate(emergencyType: EmergencyType) {
        try {
            // Vibration patterns for different emergency types
            val pattern = when (emergencyType) {
                // Each array alternates off and on times in ms, starting with a delay of 0. FIRE
                // gives three 800 ms pulses with 200 ms gaps, which is 2800 ms per pass.
                EmergencyType.FIRE -> {
                    longArrayOf(0, 800, 200, 800, 200, 800)
                }
                EmergencyType.POLICE -> {
                    // Four 300 ms pulses with 100 ms gaps, which is 1500 ms per pass.
                    longArrayOf(0, 300, 100, 300, 100, 300, 100, 300)
                }
                // Three 400 ms pulses with 200 ms gaps, which is 1600 ms per pass.
                EmergencyType.AMBULANCE -> {
                    longArrayOf(0, 400, 200, 400, 200, 400)
                }
                // Three 500 ms pulses with 200 ms gaps, which is 1900 ms per pass; any other type
                // gets two pulses, which is 1200 ms.
                EmergencyType.GENERAL -> {
                    longArrayOf(0, 500, 200, 500, 200, 500)
                }
                else -> longArrayOf(0, 500, 200, 500)
            }
            
            // Vibrate/feedback
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // From API 31 the default vibrator comes from VibratorManager; earlier releases
                // ask for the Vibrator service directly.
                val vibratorManager = getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager
                // Kept in the field so that stopAlarm cancels it
                val vibrator = vibratorManager.defaultVibrator.also { this.vibrator = it }
                // Repeat index 0 loops this pattern until stopAlarm calls cancel().
                vibrator.vibrate(VibrationEffect.createWaveform(pattern, 0))
            } else {
                val vibrator = (getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).also { this.vibrator = it }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator.vibrate(VibrationEffect.createWaveform(pattern, 0))
                } else {
                    @Suppress("DEPRECATION")
                    vibrator.vibrate(pattern, 0)
                }
            }
        } catch (e: Exception) {
            // The exception is swallowed here, so a vibration failure does not reach
            // triggerAlert's catch and does not stop the steps after it.
            Log.e(TAG, "Error during vibration: ${e.message}")
        }
    }
    
    /**
     * Posts the alert to the server; true when the server accepted it
     */
    private suspend fun sendAlertToServer(alert: Alert): Boolean {
        // A refused request gives false; a request that cannot be sent throws, which takes
        // triggerAlert to the SMS fallback. Without a numeric user id nothing is sent.
        val userId = PreferenceHelper(this).getUserId()?.toLongOrNull() ?: return false
        // A stored ID of "42" becomes 42L, while "abc" gives null and therefore false.
        return withContext(Dispatchers.IO) {
            // alarmType is the enum name in lower case, so FIRE gives "fire". Coordinates go as
            // decimal strings and are null when no location was known at trigger time.
            val request = EmergencyRequest(
                userId = userId,
                alarmType = alert.emergencyType.name.lowercase(),
                alarmMessage = alert.customMessage,
                lat = alert.latitude?.toString(),
                lon = alert.longitude?.toString()
            )
            // A new API client is created on every call, and only the response's success flag is
            // kept.
            EmergencyApiService.create().triggerEmergency(request).isSuccessful
        }
    }
    
    /**
     * Placeholder for updating alert status on server
     */
    private suspend fun sendStatusUpdateToServer(alertId: String, status: AlertStatus) {
        withContext(Dispatchers.IO) {
        }
    }
    
    /**
     * Send alert via SMS as fallback; not implemented
     */
    private fun sendAlertViaSMS(alert: Alert) {
    }
    
    /**
     * Wake the device if it's sleeping; not implemented
     */
    private fun wakeDevice() {
    }
    
    /**
     * Create notification channels for alerts
     */
    private fun createNotificationChannels() {
        // Channels exist only from API 26; on older releases the builders' priority settings apply
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Regular alert channel
            val serviceChannel = NotificationChannel(
                CHANNEL_ID,
                "Emergency Alerts",
                NotificationManager.IMPORTANCE_DEFAULT
            ).apply {
                description = "Notifications for emergency alerts"
                setShowBadge(true)
            }
            
            // High priority channel for critical emergencies
            val highPriorityChannel = NotificationChannel(
                HIGH_PRIORITY_CHANNEL_ID,
                "Critical Alerts",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Critical emergency notifications"
                setShowBadge(true)
                enableVibration(true)
                enableLights(true)
                setBypassDnd(true)
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                
                // Set sound
                val soundUri = Uri.parse("android.resource://com.melvetix.safety/raw/alarm1")
                // The sound URI is built from a fixed package and resource name, so it must match
                // the app's package and the alarm1 raw resource. USAGE_ALARM plays it as an alarm.
                val audioAttributes = AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .build()
                // Once a channel exists, the system keeps its importance, sound and vibration
                // settings. Later edits to them here only reach installs where the channel is new.
                setSound(soundUri, audioAttributes)
            }
            
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(serviceChannel)
            notificationManager.createNotificationChannel(highPriorityChannel)
        }
    }
    
    /**
     * Create notification for active alert
     */
    private fun createAlertNotification(emergencyType: EmergencyType, customMessage: String?): Notification {
        // Underscores in the type name become spaces, so a name like A_B gives "Emergency Alert: A
        // B".
        val title = "Emergency Alert: ${emergencyType.name.replace("_", " ")}"
        val text = customMessage ?: "Emergency alert activated"
        
        val intent = Intent(this, MainActivity::class.java)
        // createStatusUpdateNotification uses request code 0 with the same MainActivity intent, so
        // both notifications share one PendingIntent.
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        
        // Ongoing, so the user cannot swipe it away while the service is foreground. The priority
        // matters only before API 26, where no channel importance applies.
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(title)
            .setContentText(text)
            .setSmallIcon(android.R.drawable.ic_dialog_alert)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()
    }
    
    /**
     * Create high priority notification for critical emergencies
     */
    private fun createHighPriorityNotification(emergencyType: EmergencyType, customMessage: String?): Notification {
        val title = "EMERGENCY ALERT!"
        val text = customMessage ?: "${emergencyType.name.replace("_", " ")} alert activated"
        
        val intent = Intent(this, MainActivity::class.java)
        val pendingIntent = PendingIntent.getActivity(
            this,
            1,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        
        // Accept intent
        val acceptIntent = Intent(this, AlertService::class.java).apply {
            action = ACTION_UPDATE_ALERT_STATUS
            // Reads currentAlert when the notification is built. On the ACTION_START_ALARM path
            // with no triggered alert it is null, so the button sends no ID and onStartCommand
            // ignores it.
            putExtra(EXTRA_ALERT_ID, currentAlert?.alertId)
            putExtra(EXTRA_ALERT_STATUS, AlertStatus.ACCEPTED.name)
        }
        // Extras do not count when PendingIntents are matched, so ACCEPT and REJECT need the
        // distinct request codes 2 and 3. With one shared code, FLAG_UPDATE_CURRENT would give
        // both buttons the status written last.
        val acceptPendingIntent = PendingIntent.getService(
            this,
            2,
            acceptIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        
        // Reject intent
        val rejectIntent = Intent(this, AlertService::class.java).apply {
            action = ACTION_UPDATE_ALERT_STATUS
            putExtra(EXTRA_ALERT_ID, currentAlert?.alertId)
            putExtra(EXTRA_ALERT_STATUS, AlertStatus.REJECTED.name)
        }
        val rejectPendingIntent = PendingIntent.getService(
            this,
            3,
            rejectIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        
        // Uses the high-importance channel. BigTextStyle shows a long custom message in full, and
        // the full-screen intent opens MainActivity where the system allows it.
        return NotificationCompat.Builder(this, HIGH_PRIORITY_CHANNEL_ID)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setSmallIcon(android.R.drawable.ic_dialog_alert)
            .setContentIntent(pendingIntent)
            .addAction(android.R.drawable.ic_menu_call, "ACCEPT", acceptPendingIntent)
            .addAction(android.R.drawable.ic_menu_close_clear_cancel, "REJECT", rejectPendingIntent)
            .setOngoing(true)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setFullScreenIntent(pendingIntent, true)
            .build()
    }
    
    /**
     * Create notification for status update
     */
    private fun createStatusUpdateNotification(status: AlertStatus): Notification {
        // For example, ACCEPTED becomes "accepted" and then "Alert Accepted", while IN_PROGRESS
        // gives "Alert In_progress" because the underscore is kept.
        val title = "Alert ${status.name.lowercase().capitalize()}"
        // The else branch covers the remaining statuses, such as CREATED and SENT, with
        // underscores shown as spaces.
        val text = when (status) {
            AlertStatus.ACCEPTED -> "Help is on the way!"
            AlertStatus.REJECTED -> "Alert has been rejected"
            AlertStatus.IN_PROGRESS -> "Assistance is in progress"
            AlertStatus.RESOLVED -> "Emergency has been resolved"
            AlertStatus.CANCELLED -> "Alert has been cancelled"
            else -> "Alert status: ${status.name.replace("_", " ")}"
        }
        
        val intent = Intent(this, MainActivity::class.java)
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(title)
            .setContentText(text)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentIntent(pendingIntent)
            .setOngoing(status != AlertStatus.RESOLVED && status != AlertStatus.CANCELLED)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()
    }
    
    /**
     * Also runs when the system stops the service. Cancelling serviceScope stops any send or
     * status-update coroutine that is still running.
     */
    override fun onDestroy() {
        super.onDestroy()
        
        // Clean up resources
        stopAlarm()
        serviceScope.cancel()
        
        isActive = false
    }
    
    /**
     * Returning null means no client can bind; super is still called so that LifecycleService
     * dispatches its lifecycle event.
     */
    override fun onBind(intent: Intent): IBinder? {
        super.onBind(intent)
        return null
    }
}

// Upper-cases the first character, leaving the rest unchanged
private fun String.capitalize(): String = if (isEmpty()) this else "${this[0].uppercase()}${substring(1)}"
