/*
 * Runs a bid-entry screen for one game. It reads the user's phone number from preferences and the
 * button and game names from the intent. A live Firestore listener on the user's document keeps
 * the shown and cached balance current, and the game name decides which bid numbers the dropdown
 * offers. On submit, the input is checked against those numbers and the cached balance, the
 * button's close time is fetched from button_gali, and the current time is checked against a
 * window ending at that time. Last, one transaction rechecks the balance, writes the bid and
 * deducts the stake; the listener registered in onCreate is removed in onDestroy.
 */
package com.example.mahadev.ui.auth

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

class TriplePanaActivityGali : AppCompatActivity() {

    private lateinit var balanceTextView: TextView
    private lateinit var enterPoints: EditText
    private lateinit var enterBidNumber: AutoCompleteTextView
    private lateinit var submitBidButton: Button
    private lateinit var addBidButton: Button
    /**
     * Balance cache filled only by the snapshot listener; it stays 0 until the first snapshot
     * arrives, so earlier submits are refused locally, and the transaction in deductBalance
     * rechecks the stored value anyway.
     */
    private var availableBalance: Long = 0L
    /**
     * Empty when preferences hold no phone; loadUserBalance then registers no listener and the
     * balance cache keeps 0.
     */
    private lateinit var userPhone: String
    private lateinit var db: FirebaseFirestore
    private lateinit var auth: FirebaseAuth
    /**
     * Matched exactly against the name field in button_gali and stored in each bid as
     * selectedButton.
     */
    private lateinit var selectedButtonName: String
    private lateinit var selectedGameName: String // Game Name Storage
    /**
     * The only strings submitBid accepts as a bid number, compared exactly, so for Jodi Digit "7"
     * is rejected while "07" passes.
     */
    private var bidNumberOptions: List<String> = emptyList()
    /**
     * Stays null when no listener was registered, which the null-safe call in onDestroy allows
     * for.
     */
    private var balanceListener: ListenerRegistration? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_triple_pana)

        auth = FirebaseAuth.getInstance()
        db = FirebaseFirestore.getInstance()

        val pageTitle: TextView = findViewById(R.id.page_title)
        val dateTextView: TextView = findViewById(R.id.date_display)
        val backButton: ImageView = findViewById(R.id.back_button)
        balanceTextView = findViewById(R.id.available_balance)
        enterPoints = findViewById(R.id.enter_points)
        enterBidNumber = findViewById(R.id.pana_dropdown)
        submitBidButton = findViewById(R.id.submit_button)
        addBidButton = findViewById(R.id.add_bid_button)

        // Hide the session layout
        val sessionLayout: LinearLayout = findViewById(R.id.session)
        sessionLayout.visibility = View.GONE

        val prefs = getSharedPreferences("UserPrefs", MODE_PRIVATE)
        // Must be read before loadUserBalance runs below, since it is the document ID of the user.
        userPhone = prefs.getString("userPhone", "") ?: ""

        selectedButtonName = intent.getStringExtra("BUTTON_NAME") ?: "Game"
        selectedGameName = intent.getStringExtra("PAGE_TITLE") ?: "Triple Pana"

        pageTitle.text = selectedGameName

        // Formatted once at creation, so the shown date does not change if the screen stays open
        // past midnight.
        val sdf = SimpleDateFormat("dd-MM-yyyy", Locale.getDefault())
        val currentDate = sdf.format(Date())
        dateTextView.text = currentDate


        backButton.setOnClickListener {
            finish()
        }

        // History Button Click
        val historyButton = findViewById<Button>(R.id.history_button)
        historyButton.setOnClickListener {
            val intent = Intent(this, BidHistoryActivity::class.java)
            startActivity(intent)
        }

        // Load user balance
        loadUserBalance()


        // Set up Autocomplete
        setupBidNumberDropdown(selectedGameName)

        submitBidButton.setOnClickListener {
            submitBid()
        }

        // Add Bid Button behaves the same as Submit Bid
        addBidButton.setOnClickListener {
            submitBid()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        balanceListener?.remove()
    }
    /**
     * Chooses the number list by exact game name: Left or Right Digit gives 0 to 9, Jodi Digit
     * gives 00 to 99, and any other name gives an empty list and so an empty dropdown.
     */
    private fun setupBidNumberDropdown(gameType: String) {
        val bidNumbers = mutableListOf<String>()

        val dynamicNumbers = when (gameType) {
            "Left Digit", "Right Digit" -> (0..9).map { it.toString() }
            "Jodi Digit" -> (0..99).map { it.toString().padStart(2, '0') }
            else -> emptyList()
        }

        bidNumbers.addAll(dynamicNumbers)
        bidNumberOptions = bidNumbers

        val adapter = ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, bidNumbers)
        enterBidNumber.setAdapter(adapter)
        // A threshold of 1 filters after one typed character; the click and focus listeners below
        // show the full list without typing.
        enterBidNumber.threshold = 1

        enterBidNumber.setOnClickListener {
            enterBidNumber.showDropDown()
        }

        enterBidNumber.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                enterBidNumber.showDropDown()
            }
        }
    }

    /**
     * The listener fires once with the current document and again after each change, including the
     * deduction written by deductBalance, so the label refreshes without a manual reload.
     */
    private fun loadUserBalance() {
        if (userPhone.isEmpty()) {
            Log.e("TriplePanaActivity", "❌ User phone not found!")
            Toast.makeText(this, "Error: User not logged in!", Toast.LENGTH_SHORT).show()
            return
        }

        val usersRef = db.collection("users")
        balanceListener = usersRef.document(userPhone)
            .addSnapshotListener { document, error ->
                if (error != null) {
                    Log.e("TriplePanaActivity", "❌ Firestore listen failed: ", error)
                    return@addSnapshotListener
                }

                // A missing document leaves the previous balance and label unchanged.
                if (document != null && document.exists()) {
                    availableBalance = document.getLong("balance") ?: 0L
                    Log.d("TriplePanaActivity", "🔄 Balance Updated in Firestore: ₹$availableBalance")
                    balanceTextView.text = "Available Balance: ₹$availableBalance"
                }
            }
    }
    /**
     * Cheap local checks run first, in order amount, minimum, number and balance, so no network
     * call is made for input that would fail anyway.
     */
    private fun submitBid() {
        val amount = enterPoints.text.toString().trim().toLongOrNull()
        val bidNumber = enterBidNumber.text.toString().trim()


        if (amount == null) {
            Toast.makeText(this, "Enter a valid bid amount!", Toast.LENGTH_SHORT).show()
            return
        }

        if (amount < 10) {
            Toast.makeText(this, "Minimum bid amount is ₹10!", Toast.LENGTH_SHORT).show()
            return
        }

        if (bidNumber !in bidNumberOptions) {
            Toast.makeText(this, "Enter a valid bid number!", Toast.LENGTH_SHORT).show()
            return
        }
        if (amount > availableBalance) {
            Toast.makeText(this, "Insufficient Balance!", Toast.LENGTH_SHORT).show()
            return
        }

        // When several documents share this name, only the first one returned is used.
        db.collection("button_gali").whereEqualTo("name", selectedButtonName)
            .get()
            .addOnSuccessListener { documents ->
                if (documents.isEmpty) {
                    Toast.makeText(this, "Error fetching closing time!", Toast.LENGTH_SHORT).show()
                    return@addOnSuccessListener
                }

                val document = documents.documents[0]
                val openingTime = (document.getString("openTime") ?: "00:00 AM")
                val closingTime = (document.getString("closeTime") ?: "00:00 PM")

                try {
                    val formatter = DateTimeFormatter.ofPattern("hh:mm a", Locale.ENGLISH)
                    val openTime = LocalTime.parse(openingTime, formatter)
                    val closeTime = LocalTime.parse(closingTime, formatter)

                    // LocalTime wraps around midnight: a 09:00 PM close is 21:00, and 21:00 minus
                    // 22 hours gives 23:00, which lies after the close time.
                    val blinkStartTime = closeTime.minusHours(22)
                    val currentTime = LocalTime.now()

                    // The bidding window may wrap past midnight
                    val isbidOpen = if (blinkStartTime.isBefore(closeTime)) {
                        currentTime.isAfter(blinkStartTime) && currentTime.isBefore(closeTime)
                    } else {
                        currentTime.isAfter(blinkStartTime) || currentTime.isBefore(closeTime)
                    }

                    if (!isbidOpen) {
                        Toast.makeText(this, "❌ Bidding is closed!", Toast.LENGTH_SHORT).show()
                        return@addOnSuccessListener
                    }
                } catch (e: Exception) {
                    Toast.makeText(this, "⚠️ Time parse error!", Toast.LENGTH_SHORT).show()
                    e.printStackTrace()
                    return@addOnSuccessListener
                }

                // Every new bid starts Pending with a zero winning amount; the timestamp is the
                // device clock in milliseconds.
                val bidData = hashMapOf(
                    "userPhone" to userPhone,
                    "selectedButton" to selectedButtonName,
                    "gameType" to selectedGameName,
                    "bidNumber" to bidNumber,
                    "bidAmount" to amount,
                    "status" to "Pending",
                    "winningAmount" to 0,
                    "timestamp" to System.currentTimeMillis() // Ensuring Timestamp field exists
                )

                // Success and failure toasts depend only on the transaction result, including the
                // insufficient-balance abort thrown inside it.
                deductBalance(amount, bidData)
                    .addOnSuccessListener {
                        Toast.makeText(this, "Bid placed successfully!", Toast.LENGTH_SHORT).show()
                        Log.d("TriplePanaActivity", "✅ Bid placed successfully!")
                    }
                    .addOnFailureListener { e ->
                        Log.e("TriplePanaActivity", "❌ Error placing bid: $e")
                        Toast.makeText(this, "Bid submission failed!", Toast.LENGTH_SHORT).show()
                    }

            }
            .addOnFailureListener {
                Log.e("TriplePanaActivity", "❌ Error fetching closing time: $it")
                Toast.makeText(this, "Error fetching closing time!", Toast.LENGTH_SHORT).show()
            }



    }

    /**
     * Joins today's date with a time string such as "09:00 PM" and parses the result in the
     * default locale; a failed or null parse returns 0.
     */
    private fun convertToMillis(time: String): Long {
        val dateFormat = SimpleDateFormat("yyyy-MM-dd hh:mm a", Locale.getDefault()) // Include Date
        val currentDate = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date()) // Get Today's Date
        val fullTime = "$currentDate $time" // Merge Date & Time
        return try {
            dateFormat.parse(fullTime)?.time ?: 0L
        } catch (e: Exception) {
            Log.e("TimeConversion", "❌ Error parsing time: $e")
            0L
        }
    }


    /**
     * Takes the stake from the balance as stored now and stores the bid, as one transaction: both
     * happen or neither. The balance listener then shows the new balance.
     */
    private fun deductBalance(amount: Long, bidData: Map<String, Any>): Task<Transaction> {
        val userRef = db.collection("users").document(userPhone)
        return db.runTransaction { transaction ->
            val balance = transaction.get(userRef).getLong("balance") ?: 0
            // Throwing here aborts the transaction with no writes and fails the returned task.
            if (amount > balance) throw FirebaseFirestoreException("Insufficient Balance!", FirebaseFirestoreException.Code.ABORTED)
            transaction.set(db.collection("bids").document(), bidData)
            transaction.update(userRef, "balance", balance - amount)
        }
    }}
