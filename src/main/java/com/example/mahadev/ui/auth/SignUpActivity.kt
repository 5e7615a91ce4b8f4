/*
 * Registers a new user by validating the form, checking Firestore for an existing users document
 * keyed by the phone number, and then writing a new document under that key before sending the
 * user to LoginActivity. onCreate sets up the Firebase handles and views first, and the sign-up
 * click handler relies on them because they are all lateinit. validateInput marks every problem on
 * screen and returns false, which stops the handler before any Firestore call. The read and the
 * write are chained, so the write runs only from inside the read's success callback.
 */
package com.example.mahadev.ui.auth

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.example.mahadev.R
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore

class SignUpActivity : AppCompatActivity() {
    private lateinit var auth: FirebaseAuth
    private lateinit var db: FirebaseFirestore
    private lateinit var nameEditText: EditText
    private lateinit var phoneEditText: EditText
    private lateinit var passwordEditText: EditText
    private lateinit var confirmPasswordEditText: EditText
    private lateinit var ageCheckBox: CheckBox
    private lateinit var signUpButton: Button
    private lateinit var loginLink: TextView

    private var favFoodEditText: EditText? = null
    private var favCarEditText: EditText? = null
    private var bestFriendEditText: EditText? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sign_up)

        // Ensure Firebase is initialized
        if (FirebaseApp.getApps(this).isEmpty()) {
            FirebaseApp.initializeApp(this)
        }
        // Both handles come from the default app, so they are fetched only after the check above
        // has made sure one exists.
        auth = FirebaseAuth.getInstance()
        db = FirebaseFirestore.getInstance()
        Log.d("FirebaseInit", "FirebaseAuth instance obtained successfully!")

        // Initialize views
        nameEditText = findViewById(R.id.name)
        phoneEditText = findViewById(R.id.phone_number)
        passwordEditText = findViewById(R.id.password)
        confirmPasswordEditText = findViewById(R.id.confirm_password)
        ageCheckBox = findViewById(R.id.age_checkbox)
        signUpButton = findViewById(R.id.sign_up_button)
        loginLink = findViewById(R.id.login_link)

        signUpButton.setOnClickListener {
            // All four values are trimmed, so leading and trailing spaces never reach validation,
            // the document key or hashPassword, and an entry of only spaces counts as empty.
            val name = nameEditText.text.toString().trim()
            val phone = phoneEditText.text.toString().trim()
            val password = passwordEditText.text.toString().trim()
            val confirmPassword = confirmPasswordEditText.text.toString().trim()

            // Validation runs first, so an invalid form never triggers a Firestore read.
            if (!validateInput(name, phone, password, confirmPassword)) return@setOnClickListener

            Log.d("SignUpActivity", "Attempting to save user: $phone")

            // ✅ Check if phone number is already registered
            db.collection("users").document(phone).get()
                .addOnSuccessListener { document ->
                    if (document.exists()) {
                        // An existing document under this phone key blocks sign-up, and the phone
                        // field is flagged the same way validateInput flags an empty one.
                        Log.d("SignUpActivity", "Phone number already registered!")
                        phoneEditText.error = "Phone number already registered!"
                        phoneEditText.setBackgroundResource(R.drawable.input_field_error)
                        Toast.makeText(this, "Phone number already registered!", Toast.LENGTH_SHORT).show()
                    } else {
                        Log.d("SignUpActivity", "Phone number is unique, proceeding with registration.")

                        // ✅ Auto-generate a unique userId
                        val userId = db.collection("users").document().id

                        // ✅ Store user data in Firestore
                        val user = hashMapOf(
                            "userId" to userId,
                            "name" to name,
                            "phone" to phone,
                            "balance" to 5,
                            "password" to hashPassword(password),
                            "createdAt" to FieldValue.serverTimestamp()
                        )

                        // The document path is the phone number, matching the existence check
                        // above, while the generated userId is stored only as a field. document()
                        // with no path just creates a random id locally, set() replaces whatever
                        // is at that path, and createdAt is filled in by the server when the write
                        // is applied.
                        db.collection("users").document(phone).set(user)
                            .addOnSuccessListener {
                                Log.d("SignUpActivity", "User data saved successfully!")
                                Toast.makeText(this, "Sign Up Successful! You can log in now.", Toast.LENGTH_LONG).show()
                                startActivity(Intent(this, LoginActivity::class.java))
                                // finish() removes this screen, so Back from LoginActivity does
                                // not return to the filled form.
                                finish()
                            }
                            .addOnFailureListener { e ->
                                Log.e("SignUpActivity", "Error adding user to Firestore", e)
                                Toast.makeText(this, "Error saving user data!", Toast.LENGTH_SHORT).show()
                            }
                    }
                }
                .addOnFailureListener { e ->
                    Log.e("SignUpActivity", "Error checking phone number in Firestore", e)
                    // Both failure paths only show a Toast and leave the form filled in, so the
                    // user can tap again.
                    Toast.makeText(this, "Error checking phone number. Try again!", Toast.LENGTH_SHORT).show()
                }
        }

        // Unlike a successful sign-up, this does not call finish(), so SignUpActivity stays on the
        // back stack.
        loginLink.setOnClickListener {
            startActivity(Intent(this, LoginActivity::class.java))
        }
    }

    /**
     * Checks every rule without stopping at the first failure, so all problems show at once, and
     * isValid only ever goes from true to false. Example: name empty, phone "98", password "a",
     * confirm "b". Name gets an error and focus, the other three get the normal background, and
     * then the mismatch check gives confirm an error, so the result is false.
     */
    private fun validateInput(name: String, phone: String, password: String, confirmPassword: String): Boolean {
        var isValid = true

        // This local helper writes to the enclosing isValid, and each empty field calls
        // requestFocus, so focus ends on the last empty field checked.
        fun checkField(value: String, editText: EditText, errorMessage: String) {
            if (value.isEmpty()) {
                editText.error = errorMessage
                editText.setBackgroundResource(R.drawable.input_field_error)
                editText.requestFocus()
                isValid = false
            } else {
                // A non-empty field gets its normal background back, which removes an error style
                // left from an earlier attempt.
                editText.setBackgroundResource(R.drawable.input_field)
            }
        }

        checkField(name, nameEditText, "Full Name is required!")
        checkField(phone, phoneEditText, "Phone Number is required!")
        checkField(password, passwordEditText, "Password is required!")
        checkField(confirmPassword, confirmPasswordEditText, "Confirm Password is required!")

        // This runs after checkField so its error background is not overwritten by the normal one
        // set for non-empty fields. Two empty strings are equal, so a missing password only gets
        // the required errors.
        if (password != confirmPassword) {
            confirmPasswordEditText.error = "Passwords do not match!"
            confirmPasswordEditText.setBackgroundResource(R.drawable.input_field_error)
            isValid = false
        }

        // The checkbox gets no field error, so its only feedback is a Toast.
        if (!ageCheckBox.isChecked) {
            Toast.makeText(this, "You must be 18+ to sign up!", Toast.LENGTH_SHORT).show()
            isValid = false
        }

        return isValid
    }
}
