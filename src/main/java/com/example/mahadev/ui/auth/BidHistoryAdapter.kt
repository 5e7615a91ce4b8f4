/*
 * Turns each BidData in a list it does not own into one item_bid_history row, formatting money
 * with a rupee sign and the timestamp as a readable local date. The adapter reads the list again
 * on every bind, so whoever changes the list must call a notify method afterwards.
 */
package com.example.mahadev.ui.auth

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.mahadev.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import unnamed.BidData

class BidHistoryAdapter(private val bidList: List<BidData>) :
    RecyclerView.Adapter<BidHistoryAdapter.BidViewHolder>() {

    class BidViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val bidNumberText: TextView = view.findViewById(R.id.bid_number)
        val selectedButtonText: TextView = view.findViewById(R.id.selected_button)
        val gameTypeText: TextView = view.findViewById(R.id.game_type)
        val bidAmountText: TextView = view.findViewById(R.id.bid_amount)
        val statusText: TextView = view.findViewById(R.id.bid_status)
        val winningBalanceText: TextView = view.findViewById(R.id.winning_balance)
        val bidDateTextView: TextView = view.findViewById(R.id.bidDateTextView)
    }

    /**
     * Gives day, abbreviated month, four-digit year and 12-hour time with AM/PM, in the device's
     * default locale and time zone. This one instance is reused by every bind.
     */
    private val dateFormat = SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.getDefault()) // ✅ Readable format

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BidViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_bid_history, parent, false)
        return BidViewHolder(view)
    }

    override fun onBindViewHolder(holder: BidViewHolder, position: Int) {
        val bid = bidList[position]
        holder.bidNumberText.text = bid.bidNumber
        holder.selectedButtonText.text = bid.selectedButton
        holder.gameTypeText.text = bid.gameType
        holder.bidAmountText.text = "₹${bid.bidAmount}"
        holder.statusText.text = bid.status
        // Zero and negative winnings both print as ₹0.00; positive amounts print however the
        // value's string form renders them.
        holder.winningBalanceText.text = if (bid.winningAmount > 0) "₹${bid.winningAmount}" else "₹0.00"

        // ✅ Convert Timestamp to Readable Date
        val bidDate = if (bid.timestamp > 0) {
            dateFormat.format(Date(bid.timestamp))
        } else {
            "N/A"
        }
        holder.bidDateTextView.text = bidDate
    }

    override fun getItemCount(): Int = bidList.size
}
