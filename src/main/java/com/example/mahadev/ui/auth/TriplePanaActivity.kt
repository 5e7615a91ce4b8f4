/*
 * Lets a signed-in user place one bid of points on a number for the game type passed in the
 * intent, against a balance kept in Firestore. onCreate reads the stored phone and the intent
 * extras. It starts a live listener on the user document that keeps availableBalance and its label
 * current, and fills the number dropdowns with the options for that game. Each submit checks the
 * input locally, then reads the matching "buttons" document to decide whether bidding is open now.
 * Only then does it run a transaction that rereads the balance, writes the bid and lowers the
 * balance, and onDestroy removes the listener.
 */
package com.example.mahadev.ui.auth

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
import android.widget.RadioButton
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

class TriplePanaActivity : AppCompatActivity() {

    /**
     * Cached copy of the stored balance, written only by the snapshot listener. It stays 0 until
     * the first snapshot arrives, so until then every bid of 10 or more fails the local balance
     * check.
     */
    private var availableBalance: Long = 0
    private lateinit var balanceTextView: TextView
    private lateinit var enterPoints: EditText
    private lateinit var enterBidNumber: AutoCompleteTextView
    private lateinit var secondBidNumber: AutoCompleteTextView
    private lateinit var submitBidButton: Button
    private lateinit var addBidButton: Button
    private lateinit var db: FirebaseFirestore
    private lateinit var auth: FirebaseAuth
    private lateinit var userPhone: String
    /**
     * selectedButtonName picks the "buttons" document that holds the closing time, while
     * selectedGameName chooses the number options and which fields the bid carries.
     */
    private lateinit var selectedButtonName: String
    private lateinit var selectedGameName: String
    /**
     * A typed number must match one of these lists exactly in submitBid; secondNumberOptions is
     * filled and checked only for the two Sangam games.
     */
    private var bidNumberOptions: List<String> = emptyList()
    private var secondNumberOptions: List<String> = emptyList()
    /**
     * Stays null when no phone is stored, because no listener is attached then.
     */
    private var balanceListener: ListenerRegistration? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_triple_pana)

        auth = FirebaseAuth.getInstance()
        db = FirebaseFirestore.getInstance()

        val title = findViewById<TextView>(R.id.page_title)
        val date = findViewById<TextView>(R.id.date_display)
        val backBtn = findViewById<ImageView>(R.id.back_button)
        balanceTextView = findViewById(R.id.available_balance)
        enterPoints = findViewById(R.id.enter_points)
        enterBidNumber = findViewById(R.id.pana_dropdown)
        secondBidNumber = findViewById(R.id.second_pana_dropdown)
        submitBidButton = findViewById(R.id.submit_button)
        addBidButton = findViewById(R.id.add_bid_button)

        // The phone is the id of the user document in "users". When nothing is stored it becomes
        // empty, loadUserBalance attaches no listener and the balance stays 0.
        userPhone = getSharedPreferences("UserPrefs", Context.MODE_PRIVATE).getString("userPhone", "") ?: ""
        selectedButtonName = intent.getStringExtra("BUTTON_NAME") ?: "Game"
        selectedGameName = intent.getStringExtra("PAGE_TITLE") ?: "Triple Panna"
        title.text = selectedGameName
        date.text = SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(Date())

        backBtn.setOnClickListener { finish() }
        findViewById<Button>(R.id.history_button).setOnClickListener {
            startActivity(Intent(this, BidHistoryActivity::class.java))
        }

        loadUserBalance()
        setupBidNumberDropdown(selectedGameName)

        // Both buttons run the same submit, and each press places one bid on its own.
        submitBidButton.setOnClickListener { submitBid() }
        addBidButton.setOnClickListener { submitBid() }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The ?. skips removal when no listener was attached because no phone was stored.
        balanceListener?.remove()
    }

    /**
     * Game names must match exactly. Half Sangam pairs a digit 0 to 9 with any three-digit number,
     * Full Sangam pairs two three-digit numbers and hides the session choice, and any other name
     * shows one dropdown. An unknown name gives an empty list, so no bid number can pass
     * validation.
     */
    private fun setupBidNumberDropdown(gameType: String) {
        val singleDigitNumbers = (0..9).map { it.toString() }
        // Holds all 1000 strings from "000" to "999"; see generateAllThreeDigitNumbers.
        val threeDigitNumbers = generateAllThreeDigitNumbers()

        if (gameType == "Half Sangam") {
            // First adapter: 0-9
            val firstAdapter = ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, singleDigitNumbers)
            enterBidNumber.setAdapter(firstAdapter)
            enterBidNumber.visibility = View.VISIBLE

            // Second adapter: Full 3-digit numbers
            val secondAdapter = ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, threeDigitNumbers)
            secondBidNumber.setAdapter(secondAdapter)
            secondBidNumber.visibility = View.VISIBLE
            bidNumberOptions = singleDigitNumbers
            secondNumberOptions = threeDigitNumbers

        } else if (gameType == "Full Sangam") {
            // Both dropdowns: 3-digit numbers (000-999)
            val fullAdapter = ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, threeDigitNumbers)
            enterBidNumber.setAdapter(fullAdapter)
            enterBidNumber.visibility = View.VISIBLE

            // Both fields share one adapter and so one list of 1000 options.
            secondBidNumber.setAdapter(fullAdapter)
            secondBidNumber.visibility = View.VISIBLE
            bidNumberOptions = threeDigitNumbers
            secondNumberOptions = threeDigitNumbers

            // Hide session
            findViewById<LinearLayout>(R.id.session).visibility = View.GONE

        } else {
            // Other games - Single dropdown
            val options = when (gameType) {
                "Single Digit" -> (0..9).map { it.toString() }
                "Double Digit" -> (0..99).map { it.toString().padStart(2, '0') }
                "Single Panna" -> generateSinglePannaNumbers()
                "Double Panna" -> generateDoublePannaNumbers()
                "Triple Panna" -> generateTriplePannaNumbers()
                else -> listOf()
            }

            val adapter = ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, options)
            enterBidNumber.setAdapter(adapter)
            enterBidNumber.visibility = View.VISIBLE
            secondBidNumber.visibility = View.GONE
            // secondNumberOptions keeps its empty default here, and submitBid never reads it for
            // these games.
            bidNumberOptions = options
        }

        // Common settings
        enterBidNumber.threshold = 1
        enterBidNumber.setOnClickListener { enterBidNumber.showDropDown() }
        enterBidNumber.setOnFocusChangeListener { _, hasFocus -> if (hasFocus) enterBidNumber.showDropDown() }

        secondBidNumber.threshold = 1
        secondBidNumber.setOnClickListener { secondBidNumber.showDropDown() }
        secondBidNumber.setOnFocusChangeListener { _, hasFocus -> if (hasFocus) secondBidNumber.showDropDown() }
    }

    /**
     * Three digits that all differ, in order of first, second, then third digit: 10 × 9 × 8 = 720
     * strings, from "012" up to "987".
     */
    private fun generateSinglePannaNumbers(): List<String> {
        val numbers = mutableListOf<String>()
        for (i in 0..9) {
            for (j in 0..9) {
                for (k in 0..9) {
                    if (i != j && j != k && i != k) {
                        numbers.add("$i$j$k")
                    }
                }
            }
        }
        return numbers
    }

    /**
     * Strings with exactly two equal digits. For i=1, j=2 the three patterns give "112", "121" and
     * "211". Each such string comes from one (i, j) pair and one pattern, so 90 pairs give 270
     * strings.
     */
    private fun generateDoublePannaNumbers(): List<String> {
        val numbers = mutableListOf<String>()
        for (i in 0..9) {
            for (j in 0..9) {
                if (i != j) {
                    numbers.add("$i$i$j")
                    numbers.add("$i$j$i")
                    numbers.add("$j$i$i")
                }
            }
        }
        return numbers.distinct()
    }

    /**
     * Ten strings with one digit repeated, "000" through "999".
     */
    private fun generateTriplePannaNumbers(): List<String> {
        return (0..9).map { "$it$it$it" }
    }

    /**
     * 720 + 270 + 10 = 1000 strings, every value from "000" to "999". All have width three, so
     * sorting them as text gives the same order as sorting by number.
     */
    private fun generateAllThreeDigitNumbers(): List<String> {
        val allNumbers = mutableSetOf<String>()
        allNumbers.addAll(generateSinglePannaNumbers())
        allNumbers.addAll(generateDoublePannaNumbers())
        allNumbers.addAll(generateTriplePannaNumbers())
        return allNumbers.sorted()
    }

    private fun loadUserBalance() {
        // Without a phone there is no document to listen to, so no balance is ever loaded.
        if (userPhone.isEmpty()) {
            Log.e("TriplePanaActivity", "❌ User phone not found!")
            Toast.makeText(this, "Error: User not logged in!", Toast.LENGTH_SHORT).show()
            return
        }

        // The listener fires once with the current document and again after each change, including
        // the write made by deductBalance, which is how the label refreshes after a bid.
        balanceListener = db.collection("users").document(userPhone).addSnapshotListener { document, error ->
            if (error != null) {
                Log.e("TriplePanaActivity", "❌ Firestore listen failed: ", error)
                return@addSnapshotListener
            }
            if (document != null && document.exists()) {
                // A missing "balance" field reads as 0, while a document that does not exist
                // leaves the old value and label in place.
                availableBalance = document.getLong("balance") ?: 0
                Log.d("TriplePanaActivity", "🔄 Balance Updated in Firestore: ₹$availableBalance")
                balanceTextView.text = "Available Balance: ₹$availableBalance"
            }
        }
    }

    private fun submitBid() {
        // toLongOrNull gives null for empty, non-numeric or out-of-range text, which the first
        // check rejects; "9" parses but fails the minimum of 10.
        val bidAmount = enterPoints.text.toString().trim().toLongOrNull()
        val bidNumber = enterBidNumber.text.toString().trim()
        val secondNumber = secondBidNumber.text.toString().trim()
        // Read at tap time, so anything other than "open_session" being checked counts as "Close".
        // For Full Sangam this value is replaced later.
        val sessionStatus = if (findViewById<RadioButton>(R.id.open_session).isChecked) "Open" else "Close"

        // Validation
        if (bidAmount == null) {
            Toast.makeText(this, "Enter a valid bid amount!", Toast.LENGTH_SHORT).show()
            return
        }
        if (bidAmount < 10) {
            Toast.makeText(this, "Minimum bid amount is ₹10!", Toast.LENGTH_SHORT).show()
            return
        }
        // The match is on exact strings, so "5" passes for Single Digit, but for Double Digit only
        // "05" matches.
        if (bidNumber !in bidNumberOptions) {
            Toast.makeText(this, "Enter a valid bid number!", Toast.LENGTH_SHORT).show()
            return
        }
        if (selectedGameName == "Half Sangam" || selectedGameName == "Full Sangam") {
            if (secondNumber !in secondNumberOptions) {
                Toast.makeText(this, "Enter second number!", Toast.LENGTH_SHORT).show()
                return
            }
        }
        // This compares against the cached balance; the transaction checks again against the
        // stored value, which may have changed since.
        if (bidAmount > availableBalance) {
            Toast.makeText(this, "Insufficient Balance!", Toast.LENGTH_SHORT).show()
            return
        }

        db.collection("buttons")
            .whereEqualTo("name", selectedButtonName)
            .get()
            .addOnSuccessListener { documents ->
                if (documents.isEmpty) {
                    Toast.makeText(this, "Error fetching closing time!", Toast.LENGTH_SHORT).show()
                    return@addOnSuccessListener
                }

                // Only the first document with this name is used.
                val document = documents.documents[0]
                val openingTime = document.getString("openTime") ?: "00:00 AM"
                val closingTime = document.getString("closeTime") ?: "00:00 PM"

                try {
                    val formatter = DateTimeFormatter.ofPattern("hh:mm a", Locale.ENGLISH)
                    // Parsed only to validate the stored opening time
                    LocalTime.parse(openingTime, formatter)
                    val closeTime = LocalTime.parse(closingTime, formatter)
                    val currentTime = LocalTime.now()

                    // The window always starts at a fixed 04:00 AM, and the stored opening time
                    // takes no part in the decision.
                    val fixedOpenTime = LocalTime.parse("04:00 AM", formatter)

                    // With close 03:00 PM, bidding is open only after 04:00 and before 15:00. With
                    // close 01:00 AM, which lies before 04:00, the window wraps midnight: open
                    // after 04:00 or before 01:00. Both ends are exclusive, so at exactly the
                    // close time bidding is shut.
                    val isOpen = if (fixedOpenTime.isBefore(closeTime)) {
                        currentTime.isAfter(fixedOpenTime) && currentTime.isBefore(closeTime)
                    } else {
                        currentTime.isAfter(fixedOpenTime) || currentTime.isBefore(closeTime)
                    }

                    if (!isOpen) {
                        Toast.makeText(this, "❌ Bidding is closed!", Toast.LENGTH_SHORT).show()
                        return@addOnSuccessListener
                    }
                } catch (e: Exception) {
                    Toast.makeText(this, "⚠️ Time parse error!", Toast.LENGTH_SHORT).show()
                    e.printStackTrace()
                    return@addOnSuccessListener
                }

                // The stake is stored as a Long, the status starts as "Pending" with winningAmount
                // 0, and the timestamp comes from the device clock in milliseconds.
                val bidDetails = hashMapOf(
                    "userPhone" to userPhone,
                    "selectedButton" to selectedButtonName,
                    "gameType" to selectedGameName,
                    "bidNumber" to bidNumber,
                    "bidAmount" to bidAmount,
                    "status" to "Pending",
                    "winningAmount" to 0,
                    "timestamp" to System.currentTimeMillis()
                )

                // Add session status
                if (selectedGameName != "Full Sangam") {
                    bidDetails["sessionStatus"] = sessionStatus
                }
                if (selectedGameName == "Full Sangam") {
                    bidDetails["sessionStatus"] = "Close"
                }

                // Add second bid number if applicable
                if (selectedGameName == "Half Sangam") {
                    bidDetails["secondNumber"] = secondNumber
                } else if (selectedGameName == "Full Sangam") {
                    bidDetails["secondNumber"] = secondNumber
                }

                // The failure branch covers both the insufficient-balance abort thrown in the
                // transaction and errors reaching Firestore.
                deductBalance(bidAmount, bidDetails)
                    .addOnSuccessListener {
                        Toast.makeText(this, "Bid placed successfully!", Toast.LENGTH_SHORT).show()
                        Log.d("TriplePanaActivity", "✅ Bid placed successfully!")
                    }
                    .addOnFailureListener { e ->
                        Log.e("TriplePanaActivity", "❌ Error placing bid: $e")
                        Toast.makeText(this, "Bid submission failed!", Toast.LENGTH_SHORT).show()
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
    private fun deductBalance(bidAmount: Long, bidDetails: Map<String, Any>): Task<Transaction> {
        // Same document the balance listener watches.
        val userRef = db.collection("users").document(userPhone)
        return db.runTransaction { transaction ->
            val balance = transaction.get(userRef).getLong("balance") ?: 0
            // Throwing aborts the transaction, so neither the bid nor the new balance is written,
            // and the returned task fails, which shows the failure toast in submitBid.
            if (bidAmount > balance) throw FirebaseFirestoreException("Insufficient Balance!", FirebaseFirestoreException.Code.ABORTED)
            // document() with no id creates a new generated id, so each bid becomes a separate
            // document.
            transaction.set(db.collection("bids").document(), bidDetails)
            // With 500 stored and a stake of 120, the balance becomes 380. The update call is the
            // last expression, so its Transaction is the task's result type.
            transaction.update(userRef, "balance", balance - bidAmount)
        }
    }
}
