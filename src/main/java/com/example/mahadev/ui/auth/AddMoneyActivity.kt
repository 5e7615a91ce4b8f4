/*
 * Lets a signed-in user top up a wallet balance by paying through a UPI app and then filing a
 * pending request in Firestore for an admin to approve. onCreate reads the phone number from
 * preferences, starts live listeners for the balance, the payee UPI ID and a WhatsApp contact
 * number, and wires the buttons. The add button validates the amount and launches the UPI chooser
 * with hasInitiatedPayment set. onActivityResult clears that flag unless the payment app reports
 * success, and onResume then submits the request only if the flag survived. After a submission, a
 * listener on the user's Pending requests hides the confirmation text once none remain.
 */
package com.example.mahadev.ui.auth

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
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
import java.util.Date
import java.util.Locale

class AddMoneyActivity : AppCompatActivity() {

    private lateinit var db: FirebaseFirestore
    private lateinit var auth: FirebaseAuth
    private lateinit var availableBalanceTextView: TextView
    private lateinit var confirmationTextView: TextView
    /**
     * Phone number from preferences; it is the document ID in "users" and the "userId" value on
     * every request this screen writes or queries.
     */
    private var userPhone: String? = null
    /**
     * Sentinel compared by the add button; it stays "Not Set" until the config document supplies
     * an ID, so payments are blocked until then.
     */
    private  var currentUpiId: String = "Not Set"
    private var currentWhatsappNumber: String = ""
    /**
     * Smallest whole-rupee amount accepted, matching the ₹100 in the warning toast.
     */
    private val MIN_ADD_AMOUNT = 100
    private var hasSentScreenshot = false

    /**
     * Matched in onActivityResult so only results from the UPI chooser affect the payment flag.
     */
    private val UPI_PAYMENT_REQUEST_CODE = 1
    /**
     * Set by the add button and cleared by onActivityResult on failure or by onResume after
     * submitting; it is the only link between launching a payment and filing the request.
     */
    var hasInitiatedPayment = false
    /**
     * Snapshot listeners for the balance, UPI ID and WhatsApp number, all removed together in
     * onDestroy.
     */
    private val listeners = mutableListOf<ListenerRegistration>()
    /**
     * Kept apart from the list because each new submission replaces it.
     */
    private var statusListener: ListenerRegistration? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_money)


        // Initialises the default app only when none exists, so the getInstance calls below have
        // one to use.
        if (FirebaseApp.getApps(this).isEmpty()) {
            FirebaseApp.initializeApp(this)
        }

        db = FirebaseFirestore.getInstance()
        auth = FirebaseAuth.getInstance()

        // Retrieve phone number from SharedPreferences
        val sharedPreferences = getSharedPreferences("UserPrefs", Context.MODE_PRIVATE)
        userPhone = sharedPreferences.getString("userPhone", null)

        // Without a phone number no document can be addressed, so the screen closes before any
        // view or listener is set up.
        if (userPhone == null) {
            Toast.makeText(this, "Error: User not logged in!", Toast.LENGTH_LONG).show()
            Log.e("AddMoneyActivity", "❌ userPhone is NULL!")
            finish()
            return
        }

        val backButton = findViewById<ImageView>(R.id.back_button)
        val addMoneyButton = findViewById<Button>(R.id.add_money_button)
        val addMoneyHistoryButton = findViewById<Button>(R.id.add_money_history)
        val enterAmountEditText = findViewById<EditText>(R.id.enter_amount)
        availableBalanceTextView = findViewById(R.id.available_balance)
        confirmationTextView = findViewById(R.id.confirmation_text)

        // Quick amount selection logic
        val amountBoxes = listOf(R.id.amount_100, R.id.amount_200, R.id.amount_500, R.id.amount_1000, R.id.amount_2000, R.id.amount_5000)
        amountBoxes.forEach { id ->
            findViewById<TextView>(id).setOnClickListener {
                // Box text such as "₹500" becomes "500" and fills the amount field.
                val amount = (it as TextView).text.toString().replace("₹", "")
                enterAmountEditText.setText(amount)
            }
        }

        loadUserBalance()
        listenForUpiUpdates()
        listenForWhatsappNumber()

        val uploadButton = findViewById<Button>(R.id.upload_screenshot_button)
        uploadButton.setOnClickListener {
            if (currentWhatsappNumber.isNotEmpty()) {
                val url = "https://wa.me/${currentWhatsappNumber.replace("+", "")}"
                val whatsappIntent = Intent(Intent.ACTION_VIEW)
                whatsappIntent.data = Uri.parse(url)
                startActivity(whatsappIntent)
            } else {
                Toast.makeText(this, "WhatsApp number not available", Toast.LENGTH_SHORT).show()
            }
        }


        backButton.setOnClickListener {
            finish()
        }

        addMoneyButton.setOnClickListener {
            val amount = enterAmountEditText.text.toString().trim()
            if (amount.isEmpty()) {
                Toast.makeText(this, "Please enter amount", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // Non-numeric text gives null and fails the same check as amounts below 100, so
            // onResume later receives integer text of at least 100.
            val amountInt = amount.toIntOrNull()
            if (amountInt == null || amountInt < MIN_ADD_AMOUNT) {
                Toast.makeText(this, "⚠️ Minimum amount should be ₹100!", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            if (currentUpiId == "Not Set") {
                Toast.makeText(this, "UPI ID not available", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            hasInitiatedPayment = true // Mark that payment is initiated
            startUpiPayment(amount, currentUpiId, "Mahadev") // Call UPI payment flow
        }

        addMoneyHistoryButton.setOnClickListener {
            showAddMoneyHistoryDialog(this)
        }
    }

    /** Runs before onResume: a payment that the UPI app does not report as successful files no request. */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A missing extra becomes "", which never contains the success marker and so counts as a
        // failure.
        val response = data?.getStringExtra("response").orEmpty()
        // Returning with RESULT_OK and a response like "...&Status=SUCCESS" keeps the flag; a
        // cancel, a non-OK code or any other status clears it before onResume sees it.
        if (requestCode == UPI_PAYMENT_REQUEST_CODE && !(resultCode == RESULT_OK && response.contains("Status=SUCCESS", ignoreCase = true))) {
            hasInitiatedPayment = false
            Toast.makeText(this, "Payment failed or cancelled", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        listeners.forEach { it.remove() }
        statusListener?.remove()
    }

    override fun onResume() {
        super.onResume()
        // onResume also runs on first start and after any other activity, but the flag is true
        // only after a launched payment was not reported as failed.
        if (hasInitiatedPayment) {
            // The amount is reread from the field at return time rather than taken from the value
            // sent to the UPI app.
            val amount = findViewById<EditText>(R.id.enter_amount).text.toString().trim()
            if (amount.isNotEmpty()) {
                submitAddMoneyRequest(userPhone!!, amount) // Submit the request only when returning to the app
                hasInitiatedPayment = false // Reset flag to prevent multiple calls
            }
        }
    }

    private fun listenForUpiUpdates() {
        listeners += db.collection("settings").document("upi_config")
            .addSnapshotListener { document, error ->
                if (error != null) {
                    Log.e("AddMoneyActivity", "❌ Error fetching UPI ID: ", error)
                    return@addSnapshotListener
                }
                if (document != null && document.exists()) {
                    // A missing "upi_id" field resets the ID to the sentinel; a deleted document
                    // leaves the last value in place.
                    currentUpiId = document.getString("upi_id") ?: "Not Set"
                    Log.d("AddMoneyActivity", "✅ Updated UPI ID: $currentUpiId")
                }
            }
    }

    private fun listenForWhatsappNumber() {
        listeners += db.collection("settings")
            .document("contact_config")
            .addSnapshotListener { document, error ->
                if (error != null) {
                    Log.e("YourActivity", "❌ Error fetching WhatsApp number: ", error)
                    return@addSnapshotListener
                }
                if (document != null && document.exists()) {
                    Log.d("YourActivity", "📄 Raw Document Data: ${document.data}")
                    // A missing field gives "", which makes the upload button show its "not
                    // available" toast.
                    currentWhatsappNumber = document.getString("whatsapp_number") ?: ""
                    Log.d("YourActivity", "✅ Updated WhatsApp number: $currentWhatsappNumber")
                } else {
                    Log.w("YourActivity", "⚠️ Document does not exist")
                }
            }
    }

    private fun loadUserBalance() {
        if (userPhone == null) {
            Toast.makeText(this, "Error: User not logged in!", Toast.LENGTH_LONG).show()
            Log.e("AddMoneyActivity", "❌ userPhone is NULL!")
            return
        }

        Log.d("AddMoneyActivity", "📌 Fetching balance for phone: $userPhone")

        // Listens to the user's document, so the balance label follows every server-side change
        // while the screen lives.
        listeners += db.collection("users").document(userPhone!!)
            .addSnapshotListener { document, error ->
                if (error != null) {
                    Log.e("MainActivity", "❌ Firestore listen failed: ", error)
                    return@addSnapshotListener
                }
                if (document != null && document.exists()) {
                    // A missing "balance" field shows as ₹0, the same as a missing document.
                    val balance = document.getLong("balance") ?: 0L
                    availableBalanceTextView.text = "Balance: ₹$balance"
                    Log.d("AddMoneyActivity", "💰 Balance Retrieved: $balance")
                } else {
                    availableBalanceTextView.text = "Balance: ₹0"
                    Log.e("AddMoneyActivity", "❌ User document does not exist in Firestore!")
                }
            }
    }

    private fun submitAddMoneyRequest(userPhone: String, amount: String) {
        // Both formats use the device's default locale and time zone.
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        val sdfDateTime = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())

        val currentDateOnly = sdf.format(Date())  // Only Date
        val currentDateTime = sdfDateTime.format(Date()) // Full DateTime

        // "timestamp" holds only the yyyy-MM-dd date and "submittedAt" the full yyyy-MM-dd
        // HH:mm:ss time; amount.toInt() expects integer text.
        val request = hashMapOf(
            "userId" to userPhone,
            "amount" to amount.toInt(),
            "status" to "Pending",
            "timestamp" to currentDateOnly,  // Only store date
            "submittedAt" to currentDateTime // Store full date & time
        )

        db.collection("add_money_requests")
            .add(request)
            .addOnSuccessListener {
                Log.d("AddMoneyActivity", "✅ Request Submitted: $request")
                Toast.makeText(this, "Request Submitted Successfully!", Toast.LENGTH_SHORT).show()
                confirmationTextView.text = "Waiting for admin confirmation. Estimated time: 10 to 15 min."
                confirmationTextView.visibility = TextView.VISIBLE
                hasSentScreenshot = false
                // Watching starts only after the write succeeds, so a failed submission leaves no
                // status listener.
                listenForStatusUpdate(userPhone)
            }
            .addOnFailureListener { e ->
                Log.e("AddMoneyActivity", "❌ Error submitting request", e)
                Toast.makeText(this, "Error submitting request!", Toast.LENGTH_SHORT).show()
            }
    }

    private fun startUpiPayment(amount: String, upiId: String, name: String) {
        val uri = Uri.parse("upi://pay?pa=$upiId&pn=$name&tn=Adding money to wallet&am=$amount&cu=INR")
        val upiIntent = Intent(Intent.ACTION_VIEW, uri)
        val chooser = Intent.createChooser(upiIntent, "Pay with UPI")

        try {
            startActivityForResult(chooser, UPI_PAYMENT_REQUEST_CODE) // Use startActivityForResult
        } catch (e: Exception) {
            Log.e("UPI", "❌ No UPI apps found", e)
            Toast.makeText(this, "No UPI apps found!", Toast.LENGTH_SHORT).show()
        }
    }


    private fun listenForStatusUpdate(userPhone: String) {
        // Drops any listener from an earlier submission so only one query stays active.
        statusListener?.remove()
        statusListener = db.collection("add_money_requests")
            .whereEqualTo("userId", userPhone)
            .whereEqualTo("status", "Pending")
            .addSnapshotListener { snapshots, error ->
                if (error != null) {
                    Log.e("AddMoneyActivity", "❌ Error listening for status updates: $error")
                    return@addSnapshotListener
                }

                // A request that the admin approves or rejects leaves this Pending-only result.
                if (snapshots!!.isEmpty) confirmationTextView.visibility = TextView.GONE
                snapshots.forEach { doc ->
                    val status = doc.getString("status") ?: "Pending"
                    if (status != "Pending") {
                        confirmationTextView.visibility = TextView.GONE // Hide message if status updates
                        return@addSnapshotListener
                    }
                }
            }
    }



    private fun showAddMoneyHistoryDialog(context: Context) {
        val inflater = LayoutInflater.from(context)
        val dialogView = inflater.inflate(R.layout.dialog_add_money_history, null)

        val listView = dialogView.findViewById<ListView>(R.id.history_list_addmoney)
        val closeButton = dialogView.findViewById<Button>(R.id.close_dialog_addmoney)

        // Filled asynchronously by the query below, after the dialog is already shown.
        val historyList = mutableListOf<AddMoneyHistory>()

        if (userPhone.isNullOrEmpty()) {
            Log.e("AddMoneyHistory", "❌ ERROR: User ID not found in SharedPreferences!")
            Toast.makeText(context, "Error: User is not logged in!", Toast.LENGTH_SHORT).show()
            return
        }

        db.collection("add_money_requests")
            .whereEqualTo("userId", userPhone)
            .get()
            .addOnSuccessListener { documents ->
                for (document in documents) {
                    // Amounts are read as Long and shown as text; a missing amount shows "0" and a
                    // missing status "Pending".
                    val amount = document.getLong("amount")?.toString() ?: "0"
                    val status = document.getString("status") ?: "Pending"
                    historyList.add(AddMoneyHistory(amount, status))
                }

                val adapter = AddMoneyHistoryAdapter(context, historyList)
                listView.adapter = adapter
            }
            .addOnFailureListener {
                Toast.makeText(context, "Error fetching history", Toast.LENGTH_SHORT).show()
            }

        val alertDialog = AlertDialog.Builder(context)
            .setView(dialogView)
            .setCancelable(false)
            .create()

        alertDialog.show()

        closeButton.setOnClickListener {
            alertDialog.dismiss()
        }
    }
}
