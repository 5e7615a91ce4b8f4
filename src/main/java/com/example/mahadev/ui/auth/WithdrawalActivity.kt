/*
 * Lets a logged-in user request a withdrawal from a balance stored in Firestore, and view their
 * past requests. onCreate reads the phone number saved in "UserPrefs" as the user key, binds the
 * views and starts a live listener on users/{phone} that keeps currentBalance and the balance
 * label up to date. submitWithdrawalRequest checks the amount against the minimum and that cached
 * balance, collects UPI or bank details based on the checked radio button, and adds a document to
 * withdrawal_requests. After that write succeeds, listenForStatusUpdate watches the user's Pending
 * requests so it can hide the confirmation text. Both listeners are kept in fields and removed in
 * onDestroy, while the history dialog runs a one-time query.
 */
package com.example.mahadev.ui.auth

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.example.mahadev.R
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale

class WithdrawalActivity : AppCompatActivity() {

    private lateinit var db: FirebaseFirestore
    private lateinit var auth: FirebaseAuth
    /**
     * Used as the users document ID and as the userId field of every withdrawal request.
     */
    private var userPhone: String? = null

    private lateinit var availableBalanceTextView: TextView
    private lateinit var withdrawAmountEditText: EditText
    private lateinit var withdrawModeGroup: RadioGroup
    private lateinit var upiIdInput: EditText
    private lateinit var bankDetailsLayout: LinearLayout
    private lateinit var requestWithdrawButton: Button
    private lateinit var withdrawalHistoryButton: Button
    private lateinit var backButton: ImageView
    private lateinit var confirmationTextView: TextView

    // Minimum amount condition
    private val MIN_WITHDRAW_AMOUNT = 1000
    /**
     * Stays 0 until the first balance snapshot arrives, so any amount entered before then fails
     * the balance check in submitWithdrawalRequest.
     */
    private var currentBalance: Long = 0
    /**
     * Both registrations are kept so they can be detached when the activity is destroyed.
     */
    private var balanceListener: ListenerRegistration? = null
    private var statusListener: ListenerRegistration? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.withdrawal_activity)

        Log.d("WithdrawalActivity", "✅ onCreate: Activity Started!")

        // Initialize Firebase
        if (FirebaseApp.getApps(this).isEmpty()) {
            // Initializes only when no FirebaseApp exists yet, because the getInstance calls below
            // need a default app.
            FirebaseApp.initializeApp(this)
        }
        db = FirebaseFirestore.getInstance()
        auth = FirebaseAuth.getInstance()

        // ✅ Retrieve the userPhone from SharedPreferences
        val sharedPref = getSharedPreferences("UserPrefs", Context.MODE_PRIVATE)
        // Null when the key was never saved.
        userPhone = sharedPref.getString("userPhone", null)

        // Returning here leaves every lateinit view field unset, so no code that touches views may
        // run when the phone is missing. onDestroy only touches the nullable listeners, so it
        // still works.
        if (userPhone.isNullOrEmpty()) {
            Toast.makeText(this, "Error: User not logged in!", Toast.LENGTH_LONG).show()
            Log.e("WithdrawalActivity", "❌ UserPhone is NULL!")
            finish()
            return
        }

        Log.d("WithdrawalActivity", "📌 UserPhone Retrieved: $userPhone")

        // Bind UI components
        availableBalanceTextView = findViewById(R.id.available_balance)
        withdrawAmountEditText = findViewById(R.id.withdraw_amount)
        withdrawModeGroup = findViewById(R.id.withdraw_mode_group)
        upiIdInput = findViewById(R.id.upi_id_input)
        bankDetailsLayout = findViewById(R.id.bank_details_layout)
        requestWithdrawButton = findViewById(R.id.request_withdraw_button)
        withdrawalHistoryButton = findViewById(R.id.withdrawl_history)
        backButton = findViewById(R.id.back_button)
        confirmationTextView = findViewById(R.id.confirmation_texts)

        // Hide confirmation text initially
        confirmationTextView.visibility = View.GONE

        // Fetch User Balance
        loadUserBalance()

        // Handle Back Button
        backButton.setOnClickListener {
            Log.d("WithdrawalActivity", "📌 Back Button Clicked!")
            finish()
        }

        // Handle toggling UPI/Bank Transfer
        withdrawModeGroup.setOnCheckedChangeListener { _, checkedId ->
            if (checkedId == R.id.radio_upi) {
                Log.d("WithdrawalActivity", "📌 UPI Mode Selected")
                // Only the panel for the chosen mode is shown. submitWithdrawalRequest decides the
                // mode from the same checked ID, not from which panel is visible.
                upiIdInput.visibility = View.VISIBLE
                bankDetailsLayout.visibility = View.GONE
            } else if (checkedId == R.id.radio_bank) {
                Log.d("WithdrawalActivity", "📌 Bank Mode Selected")
                upiIdInput.visibility = View.GONE
                bankDetailsLayout.visibility = View.VISIBLE
            }
        }

        // Handle Withdrawal Request
        requestWithdrawButton.setOnClickListener {
            Log.d("WithdrawalActivity", "📌 Request Withdrawal Clicked!")
            submitWithdrawalRequest()
        }

        // Handle Withdrawal History Button
        withdrawalHistoryButton.setOnClickListener {
            Log.d("WithdrawalActivity", "📌 Withdrawal History Button Clicked!")
            showWithdrawalHistoryDialog(this)
        }
    }

    /**
     * Detaching both listeners stops Firestore callbacks from updating views of a destroyed
     * activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        balanceListener?.remove()
        statusListener?.remove()
    }

    private fun loadUserBalance() {
        // This repeats the onCreate check, which guards the `!!` below.
        if (userPhone.isNullOrEmpty()) {
            Toast.makeText(this, "Error: User not logged in!", Toast.LENGTH_LONG).show()
            Log.e("WithdrawalActivity", "❌ UserPhone is NULL!")
            return
        }

        val userRef = db.collection("users")

        // The listener fires once with the current document and again on each change, so the label
        // follows balance updates made elsewhere.
        balanceListener = userRef.document(userPhone!!).addSnapshotListener { documentSnapshot, error ->
            if (error != null) {
                Log.e("MainActivity", "❌ Firestore listen failed: ", error)
                return@addSnapshotListener
            }

            if (documentSnapshot != null && documentSnapshot.exists()) {
                // A missing balance field is read as 0.
                val balance = documentSnapshot.getLong("balance") ?: 0L
                currentBalance = balance  // Update balance globally
                availableBalanceTextView.text = "Balance: ₹$balance"

                Log.d("AddMoneyActivity", "💰 Balance Retrieved: $balance")
            } else {
                // A missing document shows ₹0 but leaves currentBalance at its previous value.
                availableBalanceTextView.text = "Balance: ₹0"
                Log.e("AddMoneyActivity", "❌ User document does not exist in Firestore!")
            }
        }
    }

    private fun submitWithdrawalRequest() {
        val amount = withdrawAmountEditText.text.toString().trim()
        val selectedModeId = withdrawModeGroup.checkedRadioButtonId

        if (amount.isEmpty()) {
            Toast.makeText(this, "Please enter withdrawal amount", Toast.LENGTH_SHORT).show()
            return
        }

        // toIntOrNull returns null for input such as "1500.50" or values too large for Int, and
        // those inputs get the minimum-amount message. For example, "999" is rejected and "1000"
        // passes.
        val amountValue = amount.toIntOrNull()
        if (amountValue == null || amountValue < MIN_WITHDRAW_AMOUNT) {
            Toast.makeText(this, "⚠️ Minimum withdrawal amount is ₹1000!", Toast.LENGTH_SHORT).show()
            return
        }

        // The check uses the cached balance. With a balance of 1500, an amount of 2000 is rejected
        // and 1500 is accepted. Nothing here deducts the amount from the balance.
        if (amountValue > currentBalance) {
            Toast.makeText(this, "❌ Withdrawal amount exceeds available balance!", Toast.LENGTH_SHORT).show()
            return
        }

        if (userPhone.isNullOrEmpty()) {
            Log.e("WithdrawalActivity", "❌ ERROR: userPhone is NULL! Cannot submit request.")
            Toast.makeText(this, "Error: User not logged in!", Toast.LENGTH_SHORT).show()
            return
        }

        // Fields common to both modes. The timestamp is stored as text in the device's local time,
        // not as a Firestore timestamp value.
        val requestData = hashMapOf(
            "userId" to userPhone!!,
            "amount" to amountValue,
            "status" to "Pending",
            "timestamp" to SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())
        )

        // The mode decides which extra fields are added. With no radio button checked, the request
        // is not sent.
        if (selectedModeId == R.id.radio_upi) {
            val upiId = upiIdInput.text.toString()
            if (upiId.isEmpty()) {
                Toast.makeText(this, "Please enter UPI ID", Toast.LENGTH_SHORT).show()
                return
            }
            requestData["type"] = "UPI"
            requestData["upiId"] = upiId
        } else if (selectedModeId == R.id.radio_bank) {
            // The bank inputs are looked up by ID at submit time instead of being held in fields.
            val bankName = findViewById<EditText>(R.id.bank_name).text.toString()
            val ifscCode = findViewById<EditText>(R.id.ifsc_code).text.toString()
            val accountNumber = findViewById<EditText>(R.id.account_number).text.toString()

            if (bankName.isEmpty() || ifscCode.isEmpty() || accountNumber.isEmpty()) {
                Toast.makeText(this, "Please fill in all bank details", Toast.LENGTH_SHORT).show()
                return
            }
            requestData["type"] = "Bank"
            requestData["bankName"] = bankName
            requestData["ifscCode"] = ifscCode
            requestData["accountNumber"] = accountNumber
        } else {
            Toast.makeText(this, "Please select a withdrawal mode", Toast.LENGTH_SHORT).show()
            return
        }

        // add stores the map as a new document with a generated ID. The callbacks below touch
        // views directly, relying on Firestore delivering them on the main thread.
        db.collection("withdrawal_requests")
            .add(requestData)
            .addOnSuccessListener {
                Toast.makeText(this, "✅ Withdrawal Request Submitted!", Toast.LENGTH_SHORT).show()
                confirmationTextView.text = "Waiting for admin confirmation. Estimated time: 10 to 15 min."
                confirmationTextView.visibility = View.VISIBLE

                // The status listener starts only after the write succeeds, so a failed submission
                // never shows or watches a confirmation.
                listenForStatusUpdate(userPhone!!)
            }
            .addOnFailureListener {
                Toast.makeText(this, "Error submitting request!", Toast.LENGTH_SHORT).show()
            }
    }

    private fun listenForStatusUpdate(userPhone: String) {
        // Removing the previous registration keeps a single status listener even after several
        // submissions.
        statusListener?.remove()
        // The query matches all of this user's Pending requests, not just the one just added. The
        // confirmation stays visible until none of them remain Pending.
        statusListener = db.collection("withdrawal_requests")
            .whereEqualTo("userId", userPhone)
            .whereEqualTo("status", "Pending")
            .addSnapshotListener { snapshots, error ->
                if (error != null) {
                    Log.e("WithdrawalActivity", "❌ Error listening for status updates: $error")
                    return@addSnapshotListener
                }

                // A request that the admin approves or rejects leaves this Pending-only result.
                if (snapshots?.isEmpty == true) confirmationTextView.visibility = View.GONE
                snapshots?.forEach { document ->
                    val status = document.getString("status")
                    if (status != "Pending") {
                        confirmationTextView.visibility = View.GONE
                    }
                }
            }
    }

    private fun showWithdrawalHistoryDialog(context: Context) {
        Log.d("WithdrawalHistory", "🔥 Opening Withdrawal History Dialog")

        // The view is inflated without a parent because the AlertDialog provides its container.
        val dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_withdrawal_history, null)
        val historyListView: ListView = dialogView.findViewById(R.id.history_list_view)
        val closeButton: Button = dialogView.findViewById(R.id.close_button)

        // This list is filled in the success callback, which runs after the dialog below is
        // already shown. The ListView stays empty until the query returns.
        val historyList = ArrayList<WithdrawalHistory>()

        if (userPhone.isNullOrEmpty()) {
            Log.e("WithdrawalHistory", "❌ Error: User is not logged in!")
            Toast.makeText(context, "Error: User not logged in!", Toast.LENGTH_SHORT).show()
            return
        }

        // The query has no ordering, so rows appear in Firestore's default order by document ID.
        db.collection("withdrawal_requests")
            .whereEqualTo("userId", userPhone)
            .get()
            .addOnSuccessListener { documents ->
                for (document in documents) {
                    // amount was written as an Int, which Firestore stores as an integer, so
                    // getLong reads it. Missing fields fall back to the defaults shown.
                    val amount = document.getLong("amount")?.toString() ?: "0"
                    val status = document.getString("status") ?: "Pending"
                    val type = document.getString("type") ?: "Unknown"
                    historyList.add(WithdrawalHistory(amount, status, type))
                }

                val adapter = WithdrawalHistoryAdapter(context, historyList)
                historyListView.adapter = adapter
            }
            .addOnFailureListener {
                Toast.makeText(context, "Error fetching history", Toast.LENGTH_SHORT).show()
            }

        val dialogBuilder = AlertDialog.Builder(context).setView(dialogView)
        val alertDialog = dialogBuilder.create()
        // Back presses and outside taps do not close the dialog, so only the close button does.
        alertDialog.setCancelable(false)
        alertDialog.show()

        closeButton.setOnClickListener {
            alertDialog.dismiss()
        }
    }

}
