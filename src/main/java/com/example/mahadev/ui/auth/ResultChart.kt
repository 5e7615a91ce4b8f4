/*
 * Shows a seven-column calendar grid of daily results for the game named by the launching intent's
 * BUTTON_NAME extra, then trims old data. onCreate sets up the grid and starts per-day Firestore
 * reads for 60 days. When every read has finished, the callback builds the adapter and only then
 * calls deleteOldChartData, which keeps the newest 60 documents of the same collection.
 */
package com.example.mahadev.ui.auth

import android.os.Bundle
import android.util.Log
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.mahadev.R
import com.example.mahadev.model.ChartData
import com.google.firebase.firestore.FirebaseFirestore
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import unnamed.VerticalSpacingItemDecoration

class ResultChart : AppCompatActivity() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: CalendarAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_resultchart)

        // A missing extra falls back to "Game Selection"; the fetch repeats this fallback, so the
        // title and the lookup key always match.
        val buttonName = intent.getStringExtra("BUTTON_NAME") ?: "Game Selection"
        findViewById<TextView>(R.id.chartTitle).text = buttonName

        recyclerView = findViewById(R.id.calendarRecyclerView)
        // Seven columns, so each grid row holds seven day cells.
        recyclerView.layoutManager = GridLayoutManager(this, 7)
        recyclerView.addItemDecoration(VerticalSpacingItemDecoration(16))

        fetchChartDataForLastNDays(60) { chartList ->
            adapter = CalendarAdapter(chartList)
            recyclerView.adapter = adapter

            // 👇 Only after data is fetched and adapter is set, delete older data
            deleteOldChartData(keepCount = 60)
        }
    }

    private fun fetchChartDataForLastNDays(days: Int, onResult: (List<ChartData>) -> Unit) {
        val db = FirebaseFirestore.getInstance()
        val resultsRef = db.collection("dailyResults")

        val calendar = Calendar.getInstance()
        val dateFormat = SimpleDateFormat("dd-MM-yyyy", Locale.getDefault())

        val resultList = mutableListOf<ChartData>()
        // Counts finished reads, failed ones included; reaching days marks the last one.
        var fetchedCount = 0

        for (i in 0 until days) {
            val date = dateFormat.format(calendar.time)
            val dayName = SimpleDateFormat("EEE", Locale.getDefault()).format(calendar.time)

            resultsRef.document(date).get()
                // A failed read is counted too, as a day without a result, so the chart still shows.
                .continueWith { if (it.isSuccessful) it.result else null }
                .addOnSuccessListener { doc ->
                    fetchedCount++
                    if (doc?.exists() == true) {
                        val map = doc.data ?: emptyMap<String, Any>()
                        val buttonName = intent.getStringExtra("BUTTON_NAME") ?: "Game Selection"
                        // A missing key or a non-String value skips the day, so the list can hold
                        // fewer than days entries.
                        val resultStr = map[buttonName] as? String

                        if (resultStr != null) {
                            // For example, "123-45-678" gives left [1,2,3], center "45" and right
                            // [6,7,8]. "123" alone gives center "**" and right three "*".
                            val parts = resultStr.split("-")
                            val left = parts.getOrNull(0)?.chunked(1) ?: listOf("*", "*", "*")  // chunk to list
                            val center = parts.getOrNull(1) ?: "**"
                            val right = parts.getOrNull(2)?.chunked(1) ?: listOf("*", "*", "*")  // chunk to list

                            resultList.add(ChartData(dayName, date, left, center, right))
                        }
                    }

                    // Runs only after every one of the days reads has finished, because the
                    // listeners are counted rather than awaited.
                    if (fetchedCount == days) {
                        // Sort by date descending (latest first)
                        if (resultList.size > 1) {
                            // Reads finish in any order, so the list is sorted here. Descending
                            // followed by the reversal below yields oldest-first overall.
                            resultList.sortByDescending { item ->
                                dateFormat.parse(item.date)
                            }
                        }

                        // Reverse to display from oldest -> latest
                        onResult(resultList.reversed())

                    }
                }

            calendar.add(Calendar.DAY_OF_YEAR, -1)
        }
    }
    private fun deleteOldChartData(keepCount: Int = 60) {
        val db = FirebaseFirestore.getInstance()
        val resultsRef = db.collection("dailyResults")
        val dateFormat = SimpleDateFormat("dd-MM-yyyy", Locale.getDefault())

        // Reads the whole collection, not just the fetched window.
        resultsRef.get()
            .addOnSuccessListener { snapshot ->
                // Sort by the date in the doc ID, latest first
                val allDocs = snapshot.documents.sortedByDescending {
                    // IDs that don't parse become null, and nulls sort last in a descending order,
                    // so they fall among the documents removed when the count exceeds keepCount.
                    runCatching { dateFormat.parse(it.id) }.getOrNull()
                }

                if (allDocs.size > keepCount) {
                    // For example, 75 documents with keepCount 60 deletes the 15 oldest. The limit
                    // counts documents, not calendar days.
                    val docsToDelete = allDocs.drop(keepCount) // Keep latest keepCount, delete the rest
                    for (doc in docsToDelete) {
                        // Each delete runs on its own; a failure is only logged.
                        resultsRef.document(doc.id).delete()
                            .addOnSuccessListener {
                                Log.d("Cleanup", "Deleted old result: ${doc.id}")
                            }
                            .addOnFailureListener {
                                Log.e("Cleanup", "Failed to delete: ${doc.id}")
                            }
                    }
                }
            }
            .addOnFailureListener {
                Log.e("Cleanup", "❌ Error fetching results for cleanup", it)
            }
    }
}
