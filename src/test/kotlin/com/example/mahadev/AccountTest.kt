/*
 * Tests the account screens on Robolectric against Firestore. Sign-up writes a users document
 * keyed by phone, login checks the password and saves "userPhone", and logout clears that key.
 * Each test uses one fixed phone and starts from the data AppTest clears before each test. Private
 * helpers fill the sign-up form and read the saved phone back.
 */
package com.example.mahadev

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.widget.CheckBox
import com.example.mahadev.ui.auth.LoginActivity
import com.example.mahadev.ui.auth.MainActivity
import com.example.mahadev.ui.auth.SignUpActivity
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Sign up, log in and log out. */
class AccountTest : AppTest() {
    private val phone = "9000000002"

    /**
     * Opens a fresh sign-up screen, fills every field, submits, and returns the screen so callers
     * can check the toast or what it started.
     */
    private fun signUp(name: String, password: String, confirm: String, adult: Boolean): Activity =
        open(SignUpActivity::class.java).get().apply {
            type(R.id.name, name)
            type(R.id.phone_number, phone)
            type(R.id.password, password)
            type(R.id.confirm_password, confirm)
            findViewById<CheckBox>(R.id.age_checkbox).isChecked = adult
            click(R.id.sign_up_button)
        }

    private fun savedPhone() = app.getSharedPreferences("UserPrefs", Context.MODE_PRIVATE).getString("userPhone", null)

    @Test
    fun signUpStoresTheUserAndOpensLogin() {
        val screen = signUp("Ravi Kumar", "pass123", "pass123", adult = true)

        val user = document("users", phone)!!
        assertEquals("Ravi Kumar", user["name"])
        assertEquals(phone, user["phone"])
        // The stored value differs from the typed one because it is hashed; the login on the last
        // line proves it still matches.
        assertNotEquals("pass123", user["password"])
        // A new account starts with a balance of 5.
        assertEquals(5L, user["balance"])
        assertTrue((user["userId"] as String).isNotEmpty())
        assertTrue(user.containsKey("createdAt"))
        assertEquals(LoginActivity::class.java.name, screen.started()!!.component!!.className)
        // Logging in with the same password after sign-up proves the hashed value still matches.
        assertEquals(MainActivity::class.java.name, logInAs(phone, "pass123").started()!!.component!!.className)
    }

    @Test
    fun signUpRefusesIncompleteOrRepeatedDetails() {
        // A blank name, a mismatched confirmation and an unticked age box are each refused. Only
        // the last toast is checked; the null document shows that none of the three wrote
        // anything.
        signUp("", "pass123", "pass123", adult = true)
        signUp("Ravi", "pass123", "pass999", adult = true)
        signUp("Ravi", "pass123", "pass123", adult = false)
        assertEquals("You must be 18+ to sign up!", toast())
        assertNull(document("users", phone))

        // Seeding an account at the same phone makes the next sign-up fail. The first user's name
        // stays, and no screen starts.
        db.collection("users").document(phone).set(mapOf("name" to "First", "phone" to phone, "password" to "old"))
        val screen = signUp("Second", "pass123", "pass123", adult = true)
        assertEquals("Phone number already registered!", toast())
        assertEquals("First", document("users", phone)!!["name"])
        assertNull(screen.started())
    }

    @Test
    fun logInSavesThePhoneAndOpensHome() {
        // Seeded as typed, the way accounts stored before hashing look, so login must both accept
        // it and rewrite it.
        db.collection("users").document(phone).set(mapOf("name" to "Ravi", "phone" to phone, "password" to "pass123"))

        val screen = logInAs(phone, "pass123")

        assertEquals(phone, savedPhone())
        assertEquals(MainActivity::class.java.name, screen.started()!!.component!!.className)
        // isFinishing shows login removed itself after starting home.
        assertTrue(screen.isFinishing)
        // A password stored as typed, before passwords were hashed, is stored hashed from then on.
        assertNotEquals("pass123", document("users", phone)!!["password"])
        assertEquals(MainActivity::class.java.name, logInAs(phone, "pass123").started()!!.component!!.className)
    }

    @Test
    fun logInRefusesMissingOrWrongDetails() {
        db.collection("users").document(phone).set(mapOf("name" to "Ravi", "phone" to phone, "password" to "pass123"))

        // Each case is checked through its toast. After the wrong password, no phone is saved and
        // no screen is started.
        logInAs(phone, "")
        assertEquals("Enter phone number and password!", toast())
        logInAs("9111111111", "pass123")
        assertEquals("Phone number not registered!", toast())
        val screen = logInAs(phone, "wrong")
        assertEquals("Incorrect password!", toast())
        assertNull(savedPhone())
        assertNull(screen.started())
    }

    @Test
    fun loginLinksToSignUp() {
        val screen = open(LoginActivity::class.java).get()
        screen.click(R.id.signup_link)
        assertEquals(SignUpActivity::class.java.name, screen.started()!!.component!!.className)
    }

    @Test
    fun logOutForgetsTheUserAndOpensLoginOnAClearedTask() {
        // logIn only seeds the user and the saved phone, so home opens as if login had already
        // run.
        logIn(phone)
        val home = open(MainActivity::class.java, shown = false).get()

        // Fires the drawer's logout item directly, without opening the drawer.
        home.findViewById<NavigationView>(R.id.navigation_view).menu.performIdentifierAction(R.id.nav_logout, 0)

        assertNull(savedPhone())
        val login = home.started()!!
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        // NEW_TASK with CLEAR_TASK drops every earlier screen from the task, so Back cannot return
        // to home after logout.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK, login.flags)
    }
}
