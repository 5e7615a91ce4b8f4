/*
 * Checks three list screens by reading the rows their RecyclerViews have bound. UserActivity lists
 * every user with a running number and reorders the list on search. TotalBid sums today's bid
 * amounts per market. ContactAdapter binds Contact objects and writes checkbox changes back into
 * them. The rows helper turns each bound row into one string, so each test can compare a whole
 * list with a single assertion.
 */
package com.example.mahadev

import android.app.Activity
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.mahadev.model.Contact
import com.example.mahadev.ui.auth.ContactAdapter
import com.example.mahadev.ui.auth.TotalBid
import com.example.mahadev.ui.auth.UserActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

/** The users list, today's totals and the contacts list. */
class ListScreensTest : AppTest() {
    /**
     * Joins the texts of the given view ids in each row with spaces. Every adapter position must
     * have a bound view holder, otherwise the !! throws, so the seeded lists are kept short enough
     * to be laid out in full.
     */
    private fun rows(list: RecyclerView, vararg ids: Int) = (0 until list.adapter!!.itemCount).map { position ->
        val row = list.findViewHolderForAdapterPosition(position)!!.itemView
        ids.joinToString(" ") { row.findViewById<TextView>(it).text.toString() }
    }

    @Test
    fun usersAreListedAndSearchPutsMatchesFirst() {
        for ((phone, name) in listOf("9000000001" to "Asha", "9000000002" to "Ravi", "9000000003" to "Meena")) {
            // Each password is "pw" plus the name, so the password column can be checked next to
            // the name.
            db.collection("users").document(phone).set(mapOf("name" to name, "phone" to phone, "password" to "pw$name", "balance" to 5))
        }
        val screen = open(UserActivity::class.java).get()
        val list = screen.findViewById<RecyclerView>(R.id.userRecyclerView)
        assertEquals("Total Users: 3", screen.text(R.id.tvTotalUsers))
        // Rows are numbered from 1, in the order the users were written.
        assertEquals(listOf("1 9000000001 Asha pwAsha", "2 9000000002 Ravi pwRavi", "3 9000000003 Meena pwMeena"),
            rows(list, R.id.tvNo, R.id.tvPhone, R.id.tvName, R.id.tvPassword))

        val search = screen.findViewById<SearchView>(R.id.searchView)
        // "RAVI" matches Ravi regardless of case and moves that row first. The others keep their
        // earlier order.
        search.setQuery("RAVI", false)
        idle()
        assertEquals(listOf("Ravi", "Asha", "Meena"), rows(list, R.id.tvName))
        // "0003" matches part of Meena's phone number, so search looks at phone numbers as well as
        // names.
        search.setQuery("0003", false)
        idle()
        assertEquals(listOf("Meena", "Asha", "Ravi"), rows(list, R.id.tvName))
        // Search only reorders the rows. The user count stays at 3.
        assertEquals("Total Users: 3", screen.text(R.id.tvTotalUsers))
    }

    @Test
    fun todaysBidsAreSummedPerMarket() {
        pinClock(12, 0)
        val now = System.currentTimeMillis()
        // Kalyan counts 50 now plus 30 from an hour earlier, making 80. The 1000 from 24 hours
        // back falls on the previous day and is left out. Milan Day adds its 20.
        for ((market, amount, time) in listOf(Triple("Kalyan", 50, now), Triple("Kalyan", 30, now - 3_600_000),
                Triple("Milan Day", 20, now), Triple("Kalyan", 1000, now - 86_400_000))) {
            db.collection("bids").add(mapOf("selectedButton" to market, "bidAmount" to amount, "timestamp" to time))
        }

        val screen = open(TotalBid::class.java).get()

        val list = screen.findViewById<RecyclerView>(R.id.userRecyclerView)
        // Compared as a set, because the order of the markets is not checked.
        assertEquals(setOf("Kalyan 80 Rs", "Milan Day 20 Rs"), rows(list, R.id.tvButton, R.id.tvAmount).toSet())
    }

    @Test
    fun contactsShowTheirPhoneAndTickingSelectsThem() {
        // The second contact starts out selected.
        val contacts = listOf(Contact("9000000001", false), Contact("9000000002", true))
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        val list = RecyclerView(host).apply {
            layoutManager = LinearLayoutManager(host)
            adapter = ContactAdapter(contacts)
        }
        // The list is set as the host's content and the looper idled, so its rows are laid out
        // before rows() reads them.
        host.setContentView(list)
        idle()

        assertEquals(listOf("9000000001", "9000000002"), rows(list, R.id.tv_contact_phone))
        val second = list.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<CheckBox>(R.id.checkbox_select)
        assertTrue(second.isChecked)
        // Each click toggles the isSelected flag of the contact bound to that row in the shared
        // list.
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<CheckBox>(R.id.checkbox_select).performClick()
        second.performClick()
        assertTrue(contacts[0].isSelected)
        assertFalse(contacts[1].isSelected)

        // A row recycled for another contact leaves the earlier contact's choice as it was.
        val adapter = list.adapter as ContactAdapter
        // One holder is bound first to contact 0 and then to contact 1. Contact 0 must still read
        // true after the checkbox shows contact 1's state.
        val holder = adapter.onCreateViewHolder(list, 0)
        adapter.onBindViewHolder(holder, 0)
        adapter.onBindViewHolder(holder, 1)
        assertTrue(contacts[0].isSelected)
    }
}
