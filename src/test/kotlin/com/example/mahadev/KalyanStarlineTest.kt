/*
 * Covers Kalyan Starline: the draw list kept in button_play, the per-draw game picker, the bid
 * screen, the result chart built from dailyResultsPlay, and the CheckWinningBidWorkerForKalyan
 * settlement. The helpers either rewrite the fourth draw's row, open the bid screen for that draw
 * and submit the form, or insert a Pending bid directly. Settlement tests insert bids directly,
 * set the draw's number with row(), and run the worker. They then check each bid's status and
 * winningAmount and the user's balance. The draw name ties the row, the intent extras and the
 * bids' selectedButton together, so all of them must use the same value.
 */
package com.example.mahadev

import android.widget.AutoCompleteTextView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.example.mahadev.ui.auth.CheckWinningBidWorkerForKalyan
import com.example.mahadev.ui.auth.KalyanStarline
import com.example.mahadev.ui.auth.KalyanStarlineActivity
import com.example.mahadev.ui.auth.MainActivity
import com.example.mahadev.ui.auth.ResultChartKalyan
import com.example.mahadev.ui.auth.TriplePanaActivityKalyan
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** Kalyan Starline: its screen, bids, result chart and the settling of bids. */
class KalyanStarlineTest : AppTest() {
    /**
     * Phone number used by logIn and as userPhone on the bids this test class places.
     */
    private val phone = "9000000006"
    /**
     * Stored as the row's name, passed as BUTTON_NAME, and saved as each bid's selectedButton. The
     * screens and the worker match on this exact string.
     */
    private val draw = "Kalyan Starline 01:00 PM"

    /**
     * Replaces the whole buttonNumber4 document. Its number is the draw's result: "***-*" stands
     * for no result yet, and "127-4" gives panna 127 and digit 4. The close time defaults to
     * "01:00 PM".
     */
    private fun row(number: String, closeTime: String = "01:00 PM") = db.collection("button_play").document("buttonNumber4")
        .set(mapOf("name" to draw, "number" to number, "openTime" to "01:05 PM", "closeTime" to closeTime))

    /**
     * The game goes in as PAGE_TITLE and the draw as BUTTON_NAME, which are the two extras the
     * game picker passes on.
     */
    private fun bidScreen(game: String) =
        open(TriplePanaActivityKalyan::class.java, "PAGE_TITLE" to game, "BUTTON_NAME" to draw).get()

    /**
     * Fills the points first, then the number, then submits. Either field may be left empty to
     * test a refusal.
     */
    private fun TriplePanaActivityKalyan.bid(points: String, number: String) {
        type(R.id.enter_points, points)
        type(R.id.pana_dropdown, number)
        click(R.id.submit_button)
    }

    /**
     * Writes the bid straight to db with status Pending and winningAmount 0, skipping the screen
     * and its balance deduction. It returns the generated id so the test can read the bid back
     * after settlement.
     */
    private fun bid(user: String, game: String, number: String, amount: Int) = db.collection("bids").add(mapOf(
        "userPhone" to user, "selectedButton" to draw, "gameType" to game, "bidNumber" to number,
        "bidAmount" to amount, "status" to "Pending", "winningAmount" to 0, "timestamp" to 1L)).result.id

    @Test
    fun screenStoresEachDrawOnceAndShowsItsNumberAndStatus() {
        pinClock(12, 30)
        // Seeded before opening, so the screen must keep this row's number instead of writing a
        // placeholder over it.
        db.collection("button_play").document("buttonNumber1")
            .set(mapOf("name" to "Kalyan Starline 10:00 AM", "number" to "127-4", "openTime" to "01:55 AM", "closeTime" to "10:00 AM"))

        val screen = open(KalyanStarline::class.java, shown = false).get()

        // Thirteen draws are stored in all, with the seeded one counted once.
        assertEquals(13, documents("button_play").size)
        assertEquals("127-4", document("button_play", "buttonNumber1")!!["number"])
        assertEquals(mapOf("name" to draw, "number" to "***-*", "openTime" to "01:05 PM", "closeTime" to "01:00 PM"),
            document("button_play", "buttonNumber4"))
        assertEquals("127-4", screen.text(R.id.buttonNumber1))
        // Each draw is closed for two hours from its close time: at 12:30 the 12:00 one, not the 10:00 one.
        assertEquals("Betting is open", screen.text(R.id.betting_status1))
        assertEquals("Betting is closed", screen.text(R.id.betting_status3))
        assertEquals("Betting is open", screen.text(R.id.betting_status4))

        // Changed while the screen is open. The refresh() call must pick up "335-1".
        row("335-1")
        screen.refresh()
        assertEquals("335-1", screen.text(R.id.buttonNumber4))

        // The back button starts MainActivity explicitly and also finishes this screen.
        screen.click(R.id.back_button)
        assertEquals(MainActivity::class.java.name, screen.started()!!.component!!.className)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun playButtonOpensEachGameOfTheDraw() {
        val screen = open(KalyanStarline::class.java, shown = false).get()
        // play_button4 belongs to the fourth draw. It opens the game picker titled with that
        // draw's name.
        screen.click(R.id.play_button4)
        val play = follow(screen.started()!!)
        assertEquals(KalyanStarlineActivity::class.java, play.javaClass)
        assertEquals(draw, play.text(R.id.page_title))

        val games = mapOf(R.id.single_digit to "Single Digit", R.id.single_panna to "Single Panna",
            R.id.double_panna to "Double Panna", R.id.triple_panna to "Triple Panna")
        // Every game label opens the same bid screen and differs only in PAGE_TITLE. The draw's
        // name is passed through unchanged.
        for ((label, game) in games) {
            play.click(label)
            val intent = play.started()!!
            assertEquals(TriplePanaActivityKalyan::class.java.name, intent.component!!.className)
            assertEquals(game, intent.getStringExtra("PAGE_TITLE"))
            assertEquals(draw, intent.getStringExtra("BUTTON_NAME"))
        }
        // Dropdown sizes for each game: 10 single digits, 720 single pannas, 270 double pannas and
        // 10 triple pannas.
        val counts = mapOf("Single Digit" to 10, "Single Panna" to 720, "Double Panna" to 270, "Triple Panna" to 10)
        for ((game, count) in counts) {
            assertEquals(game, count, bidScreen(game).findViewById<AutoCompleteTextView>(R.id.pana_dropdown).adapter.count)
        }
    }

    @Test
    fun openDrawStoresTheBidAndTakesTheStake() {
        // At 12:00 the 01:00 PM draw is still open for bids.
        pinClock(12, 0)
        logIn(phone, balance = 200)
        row("***-*")

        // Submits 30 points on 127, so the balance drops from 200 to 30 less, which is 170.
        bidScreen("Single Panna").bid("30", "127")

        val bid = documents("bids").single()
        // The timestamp is dropped before comparing because its value depends on the clock. The
        // numbers read back as Long.
        assertEquals(mapOf("userPhone" to phone, "selectedButton" to draw, "gameType" to "Single Panna", "bidNumber" to "127",
            "bidAmount" to 30L, "status" to "Pending", "winningAmount" to 0L), bid - "timestamp")
        assertEquals(170L, document("users", phone)!!["balance"])
    }

    @Test
    fun twoQuickBidsCannotSpendTheBalanceTwice() {
        pinClock(12, 0)
        logIn(phone, balance = 200)
        row("***-*")
        val screen = bidScreen("Single Panna")
        // Two submissions of 150 each would need 300 against a balance of 200. Only one may be
        // stored, leaving 50.
        screen.bidTwiceQuickly("150", "127")

        assertEquals(1, documents("bids").size)
        assertEquals(50L, document("users", phone)!!["balance"])
    }

    @Test
    fun closedScreensStopTheirTicksAndListeners() {
        // At 12:30 the third draw is closed when the screens open. Both controllers are kept so
        // they can be destroyed.
        pinClock(12, 30)
        logIn(phone, balance = 200)
        val draws = open(KalyanStarline::class.java, shown = false)
        val bids = open(TriplePanaActivityKalyan::class.java, "PAGE_TITLE" to "Single Digit", "BUTTON_NAME" to draw)
        draws.pause().stop().destroy()
        bids.pause().stop().destroy()

        // Clock and balance both change after destroy. The texts below must still show what was
        // read at opening, proving the ticker and listener stopped.
        pinClock(11, 0)
        db.collection("users").document(phone).update("balance", 90)
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        assertEquals("Betting is closed", draws.get().text(R.id.betting_status3))
        assertEquals("Available Balance: ₹200", bids.get().text(R.id.available_balance))
    }

    @Test
    fun badBidsAreRefused() {
        pinClock(12, 0)
        logIn(phone, balance = 100)
        row("***-*")
        val screen = bidScreen("Single Digit")

        // Checked in this order: empty points, points under 10, empty number, "12" (not a single
        // digit), and 500 against a balance of 100. Each must produce its own toast.
        val refusals = listOf(
            Triple("", "5", "Enter a valid bid amount!"), Triple("5", "5", "Minimum bid amount is ₹10!"),
            Triple("10", "", "Enter a valid bid number!"), Triple("10", "12", "Enter a valid bid number!"),
            Triple("500", "5", "Insufficient Balance!"))
        for ((points, number, message) in refusals) {
            screen.bid(points, number)
            assertEquals(message, toast())
        }
        // Closing at 11:00 AM while the clock reads 12:00 means the draw is already closed.
        row("***-*", closeTime = "11:00 AM")
        screen.bid("10", "5")
        assertEquals("❌ Bidding is closed!", toast())
        // "1 PM" has no minutes, so reading the close time fails and a parse error is shown.
        row("***-*", closeTime = "1 PM")
        screen.bid("10", "5")
        assertEquals("⚠️ Time parse error!", toast())
        // With the row gone, the close time cannot be fetched at all.
        db.collection("button_play").document("buttonNumber4").delete()
        screen.bid("10", "5")
        assertEquals("Error fetching closing time!", toast())

        // None of the refused attempts may store a bid or touch the balance.
        assertTrue(documents("bids").isEmpty())
        assertEquals(100L, document("users", phone)!!["balance"])
    }

    @Test
    fun resultChartShowsEachDaysDigitsAndDropsOlderResults() {
        // Writes 62 days of results, day 0 through day 61. Each number is "12" plus the day count
        // plus "-4", so day 59 gives "1259-4".
        for (day in 0..61) db.collection("dailyResultsPlay").document(daysAgo(day)).set(mapOf(draw to "12$day-4"))

        val chart = open(ResultChartKalyan::class.java, "BUTTON_NAME" to draw).get()
        idle()

        val grid = chart.findViewById<RecyclerView>(R.id.calendarRecyclerView)
        // Only 60 days are shown, so days 60 and 61 are left out.
        assertEquals(60, grid.adapter!!.itemCount)
        // Position 0 is the oldest kept day, day 59. Its "1259" is split into one digit per text
        // view, 1, 2, 5 and 9, and the part after the dash, 4, goes in the middle.
        val oldest = grid.findViewHolderForAdapterPosition(0)!!.itemView
        val left = oldest.findViewById<LinearLayout>(R.id.leftColumn)
        assertEquals(listOf("1", "2", "5", "9"), (0 until left.childCount).map { (left.getChildAt(it) as TextView).text.toString() })
        assertEquals("4", oldest.findViewById<TextView>(R.id.middleText).text.toString())
        // The chart also deletes the two results older than 60 days from db.
        assertEquals(60, documents("dailyResultsPlay").size)
    }

    @Test
    fun settlementIsEnqueuedForEachDrawAndPaysWinners() {
        // A result of "127-4" makes panna 127 and digit 4 the winners.
        row("127-4")
        logIn(phone, balance = 100)
        // Bids inserted this way take no stake, so the balance starts at 100 before any winnings.
        val singleDigit = bid(phone, "Single Digit", "4", 10)
        val singlePanna = bid(phone, "Single Panna", "127", 20)
        val losing = bid(phone, "Single Digit", "5", 10)

        val work = run(OneTimeWorkRequest.Builder(CheckWinningBidWorkerForKalyan::class.java).build())

        assertEquals(WorkInfo.State.SUCCEEDED, work.state)
        assertEquals("Win", document("bids", singleDigit)!!["status"])
        assertEquals(100L, document("bids", singleDigit)!!["winningAmount"])
        // Payouts follow from the stakes: the digit bid of 10 pays 100, and the panna bid of 20
        // pays 3200.
        assertEquals(3200L, document("bids", singlePanna)!!["winningAmount"])
        assertEquals("Lose", document("bids", losing)!!["status"])
        // Only the two winning bids are credited: 100 + 100 + 3200.
        assertEquals(100L + 100 + 3200, document("users", phone)!!["balance"])
    }

    @Test
    fun aFailedCreditLeavesTheWinPendingAndTheWorkRunsAgain() {
        row("127-4")
        // The winning bid belongs to a phone number with no logged-in user document, so crediting
        // it cannot succeed.
        val winning = bid("9000000099", "Single Digit", "4", 10)

        val request = OneTimeWorkRequest.Builder(CheckWinningBidWorkerForKalyan::class.java).build()
        val work = run(request)
        // Cancelled after run() so the retry does not run again during the test. The info checked
        // below is what run() returned before the cancel.
        WorkManager.getInstance(app).cancelWorkById(request.id).result.get()

        // The work is back in ENQUEUED after one attempt, which means the worker asked to be
        // retried instead of succeeding or failing.
        assertEquals(WorkInfo.State.ENQUEUED, work.state)
        assertEquals(1, work.runAttemptCount)
        // The win is not recorded while the credit has not gone through, so the bid can be settled
        // again on the retry.
        assertEquals(mapOf("status" to "Pending", "winningAmount" to 0L), document("bids", winning)!!.filterKeys { it in setOf("status", "winningAmount") })
    }

    @Test
    fun settlementPaysEachPannaByItsKindOnly() {
        logIn(phone, balance = 0)
        row("***-*")
        val doublePanna = bid(phone, "Double Panna", "112", 10)
        // 112 is a double panna, so a Single Panna bid on it must lose once the result is 112.
        val singlePannaOnDouble = bid(phone, "Single Panna", "112", 10)
        run(OneTimeWorkRequest.Builder(CheckWinningBidWorkerForKalyan::class.java).build())
        // Bids wait while their draw has no result yet.
        assertEquals("Pending", document("bids", doublePanna)!!["status"])

        // The result is now set. The next run settles both waiting bids: the Double Panna stake of
        // 10 pays 3200.
        row("112-4")
        run(OneTimeWorkRequest.Builder(CheckWinningBidWorkerForKalyan::class.java).build())
        assertEquals(3200L, document("bids", doublePanna)!!["winningAmount"])
        assertEquals("Lose", document("bids", singlePannaOnDouble)!!["status"])

        // By this run the earlier bids are already settled. The final balance shows they are not
        // paid a second time.
        row("777-1")
        val triplePanna = bid(phone, "Triple Panna", "777", 10)
        run(OneTimeWorkRequest.Builder(CheckWinningBidWorkerForKalyan::class.java).build())
        // A Triple Panna stake of 10 on 777 pays 10000.
        assertEquals(10000L, document("bids", triplePanna)!!["winningAmount"])
        assertEquals(3200L + 10000, document("users", phone)!!["balance"])
    }
}
