/*
 * Renders each ChartDataGali into the same item_calendar_block layout that CalendarAdapter uses,
 * but binds only the day name, the date shortened to a two-digit year, and the middle value. The
 * columns and dividers in that layout are never touched here, so they keep the state they had when
 * the row was inflated.
 */
package com.example.mahadev.ui.auth

import android.graphics.Color
import android.icu.text.SimpleDateFormat
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.mahadev.R
import com.example.mahadev.model.ChartDataGali
import java.util.Locale

class CalendarAdapterGali(private val chartList: List<ChartDataGali>) :
    RecyclerView.Adapter<CalendarAdapterGali.CalendarViewHolder>() {

    /**
     * Looks up only the three views this adapter writes to.
     */
    inner class CalendarViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val dayText: TextView = view.findViewById(R.id.dayText)
        val dateText: TextView = view.findViewById(R.id.dateText)

        val middleText: TextView = view.findViewById(R.id.middleText)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CalendarViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_calendar_block, parent, false)
        return CalendarViewHolder(view)
    }

    override fun onBindViewHolder(holder: CalendarViewHolder, position: Int) {


        val item = chartList[position]

        holder.dayText.text = item.day  // Show day name

        // ✅ Format Date Properly
        try {
            val inputFormat = SimpleDateFormat("dd-MM-yyyy", Locale.getDefault())
            val outputFormat = SimpleDateFormat("dd-MM-yy", Locale.getDefault())
            val parsedDate = inputFormat.parse(item.date)
            // A null parse result keeps the raw date text, as the catch below does when the
            // pattern does not match.
            holder.dateText.text = parsedDate?.let { outputFormat.format(it) } ?: item.date
        } catch (e: Exception) {
            holder.dateText.text = item.date
            Log.e("CalendarAdapterGali", "Date parsing error: ${e.message}")
        }

        Log.d("CalendarAdapterGali", "Populating block for ${item.day} (${item.date})")

        // Set Middle Text
        holder.middleText.text = item.middle
    }

    override fun getItemCount(): Int = chartList.size

    /**
     * Builds one centered, black, 14sp TextView per string after clearing the layout, so repeated
     * calls on the same layout replace the old views rather than stacking new ones on top. The
     * label appears only in the log.
     */
    private fun populateColumn(layout: LinearLayout, data: List<String>, label: String) {
        layout.removeAllViews()  // Clear previous data

        for (value in data) {
            val textView = TextView(layout.context).apply {
                text = value
                textSize = 14f
                setTextColor(Color.BLACK)
                gravity = Gravity.CENTER
            }
            layout.addView(textView)
            Log.d("CalendarAdapterGali", "Added $value to $label column")
        }
    }
}
