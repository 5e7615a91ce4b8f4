/*
 * Shows one row per Total in a RecyclerView, with the selectedButton label in one TextView and
 * bidAmount followed by " Rs" in the other. The adapter keeps a reference to the list it is given
 * rather than a copy, so the owning screen can refill that list and then call
 * notifyDataSetChanged.
 */
package com.example.mahadev.ui.auth

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.mahadev.R
import unnamed.Total

class TotalAdapter(private val totalList: List<Total>) :
    RecyclerView.Adapter<TotalAdapter.UserViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UserViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_total_bid, parent, false)
        return UserViewHolder(view)
    }

    override fun onBindViewHolder(holder: UserViewHolder, position: Int) {
        val total = totalList[position]
        holder.button.text = total.selectedButton
        // For example, a bidAmount of 30 shows as "30 Rs".
        holder.amount.text = "${total.bidAmount} Rs"
    }

    override fun getItemCount(): Int = totalList.size

    class UserViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val button: TextView = itemView.findViewById(R.id.tvButton)
        val amount: TextView = itemView.findViewById(R.id.tvAmount)
    }
}
