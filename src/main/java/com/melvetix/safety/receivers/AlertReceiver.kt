package com.melvetix.safety.receivers

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.melvetix.safety.services.AlertService
import com.melvetix.safety.utils.NotificationUtils

/**
 * BroadcastReceiver для обработки действий пользователя с уведомлениями об экстренных ситуациях
 */
class AlertReceiver : BroadcastReceiver() {

    companion object {
        private const val TAG = "AlertReceiver"
        
        // Действия, которые обрабатывает этот receiver
        const val ACTION_ACCEPT_ALERT = "com.melvetix.safety.ACCEPT_ALERT"
        /**
         * These action strings tie the PendingIntents built below to the branches in onReceive.
         */
        const val ACTION_REJECT_ALERT = "com.melvetix.safety.REJECT_ALERT"
        const val ACTION_ARRIVED = "com.melvetix.safety.ARRIVED"
        
        // Параметры
        const val EXTRA_ALERT_ID = "alert_id"
        const val EXTRA_RECEIVER_ID = "receiver_id"
        
        /**
         * Создает Intent для принятия вызова
         */
        fun createAcceptIntent(context: Context, alertId: String, receiverId: String): Intent {
            // The explicit component means this broadcast reaches only this receiver, whatever its
            // action.
            return Intent(context, AlertReceiver::class.java).apply {
                action = ACTION_ACCEPT_ALERT
                putExtra(EXTRA_ALERT_ID, alertId)
                putExtra(EXTRA_RECEIVER_ID, receiverId)
            }
        }
        
        /**
         * Создает PendingIntent для принятия вызова
         */
        fun createAcceptPendingIntent(context: Context, alertId: String, receiverId: String): PendingIntent {
            val intent = createAcceptIntent(context, alertId, receiverId)
            // Extras do not count toward Intent equality, so the request code comes from the alert
            // id: each alert keeps its own PendingIntent, and FLAG_UPDATE_CURRENT only refreshes
            // the same alert's ids. FLAG_IMMUTABLE stops the holder from filling in or changing
            // those extras.
            return PendingIntent.getBroadcast(
                context,
                alertId.hashCode(),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        }
        
        /**
         * Создает Intent для отклонения вызова
         */
        fun createRejectIntent(context: Context, alertId: String, receiverId: String): Intent {
            return Intent(context, AlertReceiver::class.java).apply {
                action = ACTION_REJECT_ALERT
                putExtra(EXTRA_ALERT_ID, alertId)
                putExtra(EXTRA_RECEIVER_ID, receiverId)
            }
        }
        
        /**
         * Создает PendingIntent для отклонения вызова
         */
        fun createRejectPendingIntent(context: Context, alertId: String, receiverId: String): PendingIntent {
            val intent = createRejectIntent(context, alertId, receiverId)
            // The action keeps this apart from accept's; the alert id keeps alerts apart.
            return PendingIntent.getBroadcast(
                context,
                alertId.hashCode(),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        }
        
        /**
         * Создает PendingIntent для отметки о прибытии
         */
        fun createArrivedPendingIntent(context: Context, alertId: String, receiverId: String): PendingIntent {
            val intent = Intent(context, AlertReceiver::class.java).apply {
                action = ACTION_ARRIVED
                putExtra(EXTRA_ALERT_ID, alertId)
                putExtra(EXTRA_RECEIVER_ID, receiverId)
            }
            // As for accept and reject, the alert id keeps alerts apart.
            return PendingIntent.getBroadcast(
                context,
                alertId.hashCode(),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // If either id is missing, the broadcast is dropped with no log. An action other than the
        // three below is also ignored.
        val alertId = intent.getStringExtra(EXTRA_ALERT_ID) ?: return
        val receiverId = intent.getStringExtra(EXTRA_RECEIVER_ID) ?: return
        
        when (intent.action) {
            ACTION_ACCEPT_ALERT -> {
                handleAcceptAlert(context, alertId, receiverId)
            }
            
            ACTION_REJECT_ALERT -> {
                handleRejectAlert(context, alertId, receiverId)
            }
            
            ACTION_ARRIVED -> {
                handleArrived(context, alertId, receiverId)
            }
        }
    }
    
    /**
     * Sends the new status to AlertService first, then shows a local confirmation.
     */
    private fun handleAcceptAlert(context: Context, alertId: String, receiverId: String) {
        // Обновляем статус вызова через сервис
        Log.d(TAG, "Alert $alertId accepted by receiver $receiverId")
        
        // AlertService is reached only through this action literal and the "alert_status" key,
        // both repeated in every handler. Changing one side without the others means the update is
        // not recognised.
        val intent = Intent(context, AlertService::class.java).apply {
            action = "com.melvetix.safety.UPDATE_ALERT_STATUS"
            putExtra(EXTRA_ALERT_ID, alertId)
            putExtra("alert_status", "ACCEPTED")
        }
        
        context.startService(intent)
        
        // Показываем уведомление о том, что вызов принят
        NotificationUtils.showNotification(
            context,
            "Alert Accepted",
            "You have accepted the emergency alert. The sender has been notified.",
            2
        )
    }
    
    private fun handleRejectAlert(context: Context, alertId: String, receiverId: String) {
        // Обновляем статус вызова через сервис
        Log.d(TAG, "Alert $alertId rejected by receiver $receiverId")
        
        val intent = Intent(context, AlertService::class.java).apply {
            action = "com.melvetix.safety.UPDATE_ALERT_STATUS"
            putExtra(EXTRA_ALERT_ID, alertId)
            putExtra("alert_status", "REJECTED")
        }
        
        context.startService(intent)
        
        // Показываем уведомление о том, что вызов отклонен
        NotificationUtils.showNotification(
            context,
            "Alert Rejected",
            "You have rejected the emergency alert.",
            0
        )
    }
    
    private fun handleArrived(context: Context, alertId: String, receiverId: String) {
        // Обновляем статус вызова через сервис
        Log.d(TAG, "Receiver $receiverId has arrived for alert $alertId")
        
        val intent = Intent(context, AlertService::class.java).apply {
            action = "com.melvetix.safety.UPDATE_ALERT_STATUS"
            putExtra(EXTRA_ALERT_ID, alertId)
            // Arrival is recorded as IN_PROGRESS rather than as a status of its own.
            putExtra("alert_status", "IN_PROGRESS")
        }
        
        context.startService(intent)
        
        // Показываем уведомление о том, что получатель прибыл
        NotificationUtils.showNotification(
            context,
            "Arrived at Location",
            "You have marked yourself as arrived at the emergency location.",
            0
        )
    }
}
