/*
 * Binds each ChartDataKalyan entry to one inflated calendar block showing the day label, the date
 * with a two-digit year, the left list stacked as centred TextViews, and the middle text.
 * onCreateViewHolder inflates the row and caches its views in CalendarViewHolder, and
 * onBindViewHolder fills them for a position, handing the left list to populateColumn. The adapter
 * only reads the list it is given and never changes it.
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
import com.example.mahadev.model.ChartDataKalyan
import java.util.Locale

class CalendarAdapterKalyan(
    private val chartList: List<ChartDataKalyan>
) : RecyclerView.Adapter<CalendarAdapterKalyan.CalendarViewHolder>() {

    /**
     * Views are looked up once per inflated row, so later binds reuse them instead of searching
     * the layout again.
     */
    inner class CalendarViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val dayText: TextView = view.findViewById(R.id.dayText)
        val dateText: TextView = view.findViewById(R.id.dateText)
        val leftColumn: LinearLayout = view.findViewById(R.id.leftColumn)
        val middleText: TextView = view.findViewById(R.id.middleText)
        val leftDivider: View = view.findViewById(R.id.view)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CalendarViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_calendar_block, parent, false)
        return CalendarViewHolder(view)
    }

    override fun getItemCount(): Int = chartList.size

    override fun onBindViewHolder(holder: CalendarViewHolder, position: Int) {
        holder.leftDivider.visibility = View.VISIBLE
        val item = chartList[position]
        holder.dayText.text = item.day

        // Reformat date from "dd-MM-yyyy" to "dd-MM-yy"
        holder.dateText.text = try {
            // For example "05-03-2024" parses and prints as "05-03-24"; a value that does not
            // parse throws into the catch below, and a null parse result also falls back to the
            // raw string.
            val inputFormat = SimpleDateFormat("dd-MM-yyyy", Locale.getDefault())
            val outputFormat = SimpleDateFormat("dd-MM-yy", Locale.getDefault())
            val date = inputFormat.parse(item.date)
            date?.let { outputFormat.format(it) } ?: item.date
        } catch (e: Exception) {
            Log.e("CalendarAdapterKalyan", "Date parsing error: ${e.message}")
            item.date // fallback to raw date if parsing fails
        }

        Log.d("CalendarAdapterKalyan", "Populating block for ${item.day} (${item.date})")
        populateColumn(holder.leftColumn, item.left, "LEFT")

        holder.middleText.text = item.middle
    }

    private fun populateColumn(layout: LinearLayout, data: List<String>, label: String) {
        // Clearing first is required because a recycled row still holds the TextViews of its
        // earlier item, which would otherwise pile up; an empty list leaves the column blank.
        layout.removeAllViews()
        data.forEach { item ->
            TextView(layout.context).apply {
                text = item
                textSize = 14f
                setTextColor(Color.BLACK)
                gravity = Gravity.CENTER
                layout.addView(this)
                Log.d("CalendarAdapterKalyan", "Added $item to $label column")
            }
        }
    }
}
