/*
 * Shows every document of the Firestore "users" collection as a User in a RecyclerView, with a
 * live search box and a total count. fetchUsers fills userList and then refills filteredList, the
 * list given to UserAdapter. The search listener rebuilds filteredList from userList on every text
 * change. Both steps change filteredList in place with clear and addAll, then call
 * notifyDataSetChanged and refresh the count.
 */
package com.example.mahadev.ui.auth

import android.widget.AutoCompleteTextView
import android.widget.TextView
import android.widget.Toast
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.mahadev.R
import com.google.firebase.firestore.FirebaseFirestore
import unnamed.User

class UserActivity : AppCompatActivity() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var searchView: SearchView
    private lateinit var adapter: UserAdapter
    private lateinit var totalUsersTextView: TextView
    /**
     * userList holds the full result of the last fetch; filteredList holds the users in display
     * order.
     */
    private val userList = mutableListOf<User>()
    private val filteredList = mutableListOf<User>()

    override fun onCreate(savedInstanceState: android.os.Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_details)

        recyclerView = findViewById(R.id.userRecyclerView)
        searchView = findViewById(R.id.searchView)

        recyclerView.layoutManager = LinearLayoutManager(this)
        adapter = UserAdapter(filteredList)
        recyclerView.adapter = adapter

        totalUsersTextView = findViewById(R.id.tvTotalUsers)


        // The fetch is asynchronous, so setupSearch is installed before any data arrives; until
        // then, a query filters an empty userList.
        fetchUsers()
        setupSearch()

    }
    /**
     * Depth-first walk that checks each child before descending into it and returns the first
     * AutoCompleteTextView found, or null. It is used to reach the SearchView's inner text field.
     */
    private fun findAutoCompleteTextView(viewGroup: ViewGroup): AutoCompleteTextView? {
        for (i in 0 until viewGroup.childCount) {
            val child = viewGroup.getChildAt(i)
            if (child is AutoCompleteTextView) {
                return child
            }
            if (child is ViewGroup) {
                val result = findAutoCompleteTextView(child)
                if (result != null) return result
            }
        }
        return null
    }


    private fun fetchUsers() {
        val db = FirebaseFirestore.getInstance()

        db.collection("users")
            .get()
            .addOnSuccessListener { result ->
                userList.clear()
                for (document in result) {
                    val user = document.toObject(User::class.java)
                    userList.add(user)
                }

                // Update filteredList and RecyclerView
                filteredList.clear()
                filteredList.addAll(userList)
                adapter.notifyDataSetChanged()

                // Update total user count initially
                updateTotalUsersCount(filteredList.size)
            }
            .addOnFailureListener {
                Toast.makeText(this, "Failed to load data", Toast.LENGTH_SHORT).show()
            }
    }

    private fun updateTotalUsersCount(count: Int) {
        totalUsersTextView.text = "Total Users: $count"
    }

    private fun setupSearch() {
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                return false // No action needed on submit
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                // Null text counts as empty. The query is lowercased, so name matching ignores
                // case, while phone numbers are compared as typed.
                val searchText = newText?.trim()?.lowercase() ?: ""
                filteredList.clear()

                if (searchText.isEmpty()) {
                    filteredList.addAll(userList)
                } else {
                    // Users whose name or phone contains the query come first, in their original
                    // order.
                    val matchedUsers = userList.filter {
                        it.name.lowercase().contains(searchText) || it.phone.contains(searchText)
                    }

                    // The non-matching users follow, so no user is removed and the count stays
                    // equal to userList.size. Example: users "Ravi" and "Sita" with the query "si"
                    // are shown as [Sita, Ravi].
                    val remainingUsers = userList.filterNot { matchedUsers.contains(it) }
                    filteredList.addAll(matchedUsers + remainingUsers) // Prioritize searched items
                }

                adapter.notifyDataSetChanged()
                updateTotalUsersCount(filteredList.size) // Update the total users count

                return true
            }
        })

        // Make the query text and hint visible
            val autoCompleteTextView = findAutoCompleteTextView(searchView)
            autoCompleteTextView?.setTextColor(android.graphics.Color.WHITE)
            autoCompleteTextView?.setHintTextColor(android.graphics.Color.LTGRAY)
        }
    }
