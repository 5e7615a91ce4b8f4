/*
 * Drives the home screen through the shared test base. Each test seeds documents in db, pins the
 * clock, logs a phone number in and opens MainActivity through home(). It then checks texts,
 * toasts, dialogs, started intents or stored documents. Within home() the order matters: the clock
 * and the user must be set before the activity is created, because the screen reads both while it
 * starts. The WorkManager tests read scheduled specs back from the work database to check when
 * each market runs next, and run one worker directly to check the notification it posts.
 */
package com.example.mahadev

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import androidx.work.impl.WorkManagerImpl
import com.example.mahadev.ui.auth.AddMoneyActivity
import com.example.mahadev.ui.auth.BidHistoryActivity
import com.example.mahadev.ui.auth.CheckWinningBidWorkerForKalyan
import com.example.mahadev.ui.auth.GaliDisawar
import com.example.mahadev.ui.auth.GameRateActivity
import com.example.mahadev.ui.auth.KalyanStarline
import com.example.mahadev.ui.auth.MainActivity
import com.example.mahadev.ui.auth.MarketCheckWorker
import com.example.mahadev.ui.auth.ProfileActivity
import com.example.mahadev.ui.auth.UpdatePasswordActivity
import com.example.mahadev.ui.auth.WithdrawalActivity
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/** The home screen, its drawer, the profile and the market notifications. */
class HomeTest : AppTest() {
    /**
     * Phone number every test logs in as. The tests expect its users document to show the name
     * Ravi and logIn's default balance of ₹500.
     */
    private val phone = "9000000003"

    /** From 04:00 rows are open and blink, and such a screen is not shown (see AppTest.idle). */
    private fun home(hour: Int = 3, minute: Int = 0): MainActivity {
        // Pinned before logIn and open, so the first status and clock text the screen computes use
        // this time.
        pinClock(hour, minute)
        logIn(phone)
        // Granted before the activity is created, so any notification permission check made while
        // it starts finds the permission held.
        shadowOf(app as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // For example, home(12, 0) opens with shown = false, while home() at 03:00 opens a shown
        // screen.
        return open(MainActivity::class.java, shown = hour < 4).get()
    }

    /**
     * Fires the menu item's action directly rather than tapping it in an open drawer. The idle
     * that follows lets the started activity or dialog settle before the test inspects it.
     */
    private fun MainActivity.drawer(item: Int) {
        findViewById<NavigationView>(R.id.navigation_view).menu.performIdentifierAction(item, 0)
        idle()
    }

    /**
     * Reads android.R.id.message from the most recent dialog, which is the standard message view
     * of an alert dialog. It throws if no dialog has been shown yet.
     */
    private fun dialogMessage() = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString()

    @Test
    fun marketsAreStoredOnceAndShowTheirNumbers() {
        // Seeded before the screen opens, so the screen finds this row already present and must
        // keep its number rather than write its own.
        db.collection("buttons").document("buttonNumber1").set(
            mapOf("name" to "Sridevi Morning", "number" to "123-45-678", "openTime" to "09:30 AM", "closeTime" to "10:30 AM"))

        val screen = home()

        assertEquals("123-45-678", screen.text(R.id.buttonNumber1))
        // The seeded row counts as one of the 46 documents, so no market is stored twice.
        assertEquals(46, documents("buttons").size)
        assertEquals("123-45-678", document("buttons", "buttonNumber1")!!["number"])
        // A row the screen created itself carries the placeholder number with its own open and
        // close times.
        assertEquals(mapOf("name" to "Kalyan", "number" to "***-**-**", "openTime" to "04:15 PM", "closeTime" to "06:15 PM"),
            document("buttons", "buttonNumber20"))

        // Changed after opening. refresh() must re-read the row for the new number to appear.
        db.collection("buttons").document("buttonNumber20").update("number", "290-11-470")
        screen.refresh()
        assertEquals("290-11-470", screen.text(R.id.buttonNumber20))
    }

    @Test
    fun rowsAreOpenFromFourInTheMorningUntilTheirCloseTime() {
        // At noon the first row has already closed while row 33 is still open.
        val noon = home(12, 0)
        assertEquals("Betting is closed", noon.text(R.id.betting_status1))
        assertEquals("Betting is open", noon.text(R.id.betting_status33))

        // The same row 33 is closed at 03:00, before the 04:00 opening.
        assertEquals("Betting is closed", home(3, 0).text(R.id.betting_status33))
    }

    @Test
    fun clockTicksEverySecond() {
        val screen = home()
        // The clock is moved after the screen opened. After one second of looper time, the time
        // button must show the new reading, so the time is re-read on every tick.
        pinClock(2, 15)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        // Only the prefix is compared, because the seconds depend on how far the looper advanced.
        assertTrue(screen.text(R.id.time_button).startsWith("Time: 02:15:"))
    }

    @Test
    fun balanceAndDrawerHeaderFollowTheUser() {
        val screen = home()
        val header = screen.findViewById<NavigationView>(R.id.navigation_view).getHeaderView(0)
        assertEquals("₹500", screen.text(R.id.coin_amount))
        assertEquals("Ravi", header.findViewById<TextView>(R.id.user_name).text.toString())
        assertEquals(phone, header.findViewById<TextView>(R.id.user_phone).text.toString())

        // There is no refresh() here, only idle(), so the new balance must arrive through a live
        // listener on the user's document.
        db.collection("users").document(phone).update("balance", 750)
        idle()
        assertEquals("₹750", screen.text(R.id.coin_amount))
    }

    @Test
    fun closedHomeStopsItsTicksAndListeners() {
        // open() is called without .get() so the test keeps the controller and can drive the
        // lifecycle down to destroy.
        pinClock(3, 0)
        logIn(phone)
        val home = open(MainActivity::class.java)
        home.pause().stop().destroy()

        // Both the clock and the balance change after destroy. If a ticker or listener were still
        // attached, the assertions below would see 02:15 or ₹750.
        pinClock(2, 15)
        db.collection("users").document(phone).update("balance", 750)
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        assertFalse(home.get().text(R.id.time_button).startsWith("Time: 02:15:"))
        assertEquals("₹500", home.get().text(R.id.coin_amount))
    }

    @Test
    fun withoutALoggedInUserHomeSaysSo() {
        // No logIn here, so the screen starts without a user.
        open(MainActivity::class.java, shown = false)
        assertEquals("Error: User not logged in!", toast())
    }

    @Test
    fun howToPlayShowsAtOpenAndCloses() {
        home()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        // Clicking the dialog's own close button must dismiss it.
        dialog.findViewById<View>(R.id.btn_close).performClick()
        assertFalse(dialog.isShowing)
    }

    @Test
    fun contactOpensWhatsAppWithTheConfiguredNumber() {
        db.collection("settings").document("contact_config").set(mapOf("whatsapp_number" to "+919876543210"))
        val screen = home()

        screen.click(R.id.whatsapp_button)
        assertEquals("https://wa.me/919876543210", screen.started()!!.dataString)
        // The drawer's contact item must produce the same link as the WhatsApp button.
        screen.drawer(R.id.nav_contact)
        assertEquals("https://wa.me/919876543210", screen.started()!!.dataString)
    }

    @Test
    fun contactWithoutANumberSaysSo() {
        // The config document exists but has no whatsapp_number field, which leads to a toast and
        // no started intent.
        db.collection("settings").document("contact_config").set(mapOf("upi_id" to "shop@upi"))
        val screen = home()

        screen.click(R.id.whatsapp_button)
        assertEquals("WhatsApp number not available", toast())
        assertNull(screen.started())
    }

    @Test
    fun notificationsButtonShowsTheMessageOrNone() {
        val screen = home()
        // The button with id game_rate opens the notifications dialog. With no
        // notifications/notify document, the dialog shows the fallback text.
        screen.click(R.id.game_rate)
        assertEquals("No new notifications", dialogMessage())

        // Written after opening. The next click shows it, so the message is read when the button
        // is clicked.
        db.collection("notifications").document("notify").set(mapOf("message" to "Results at 6 PM"))
        screen.click(R.id.game_rate)
        assertEquals("Results at 6 PM", dialogMessage())
    }

    @Test
    fun drawerAndButtonsOpenTheirScreens() {
        val screen = home()
        val drawer = screen.findViewById<DrawerLayout>(R.id.drawer_layout)
        screen.click(R.id.menu_button)
        // The drawer slides open by animation, which the test advances by hand: 30 frames of 16 ms
        // (about 480 ms), each followed by computeScroll so the drag helper moves the drawer on.
        repeat(30) { ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS); drawer.computeScroll() }
        assertTrue(drawer.isDrawerOpen(GravityCompat.START))

        val items = mapOf(
            R.id.nav_home to MainActivity::class.java, R.id.nav_profile to ProfileActivity::class.java,
            R.id.nav_result to BidHistoryActivity::class.java, R.id.nav_gamerate to GameRateActivity::class.java,
            R.id.nav_update to UpdatePasswordActivity::class.java, R.id.nav_addmoney to AddMoneyActivity::class.java,
            R.id.nav_withdraw to WithdrawalActivity::class.java)
        // Every item is checked through the intent reported by started(). Tapping nav_home starts
        // MainActivity again.
        for ((item, target) in items) {
            screen.drawer(item)
            assertEquals(target.name, screen.started()!!.component!!.className)
        }
        val buttons = mapOf(
            R.id.play_starline to KalyanStarline::class.java, R.id.gali_disawar to GaliDisawar::class.java,
            R.id.deposit_now_button to AddMoneyActivity::class.java, R.id.withdrawal_button to WithdrawalActivity::class.java)
        for ((button, target) in buttons) {
            screen.click(button)
            assertEquals(target.name, screen.started()!!.component!!.className)
        }

        // Share goes through a chooser and the calendar through a VIEW intent. How-to-play adds
        // exactly one more shown dialog instead of starting anything.
        screen.drawer(R.id.nav_share)
        assertEquals(Intent.ACTION_CHOOSER, screen.started()!!.action)
        screen.drawer(R.id.nav_calender)
        assertEquals(Intent.ACTION_VIEW, screen.started()!!.action)
        val shown = ShadowDialog.getShownDialogs().size
        screen.drawer(R.id.nav_howtoplay)
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun profileShowsTheUser() {
        val home = home()
        home.drawer(R.id.nav_profile)
        // follow() opens the activity named by the started intent, so the profile is checked as it
        // appears after navigating there.
        val profile = follow(home.started()!!)
        assertEquals("Ravi", profile.text(R.id.profile_name))
        assertEquals(phone, profile.text(R.id.profile_phone))
    }

    @Test
    fun openingHomeSchedulesEveryMarketDailyAtItsTime() {
        val workManager = WorkManager.getInstance(app)
        // Cancelling and pruning first removes work left by earlier setup, so the counts below
        // only reflect what this opening of home enqueues.
        workManager.cancelAllWork().result.get()
        workManager.pruneWork().result.get()
        home(12, 0)
        val enqueued = workManager.getWorkInfos(WorkQuery.Builder.fromStates(listOf(WorkInfo.State.ENQUEUED)).build()).get()
        // WorkManager tags each request with its worker's class name. That tag separates the 63
        // market checks from the 13 settlement requests.
        assertEquals(63, enqueued.count { MarketCheckWorker::class.java.name in it.tags })
        assertEquals(13, enqueued.count { CheckWinningBidWorkerForKalyan::class.java.name in it.tags })

        // At 12:00 the 09:30 market is next due tomorrow, the others today.
        for ((name, due) in listOf("Kalyan 16:15" to "16:15", "Sridevi Morning 09:30" to "09:30+1",
                "Kalyan Starline 13:00" to "13:00", "Kalyan Starline settlement 13:00" to "13:00")) {
            // Each check is looked up by its unique work name, and exactly one request must exist
            // under that name.
            val id = workManager.getWorkInfosForUniqueWork(name).get().single().id
            val dao = WorkManagerImpl.getInstance(app).workDatabase.workSpecDao()
            // The spec is read on a separate thread and awaited, which keeps the database query
            // off the test's main thread.
            val spec = Executors.newSingleThreadExecutor().submit(Callable { dao.getWorkSpec(id.toString()) }).get()
            // The next run time is in epoch milliseconds and is turned into local date and time
            // for comparison.
            val next = LocalDateTime.ofInstant(Instant.ofEpochMilli(spec.calculateNextRunTime()), ZoneId.systemDefault())
            val days = ChronoUnit.DAYS.between(LocalDate.now(), next.toLocalDate())
            // Formatted as HH:mm, with "+days" added when the run falls after today. At 12:00 the
            // 09:30 market gives "09:30+1".
            assertEquals(name, due, next.format(DateTimeFormatter.ofPattern("HH:mm")) + if (days > 0) "+$days" else "")
            // Every schedule repeats once a day.
            assertEquals(TimeUnit.DAYS.toMillis(1), spec.intervalDuration)
        }
    }

    @Test
    fun marketCheckPostsANotificationNamingItsMarket() {
        // The market name reaches the worker only through its input data, under the MARKET_NAME
        // key.
        val request = OneTimeWorkRequest.Builder(MarketCheckWorker::class.java)
            .setInputData(Data.Builder().putString(MarketCheckWorker.MARKET_NAME, "Milan Day").build()).build()

        assertEquals(WorkInfo.State.SUCCEEDED, run(request).state)
        // single() also checks that exactly one notification was posted. Its title must be the
        // market name from the input.
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Milan Day", posted.extras.getString(Notification.EXTRA_TITLE))
    }
}
