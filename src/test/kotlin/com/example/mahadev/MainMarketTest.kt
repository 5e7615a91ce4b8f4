/*
 * Tests a main market, Kalyan, from its game picker through to the result chart and bid history.
 * The market() helper rewrites the market's row, and that row's close time decides whether bidding
 * is open when the clock is pinned. The bid screen has a first and a second number dropdown, uses
 * an open or close session, and refuses bad input with a toast. A placed bid is stored in bids and
 * its stake taken from the user's balance. The chart reads dailyResults and keeps only recent
 * days, and the history lists only the logged-in user's bids.
 */
package com.example.mahadev

import android.widget.AutoCompleteTextView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.mahadev.ui.auth.BidHistoryActivity
import com.example.mahadev.ui.auth.MainActivity
import com.example.mahadev.ui.auth.PlayActivity
import com.example.mahadev.ui.auth.ResultChart
import com.example.mahadev.ui.auth.TriplePanaActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.text.SimpleDateFormat
import java.util.Locale

/** A main market: play, bid, result chart and bid history. */
class MainMarketTest : AppTest() {
    /**
     * Phone number used by logIn. Bids checked in history must carry it as userPhone.
     */
    private val phone = "9000000005"

    /**
     * Replaces the whole buttonNumber20 document with the market's name and a placeholder number.
     * Only the close time varies between calls.
     */
    private fun market(closeTime: String) = db.collection("buttons").document("buttonNumber20")
        .set(mapOf("name" to "Kalyan", "number" to "***-**-**", "openTime" to "04:15 PM", "closeTime" to closeTime))

    private fun bidScreen(game: String) =
        open(TriplePanaActivity::class.java, "PAGE_TITLE" to game, "BUTTON_NAME" to "Kalyan").get()

    /**
     * The second number defaults to empty, which suits games that use only one dropdown.
     */
    private fun TriplePanaActivity.bid(points: String, number: String, second: String = "") {
        type(R.id.enter_points, points)
        type(R.id.pana_dropdown, number)
        type(R.id.second_pana_dropdown, second)
        click(R.id.submit_button)
    }

    /**
     * The number of choices the dropdown's adapter offers.
     */
    private fun TriplePanaActivity.choices(id: Int) = findViewById<AutoCompleteTextView>(id).adapter.count

    @Test
    fun playButtonOpensEachGameOfTheMarket() {
        // At 03:00 the home screen opens as a shown screen, so play_button20 can be clicked.
        pinClock(3, 0)
        logIn(phone)
        val home = open(MainActivity::class.java).get()
        home.click(R.id.play_button20)
        val play = follow(home.started()!!)
        assertEquals(PlayActivity::class.java, play.javaClass)
        assertEquals("Kalyan", play.text(R.id.page_title))

        val games = mapOf(R.id.single_digit to "Single Digit", R.id.double_digit to "Double Digit",
            R.id.single_panna to "Single Panna", R.id.double_panna to "Double Panna", R.id.triple_panna to "Triple Panna",
            R.id.half_sangam to "Half Sangam", R.id.full_sangam to "Full Sangam")
        for ((label, game) in games) {
            play.click(label)
            val intent = play.started()!!
            assertEquals(TriplePanaActivity::class.java.name, intent.component!!.className)
            assertEquals(game, intent.getStringExtra("PAGE_TITLE"))
            assertEquals("Kalyan", intent.getStringExtra("BUTTON_NAME"))
        }
    }

    @Test
    fun eachGameOffersItsNumbers() {
        // Dropdown sizes for the single-number games: 10, 100, 720, 270 and 10 choices.
        val counts = mapOf("Single Digit" to 10, "Double Digit" to 100, "Single Panna" to 720, "Double Panna" to 270, "Triple Panna" to 10)
        for ((game, count) in counts) assertEquals(game, count, bidScreen(game).choices(R.id.pana_dropdown))

        // Half Sangam pairs 10 single digits with 1000 pannas. Full Sangam offers 1000 choices in
        // both dropdowns.
        val half = bidScreen("Half Sangam")
        assertEquals(10, half.choices(R.id.pana_dropdown))
        assertEquals(1000, half.choices(R.id.second_pana_dropdown))
        val full = bidScreen("Full Sangam")
        assertEquals(1000, full.choices(R.id.pana_dropdown))
        assertEquals(1000, full.choices(R.id.second_pana_dropdown))
    }

    @Test
    fun openMarketStoresTheBidAndTakesTheStake() {
        pinClock(12, 0)
        logIn(phone, balance = 500)
        market("06:15 PM")

        val screen = bidScreen("Single Panna")
        // Selecting the open session is what stores sessionStatus as "Open" below.
        screen.findViewById<android.widget.RadioButton>(R.id.open_session).isChecked = true
        screen.bid("50", "123")

        assertEquals("Bid placed successfully!", toast())
        val bid = documents("bids").single()
        assertEquals(phone, bid["userPhone"])
        assertEquals("Kalyan", bid["selectedButton"])
        assertEquals("Single Panna", bid["gameType"])
        assertEquals("123", bid["bidNumber"])
        assertEquals(50L, bid["bidAmount"])
        assertEquals("Pending", bid["status"])
        assertEquals(0L, bid["winningAmount"])
        assertEquals("Open", bid["sessionStatus"])
        assertTrue(bid["timestamp"] is Long)
        // 500 minus the 50 staked leaves 450. The screen's balance label shows the same figure.
        assertEquals(450L, document("users", phone)!!["balance"])
        assertEquals("Available Balance: ₹450", screen.text(R.id.available_balance))
    }

    @Test
    fun twoQuickBidsCannotSpendTheBalanceTwice() {
        pinClock(12, 0)
        logIn(phone, balance = 500)
        market("06:15 PM")
        val screen = bidScreen("Single Digit")
        // Two stakes of 300 against 500: only one bid is stored and 200 remains. The second
        // submission ends with "Bid submission failed!".
        screen.bidTwiceQuickly("300", "5")

        assertEquals(1, documents("bids").size)
        assertEquals(200L, document("users", phone)!!["balance"])
        assertEquals("Bid submission failed!", toast())
    }

    @Test
    fun sangamBidsKeepTheSecondNumber() {
        pinClock(12, 0)
        logIn(phone)
        market("06:15 PM")

        // The second number is typed into the second dropdown and kept as secondNumber.
        bidScreen("Half Sangam").bid("20", "4", "128")
        bidScreen("Full Sangam").bid("20", "128", "349")

        val bids = documents("bids").associateBy { it["gameType"] }
        assertEquals("128", bids["Half Sangam"]!!["secondNumber"])
        assertEquals("349", bids["Full Sangam"]!!["secondNumber"])
        // No session is selected on these screens, and the Full Sangam bid is stored with "Close".
        assertEquals("Close", bids["Full Sangam"]!!["sessionStatus"])
    }

    @Test
    fun badBidsAreRefused() {
        pinClock(12, 0)
        logIn(phone, balance = 100)
        market("06:15 PM")
        val screen = bidScreen("Single Digit")

        // Checked in order: empty points, 9 (under the minimum of 10), empty number, "55" (not a
        // single digit), and 101 against a balance of 100.
        val refusals = listOf(
            Triple("", "5", "Enter a valid bid amount!"), Triple("9", "5", "Minimum bid amount is ₹10!"),
            Triple("10", "", "Enter a valid bid number!"), Triple("10", "55", "Enter a valid bid number!"),
            Triple("101", "5", "Insufficient Balance!"))
        for ((points, number, message) in refusals) {
            screen.bid(points, number)
            assertEquals(message, toast())
        }
        // Half Sangam refuses both an empty second number and "12", which is not one of its
        // second-dropdown choices.
        bidScreen("Half Sangam").bid("10", "5")
        assertEquals("Enter second number!", toast())
        bidScreen("Half Sangam").bid("10", "5", "12")
        assertEquals("Enter second number!", toast())

        // A close time of 11:00 AM has already passed at 12:00.
        market("11:00 AM")
        screen.bid("10", "5")
        assertEquals("❌ Bidding is closed!", toast())
        // "6:15 PM" has a one-digit hour, so it fails to parse where "06:15 PM" succeeds.
        market("6:15 PM")
        screen.bid("10", "5")
        assertEquals("⚠️ Time parse error!", toast())

        db.collection("buttons").document("buttonNumber20").delete()
        screen.bid("10", "5")
        assertEquals("Error fetching closing time!", toast())

        // No refused attempt stores a bid or changes the balance.
        assertTrue(documents("bids").isEmpty())
        assertEquals(100L, document("users", phone)!!["balance"])
    }

    @Test
    fun nothingIsOpenBeforeFourInTheMorning() {
        // The close time is later in the day, yet bids are refused at 03:00 because nothing opens
        // before 04:00.
        pinClock(3, 0)
        logIn(phone)
        market("06:15 PM")
        bidScreen("Single Digit").bid("10", "5")
        assertEquals("❌ Bidding is closed!", toast())
    }

    @Test
    fun resultChartShowsTheLastSixtyDaysOldestFirstAndDropsOlderResults() {
        for (day in 0..61) {
            // Only days 0, 1 and 5 carry a Kalyan result, such as "125-45-678" for day 5. The
            // other days hold only another market.
            val result = if (day in listOf(0, 1, 5)) mapOf("Kalyan" to "12$day-45-678") else mapOf("Milan Day" to "000-00-000")
            db.collection("dailyResults").document(daysAgo(day)).set(result)
        }

        val chart = open(ResultChart::class.java, "BUTTON_NAME" to "Kalyan").get()
        idle()

        assertEquals("Kalyan", chart.text(R.id.chartTitle))
        val grid = chart.findViewById<RecyclerView>(R.id.calendarRecyclerView)
        // Days with no result for this market get no item, so three items appear, oldest first.
        assertEquals(3, grid.adapter!!.itemCount)
        val oldest = grid.findViewHolderForAdapterPosition(0)!!.itemView
        val newest = grid.findViewHolderForAdapterPosition(2)!!.itemView
        // The date shown is daysAgo's string with the characters at indexes 6 and 7 removed.
        assertEquals(daysAgo(5).substring(0, 6) + daysAgo(5).substring(8), oldest.findViewById<TextView>(R.id.dateText).text.toString())
        // "125-45-678" splits into a left column of 1, 2 and 5, a middle of 45, and a right column
        // of 6, 7 and 8.
        assertEquals(listOf("1", "2", "5"), column(oldest.findViewById(R.id.leftColumn)))
        assertEquals("45", oldest.findViewById<TextView>(R.id.middleText).text.toString())
        assertEquals(listOf("6", "7", "8"), column(oldest.findViewById(R.id.rightColumn)))
        // The newest item is day 0, whose "120" gives a left column of 1, 2 and 0.
        assertEquals(listOf("1", "2", "0"), column(newest.findViewById(R.id.leftColumn)))

        val kept = db.collection("dailyResults").get().result.documents.map { it.id }
        // Only days 0 through 59 remain. Results from day 60 and older are deleted from db.
        assertEquals(60, kept.size)
        assertTrue(daysAgo(59) in kept && daysAgo(60) !in kept && daysAgo(61) !in kept)
    }

    /**
     * Reads every child text of a chart column, top to bottom.
     */
    private fun column(layout: LinearLayout) = (0 until layout.childCount).map { (layout.getChildAt(it) as TextView).text.toString() }

    @Test
    fun bidHistoryListsTheUsersBidsNewestFirst() {
        logIn(phone)
        val bids = db.collection("bids")
        bids.add(mapOf("userPhone" to phone, "selectedButton" to "Kalyan", "gameType" to "Single Digit", "bidNumber" to "5",
            "bidAmount" to 10, "status" to "Pending", "winningAmount" to 0, "timestamp" to 1_700_000_000_000))
        bids.add(mapOf("userPhone" to phone, "selectedButton" to "Milan Day", "gameType" to "Single Panna", "bidNumber" to "123",
            "bidAmount" to 20, "status" to "Win", "winningAmount" to 3200, "timestamp" to 1_700_000_600_000))
        // This bid belongs to another phone number. It is newer than the others, but it must not
        // be listed.
        bids.add(mapOf("userPhone" to "9111111111", "selectedButton" to "Kalyan", "gameType" to "Single Digit", "bidNumber" to "7",
            "bidAmount" to 10, "status" to "Pending", "winningAmount" to 0, "timestamp" to 1_700_000_900_000))

        val screen = bidScreen("Single Digit")
        screen.click(R.id.history_button)
        val history = follow(screen.started()!!)

        val list = history.findViewById<RecyclerView>(R.id.bid_history_recycler_view)
        assertEquals(2, list.adapter!!.itemCount)
        // Position 0 holds the latest timestamp, the Milan Day win.
        val newest = list.findViewHolderForAdapterPosition(0)!!.itemView
        fun field(id: Int) = newest.findViewById<TextView>(id).text.toString()
        assertEquals("123", field(R.id.bid_number))
        assertEquals("Milan Day", field(R.id.selected_button))
        assertEquals("Single Panna", field(R.id.game_type))
        assertEquals("₹20", field(R.id.bid_amount))
        assertEquals("Win", field(R.id.bid_status))
        assertEquals("₹3200", field(R.id.winning_balance))
        // The date is formatted in the default locale as day, short month, year and a 12-hour
        // time.
        assertEquals(SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.getDefault()).format(1_700_000_600_000), field(R.id.bidDateTextView))
        val older = list.findViewHolderForAdapterPosition(1)!!.itemView
        // A bid that has not won shows its winning amount as "₹0.00", while the win above shows
        // "₹3200".
        assertEquals("₹0.00", older.findViewById<TextView>(R.id.winning_balance).text.toString())
    }

    @Test
    fun bidHistoryNeedsALoggedInUser() {
        // Opened with no user logged in, so the screen shows the error toast and finishes.
        val screen = open(BidHistoryActivity::class.java).get()
        assertEquals("❌ Error: User not logged in!", toast())
        assertTrue(screen.isFinishing)
    }
}
