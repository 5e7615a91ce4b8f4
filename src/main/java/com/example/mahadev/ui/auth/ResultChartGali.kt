/*
 * Shows a seven-column calendar of one game's daily results, with the game name taken from the
 * BUTTON_NAME intent extra. onCreate reads the last 60 day documents, keyed dd-MM-yyyy, from the
 * dailyResultsGali collection. Once every read has answered, it hands the entries oldest first to
 * CalendarAdapterGali. Only then does it delete all but the 60 newest day documents.
 */
package com.example.mahadev.ui.auth

import android.os.Bundle
import android.util.Log
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.mahadev.R
import com.example.mahadev.model.ChartDataGali
import com.google.firebase.firestore.FirebaseFirestore
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import unnamed.VerticalSpacingItemDecoration

class ResultChartGali : AppCompatActivity() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: CalendarAdapterGali

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_resultchart)

        // Each fetch callback looks up the result field by this same extra and fallback.
        val buttonName = intent.getStringExtra("BUTTON_NAME") ?: "Game Selection"
        findViewById<TextView>(R.id.chartTitle).text = buttonName

        recyclerView = findViewById(R.id.calendarRecyclerView)

        // ⬇️ GridLayout with 7 columns ⬇️
        recyclerView.layoutManager = GridLayoutManager(this, 7)

        recyclerView.addItemDecoration(VerticalSpacingItemDecoration(16))

        fetchChartDataForLastNDays(60) { chartList ->
            adapter = CalendarAdapterGali(chartList)
            recyclerView.adapter = adapter
            // Cleanup starts only here, after every read has answered, so deletion cannot overlap
            // the reads; it keeps the same 60-day count that the chart fetches.
            deleteOldChartData(60)
        }
    }

    /**
     * Reads one document per day, from today back to days-1 days ago. The sorted list reaches
     * onResult once all `days` reads have finished; a failed read counts as a day without a result.
     */
    private fun fetchChartDataForLastNDays(days: Int, onResult: (List<ChartDataGali>) -> Unit) {
        val db = FirebaseFirestore.getInstance()
        val resultsRef = db.collection("dailyResultsGali")

        val calendar = Calendar.getInstance()
        val simpleDateFormat = SimpleDateFormat("dd-MM-yyyy", Locale.getDefault())
        val resultList = mutableListOf<ChartDataGali>()
        // Task runs these callbacks on the main thread when no executor is given, so increments
        // never overlap. Missing or failed days also advance the counter, so the list can be
        // shorter than days.
        var fetchedCount = 0

        for (i in 0 until days) {
            // calendar moves back one day at the end of each pass, so i = 0 is today and i = 59 is
            // 59 days ago.
            val dateStr = simpleDateFormat.format(calendar.time)
            val dayOfWeek =
                SimpleDateFormat("EEE", Locale.getDefault()).format(calendar.time)

            resultsRef.document(dateStr).get()
                // A failed read is counted too, as a day without a result, so the chart still shows.
                .continueWith { if (it.isSuccessful) it.result else null }
                .addOnSuccessListener { doc ->
                    fetchedCount++
                    if (doc?.exists() == true) {
                        val data = doc.data ?: emptyMap<String, Any>()
                        val intentName = intent.getStringExtra("BUTTON_NAME") ?: "Game Selection"

                        (data[intentName] as? String)?.let { fullResult ->
                            val parts = fullResult.split("-")
                            val middle = parts.getOrNull(0) ?: "**"

                            resultList.add(ChartDataGali(dayOfWeek, dateStr, middle))
                        }
                    }

                    // Reads complete in any order, so whichever day's callback arrives last
                    // delivers the list.
                    if (fetchedCount == days) {
                        if (resultList.size > 1) {
                            // Sorts newest first by parsing each date string back; the reversal
                            // below then puts two days ago, yesterday and today in that order for
                            // the adapter.
                            resultList.sortWith { o1, o2 ->
                                compareValues(
                                    simpleDateFormat.parse(o2.date),
                                    simpleDateFormat.parse(o1.date)
                                )
                            }
                        }

                        onResult(resultList.reversed())
                    }
                }

            calendar.add(Calendar.DAY_OF_YEAR, -1)
        }
    }

    private fun deleteOldChartData(keepCount: Int = 60) {
        val db = FirebaseFirestore.getInstance()
        val resultsRef = db.collection("dailyResultsGali")

        resultsRef.get()
            .addOnSuccessListener { snapshot ->
                // Document ids are dd-MM-yyyy dates; ids that are not dates sort as oldest
                val idFormat = SimpleDateFormat("dd-MM-yyyy", Locale.getDefault())
                // Parsing with a ParsePosition returns null instead of throwing on an id that is
                // not a date, which lets such ids take part in the sort.
                val sortedDocs = snapshot.documents.sortedWith { a, b ->
                    compareValues(
                        idFormat.parse(b.id, ParsePosition(0)),
                        idFormat.parse(a.id, ParsePosition(0))
                    ) // latest to oldest
                }

                if (sortedDocs.size > keepCount) {
                    // With 65 documents and keepCount 60, the 5 oldest or non-date entries are
                    // removed; each delete is sent on its own, and a failure is only logged.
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
