/*
 * Drives a screen of four betting markets. Once a second it marks each market open or closed from
 * its fixed close time, and it fills number labels from the Firestore collection button_gali,
 * which it seeds from the market names shown on screen. When seeding, the bettingButtons list is
 * matched by position to the labels buttonname1–4. When refreshing, each Firestore document id is
 * looked up as a view id of the same name. The play and chart icons pass the tapped market's label
 * to the next screen as BUTTON_NAME, and the handler loop and shimmer animators run until
 * onDestroy stops them.
 */
package com.example.mahadev.ui.auth

import android.animation.ObjectAnimator
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.example.mahadev.R
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore

import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Locale

class GaliDisawar : AppCompatActivity() {

    private lateinit var auth: FirebaseAuth
    private lateinit var db: FirebaseFirestore
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    /**
     * Bound to the main looper so the posted status runnable can update views directly; onDestroy
     * clears it, which ends the loop.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Kept only so onDestroy can cancel the shimmer animations, which never end on their own.
     */
    private val shimmerAnimators = mutableListOf<ObjectAnimator>()


    /**
     * Links a status TextView to a market's times, written as "hh:mm a" strings, the pattern
     * updateBettingStatus parses them with.
     */
    data class BettingButton(val buttonId: Int, val openTime: String, val closeTime: String)



    /**
     * Position matters: storeButtonNamesInFirestore pairs entry i with label buttonname(i+1) and
     * document buttonNumber(i+1), so reordering changes which times each document gets.
     */
    private val bettingButtons = listOf(
        BettingButton(R.id.betting_status1, "05:00 AM", "03:00 AM"),
        BettingButton(R.id.betting_status2, "12:50 PM", "05:40 PM"),
        BettingButton(R.id.betting_status3, "01:30 PM", "08:30 PM"),
        BettingButton(R.id.betting_status4, "01:05 PM", "11:00 PM")
    )


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gali_disawar)

        auth = FirebaseAuth.getInstance()
        db = FirebaseFirestore.getInstance()

        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout)
        swipeRefreshLayout.setColorSchemeResources(R.color.purple_500, R.color.teal_200)


        // The spinner is cleared only in the Firestore callbacks, which set isRefreshing back to
        // false on success and on failure.
        swipeRefreshLayout.setOnRefreshListener {
            updateButtonNumbersFromFirestore()
        }

        val sharedPreferences = getSharedPreferences("AppPrefs", MODE_PRIVATE)

            // Documents buttonNumber1–4 are created only where they do not exist yet, so repeated
            // launches leave numbers already stored untouched.
            storeButtonNamesInFirestore()
            sharedPreferences.edit().putBoolean("isFirstRun", false).apply()

        Log.d("Firestore", "⚠️ Not the first launch, skipping Firestore storage.")

        // Both Firestore calls are asynchronous, so this read can finish before the documents
        // above are created; a later pull-to-refresh picks them up.
        updateButtonNumbersFromFirestore()



        val playButtons = mapOf(
            R.id.play_button1 to R.id.buttonname1,
            R.id.play_button2 to R.id.buttonname2,
            R.id.play_button3 to R.id.buttonname3,
            R.id.play_button4 to R.id.buttonname4
        )

        // The label is read when the icon is tapped, not now, so it carries whatever text the
        // TextView holds at that moment.
        for ((playButtonId, buttonTextViewId) in playButtons) {
            val playButton = findViewById<ImageButton>(playButtonId)
            val buttonTextView = findViewById<TextView>(buttonTextViewId)

            playButton.setOnClickListener {
                val buttonText = buttonTextView.text.toString()

                val intent = Intent(this, GaliDisawarActivity::class.java)
                intent.putExtra("BUTTON_NAME", buttonText)
                startActivity(intent)

            }
        }

        val scrollView: ScrollView = findViewById(R.id.scroll)

        // Returning true while the ScrollView is scrolled down tells SwipeRefreshLayout the child
        // can still scroll up, so the refresh gesture starts only from the top.
        swipeRefreshLayout.setOnChildScrollUpCallback { parent, child ->
            if (scrollView.scrollY > 0) {

                true
            } else {

                false
            }
        }

        val resultCharts = mapOf(
            R.id.resultchart1 to R.id.buttonname1,
            R.id.resultchart2 to R.id.buttonname2,
            R.id.resultchart3 to R.id.buttonname3,
            R.id.resultchart4 to R.id.buttonname4
        )

        for ((resultChartId, buttonTextViewId) in resultCharts) {
            val resultChart = findViewById<ImageView>(resultChartId)
            val buttonTextView = findViewById<TextView>(buttonTextViewId)

            resultChart.setOnClickListener {
                val buttonText = buttonTextView.text.toString()


                val intent = Intent(this, ResultChartGali::class.java)
                intent.putExtra("BUTTON_NAME", buttonText)
                startActivity(intent)
            }
        }

        // Statuses are first filled when the posted runnable runs, after onCreate returns.
        updateBettingStatus()

        val backButton = findViewById<ImageView>(R.id.back_button)
        backButton.setOnClickListener {

            // Starts a new MainActivity and finishes this one instead of relying on the back
            // stack.
            val intent = Intent(this, MainActivity::class.java)
            startActivity(intent)

            finish()
        }

        for (i in 1..4) {
            // Overlays are looked up by name; getIdentifier returns 0 for a missing
            // shimmerOverlayN, findViewById then yields null, and that slot is skipped.
            val shimmerId = resources.getIdentifier("shimmerOverlay$i", "id", packageName)
            val shimmerOverlay = findViewById<View>(shimmerId)

            if (shimmerOverlay != null) {

                shimmerOverlay.visibility = View.VISIBLE

                // Slides from -200 px to 800 px in 2 s and jumps back to the left at each restart.
                val animatorButton = ObjectAnimator.ofFloat(shimmerOverlay, "translationX", -200f, 800f)
                animatorButton.duration = 2000
                animatorButton.repeatCount = ObjectAnimator.INFINITE
                animatorButton.repeatMode = ObjectAnimator.RESTART
                animatorButton.start()
                shimmerAnimators.add(animatorButton)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes the self-reposting status runnable; without this it would keep running and
        // touching views after the activity is gone.
        handler.removeCallbacksAndMessages(null)
        shimmerAnimators.forEach { it.cancel() }
    }


    /**
     * Only logs the outcome for MainActivity.NOTIFICATION_PERMISSION_CODE; only the first grant
     * result is checked, and an empty array counts as denied.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == MainActivity.NOTIFICATION_PERMISSION_CODE) { // Match the request code
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.w("MarketCheckWorker", "Permission Granted")
            } else {
                Log.w("MarketCheckWorker", "Permission Denied")
            }
        }
    }

    /**
     * Seeds one Firestore document per market from the label texts in the layout, each with the
     * placeholder number "**" and the times of the bettingButtons entry at the same position.
     */
    private fun storeButtonNamesInFirestore() {
        Log.d("FirestoreDebug", "🚀 storeButtonNamesInFirestore() is being called...") // ✅ Confirm function execution

        val buttonIds = listOf(
            R.id.buttonname1,
            R.id.buttonname2,
            R.id.buttonname3,
            R.id.buttonname4
        )

        for ((index, buttonId) in buttonIds.withIndex()) {
            val buttonTextView = findViewById<TextView>(buttonId)
            val buttonName = buttonTextView.text.toString().trim()

            // A blank label gets no document, which leaves a gap in the buttonNumberN sequence.
            if (buttonName.isEmpty()) {
                Log.w("Firestore", "⚠️ Button ${index + 1} has an empty name, skipping...")
                continue
            }
            val bettingButton = bettingButtons.getOrNull(index)
            // Falls back to "00:00 AM" if bettingButtons has no entry at this index.
            val closeTime = bettingButton?.closeTime ?: "00:00 AM"
            val openTime = bettingButton?.openTime ?: "00:00 AM"

            val buttonData = hashMapOf(
                "name" to buttonName,
                "number" to "**",
                "openTime" to openTime,
                "closeTime" to closeTime
            )

            // The document id buttonNumberN also serves as a view id name:
            // updateButtonNumbersFromFirestore writes each document's number into the view with
            // that id.
            val documentRef = db.collection("button_gali").document("buttonNumber${index + 1}")


            // Checks that the document exists first so that a number already set in Firestore is
            // not reset to "**".
            documentRef.get().addOnSuccessListener { document ->
                if (!document.exists()) {
                    documentRef.set(buttonData)
                        .addOnSuccessListener { Log.d("Firestore", "✅ Button ${index + 1} stored successfully: $buttonName") }
                        .addOnFailureListener { e -> Log.e("Firestore", "❌ Error storing button ${index + 1}", e) }
                } else {
                    Log.d("Firestore", "🔄 Button ${index + 1} already exists, skipping...")
                }
            }.addOnFailureListener { e ->
                Log.e("Firestore", "❌ Error checking button ${index + 1}: $e")
            }
        }
    }


    /**
     * Reads every document in button_gali and shows its number field in the view whose id name
     * equals the document id, so document buttonNumber2 fills the view named buttonNumber2 if the
     * layout has one.
     */
    private fun updateButtonNumbersFromFirestore() {
        db.collection("button_gali").get()
            .addOnSuccessListener { result ->
                for (document in result) {
                    val buttonName = document.id
                    // A document with no number field shows "000-00-000".
                    val buttonValue = document.getString("number") ?: "000-00-000"

                    val resId = resources.getIdentifier(
                        buttonName, "id", packageName)


                    // getIdentifier returns 0 when no id of that name exists; such documents are
                    // only logged.
                    if (resId != 0) {
                        val view = findViewById<View>(resId)
                        if (view is TextView) {
                            view.text = buttonValue
                            Log.e("MainActivity", "Successful $buttonName")
                        } else {
                            Log.e("MainActivity", "❌ Error: Expected TextView, but found ${view?.javaClass?.simpleName} for $buttonName")
                        }
                    } else {
                        Log.e("MainActivity", "❌ Error: No matching ID found for $buttonName")
                    }
                }
                // Stops the refresh spinner once every document is handled.
                swipeRefreshLayout.isRefreshing = false
    }
            .addOnFailureListener { e ->
                Log.e("MainActivity", "❌ Error fetching button numbers: ", e)

                swipeRefreshLayout.isRefreshing = false
            }
    }


    private fun updateBettingStatus() {
        // Re-evaluates every market once a second on the main thread by re-posting itself at the
        // end of each run, until onDestroy removes it.
        handler.post(object : Runnable {
            override fun run() {
                // Locale.ENGLISH lets the AM/PM markers parse whatever the device language is.
                val formatter = DateTimeFormatter.ofPattern("hh:mm a", Locale.ENGLISH)
                // Only the time of day is compared and the date is ignored, which is why the open
                // window can wrap past midnight.
                val currentTime = LocalTime.now()

                for (bettingButton in bettingButtons) {
                    val buttonView = findViewById<TextView>(bettingButton.buttonId)

                    try {
                        val openTime = LocalTime.parse(bettingButton.openTime, formatter)
                        val closeTime = LocalTime.parse(bettingButton.closeTime, formatter)
                        // Subtracting 22 hours wraps within the day, the same as adding 2: a 05:40
                        // PM close gives 07:40 PM, so the market is closed for the 2 hours after
                        // close and open for the other 22.
                        val blinkStartTime = closeTime.minusHours(22)

                        var isBlinking = false

                        // Betting is open from 22 hours before close until close, wrapping past midnight if needed
                        if (blinkStartTime.isBefore(closeTime)) {

                            // Example: an 11:00 PM close gives a 01:00 AM start, which is before
                            // the close, so this branch applies and the market is open strictly
                            // between 01:00 and 23:00.
                            if (currentTime.isAfter(blinkStartTime) && currentTime.isBefore(closeTime)) {
                                isBlinking = true
                            }
                        } else {

                            // Example: a 03:00 AM close gives 05:00 AM, which is after the close,
                            // so the market is open from 05:00 through midnight until 03:00.
                            if (currentTime.isAfter(blinkStartTime) || currentTime.isBefore(closeTime)) {
                                isBlinking = true
                            }
                        }

                        if (isBlinking) {
                            buttonView.text = "Betting is open"
                            buttonView.setTextColor(Color.parseColor("#FFD700"))
                            // Runs on every tick while the market is open, so the blink animation
                            // is replaced each second.
                            startBlinkingText(buttonView)
                        } else {
                            buttonView.text = "Betting is closed"
                            buttonView.setTextColor(Color.parseColor("#EF0606"))
                            // Stops any blink left over from an earlier open state.
                            buttonView.clearAnimation()
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        buttonView.text = "Time parse error"
                    }
                }

                // Re-posting at the end of each run spaces runs by 1 s plus the time each run
                // takes.
                handler.postDelayed(this, 1000)
            }
        })
    }

    /**
     * Fades from invisible to fully visible in 500 ms and back again, repeating forever, so one
     * blink takes 1000 ms, matching the status tick.
     */
    private fun startBlinkingText(textView: TextView) {
        val blinkAnimation = AlphaAnimation(0.0f, 1.0f).apply {
            duration = 500
            repeatMode = Animation.REVERSE
            repeatCount = Animation.INFINITE
        }
        textView.startAnimation(blinkAnimation)
    }


}
