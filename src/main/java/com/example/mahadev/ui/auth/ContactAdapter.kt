/*
 * Shows each Contact's phone number with a checkbox whose state is read from, and written back to,
 * the contact's isSelected. The selection therefore lives in the list's Contact objects rather
 * than in the recycled views, so it survives scrolling.
 */
package com.example.mahadev.ui.auth

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.mahadev.R
import com.example.mahadev.model.Contact

class ContactAdapter(private val contactList: List<Contact>) : RecyclerView.Adapter<ContactAdapter.ContactViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ContactViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_contact, parent, false) // Use item_contact.xml
        return ContactViewHolder(view)
    }

    override fun onBindViewHolder(holder: ContactViewHolder, position: Int) {
        val contact = contactList[position]
        holder.tvPhone.text = contact.phoneNumber // Only display the phone number
        holder.checkBox.setOnCheckedChangeListener(null) // a recycled row's listener belongs to its earlier contact
        // Because the old listener was detached above, setting the state here cannot write this
        // contact's value into the earlier contact.
        holder.checkBox.isChecked = contact.isSelected

        // A toggle writes straight into the shared Contact object, so any code holding the same
        // list sees the selection without any callback.
        holder.checkBox.setOnCheckedChangeListener { _, isChecked ->
            contact.isSelected = isChecked
        }
    }

    override fun getItemCount(): Int = contactList.size

    class ContactViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvPhone: TextView = itemView.findViewById(R.id.tv_contact_phone)
        val checkBox: CheckBox = itemView.findViewById(R.id.checkbox_select)
    }
}
