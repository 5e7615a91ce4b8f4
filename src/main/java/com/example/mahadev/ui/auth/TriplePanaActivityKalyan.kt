/*
 * Shows a bid form for one game, keeps the user's balance in view through a live Firestore
 * listener, and stores a bid while taking its stake from that balance. onCreate reads the phone
 * number from shared preferences and the button and game names from the launching intent, then
 * starts the balance listener and fills the bid-number dropdown for the game. Submitting checks
 * the amount, the number and the cached balance on the device. It then reads the game's closing
 * time from button_play to decide whether bidding is open, and only then runs a transaction that
 * re-checks the stored balance, writes the bid and lowers the balance.
 */
package com.example.mahadev.ui.auth

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.example.mahadev.R
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Transaction
import java.text.SimpleDateFormat
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Locale

class TriplePanaActivityKalyan : AppCompatActivity() {

    private lateinit var auth: FirebaseAuth
    private lateinit var db: FirebaseFirestore

    private lateinit var balanceTextView: TextView
    private lateinit var enterPoints: EditText
    private lateinit var enterBidNumber: AutoCompleteTextView
    /**
     * Key of the user's document in the users collection; empty when shared preferences hold no
     * phone.
     */
    private lateinit var userPhone: String
    /**
     * Matched against the name field in button_play to find the closing time, and stored with each
     * bid.
     */
    private lateinit var selectedButtonName: String
    /**
     * Chooses which number list the dropdown offers, and is stored with each bid as gameType.
     */
    private lateinit var selectedGameName: String
    private lateinit var submitBidButton: Button
    private lateinit var addBidButton: Button
    /**
     * Last balance pushed by the snapshot listener; used only for a quick check before the server
     * round trip, since the transaction re-reads the stored value.
     */
    private var availableBalance: Long = 0
    /**
     * Every number a bid may use; a typed value outside this list is rejected, so an empty list
     * blocks all bids.
     */
    private var bidNumberOptions: List<String> = emptyList()
    private var balanceListener: ListenerRegistration? = null
    @SuppressLint("MissingInflatedId")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_triple_pana)

        auth = FirebaseAuth.getInstance()
        db = FirebaseFirestore.getInstance()

        val gameNameTextView: TextView = findViewById(R.id.page_title)
        val selectedDateTextView: TextView = findViewById(R.id.date_display)
        val backButton: ImageView = findViewById(R.id.back_button)
        val sessiondiv = findViewById<LinearLayout>(R.id.session)
        // The session choice is hidden on this screen.
        sessiondiv.visibility = View.GONE
        balanceTextView = findViewById(R.id.available_balance)
        enterPoints = findViewById(R.id.enter_points)
        enterBidNumber = findViewById(R.id.pana_dropdown)
        submitBidButton = findViewById(R.id.submit_button)
        addBidButton = findViewById(R.id.add_bid_button)


        val sharedPref = getSharedPreferences("UserPrefs", Context.MODE_PRIVATE)
        // An empty phone makes loadUserBalance stop early, leaving availableBalance at 0, so every
        // bid of 10 or more fails the balance check.
        userPhone = sharedPref.getString("userPhone", "") ?: ""
        selectedButtonName = intent.getStringExtra("BUTTON_NAME") ?: "Game"
        selectedGameName = intent.getStringExtra("PAGE_TITLE") ?: "Triple Panna"

        gameNameTextView.text = selectedGameName
        val sdf = SimpleDateFormat("dd-MM-yyyy", Locale.getDefault())
        val currentDate = sdf.format(Date())
        selectedDateTextView.text = currentDate

        backButton.setOnClickListener { finish() }
        findViewById<Button>(R.id.history_button).setOnClickListener {
            val intent = Intent(this, BidHistoryActivity::class.java)
            startActivity(intent)
        }

        // availableBalance stays 0 until the first snapshot arrives, so bids fail the balance
        // check until then.
        loadUserBalance()
        setupBidNumberDropdown(selectedGameName)

        submitBidButton.setOnClickListener { submitBid() }
        // Both buttons place a single bid the same way.
        addBidButton.setOnClickListener { submitBid() }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops snapshot callbacks that would otherwise keep setting this activity's views after
        // it is destroyed.
        balanceListener?.remove()
    }

    private fun setupBidNumberDropdown(gameType: String) {
        val bidNumbers = mutableListOf<String>()

        // Each known game has its own list and any other title yields none. Sizes: 10 for Triple
        // Panna, 270 for Double Panna, 10 single digits, 720 for Single Panna.
        val numbers = when (gameType) {
            "Triple Panna" -> generateTriplePannaNumbers()
            "Double Panna" -> generateDoublePannaNumbers()
            "Single Digit" -> (0..9).map { it.toString() }
            "Single Panna" -> generateSinglePannaNumbers()
            else -> emptyList()
        }

        bidNumbers.addAll(numbers)
        bidNumberOptions = bidNumbers

        val adapter = ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, bidNumbers)
        enterBidNumber.setAdapter(adapter)
        // Suggestions appear after one typed character, while a click or gaining focus shows the
        // list at once.
        enterBidNumber.threshold = 1

        enterBidNumber.setOnClickListener { enterBidNumber.showDropDown() }
        enterBidNumber.setOnFocusChangeListener { _, hasFocus -> if (hasFocus) enterBidNumber.showDropDown() }
    }

    private fun generateSinglePannaNumbers(): List<String> {
        val numbers = mutableListOf<String>()
        for (i in 0..9)
            for (j in 0..9)
                for (k in 0..9)
                    // Ordered three-digit strings with all digits different, 10 × 9 × 8 = 720;
                    // both 012 and 210 are kept.
                    if (i != j && j != k && i != k) numbers.add("$i$j$k")
        return numbers
    }

    private fun generateDoublePannaNumbers(): List<String> {
        val numbers = mutableListOf<String>()
        for (i in 0..9)
            for (j in 0..9)
                // Each ordered pair of different digits puts the repeated digit in every position:
                // for i=1, j=2 that gives 112, 121 and 211. 90 pairs × 3 gives 270 strings.
                if (i != j) {
                    numbers.add("$i$i$j")  // AAB
                    numbers.add("$i$j$i")  // ABA
                    numbers.add("$j$i$i")  // BAA
                }
        return numbers.distinct()
    }

    private fun generateTriplePannaNumbers(): List<String> {
        return (0..9).map { "$it$it$it" } // 000, 111, ... 999
    }

    private fun loadUserBalance() {
        if (userPhone.isEmpty()) {
            Log.e("TriplePanaActivity", "❌ User phone not found!")
            Toast.makeText(this, "Error: User not logged in!", Toast.LENGTH_SHORT).show()
            return
        }

        val userDocRef = db.collection("users").document(userPhone)

        // Fires once with the current document and again on each change, on the main thread, so
        // the view can be set directly.
        balanceListener = userDocRef.addSnapshotListener { document, error ->
            if (error != null) {
                Log.e("TriplePanaActivity", "❌ Firestore listen failed: ", error)
                return@addSnapshotListener
            }

            // A missing document leaves the last known balance unchanged; a missing balance field
            // counts as 0.
            if (document != null && document.exists()) {
                availableBalance = document.getLong("balance") ?: 0
                Log.d("TriplePanaActivity", "🔄 Balance Updated in Firestore: ₹$availableBalance")
                balanceTextView.text = "Available Balance: ₹$availableBalance"
            }
        }
    }

    private fun submitBid() {
        // toLongOrNull rejects empty, decimal and non-digit input, such as "12.5".
        val bidAmount = enterPoints.text.toString().trim().toLongOrNull()
        val bidNumber = enterBidNumber.text.toString().trim()

        if (bidAmount == null) {
            Toast.makeText(this, "Enter a valid bid amount!", Toast.LENGTH_SHORT).show()
            return
        }
        if (bidAmount < 10) {
            Toast.makeText(this, "Minimum bid amount is ₹10!", Toast.LENGTH_SHORT).show()
            return
        }
        // Exact match after trimming, so a partial number such as "12" fails unless it is itself
        // in the list.
        if (bidNumber !in bidNumberOptions) {
            Toast.makeText(this, "Enter a valid bid number!", Toast.LENGTH_SHORT).show()
            return
        }
        // The cached balance only lets the check fail fast; the transaction makes the final
        // decision.
        if (bidAmount > availableBalance) {
            Toast.makeText(this, "Insufficient Balance!", Toast.LENGTH_SHORT).show()
            return
        }

        db.collection("button_play")
            .whereEqualTo("name", selectedButtonName)
            .get()
            .addOnSuccessListener { documents ->
                if (!documents.isEmpty) {
                    // Only the first returned document is read if several share the name.
                    val document = documents.documents[0]
                    val openTimeString = document.getString("openTime") ?: "00:00 AM"
                    val closingTimeString = document.getString("closeTime") ?: "00:00 PM"
                    val formatter = DateTimeFormatter.ofPattern("hh:mm a", Locale.ENGLISH)

                    try {
                        // The parsed value is discarded; a malformed opening time still aborts
                        // through the catch below.
                        LocalTime.parse(openTimeString, formatter)
                        val closeTime = LocalTime.parse(closingTimeString, formatter)
                        // LocalTime wraps around midnight, so the window runs from 22 hours before
                        // closing up to closing. With closing at 09:00 PM the start is 11:00 PM,
                        // later than closing, so the else branch allows any time after 11:00 PM or
                        // before 09:00 PM and blocks 09:00 PM to 11:00 PM.
                        val blinkStartTime = closeTime.minusHours(22)
                        val currentTime = LocalTime.now()

                        // With closing at 11:30 PM the start is 01:30 AM, so bids pass only
                        // strictly between 01:30 AM and 11:30 PM; both boundary instants are
                        // refused.
                        val isBidAllowed = if (blinkStartTime.isBefore(closeTime)) {
                            currentTime.isAfter(blinkStartTime) && currentTime.isBefore(closeTime)
                        } else {
                            // Midnight crossing case
                            currentTime.isAfter(blinkStartTime) || currentTime.isBefore(closeTime)
                        }

                        if (!isBidAllowed) {
                            Toast.makeText(
                                this,
                                "❌ Bidding is closed!",
                                Toast.LENGTH_SHORT
                            ).show()
                            return@addOnSuccessListener
                        }
                    } catch (e: Exception) {
                        Toast.makeText(this, "⚠️ Time parse error!", Toast.LENGTH_SHORT).show()
                        e.printStackTrace()
                        return@addOnSuccessListener
                    }

                    // timestamp is device time in milliseconds since the epoch; status and
                    // winningAmount start as Pending and 0.
                    val bidData = hashMapOf(
                        "userPhone" to userPhone,
                        "selectedButton" to selectedButtonName,
                        "gameType" to selectedGameName,
                        "bidNumber" to bidNumber,
                        "bidAmount" to bidAmount,
                        "status" to "Pending",
                        "winningAmount" to 0,
                        "timestamp" to System.currentTimeMillis()
                    )

                    // The outer listener returns right after this call, and the user learns the
                    // outcome only from these toasts and the balance listener.
                    deductBalance(bidAmount, bidData)
                        .addOnSuccessListener {
                            Toast.makeText(this, "Bid placed successfully!", Toast.LENGTH_SHORT)
                                .show()
                            Log.d("TriplePanaActivity", "✅ Bid placed successfully!")
                        }
                        .addOnFailureListener { e ->
                            Log.e("TriplePanaActivity", "❌ Error placing bid: $e")
                            Toast.makeText(this, "Bid submission failed!", Toast.LENGTH_SHORT)
                                .show()
                        }
                } else {
                    Toast.makeText(this, "Error fetching closing time!", Toast.LENGTH_SHORT).show()
                }
            }
            .addOnFailureListener { e ->
                Log.e("TriplePanaActivity", "❌ Error fetching closing time: $e")
                Toast.makeText(this, "Error fetching closing time!", Toast.LENGTH_SHORT).show()
            }
    }

    /**
     * Takes the stake from the balance as stored now and stores the bid, as one transaction: both
     * happen or neither. The balance listener then shows the new balance.
     */
    private fun deductBalance(bidAmount: Long, bidData: Map<String, Any>): Task<Transaction> {
        val userRef = db.collection("users").document(userPhone)
        return db.runTransaction { transaction ->
            val balance = transaction.get(userRef).getLong("balance") ?: 0
            // ABORTED fails the returned task, which submitBid reports as a failed submission;
            // neither write is applied.
            if (bidAmount > balance) throw FirebaseFirestoreException("Insufficient Balance!", FirebaseFirestoreException.Code.ABORTED)
            transaction.set(db.collection("bids").document(), bidData)
            // update returns the Transaction, which becomes the block's result and so the task's
            // type.
            transaction.update(userRef, "balance", balance - bidAmount)
        }
    }

}
