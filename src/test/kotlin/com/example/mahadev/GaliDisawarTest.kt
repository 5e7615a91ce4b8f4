/*
 * Tests the Gali Disawar screens on Robolectric: the market list and its open or closed status,
 * the play screen and its games, placing and refusing bids, and the result chart. pinClock makes
 * time fixed by shifting the default zone until the local clock reads a chosen hour. Firestore is
 * seeded directly, and most bid tests write the Faridabad-FB market through row, because the bid
 * screen checks that document's close time. Screens opened with shown = false get no window and
 * are driven by clicks and idling alone.
 */
package com.example.mahadev

import android.widget.AutoCompleteTextView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.mahadev.ui.auth.GaliDisawar
import com.example.mahadev.ui.auth.GaliDisawarActivity
import com.example.mahadev.ui.auth.MainActivity
import com.example.mahadev.ui.auth.ResultChartGali
import com.example.mahadev.ui.auth.TriplePanaActivityGali
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** Gali Disawar: its screen, bids and result chart. */
class GaliDisawarTest : AppTest() {
    private val phone = "9000000007"

    /**
     * Overwrites the second market, Faridabad-FB, varying only its close time, so each test
     * decides whether bidding is still open.
     */
    private fun row(closeTime: String) = db.collection("button_gali").document("buttonNumber2")
        .set(mapOf("name" to "Faridabad-FB", "number" to "**", "openTime" to "12:50 PM", "closeTime" to closeTime))

    private fun bidScreen(game: String) =
        open(TriplePanaActivityGali::class.java, "PAGE_TITLE" to game, "BUTTON_NAME" to "Faridabad-FB").get()

    /**
     * Fills both fields and submits; the click helper idles, so Firestore callbacks and the toast
     * have run before the caller checks.
     */
    private fun TriplePanaActivityGali.bid(points: String, number: String) {
        type(R.id.enter_points, points)
        type(R.id.pana_dropdown, number)
        click(R.id.submit_button)
    }

    @Test
    fun screenStoresEachMarketOnceAndShowsItsNumberAndStatus() {
        pinClock(18, 0)
        // Seeds one of the four markets with its own number, which the screen must keep rather
        // than overwrite.
        db.collection("button_gali").document("buttonNumber1")
            .set(mapOf("name" to "Desawar-DS", "number" to "45", "openTime" to "05:00 AM", "closeTime" to "03:00 AM"))

        val screen = open(GaliDisawar::class.java, shown = false).get()

        // Four documents after opening show that the screen added the three missing markets
        // without duplicating the seeded one.
        assertEquals(4, documents("button_gali").size)
        assertEquals(mapOf("name" to "Gali-GL", "number" to "**", "openTime" to "01:05 PM", "closeTime" to "11:00 PM"),
            document("button_gali", "buttonNumber4"))
        assertEquals("45", screen.text(R.id.buttonNumber1))
        // Each market is closed for two hours from its close time: at 18:00 the 17:40 one.
        assertEquals("Betting is closed", screen.text(R.id.betting_status2))
        assertEquals("Betting is open", screen.text(R.id.betting_status3))

        // Changing the stored number and pulling to refresh shows that the screen reads Firestore
        // again instead of keeping the first load.
        db.collection("button_gali").document("buttonNumber1").update("number", "72")
        screen.refresh()
        assertEquals("72", screen.text(R.id.buttonNumber1))

        screen.click(R.id.back_button)
        assertEquals(MainActivity::class.java.name, screen.started()!!.component!!.className)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun playButtonOpensEachGameOfTheMarket() {
        val screen = open(GaliDisawar::class.java, shown = false).get()
        // The second row's play button opens that market's game screen, titled with its name.
        screen.click(R.id.play_button2)
        val play = follow(screen.started()!!)
        assertEquals(GaliDisawarActivity::class.java, play.javaClass)
        assertEquals("Faridabad-FB", play.text(R.id.page_title))

        // Pairs each label id with its game title, then with how many numbers its dropdown offers:
        // 10 each for the left and right digits, 100 for Jodi Digit.
        val games = mapOf(R.id.left_digit to "Left Digit" to 10, R.id.right_digit to "Right Digit" to 10, R.id.jodi_digit to "Jodi Digit" to 100)
        for ((labelAndGame, count) in games) {
            play.click(labelAndGame.first)
            val intent = play.started()!!
            assertEquals(TriplePanaActivityGali::class.java.name, intent.component!!.className)
            assertEquals(labelAndGame.second, intent.getStringExtra("PAGE_TITLE"))
            assertEquals("Faridabad-FB", intent.getStringExtra("BUTTON_NAME"))
            assertEquals(count, (follow(intent) as TriplePanaActivityGali).findViewById<AutoCompleteTextView>(R.id.pana_dropdown).adapter.count)
        }

        play.click(R.id.back_button)
        assertEquals(GaliDisawar::class.java.name, play.started()!!.component!!.className)
        assertTrue(play.isFinishing)
    }

    @Test
    fun openMarketStoresTheBidAndTakesTheStake() {
        // At noon the 05:40 PM close is still ahead, so the bid goes through.
        pinClock(12, 0)
        logIn(phone, balance = 60)
        row("05:40 PM")

        bidScreen("Jodi Digit").bid("25", "07")

        val bid = documents("bids").single()
        // The timestamp is removed before comparing because it depends on the clock.
        assertEquals(mapOf("userPhone" to phone, "selectedButton" to "Faridabad-FB", "gameType" to "Jodi Digit", "bidNumber" to "07",
            "bidAmount" to 25L, "status" to "Pending", "winningAmount" to 0L), bid - "timestamp")
        // 60 minus the 25 stake leaves 35.
        assertEquals(35L, document("users", phone)!!["balance"])
    }

    @Test
    fun twoQuickBidsCannotSpendTheBalanceTwice() {
        pinClock(12, 0)
        logIn(phone, balance = 60)
        row("05:40 PM")
        val screen = bidScreen("Jodi Digit")
        // Submit and add-bid both fire before any callback. One bid and a balance of 60 − 40 = 20
        // show that the second tap spent nothing.
        screen.bidTwiceQuickly("40", "07")

        assertEquals(1, documents("bids").size)
        assertEquals(20L, document("users", phone)!!["balance"])
    }

    @Test
    fun closedScreensStopTheirTicksAndListeners() {
        pinClock(18, 0)
        logIn(phone, balance = 60)
        val market = open(GaliDisawar::class.java, shown = false)
        val bids = open(TriplePanaActivityGali::class.java, "PAGE_TITLE" to "Jodi Digit", "BUTTON_NAME" to "Faridabad-FB")
        // Both screens are destroyed before anything changes, so any later update could only come
        // from a tick or listener that was not stopped.
        market.pause().stop().destroy()
        bids.pause().stop().destroy()

        // Moving the clock to noon and raising the balance would change both views if a tick or
        // listener still ran; two seconds of looper time give a tick room to fire.
        pinClock(12, 0)
        db.collection("users").document(phone).update("balance", 90)
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        // Both still show what they showed at 18:00, before destruction.
        assertEquals("Betting is closed", market.get().text(R.id.betting_status2))
        assertEquals("Available Balance: ₹60", bids.get().text(R.id.available_balance))
    }

    @Test
    fun badBidsAreRefused() {
        // At 18:00 the 05:40 PM close has passed, so a bid that clears every other check is
        // refused as closed.
        pinClock(18, 0)
        logIn(phone, balance = 100)
        row("05:40 PM")
        val screen = bidScreen("Left Digit")

        // The checks fire in this order: amount not a number, amount under 10, blank or non-digit
        // number, amount over the 100 balance, then the closing time.
        val refusals = listOf(
            Triple("x", "5", "Enter a valid bid amount!"), Triple("9", "5", "Minimum bid amount is ₹10!"),
            Triple("10", "", "Enter a valid bid number!"), Triple("10", "A", "Enter a valid bid number!"),
            Triple("101", "5", "Insufficient Balance!"), Triple("10", "5", "❌ Bidding is closed!"))
        for ((points, number, message) in refusals) {
            screen.bid(points, number)
            assertEquals(message, toast())
        }
        // Written without the leading zero, this close time gives the parse-error toast.
        row("5:40 PM")
        screen.bid("10", "5")
        assertEquals("⚠️ Time parse error!", toast())
        // With the market document gone there is no close time to read, which gives its own
        // message.
        db.collection("button_gali").document("buttonNumber2").delete()
        screen.bid("10", "5")
        assertEquals("Error fetching closing time!", toast())

        // No refusal stored a bid or touched the balance.
        assertTrue(documents("bids").isEmpty())
        assertEquals(100L, document("users", phone)!!["balance"])
    }

    @Test
    fun resultChartShowsEachDaysPairOldestFirstAndDropsOlderResults() {
        // Seeds 62 days. Each tenth day holds a Faridabad-FB result: day 0 "05-12", day 10
        // "15-12", up to day 60 "65-12". The other days hold only another market's pair.
        for (day in 0..61) {
            val result = if (day % 10 == 0) mapOf("Faridabad-FB" to "${day / 10}5-12") else mapOf("Gali-GL" to "33")
            db.collection("dailyResultsGali").document(daysAgo(day)).set(result)
        }

        val chart = open(ResultChartGali::class.java, "BUTTON_NAME" to "Faridabad-FB").get()
        idle()

        val grid = chart.findViewById<RecyclerView>(R.id.calendarRecyclerView)
        // Only days with this market's result become rows: days 0 to 50 in steps of ten, six in
        // all, since day 60 is among those dropped.
        assertEquals(6, grid.adapter!!.itemCount)
        val middles = (0 until 6).map {
            grid.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.middleText).text.toString()
        }
        // The rows run oldest first and show the part before the dash: day 50's "55-12" reads 55,
        // and day 0's "05-12" reads 05.
        assertEquals(listOf("55", "45", "35", "25", "15", "05"), middles)
        // 62 seeded and 60 left: the two oldest days, 60 and 61, were deleted on opening the
        // chart.
        assertEquals(60, documents("dailyResultsGali").size)
    }
}
