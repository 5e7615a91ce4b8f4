/*
 * Lets a user whose phone number is stored in SharedPreferences change the password kept in their
 * Firestore "users" document, which is keyed by that phone. onCreate reads the phone, sets up
 * three masked password fields with show/hide toggles, and attaches the update button; if no phone
 * is stored, the screen closes before any view is bound. On click, validateAndUpdatePassword
 * checks the inputs locally, fetches the user document and compares the typed old password with
 * its "password" field through passwordMatches. Only on a match does it call
 * updatePasswordInFirestore to write the new value. Outcomes are shown as field errors and toasts.
 */
package com.example.mahadev.ui.auth

import android.content.Context
import android.os.Bundle
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.util.Log
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.example.mahadev.R
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore

class UpdatePasswordActivity : AppCompatActivity() {

    private lateinit var auth: FirebaseAuth
    private lateinit var db: FirebaseFirestore
    private lateinit var oldPassword: EditText
    private lateinit var newPassword: EditText
    private lateinit var confirmPassword: EditText
    private lateinit var btnUpdatePassword: Button
    private lateinit var toggleOldPassword: ImageView
    private lateinit var toggleNewPassword: ImageView
    private lateinit var toggleConfirmPassword: ImageView

    /**
     * Each flag records whether its field is currently unmasked; togglePasswordVisibility returns
     * the new state and the click listener stores it back, which keeps the flag, the field and the
     * icon in step.
     */
    private var isOldPasswordVisible = false
    private var isNewPasswordVisible = false
    private var isConfirmPasswordVisible = false

    /**
     * The document ID used in the "users" collection, read once in onCreate; the later !! uses
     * depend on onCreate having returned early when this was null.
     */
    private var userPhone: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d("UpdatePasswordActivity", "onCreate called")

        // The whole setup is wrapped so that any exception is logged and shown as a toast; the
        // activity is not finished in that case.
        try {
            setContentView(R.layout.activity_update_password)
            Log.d("UpdatePasswordActivity", "setContentView executed")

            // Initialize Firebase
            auth = FirebaseAuth.getInstance()
            db = FirebaseFirestore.getInstance()
            Log.d("UpdatePasswordActivity", "Firebase instances initialized")

            // Retrieve user phone from SharedPreferences
            val sharedPref = getSharedPreferences("UserPrefs", Context.MODE_PRIVATE)
            userPhone = sharedPref.getString("userPhone", null)
            Log.d("UpdatePasswordActivity", "Retrieved userPhone: $userPhone")

            // This check runs before any findViewById, so a missing phone ends the screen without
            // binding views or listeners.
            if (userPhone == null) {
                Log.e("UpdatePasswordActivity", "User phone is null, exiting activity")
                Toast.makeText(this, "User not logged in!", Toast.LENGTH_SHORT).show()
                finish()
                return
            }

            // Initialize UI elements
            val backButton = findViewById<ImageView>(R.id.back_button)
            backButton.setOnClickListener { finish() }

            oldPassword = findViewById(R.id.old_password)
            newPassword = findViewById(R.id.new_password)
            confirmPassword = findViewById(R.id.confirm_password)
            btnUpdatePassword = findViewById(R.id.btn_update_password)
            toggleOldPassword = findViewById(R.id.toggle_old_password)
            toggleNewPassword = findViewById(R.id.toggle_new_password)
            toggleConfirmPassword = findViewById(R.id.toggle_confirm_password)

            Log.d("UpdatePasswordActivity", "UI components initialized")

            // Set Initial Visibility Icons
            toggleOldPassword.setImageResource(R.drawable.ic_visibility)
            toggleNewPassword.setImageResource(R.drawable.ic_visibility)
            toggleConfirmPassword.setImageResource(R.drawable.ic_visibility)

            // Set initial password visibility (initially hidden)
            oldPassword.transformationMethod = PasswordTransformationMethod.getInstance()
            newPassword.transformationMethod = PasswordTransformationMethod.getInstance()
            confirmPassword.transformationMethod = PasswordTransformationMethod.getInstance()

            // Toggle Password Visibility
            toggleOldPassword.setOnClickListener {
                isOldPasswordVisible =
                    togglePasswordVisibility(oldPassword, toggleOldPassword, isOldPasswordVisible)
            }
            toggleNewPassword.setOnClickListener {
                isNewPasswordVisible =
                    togglePasswordVisibility(newPassword, toggleNewPassword, isNewPasswordVisible)
            }
            toggleConfirmPassword.setOnClickListener {
                isConfirmPasswordVisible = togglePasswordVisibility(
                    confirmPassword,
                    toggleConfirmPassword,
                    isConfirmPasswordVisible
                )
            }

            btnUpdatePassword.setOnClickListener {
                validateAndUpdatePassword()
            }

            Log.d("UpdatePasswordActivity", "Button listeners set up")
        } catch (e: Exception) {
            Log.e("UpdatePasswordActivity", "Error in onCreate", e)
            Toast.makeText(this, "An error occurred", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Flips the state of one field. When the field is visible, it reapplies
     * PasswordTransformationMethod and ic_visibility and returns false. Otherwise it switches to
     * HideReturnsTransformationMethod so the text shows plainly, sets ic_visibility_off and
     * returns true. For example, isVisible=false unmasks the field and returns true.
     */
    private fun togglePasswordVisibility(
        editText: EditText,
        icon: ImageView,
        isVisible: Boolean
    ): Boolean {
        return if (isVisible) {
            editText.transformationMethod = PasswordTransformationMethod.getInstance()
            icon.setImageResource(R.drawable.ic_visibility)
            false  // Password hidden
        } else {
            editText.transformationMethod = HideReturnsTransformationMethod.getInstance()
            icon.setImageResource(R.drawable.ic_visibility_off)
            true  // Password visible
        }
    }

    private fun validateAndUpdatePassword() {
        // All three inputs are trimmed, so leading and trailing spaces are ignored both when
        // validating and in the values that are compared and saved.
        val oldPass = oldPassword.text.toString().trim()
        val newPass = newPassword.text.toString().trim()
        val confirmPass = confirmPassword.text.toString().trim()

        // The first failing rule sets an error and returns. The order is: empty fields, then
        // mismatch, then length. Example: new "abc" with confirm "abd" reports a mismatch on the
        // confirm field, not the length; "abc"/"abc" fails the length rule because 3 < 6.
        when {
            oldPass.isEmpty() -> {
                oldPassword.error = "Enter your old password"; return
            }

            newPass.isEmpty() -> {
                newPassword.error = "Enter a new password"; return
            }

            confirmPass.isEmpty() -> {
                confirmPassword.error = "Confirm your new password"; return
            }

            newPass != confirmPass -> {
                confirmPassword.error = "Passwords do not match"; return
            }

            newPass.length < 6 -> {
                newPassword.error = "Password must be at least 6 characters"; return
            }
        }

        // The old password is checked against the stored copy before any write, and the update is
        // started only from inside this success listener. If the document does not exist,
        // getString returns null and that null is what passwordMatches receives.
        db.collection("users").document(userPhone!!).get()
            .addOnSuccessListener { document ->
                if (!passwordMatches(oldPass, document.getString("password"))) {
                    oldPassword.error = "Old password is incorrect"
                    return@addOnSuccessListener
                }
                updatePasswordInFirestore(newPass)
            }
            .addOnFailureListener { e ->
                Log.e("UpdatePasswordActivity", "Error verifying old password", e)
                // A failed read shows the same message as a failed write, so the user cannot tell
                // which step failed.
                Toast.makeText(this, "Failed to update password", Toast.LENGTH_SHORT).show()
            }
    }

    /**
     * Overwrites only the "password" field with the value hashPassword returns for newPass.
     * Firestore's update fails if the document does not exist, which leads to the failure toast.
     * On success, the activity stays open and the fields keep their text.
     */
    private fun updatePasswordInFirestore(newPass: String) {
        Log.d("UpdatePasswordActivity", "Updating password for user: $userPhone")

        val userRef = db.collection("users").document(userPhone!!)
        userRef.update("password", hashPassword(newPass))
            .addOnSuccessListener {
                Log.d("UpdatePasswordActivity", "Password updated successfully")
                Toast.makeText(this, "Password updated successfully!", Toast.LENGTH_LONG).show()
            }
            .addOnFailureListener { e ->
                Log.e("UpdatePasswordActivity", "Error updating password", e)
                Toast.makeText(this, "Failed to update password", Toast.LENGTH_SHORT).show()
            }
    }
}
