/*
 * Reads the phone saved under "userPhone" and fills the name and phone fields from that user's
 * Firestore document.
 */
package com.example.mahadev.ui.auth

import android.os.Bundle
import android.util.Log
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.example.mahadev.R
import com.google.firebase.firestore.FirebaseFirestore

/** Shows the logged-in user's name and phone from users/{userPhone}. */
class ProfileActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)

        findViewById<ImageView>(R.id.back_button).setOnClickListener { finish() }

        // With no saved phone the screen stays as laid out, with only Back working.
        val userPhone = getSharedPreferences("UserPrefs", MODE_PRIVATE).getString("userPhone", null) ?: return
        FirebaseFirestore.getInstance().collection("users").document(userPhone).get()
            .addOnSuccessListener { document ->
                findViewById<TextView>(R.id.profile_name).text = document.getString("name") ?: "Unknown"
                // Each field falls back on its own: the name to Unknown, the phone to the saved
                // key. A document that does not exist yields null for both, so both fallbacks
                // show.
                findViewById<TextView>(R.id.profile_phone).text = document.getString("phone") ?: userPhone
            }
            .addOnFailureListener { e -> Log.e("ProfileActivity", "❌ Error loading profile", e) }
    }
}
