/*
 * Fills one list row per add-money request. It reuses ArrayAdapter's one-line platform row and
 * swaps in its own text: the amount after a rupee sign, two spaces, then the status.
 */
package com.example.mahadev.ui.auth

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

/** One row per add-money request: its amount and status. */
class AddMoneyHistoryAdapter(context: Context, private val historyList: List<AddMoneyHistory>) :
    ArrayAdapter<AddMoneyHistory>(context, android.R.layout.simple_list_item_1, historyList) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // The base adapter inflates or recycles a simple_list_item_1 row, whose root is a
        // TextView, so the cast holds; only the text is replaced afterwards.
        val row = super.getView(position, convertView, parent) as TextView
        val item = historyList[position]
        row.text = "₹${item.amount}  ${item.status}"
        return row
    }
}
