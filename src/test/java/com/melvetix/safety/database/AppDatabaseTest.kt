/*
 * Writes rows through each DAO of the app database and reads them back, checking that updates,
 * archiving, ordering, expiry and counts act on the model fields. A second test checks that
 * threads racing on getInstance end up sharing one database. resetSingletons runs first in each
 * test so that neither sees an instance left by the other.
 */
package com.melvetix.safety.database

import com.melvetix.safety.app
import com.melvetix.safety.models.Alert
import com.melvetix.safety.models.AlertResponse
import com.melvetix.safety.models.AlertStatus
import com.melvetix.safety.models.Contact
import com.melvetix.safety.models.EmergencyType
import com.melvetix.safety.models.GroupQualification
import com.melvetix.safety.models.LocationHistory
import com.melvetix.safety.models.PlanType
import com.melvetix.safety.models.ResponseStatus
import com.melvetix.safety.models.Subscription
import com.melvetix.safety.models.User
import com.melvetix.safety.models.UserType
import com.melvetix.safety.resetSingletons
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Collections
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class AppDatabaseTest {

    @Test
    fun theDaosQueryTheColumnsTheModelsMapTo() = runBlocking {
        resetSingletons()
        val db = AppDatabase.getInstance(app)

        db.alertDao().insert(Alert("a1", "u1", EmergencyType.FIRE, updatedAt = Date(1000)))
        db.alertDao().insert(Alert("a2", "u1", EmergencyType.POLICE, updatedAt = Date(2000)))
        // Only a2 is resolved, so a1 is the one active alert left, and it also carries the
        // location written next.
        db.alertDao().updateAlertStatus("a2", AlertStatus.RESOLVED, Date(3000))
        db.alertDao().updateAlertLocation("a1", 51.5, -0.1, 5f, Date(4000))
        val active = db.alertDao().getMostRecentActiveAlert()!!
        assertEquals("a1", active.alertId)
        assertEquals(51.5, active.latitude!!, 0.0)
        // After archiving, the resolved alert a2 can no longer be found by id.
        db.alertDao().archiveCompletedAlerts()
        assertEquals(null, db.alertDao().getAlertByIdSync("a2"))

        val contact = { id: String, name: String, primary: Boolean ->
            Contact(id, "u1", "$id@example.com", name, "0", UserType.DOCTOR, GroupQualification.SPECIALIST, isPrimaryContact = primary)
        }
        db.contactDao().insertAll(listOf(contact("c1", "Ann", false), contact("c2", "Zed", true)))
        // The primary contact comes first even though Zed sorts after Ann by name.
        assertEquals(listOf("Zed", "Ann"), db.contactDao().getContactsByUserTypeSync("u1", UserType.DOCTOR).map { it.name })

        db.alertResponseDao().insert(AlertResponse("r1", "a1", "u2", ResponseStatus.ACCEPTED))
        // Marking arrival both changes the status to ARRIVED and sets the arrived flag.
        db.alertResponseDao().markAsArrived("a1", "u2")
        val arrived = db.alertResponseDao().getResponseByAlertAndReceiverSync("a1", "u2")!!
        assertEquals(ResponseStatus.ARRIVED, arrived.status)
        assertTrue(arrived.markedAsArrived)

        db.subscriptionDao().insert(Subscription("s1", "u1", PlanType.SAFEGUARD_PRO, Date(0), Date(5000)))
        // The end date equals the cutoff and the subscription still counts as expired, so the
        // comparison includes equality; exactly one row changes.
        assertEquals(1, db.subscriptionDao().deactivateExpiredSubscriptions(Date(5000)))
        assertEquals(null, db.subscriptionDao().getActiveSubscriptionByUserIdSync("u1"))

        val point = { id: String, emergency: Boolean ->
            LocationHistory(id, "u1", 51.5, -0.1, null, null, null, null, "gps", Date(), emergency)
        }
        db.locationHistoryDao().insertAll(listOf(point("p1", false), point("p2", true)))
        // The emergency flag excludes neither point from the count since Date(0).
        assertEquals(2, db.locationHistoryDao().getLocationCountSince("u1", Date(0)))

        db.userDao().insert(User("u1", "ada@example.com", "Ada", "0", UserType.SUBSCRIBER))
        assertEquals(1, db.userDao().getUserCountByType(UserType.SUBSCRIBER))
    }

    @Test
    fun threadsThatWaitedForTheLockShareOneDatabase() {
        resetSingletons()
        val instances = Collections.synchronizedList(mutableListOf<AppDatabase>())
        // Both threads must be blocked on the AppDatabase lock held here before it is released.
        // They then enter getInstance one after the other, and the second has to find the instance
        // the first one made.
        val threads = List(2) { Thread { instances += AppDatabase.getInstance(app) } }
        synchronized(AppDatabase) {
            threads.forEach { it.start() }
            while (threads.any { it.state != Thread.State.BLOCKED }) Thread.sleep(10)
        }
        threads.forEach { it.join() }
        assertSame(instances[0], instances[1])
    }
}
