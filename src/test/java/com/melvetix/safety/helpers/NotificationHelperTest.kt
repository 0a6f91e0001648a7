/*
 * Checks NotificationHelper both as a broadcast receiver and as a helper: what it posts, the
 * ongoing flag, action labels, timeout, replacement under one id, cancelling, and the set of ids
 * it keeps in shared preferences. Without the notification permission it posts nothing and shows a
 * toast instead.
 */
package com.melvetix.safety.helpers

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Looper
import com.melvetix.safety.app
import com.melvetix.safety.notification
import com.melvetix.safety.notifications
import com.melvetix.safety.title
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class NotificationHelperTest {
    /**
     * One immutable pending intent serves as every action target, since only the action labels are
     * checked.
     */
    private val action = PendingIntent.getBroadcast(app, 0, Intent("test"), PendingIntent.FLAG_IMMUTABLE)
    /**
     * Declared as a getter, so the stored set is read again on each use.
     */
    private val storedIds get() = app.getSharedPreferences("notification_prefs", Context.MODE_PRIVATE)
        .getStringSet("notification_ids", emptySet())!!

    private fun actionsOf(notification: Notification?) = notification!!.actions.map { it.title.toString() }

    @Test
    fun asAReceiverItPostsItsNotification() {
        app.sendBroadcast(Intent(app, NotificationHelper::class.java))
        // The broadcast is handled on the main looper, so the looper must be idled before the
        // notification exists.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Notification", notification(1)?.title)
    }

    @Test
    fun itsHelpersShowAndCancelNotificationsAndKeepTheStoredIds() {
        // Only this test grants the permission; the last test relies on not having it.
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        val helper = NotificationHelper(app)
        helper.createNotificationChannel(app)

        helper.showStickyNotification(app, "Tracking", "On", 10, action)
        assertTrue(notification(10)!!.flags and Notification.FLAG_ONGOING_EVENT != 0)
        assertEquals(listOf("Stop"), actionsOf(notification(10)))
        helper.showTemporaryNotification(app, "Back soon", 11)
        assertEquals(5000L, notification(11)!!.timeoutAfter)

        // Both calls use notification id 1, so the second replaces the first's text and keeps the
        // Accept and Decline actions.
        helper.showOrReplaceNotification(app, "First", action, action)
        helper.showOrReplaceNotification(app, "Second", action, action)
        assertEquals(listOf("Accept", "Decline"), actionsOf(notification(1)))
        assertEquals("Second", notification(1)!!.extras.getCharSequence(Notification.EXTRA_TEXT))
        helper.cancelCurrentNotification(app)
        assertNull(notification(1))

        helper.showNotificationWithActions(app, "Help", 12, action, action)
        assertEquals(listOf("Accept", "Decline"), actionsOf(notification(12)))
        // At this point the stored set holds exactly one id.
        assertEquals(1, storedIds.size)
        helper.showSimpleNotification(app, "Simple", "Text", 13)
        helper.cancelNotification(app, 13)
        assertNull(notification(13))

        // Cancelling all clears both the posted notifications and the stored id set.
        helper.cancelAllNotifications(app)
        assertTrue(notifications().isEmpty())
        assertTrue(storedIds.isEmpty())
    }

    @Test
    fun withoutNotificationPermissionItShowsNothing() {
        val helper = NotificationHelper(app)
        helper.showStickyNotification(app, "Tracking", "On", 10, action)
        helper.showOrReplaceNotification(app, "Alert", action, action)
        helper.showSimpleNotification(app, "Simple", "Text", 13)
        assertTrue(notifications().isEmpty())
        assertEquals("Notification permission is required to show alerts.", ShadowToast.getTextOfLatestToast())
    }
}
