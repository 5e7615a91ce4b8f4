/*
 * Shows the current user's bids as a live list, newest first. onCreate reads the phone number
 * saved in shared preferences and finishes at once if it is empty; otherwise it connects a
 * RecyclerView to an adapter that shares this activity's bidList, then calls fetchBidHistory. That
 * method registers a Firestore snapshot listener whose callbacks rebuild bidList and make the
 * adapter redraw. onDestroy removes the listener so no callbacks arrive after the activity is
 * gone.
 */
package com.example.mahadev.ui.auth

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.mahadev.R
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import unnamed.BidData

class BidHistoryActivity : AppCompatActivity() {
    private lateinit var db: FirebaseFirestore
    private lateinit var auth: FirebaseAuth
    private lateinit var bidHistoryRecyclerView: RecyclerView
    private lateinit var bidHistoryAdapter: BidHistoryAdapter
    private lateinit var userPhone: String

    /**
     * The adapter receives this same list object, not a copy, so the listener changes it in place
     * instead of replacing it.
     */
    private val bidList = mutableListOf<BidData>()  // ✅ Holds bid data
    private var bidsListener: ListenerRegistration? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bid_history)

        db = FirebaseFirestore.getInstance()
        auth = FirebaseAuth.getInstance()

        val backButton: ImageView = findViewById(R.id.back_buttons)
        backButton.setOnClickListener {
            finish()
        }
        // ✅ Get userPhone from SharedPreferences
        val sharedPref = getSharedPreferences("UserPrefs", Context.MODE_PRIVATE)
        userPhone = sharedPref.getString("userPhone", "") ?: ""

        // Returning here skips the adapter setup and the query, so no listener exists and the safe
        // call in onDestroy does nothing.
        if (userPhone.isEmpty()) {
            Toast.makeText(this, "❌ Error: User not logged in!", Toast.LENGTH_SHORT).show()
            Log.e("BidHistoryActivity", "❌ Error: User phone not found in SharedPreferences!")
            finish()
            return
        }

        Log.d("BidHistoryActivity", "📌 Fetching bid history for user: $userPhone")

        // ✅ Setup RecyclerView
        bidHistoryRecyclerView = findViewById(R.id.bid_history_recycler_view)
        bidHistoryRecyclerView.layoutManager = LinearLayoutManager(this)
        bidHistoryAdapter = BidHistoryAdapter(bidList)
        bidHistoryRecyclerView.adapter = bidHistoryAdapter

        // ✅ Fetch bid history
        fetchBidHistory()
    }

    override fun onDestroy() {
        super.onDestroy()
        bidsListener?.remove()
    }

    private fun fetchBidHistory() {
        // Filtering on one field while ordering on another needs a Firestore composite index;
        // without one the listener receives an error and the list stays empty.
        bidsListener = db.collection("bids")
            .whereEqualTo("userPhone", userPhone)  // ✅ Get bids for the logged-in user
            .orderBy("timestamp", Query.Direction.DESCENDING)  // ✅ Show latest bids first
            .addSnapshotListener { snapshots, e ->
                if (e != null) {
                    Log.e("BidHistoryActivity", "❌ Error fetching bid history: $e")
                    return@addSnapshotListener
                }

                // Each snapshot carries the full result set, so the list is rebuilt from scratch
                // rather than appended to, which avoids duplicate rows.
                bidList.clear() // ✅ Clear old list
                for (document in snapshots!!) {
                    val bid = document.toObject(BidData::class.java) // ✅ Convert Firestore data to BidData

                    // ✅ Ensure timestamp is correctly retrieved
                    val timestamp = document.getLong("timestamp") ?: 0L
                    bid.timestamp = timestamp // ✅ Store timestamp in BidData object

                    bidList.add(bid)
                }

                bidHistoryAdapter.notifyDataSetChanged()  // ✅ Refresh UI
            }
    }



}
