/*
 * Renders each ChartData as one item_calendar_block cell: a day name, a date shortened to a
 * two-digit year, a middle value, and left and right columns built from string lists.
 * onBindViewHolder fills the fixed text views directly and passes each column to populateColumn.
 * That method rebuilds the column's children from scratch, so recycled cells never keep values
 * from an earlier item.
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
import com.example.mahadev.model.ChartData
import java.util.Locale

class CalendarAdapter(private val chartList: List<ChartData>) :
    RecyclerView.Adapter<CalendarAdapter.CalendarViewHolder>() {

    inner class CalendarViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val dayText: TextView = view.findViewById(R.id.dayText)
        val dateText: TextView = view.findViewById(R.id.dateText)
        val leftColumn: LinearLayout = view.findViewById(R.id.leftColumn)
        val middleText: TextView = view.findViewById(R.id.middleText)
        val rightColumn: LinearLayout = view.findViewById(R.id.rightColumn)
        val leftDivider: View = view.findViewById(R.id.view) // Identify left divider
        val rightDivider: View = view.findViewById(R.id.view2) // Identify right divider
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CalendarViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_calendar_block, parent, false)
        return CalendarViewHolder(view)
    }

    override fun onBindViewHolder(holder: CalendarViewHolder, position: Int) {
        // Ensure dividers are visible on recycled views
        holder.leftDivider.visibility = View.VISIBLE
        holder.rightDivider.visibility = View.VISIBLE

        val item = chartList[position]

        holder.dayText.text = item.day  // Show day name

        // ✅ Format Date Properly
        try {
            // Parsing expects day-month-year with a four-digit year; the output keeps the day and
            // month and only the year's last two digits.
            val inputFormat = SimpleDateFormat("dd-MM-yyyy", Locale.getDefault())
            val outputFormat = SimpleDateFormat("dd-MM-yy", Locale.getDefault())
            val parsedDate = inputFormat.parse(item.date)
            // A null parse result falls back to the raw date string, and a thrown parse error
            // falls back the same way in the catch below.
            holder.dateText.text = parsedDate?.let { outputFormat.format(it) } ?: item.date
        } catch (e: Exception) {
            holder.dateText.text = item.date
            Log.e("CalendarAdapter", "Date parsing error: ${e.message}")
        }

        Log.d("CalendarAdapter", "Populating block for ${item.day} (${item.date})")

        // Populate Left Column
        populateColumn(holder.leftColumn, item.left, "LEFT")

        // Set Middle Text
        holder.middleText.text = item.middle

        // Populate Right Column
        populateColumn(holder.rightColumn, item.right, "RIGHT")
    }

    override fun getItemCount(): Int = chartList.size

    /**
     * Each string in data becomes one centered, black, 14sp TextView, added in list order; an
     * empty list leaves the column blank. The label only tags log lines.
     */
    private fun populateColumn(layout: LinearLayout, data: List<String>, label: String) {
        // This is needed because a recycled row still holds the previous item's children; without
        // it the new values would be added after the old ones.
        layout.removeAllViews()  // Clear previous data

        for (value in data) {
            val textView = TextView(layout.context).apply {
                text = value
                textSize = 14f
                setTextColor(Color.BLACK)
                gravity = Gravity.CENTER
            }
            layout.addView(textView)
            Log.d("CalendarAdapter", "Added $value to $label column")
        }
    }
}
