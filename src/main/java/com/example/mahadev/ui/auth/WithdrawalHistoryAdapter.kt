/*
 * Fills one list row per withdrawal request. It reuses ArrayAdapter's one-line platform row and
 * sets its text to the rupee amount, the status and the type, separated by two spaces.
 */
package com.example.mahadev.ui.auth

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

/** One row per withdrawal request: its amount, status and type. */
class WithdrawalHistoryAdapter(context: Context, private val historyList: List<WithdrawalHistory>) :
    ArrayAdapter<WithdrawalHistory>(context, android.R.layout.simple_list_item_1, historyList) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // simple_list_item_1's root is a TextView, so the recycled or inflated row can be cast and
        // only its text replaced.
        val row = super.getView(position, convertView, parent) as TextView
        val item = historyList[position]
        row.text = "₹${item.amount}  ${item.status}  ${item.type}"
        return row
    }
}
