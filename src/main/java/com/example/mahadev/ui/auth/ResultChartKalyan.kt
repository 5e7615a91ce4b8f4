/*
 * Shows one game's results for the last 60 days as a seven-column calendar grid. Each day is read
 * from its own document in the Firestore "dailyResultsPlay" collection, and the entry is picked
 * out by the game name passed in the intent. onCreate starts all the reads. A shared counter waits
 * until every read has finished, then the sorted list goes to the adapter. Cleanup runs only after
 * that and deletes documents older than the 60 newest dates.
 */
package com.example.mahadev.ui.auth

import android.os.Bundle
import android.util.Log
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.mahadev.R
import com.example.mahadev.model.ChartDataKalyan
import com.google.firebase.firestore.FirebaseFirestore
import unnamed.VerticalSpacingItemDecoration
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class ResultChartKalyan : AppCompatActivity() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: CalendarAdapterKalyan

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_resultchart)

        // BUTTON_NAME titles the screen and is also the key looked up in each day's document, so a
        // missing extra makes the lookup use "Game Selection".
        val buttonName = intent.getStringExtra("BUTTON_NAME") ?: "Game Selection"

        val titleTextView = findViewById<TextView>(R.id.chartTitle)
        titleTextView.text = buttonName

        recyclerView = findViewById(R.id.calendarRecyclerView)

        // Seven columns give one week per row.
        recyclerView.layoutManager = GridLayoutManager(this, 7)

        recyclerView.addItemDecoration(VerticalSpacingItemDecoration(16))

        // The callback fires only after every one of the 60 lookups has finished, and old
        // documents are pruned only after the chart is shown.
        fetchChartDataForLastNDays(60) { chartList ->
            adapter = CalendarAdapterKalyan(chartList)
            recyclerView.adapter = adapter
            deleteOldChartData(60)
        }
    }

    /**
     * All `days` reads are issued at once, walking back from today. Their success listeners run on
     * the main thread, so fetchedCount and resultList are shared without locking.
     */
    private fun fetchChartDataForLastNDays(days: Int, onResult: (List<ChartDataKalyan>) -> Unit) {
        val db = FirebaseFirestore.getInstance()
        val resultsRef = db.collection("dailyResultsPlay")

        val calendar = Calendar.getInstance()
        val dateFormat = SimpleDateFormat("dd-MM-yyyy", Locale.getDefault())

        val resultList = mutableListOf<ChartDataKalyan>()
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
                        val resultMap = doc.data ?: emptyMap<String, Any>()

                        val buttonName = intent.getStringExtra("BUTTON_NAME") ?: "Game Selection"
                        // The entry must be a String shaped "left-right". A missing or non-string
                        // entry skips the day, so the list can hold fewer than `days` items.
                        val resultStr = resultMap[buttonName] as? String
                        if (resultStr != null) {
                            val parts = resultStr.split("-")
                            // For example, "127-04" gives left ["1", "2", "7"] and right "04". A
                            // value without a dash gives right "**".
                            val left = parts.getOrNull(0)
                                ?.chunked(1) ?: listOf("*", "*", "*")  // Convert "127" to ["1", "2", "7"]
                            val right = parts.getOrNull(1) ?: "**"

                            resultList.add(ChartDataKalyan(dayName, date, left, right))
                        }
                    }

                    // Once all results are fetched, sort them and hand them over
                    if (fetchedCount == days) {
                        // Sort by actual date, descending (latest first)
                        if (resultList.size > 1) resultList.sortByDescending {
                            // Sorting parses the dates because dd-MM-yyyy text does not sort by
                            // time, as "02-01" would come before "15-12".
                            dateFormat.parse(it.date)
                        }

                        // Sorting descending and then reversing leaves the list oldest first.
                        onResult(resultList.reversed()) // Reverse to show latest last
                    }
                }

            calendar.add(Calendar.DAY_OF_YEAR, -1) // Move back one day
        }
    }

    /**
     * The whole collection is read and the ids are sorted as dates, newest first. Ids that fail to
     * parse get a null key, which sorts last here, so they are among the first deleted.
     */
    private fun deleteOldChartData(keepCount: Int = 60) {
        val db = FirebaseFirestore.getInstance()
        val resultsRef = db.collection("dailyResultsPlay")
        val dateFormat = SimpleDateFormat("dd-MM-yyyy", Locale.getDefault())

        resultsRef.get()
            .addOnSuccessListener { snapshot ->
                // Document ids are dates, so compare them as dates (latest first)
                val sortedDocs = snapshot.documents.sortedByDescending {
                    runCatching { dateFormat.parse(it.id) }.getOrNull()
                }

                if (sortedDocs.size > keepCount) {
                    // For example, 75 documents with keepCount 60 drops the 15 oldest. Each delete
                    // is independent, and a failure is only logged.
                    val docsToDelete = sortedDocs.drop(keepCount)

                    for (doc in docsToDelete) {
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
