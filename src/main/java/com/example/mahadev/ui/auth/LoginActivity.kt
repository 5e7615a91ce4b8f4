/*
 * Runs the login screen. A tap trims both fields and refuses empty ones with a toast, then fetches
 * the user's document. Firestore's callback then handles three cases: not registered, wrong
 * password, or success. Success ends by replacing this screen with MainActivity, and a failed read
 * logs and toasts. The sign-up link opens SignUpActivity without finishing this screen.
 */
package com.example.mahadev.ui.auth

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.example.mahadev.R
import com.google.firebase.firestore.FirebaseFirestore

/**
 * Logs in against users/{phone}: the stored password must match. The phone is then saved as
 * "userPhone" in UserPrefs, the key every screen reads. A password still stored as typed is
 * stored hashed from then on.
 */
class LoginActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        val phoneEditText = findViewById<EditText>(R.id.phone_number)
        val passwordEditText = findViewById<EditText>(R.id.password)

        findViewById<Button>(R.id.login_button).setOnClickListener {
            val phone = phoneEditText.text.toString().trim()
            // The password is trimmed like the phone, so leading or trailing spaces typed at
            // sign-up or login never count.
            val password = passwordEditText.text.toString().trim()

            if (phone.isEmpty() || password.isEmpty()) {
                Toast.makeText(this, "Enter phone number and password!", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // The phone number is the document id, so one get finds the user; the listeners below
            // run later, once Firestore answers.
            FirebaseFirestore.getInstance().collection("users").document(phone).get()
                .addOnSuccessListener { document ->
                    if (!document.exists()) {
                        Toast.makeText(this, "Phone number not registered!", Toast.LENGTH_SHORT).show()
                    } else if (!passwordMatches(password, document.getString("password"))) {
                        Toast.makeText(this, "Incorrect password!", Toast.LENGTH_SHORT).show()
                    } else {
                        // Reaching this branch means the password matched, and a null stored value
                        // never equals the non-empty input, so the value is present. The update is
                        // not awaited: login goes on at once.
                        if (!isPasswordHashed(document.getString("password")!!)) {
                            FirebaseFirestore.getInstance().collection("users").document(phone).update("password", hashPassword(password))
                        }
                        // apply writes in the background; ProfileActivity and the tests read this
                        // key to know who is logged in.
                        getSharedPreferences("UserPrefs", MODE_PRIVATE).edit().putString("userPhone", phone).apply()
                        startActivity(Intent(this, MainActivity::class.java))
                        // Finishing removes login from the back stack, so Back from home does not
                        // return here.
                        finish()
                    }
                }
                .addOnFailureListener { e ->
                    Log.e("LoginActivity", "Error checking user in Firestore", e)
                    Toast.makeText(this, "Login failed. Try again!", Toast.LENGTH_SHORT).show()
                }
        }

        findViewById<TextView>(R.id.signup_link).setOnClickListener {
            startActivity(Intent(this, SignUpActivity::class.java))
        }
    }
}
