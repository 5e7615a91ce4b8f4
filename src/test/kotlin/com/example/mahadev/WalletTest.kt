/*
 * Drives the add-money, withdrawal, password and game-rate screens with Robolectric and checks
 * what each one shows, starts and writes. Each test seeds a user and settings through AppTest
 * helpers and direct collection writes, then opens one screen, types and clicks. It then reads
 * toasts, started intents, view visibility and the documents in add_money_requests,
 * withdrawal_requests and users. Results that arrive through posted main-looper work are read only
 * after idle(). History dialogs are read row by row through historyRows.
 */
package com.example.mahadev

import android.app.Activity
import android.content.Intent
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.RadioButton
import android.widget.TextView
import com.example.mahadev.ui.auth.AddMoneyActivity
import com.example.mahadev.ui.auth.GameRateActivity
import com.example.mahadev.ui.auth.MainActivity
import com.example.mahadev.ui.auth.UpdatePasswordActivity
import com.example.mahadev.ui.auth.WithdrawalActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Adding and withdrawing money, the password and the game rates. */
class WalletTest : AppTest() {
    /**
     * The user's phone number serves as the id of the users document and as the userId the screens
     * put on each request they file.
     */
    private val phone = "9000000008"

    /**
     * Reads the most recently shown dialog, finds the ListView by id and builds each row with the
     * adapter's getView, so every row view must be a TextView. For example, one approved ₹300
     * request gives ["₹300  Approved"], with two spaces between the parts.
     */
    private fun historyRows(list: Int): List<String> {
        val view = ShadowDialog.getLatestDialog().findViewById<ListView>(list)
        return (0 until view.adapter.count).map { (view.adapter.getView(it, null, view) as TextView).text.toString() }
    }

    @Test
    fun addMoneyPaysByUpiAndAsksForTheAmountOnReturn() {
        // A balance of 500 is what the label must show as "Balance: ₹500".
        logIn(phone, balance = 500)
        // Written before the screen opens; its upi_id is what the payment link must carry as its
        // pa payee.
        db.collection("settings").document("upi_config").set(mapOf("upi_id" to "shop@upi"))
        val controller = open(AddMoneyActivity::class.java)
        val screen = controller.get()
        assertEquals("Balance: ₹500", screen.text(R.id.available_balance))

        // The ₹200 quick button fills the amount field with the plain text "200".
        screen.click(R.id.amount_200)
        assertEquals("200", screen.text(R.id.enter_amount))
        screen.click(R.id.add_money_button)

        // Paying starts a chooser titled "Pay with UPI" around a upi: link whose am is the typed
        // amount and whose pa is the configured id.
        val chooser = screen.started()!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("Pay with UPI", chooser.getStringExtra(Intent.EXTRA_TITLE))
        val pay = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.data!!
        assertEquals("upi", pay.scheme)
        assertEquals("shop@upi", pay.getQueryParameter("pa"))
        assertEquals("200", pay.getQueryParameter("am"))

        // The payment app's answer is delivered between pause and resume, the order in which
        // Android returns a result to the activity that asked for it.
        controller.pause()
        // A response with Status=SUCCESS counts as paid, so exactly one Pending request for 200
        // must follow.
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, Intent().putExtra("response", "txnId=1&Status=SUCCESS"))
        controller.resume()
        idle()
        val request = documents("add_money_requests").single()
        assertEquals(phone, request["userId"])
        // The value is 200L and not 200 because the store keeps whole numbers as Long.
        assertEquals(200L, request["amount"])
        assertEquals("Pending", request["status"])
        // Only the shapes are checked because the clock is not pinned in this test: timestamp
        // holds the date alone, and submittedAt holds the date and the time to the second.
        assertTrue((request["timestamp"] as String).matches(Regex("\\d{4}-\\d{2}-\\d{2}")))
        assertTrue((request["submittedAt"] as String).matches(Regex("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}")))
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.confirmation_text).visibility)
    }

    @Test
    fun addMoneyFilesNoRequestForACancelledPayment() {
        logIn(phone)
        db.collection("settings").document("upi_config").set(mapOf("upi_id" to "shop@upi"))
        val controller = open(AddMoneyActivity::class.java)
        val screen = controller.get()
        screen.type(R.id.enter_amount, "200")
        screen.click(R.id.add_money_button)

        controller.pause()
        // A cancelled result with no data intent must bring the failure toast and file nothing.
        shadowOf(screen).receiveResult(screen.started()!!, Activity.RESULT_CANCELED, null)
        controller.resume()
        idle()
        assertEquals("Payment failed or cancelled", toast())
        assertTrue(documents("add_money_requests").isEmpty())
    }

    @Test
    fun addMoneyRefusesSmallAmountsAndShowsTheUsersHistory() {
        logIn(phone)
        // One request belongs to this user and one to another user; the history must list only the
        // first.
        db.collection("add_money_requests").add(mapOf("userId" to phone, "amount" to 300, "status" to "Approved"))
        db.collection("add_money_requests").add(mapOf("userId" to "9111111111", "amount" to 900, "status" to "Pending"))
        val screen = open(AddMoneyActivity::class.java).get()

        // With the field empty the first check fires; 99 then falls one short of the ₹100 minimum,
        // and neither attempt starts any intent.
        screen.click(R.id.add_money_button)
        assertEquals("Please enter amount", toast())
        screen.type(R.id.enter_amount, "99")
        screen.click(R.id.add_money_button)
        assertEquals("⚠️ Minimum amount should be ₹100!", toast())
        assertEquals(null, screen.started())

        screen.click(R.id.add_money_history)
        assertEquals(listOf("₹300  Approved"), historyRows(R.id.history_list_addmoney))
        val dialog = ShadowDialog.getLatestDialog()
        // The dialog's close button must dismiss it.
        dialog.findViewById<View>(R.id.close_dialog_addmoney).performClick()
        assertFalse(dialog.isShowing)
    }

    @Test
    fun addMoneyScreenshotGoesToWhatsApp() {
        logIn(phone)
        // The number is stored with a leading +, which the link drops: +911234567890 becomes
        // wa.me/911234567890.
        db.collection("settings").document("contact_config").set(mapOf("whatsapp_number" to "+911234567890"))
        val screen = open(AddMoneyActivity::class.java).get()
        screen.click(R.id.upload_screenshot_button)
        assertEquals("https://wa.me/911234567890", screen.started()!!.dataString)
    }

    @Test
    fun addMoneyNeedsALoggedInUser() {
        // There is no logIn before opening, so no user is saved and the screen only toasts the
        // error.
        open(AddMoneyActivity::class.java)
        assertEquals("Error: User not logged in!", toast())
    }

    @Test
    fun withdrawalStoresTheRequestWithItsModesDetails() {
        logIn(phone, balance = 2500)
        val screen = open(WithdrawalActivity::class.java).get()
        assertEquals("Balance: ₹2500", screen.text(R.id.available_balance))

        // Checking a mode swaps the inputs: Bank shows the bank layout and hides the UPI field,
        // and UPI does the reverse.
        screen.findViewById<RadioButton>(R.id.radio_bank).isChecked = true
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.bank_details_layout).visibility)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.upi_id_input).visibility)
        screen.findViewById<RadioButton>(R.id.radio_upi).isChecked = true
        assertEquals(View.GONE, screen.findViewById<View>(R.id.bank_details_layout).visibility)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.upi_id_input).visibility)

        // The first request is 1000 by UPI. The same screen then files a second request of 2500 by
        // bank. That equals the whole balance and is still accepted, even though 1000 is already
        // requested.
        screen.type(R.id.withdraw_amount, "1000")
        screen.type(R.id.upi_id_input, "ravi@upi")
        screen.click(R.id.request_withdraw_button)
        screen.findViewById<RadioButton>(R.id.radio_bank).isChecked = true
        screen.type(R.id.withdraw_amount, "2500")
        screen.type(R.id.bank_name, "State Bank")
        screen.type(R.id.ifsc_code, "SBIN0001")
        screen.type(R.id.account_number, "12345")
        screen.click(R.id.request_withdraw_button)

        // Both requests share one collection under generated ids, so they are keyed by their type.
        val requests = documents("withdrawal_requests").associateBy { it["type"] }
        // Only timestamp is dropped before comparing the whole maps, which also proves that no
        // field other than these is written.
        assertEquals(mapOf("userId" to phone, "amount" to 1000L, "status" to "Pending", "type" to "UPI", "upiId" to "ravi@upi"),
            requests["UPI"]!! - "timestamp")
        assertEquals(mapOf("userId" to phone, "amount" to 2500L, "status" to "Pending", "type" to "Bank", "bankName" to "State Bank",
            "ifscCode" to "SBIN0001", "accountNumber" to "12345"), requests["Bank"]!! - "timestamp")
        // A Pending request of this user keeps the waiting message on screen.
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.confirmation_texts).visibility)

        screen.click(R.id.withdrawl_history)
        assertEquals(setOf("₹1000  Pending  UPI", "₹2500  Pending  Bank"), historyRows(R.id.history_list_view).toSet())

        // The waiting message goes once the admin has handled every request.
        for (id in db.collection("withdrawal_requests").get().result.map { it.id }) {
            // Each update is a store write that the screen learns of without any click, so the
            // change reaches it through posted callbacks, which idle() then runs.
            db.collection("withdrawal_requests").document(id).update("status", "Approved")
        }
        idle()
        assertEquals(View.GONE, screen.findViewById<View>(R.id.confirmation_texts).visibility)
    }

    @Test
    fun withdrawalRefusesBadRequests() {
        logIn(phone, balance = 1500)
        val screen = open(WithdrawalActivity::class.java).get()
        // Types the amount, clicks request and expects that toast; the other fields keep whatever
        // earlier calls left in them.
        fun request(amount: String, message: String) {
            screen.type(R.id.withdraw_amount, amount)
            screen.click(R.id.request_withdraw_button)
            assertEquals(message, toast())
        }

        // The checks run in this order: empty amount, the ₹1000 minimum (999), more than the 1500
        // balance (1501), no mode chosen, and then the chosen mode's own details.
        request("", "Please enter withdrawal amount")
        request("999", "⚠️ Minimum withdrawal amount is ₹1000!")
        request("1501", "❌ Withdrawal amount exceeds available balance!")
        request("1000", "Please select a withdrawal mode")
        screen.findViewById<RadioButton>(R.id.radio_upi).isChecked = true
        request("1000", "Please enter UPI ID")
        screen.findViewById<RadioButton>(R.id.radio_bank).isChecked = true
        // IFSC stays empty, so the bank details count as incomplete.
        screen.type(R.id.bank_name, "State Bank")
        screen.type(R.id.account_number, "12345")
        request("1000", "Please fill in all bank details")
        // None of the refused requests reached the store.
        assertTrue(documents("withdrawal_requests").isEmpty())
    }

    @Test
    fun passwordChangesWithTheRightOldPassword() {
        logIn(phone, password = "secret1")
        val screen = open(UpdatePasswordActivity::class.java).get()
        screen.type(R.id.old_password, "secret1")
        screen.type(R.id.new_password, "newpass")
        screen.type(R.id.confirm_password, "newpass")
        screen.click(R.id.btn_update_password)
        assertEquals("Password updated successfully!", toast())
        // The stored password differs from the typed text, yet logging in with "newpass" still
        // reaches MainActivity.
        assertNotEquals("newpass", document("users", phone)!!["password"])
        assertEquals(MainActivity::class.java.name, logInAs(phone, "newpass").started()!!.component!!.className)
    }

    @Test
    fun passwordChangeRefusesBadInput() {
        logIn(phone, password = "secret1")
        val screen = open(UpdatePasswordActivity::class.java).get()
        fun change(old: String, new: String, confirm: String, field: Int, error: String) {
            // Errors are cleared first so that each case reads only the error set by its own
            // click.
            listOf(R.id.old_password, R.id.new_password, R.id.confirm_password).forEach { screen.findViewById<EditText>(it).error = null }
            screen.type(R.id.old_password, old)
            screen.type(R.id.new_password, new)
            screen.type(R.id.confirm_password, confirm)
            screen.click(R.id.btn_update_password)
            assertEquals(error, screen.findViewById<EditText>(field).error?.toString())
        }

        // Each case passes every earlier check and fails exactly one: empty fields first, then the
        // mismatch, then the length, then the old password.
        change("", "newpass", "newpass", R.id.old_password, "Enter your old password")
        change("secret1", "", "newpass", R.id.new_password, "Enter a new password")
        change("secret1", "newpass", "", R.id.confirm_password, "Confirm your new password")
        change("secret1", "newpass", "other1", R.id.confirm_password, "Passwords do not match")
        // "abc" has 3 characters, below the 6 required.
        change("secret1", "abc", "abc", R.id.new_password, "Password must be at least 6 characters")
        change("wrong12", "newpass", "newpass", R.id.old_password, "Old password is incorrect")
        // After all six refusals the stored password is still the original secret1.
        assertEquals("secret1", document("users", phone)!!["password"])
    }

    @Test
    fun eyeIconsShowAndHideEachPassword() {
        logIn(phone)
        val screen = open(UpdatePasswordActivity::class.java).get()
        // Each password field is paired with its eye icon.
        for ((field, eye) in listOf(R.id.old_password to R.id.toggle_old_password, R.id.new_password to R.id.toggle_new_password,
                R.id.confirm_password to R.id.toggle_confirm_password)) {
            val icon = screen.findViewById<ImageView>(eye)
            // The first tap shows the text and switches to ic_visibility_off; the second tap hides
            // the text again and restores ic_visibility.
            screen.click(eye)
            assertTrue(screen.findViewById<EditText>(field).transformationMethod is HideReturnsTransformationMethod)
            assertEquals(R.drawable.ic_visibility_off, shadowOf(icon.drawable).createdFromResId)
            screen.click(eye)
            assertTrue(screen.findViewById<EditText>(field).transformationMethod is PasswordTransformationMethod)
            assertEquals(R.drawable.ic_visibility, shadowOf(icon.drawable).createdFromResId)
        }
    }

    @Test
    fun gameRatesShowTheRatesAndGoHome() {
        // Opened without logIn, since the rates need no user.
        val screen = open(GameRateActivity::class.java).get()
        val shown = screen.window.decorView
        // findViewsWithText matches views whose text contains the string, ignoring case, so a size
        // of 1 means each rate line appears in exactly one view.
        for (rate in listOf("Single Digit: 10 for 1", "Single Panna: 160 for 1", "Double Panna: 320 for 1", "Triple Panna: 1000 for 1")) {
            val found = ArrayList<View>()
            shown.findViewsWithText(found, rate, View.FIND_VIEWS_WITH_TEXT)
            assertEquals(rate, 1, found.size)
        }
        // Back starts MainActivity and finishes this screen.
        screen.click(R.id.back_button)
        assertEquals(MainActivity::class.java.name, screen.started()!!.component!!.className)
        assertTrue(screen.isFinishing)
    }
}
