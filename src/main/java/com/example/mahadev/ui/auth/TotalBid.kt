/*
 * Loads every bids document whose timestamp is at or after local midnight today, adds up bidAmount
 * per selectedButton value, and shows one Total per button through TotalAdapter. onCreate attaches
 * the adapter to totalList before starting the query, and the success callback refills that same
 * list in place.
 */
package com.example.mahadev.ui.auth

import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.mahadev.R
import com.google.firebase.firestore.FirebaseFirestore
import java.util.Calendar
import unnamed.Total

class TotalBid : AppCompatActivity() {

    private lateinit var adapter: TotalAdapter
    private val totalList = mutableListOf<Total>()

    private lateinit var recyclerView: RecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_total_bid)

        recyclerView = findViewById(R.id.userRecyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)
        adapter = TotalAdapter(totalList)
        recyclerView.adapter = adapter

        loadTodayBidsGroupedByButton()
    }

    private fun loadTodayBidsGroupedByButton() {
        val db = FirebaseFirestore.getInstance()

        // Get today's start time in milliseconds
        val calendar = Calendar.getInstance()
        // Zeroing hour, minute, second and millisecond moves the current time back to midnight in
        // the device's time zone, and startOfDay is compared against the timestamp field as epoch
        // milliseconds.
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        val startOfDay = calendar.timeInMillis

        db.collection("bids")
            .whereGreaterThanOrEqualTo("timestamp", startOfDay) // Filter today ke bids
            .get()
            .addOnSuccessListener { documents ->
                val groupedData = mutableMapOf<String, Int>()

                // Documents without selectedButton are skipped, and a missing bidAmount adds 0.
                // Example: bids A 10, A 20 and B 5 give A=30 and B=5.
                for (doc in documents) {
                    val button = doc.getString("selectedButton") ?: continue
                    val amount = doc.getLong("bidAmount")?.toInt() ?: 0

                    groupedData[button] = groupedData.getOrDefault(button, 0) + amount
                }

                // Clearing first keeps repeated loads from duplicating rows. Rows follow the order
                // in which each button was first seen, since mutableMapOf keeps insertion order.
                totalList.clear()
                for ((button, totalAmount) in groupedData) {
                    totalList.add(Total(button, totalAmount))
                }

                adapter.notifyDataSetChanged()
            }
            .addOnFailureListener {
                Toast.makeText(this, "❌ Failed to load data", Toast.LENGTH_SHORT).show()
            }
    }
}
