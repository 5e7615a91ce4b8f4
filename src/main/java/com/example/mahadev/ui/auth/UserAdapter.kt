/*
 * Shows a fixed list of User records in a RecyclerView, one item_user row per entry, with a row
 * number, phone, name and password. onCreateViewHolder inflates a row and caches its four
 * TextViews in a UserViewHolder. onBindViewHolder fills those views from the list entry at the
 * given position, and getItemCount limits positions to the list size.
 */
package com.example.mahadev.ui.auth

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.mahadev.R
import unnamed.User

/**
 * The list is kept as passed in, and nothing here calls a notify method, so the RecyclerView only
 * sees the contents the list has when it binds rows.
 */
class UserAdapter(private val userList: List<User>) :
    RecyclerView.Adapter<UserAdapter.UserViewHolder>() {

    // ✅ ViewHolder Class
    class UserViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The views are looked up once per inflated row, so rebinding a recycled row only sets
         * text.
         */
        val number: TextView = itemView.findViewById(R.id.tvNo)
        val phone: TextView = itemView.findViewById(R.id.tvPhone)
        val name: TextView = itemView.findViewById(R.id.tvName)
        val password: TextView = itemView.findViewById(R.id.tvPassword)

    }

    // ✅ Inflate the item_user.xml layout
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UserViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_user, parent, false)
        return UserViewHolder(view)
    }

    // ✅ Bind data to the ViewHolder
    override fun onBindViewHolder(holder: UserViewHolder, position: Int) {
        val user = userList[position]
        holder.number.text = (position + 1).toString() // row count from 1
        holder.phone.text = user.phone
        holder.name.text = user.name
        holder.password.text = user.password
    }

    // ✅ Return the number of items
    override fun getItemCount(): Int = userList.size
}
