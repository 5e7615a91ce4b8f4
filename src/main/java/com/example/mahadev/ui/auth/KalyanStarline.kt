/*
 * Drives a screen of 13 market rows, each with a name label, a number label, a play button, a
 * chart image, a betting status text and a shimmer overlay. onCreate seeds one Firestore document
 * per row in the button_play collection if it is absent. It then loads every document's number
 * into the TextView whose resource id matches the document id, and pull-to-refresh repeats that
 * load. Row index i ties together layout ids ending in i+1, the i-th entry of bettingButtons and
 * document buttonNumber{i+1}. A main-thread runnable recomputes each row's open or closed status
 * every second from its close time, and onDestroy stops that runnable and the shimmer animators.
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

class KalyanStarline : AppCompatActivity() {

    private lateinit var auth: FirebaseAuth
    private lateinit var db: FirebaseFirestore
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    /**
     * Because the Handler is bound to the main looper, the status runnable it posts can touch
     * views directly; onDestroy clears every message queued on it.
     */
    private val handler = Handler(Looper.getMainLooper())  // Handler for real-time updates
    /**
     * Holds every shimmer animator started in onCreate so that onDestroy can cancel them; they
     * repeat forever and would otherwise keep running.
     */
    private val shimmerAnimators = mutableListOf<ObjectAnimator>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_play_starline)

        // Initialize Firebase instances
        auth = FirebaseAuth.getInstance()
        db = FirebaseFirestore.getInstance()

        // Initialize SwipeRefreshLayout
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout)
        swipeRefreshLayout.setColorSchemeResources(R.color.purple_500, R.color.teal_200)

        // Listen for pull-to-refresh event
        swipeRefreshLayout.setOnRefreshListener {
            // Each refresh reloads all numbers, and that load clears the spinner in both its
            // success and its failure callback.
            updateButtonNumbersFromFirestore()
        }

        val sharedPreferences = getSharedPreferences("AppPrefs", MODE_PRIVATE)

            // ✅ Store button names in Firestore using buttonname1 to buttonname13
            storeButtonNamesInFirestore()

            // ✅ Mark first run as false
            sharedPreferences.edit().putBoolean("isFirstRun", false).apply()
            Log.d("Firestore", "⚠️ Not the first launch, skipping Firestore storage.")

        // ✅ Update UI with numbers from Firestore
        updateButtonNumbersFromFirestore()

        // Set up play button clicks with corresponding button names
        val playButtons = mapOf(
            R.id.play_button1 to R.id.buttonname1,
            R.id.play_button2 to R.id.buttonname2,
            R.id.play_button3 to R.id.buttonname3,
            R.id.play_button4 to R.id.buttonname4,
            R.id.play_button5 to R.id.buttonname5,
            R.id.play_button6 to R.id.buttonname6,
            R.id.play_button7 to R.id.buttonname7,
            R.id.play_button8 to R.id.buttonname8,
            R.id.play_button9 to R.id.buttonname9,
            R.id.play_button10 to R.id.buttonname10,
            R.id.play_button11 to R.id.buttonname11,
            R.id.play_button12 to R.id.buttonname12,
            R.id.play_button13 to R.id.buttonname13
        )

        // Each listener reads the name TextView's text when it is clicked, not when it is
        // registered, so whatever the label shows at that moment is passed on as BUTTON_NAME.
        for ((playButtonId, buttonTextViewId) in playButtons) {
            val playButton = findViewById<ImageButton>(playButtonId)
            val buttonTextView = findViewById<TextView>(buttonTextViewId)

            playButton.setOnClickListener {
                val buttonText = buttonTextView.text.toString()
                val intent = Intent(this, KalyanStarlineActivity::class.java)
                intent.putExtra("BUTTON_NAME", buttonText)
                startActivity(intent)
            }
        }

        // Set up chart click listeners
        val resultCharts = mapOf(
            R.id.resultchart1 to R.id.buttonname1,
            R.id.resultchart2 to R.id.buttonname2,
            R.id.resultchart3 to R.id.buttonname3,
            R.id.resultchart4 to R.id.buttonname4,
            R.id.resultchart5 to R.id.buttonname5,
            R.id.resultchart6 to R.id.buttonname6,
            R.id.resultchart7 to R.id.buttonname7,
            R.id.resultchart8 to R.id.buttonname8,
            R.id.resultchart9 to R.id.buttonname9,
            R.id.resultchart10 to R.id.buttonname10,
            R.id.resultchart11 to R.id.buttonname11,
            R.id.resultchart12 to R.id.buttonname12,
            R.id.resultchart13 to R.id.buttonname13
        )

        // The chart images use the same name TextViews as the play buttons, so row n opens
        // ResultChartKalyan with the same BUTTON_NAME that its play button would send.
        for ((resultChartId, buttonTextViewId) in resultCharts) {
            val resultChart = findViewById<ImageView>(resultChartId)
            val buttonTextView = findViewById<TextView>(buttonTextViewId)

            resultChart.setOnClickListener {
                val buttonText = buttonTextView.text.toString()
                val intent = Intent(this, ResultChartKalyan::class.java)
                intent.putExtra("BUTTON_NAME", buttonText)
                startActivity(intent)
            }
        }
        // Starts the once-per-second status loop; bettingButtons is a property filled at
        // construction, so it is already populated here even though it is declared further down.
        updateBettingStatus()

        // Back button
        val backButton = findViewById<ImageView>(R.id.back_button)
        // Starts MainActivity and then finishes this screen, so it is removed rather than left
        // underneath.
        backButton.setOnClickListener {
            val intent = Intent(this, MainActivity::class.java)
            startActivity(intent)
            finish()
        }
        val scrollView = findViewById<ScrollView>(R.id.scroll)

        // Returning true tells SwipeRefreshLayout that its child can still scroll up, and that
        // suppresses the pull gesture.
        swipeRefreshLayout.setOnChildScrollUpCallback { _, _ ->
            scrollView.scrollY > 0 // ✅ Enable refresh only if fully scrolled to top
        }

        // Overlay ids are looked up by name at runtime; a name with no matching view gives null,
        // and that row simply gets no shimmer.
        for (i in 1..13) { // 13 shimmer overlays
            val shimmerId = resources.getIdentifier("shimmerOverlay$i", "id", packageName)
            val shimmerOverlay = findViewById<View?>(shimmerId)

            shimmerOverlay?.let { shimmer ->
                shimmer.visibility = View.VISIBLE

                // Slides the overlay from 200 px left to 800 px right of its laid-out position,
                // then jumps back and repeats forever.
                val animatorButton = ObjectAnimator.ofFloat(shimmer, "translationX", -200f, 800f).apply {
                    duration = 2000  // Shimmer effect duration
                    repeatCount = ObjectAnimator.INFINITE
                    repeatMode = ObjectAnimator.RESTART
                }
                animatorButton.start()
                shimmerAnimators.add(animatorButton)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Passing null removes every pending callback, including the self-reposting status
        // runnable, so no update runs against a destroyed activity.
        handler.removeCallbacksAndMessages(null)
        shimmerAnimators.forEach { it.cancel() }
    }
    /**
     * Only logs the outcome; nothing on this screen changes on grant or on denial.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the notification request code is handled, and only the first permission's result is
        // checked; an empty result counts as denied.
        if (requestCode == MainActivity.NOTIFICATION_PERMISSION_CODE) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.w("MarketCheckWorker", "Permission Granted")
            } else {
                Log.w("MarketCheckWorker", "Permission Denied")
            }
        }
    }

    /**
     * ✅ Stores button names in Firestore, only for documents that don't exist yet.
     */
    private fun storeButtonNamesInFirestore() {
        Log.d("FirestoreDebug", "🚀 storeButtonNamesInFirestore() is being called...")

        val buttonIds = listOf(
            R.id.buttonname1, R.id.buttonname2, R.id.buttonname3,
            R.id.buttonname4, R.id.buttonname5, R.id.buttonname6,
            R.id.buttonname7, R.id.buttonname8, R.id.buttonname9,
            R.id.buttonname10, R.id.buttonname11, R.id.buttonname12,
            R.id.buttonname13
        )

        // The loop index links three things: TextView buttonname{i+1}, bettingButtons[i] for the
        // times, and document buttonNumber{i+1}; for index 0 that is buttonname1, the times of
        // betting_status1 and buttonNumber1.
        for ((index, buttonId) in buttonIds.withIndex()) {
            val buttonTextView = findViewById<TextView>(buttonId)
            val buttonName = buttonTextView.text.toString().trim()

            // A row whose label is blank gets no document here, so a later load has no number for
            // it unless the document was created by other means.
            if (buttonName.isEmpty()) {
                Log.w("Firestore", "⚠️ Button ${index + 1} has an empty name, skipping...")
                continue
            }

            // 🔥 Fetch actual values from list
            val bettingButton = bettingButtons.getOrNull(index)
            val openTime = bettingButton?.openTime ?: "00:00 AM"
            val closeTime = bettingButton?.closeTime ?: "00:00 AM"

            // The number starts as the placeholder "***-*", and updateButtonNumbersFromFirestore
            // shows it as-is until the field is changed in Firestore.
            val buttonData = hashMapOf(
                "name" to buttonName,  // Store button name
                "number" to "***-*",   // Default number
                "openTime" to openTime,  // Store openTime
                "closeTime" to closeTime

            )

            val docRef = db.collection("button_play").document("buttonNumber${index + 1}")

            // Thirteen independent get requests are issued, and their callbacks run on the main
            // thread in whatever order the requests complete; an existing document is never
            // overwritten.
            docRef.get()
                .addOnSuccessListener { document ->
                    if (!document.exists()) {
                        docRef.set(buttonData)  // Create the missing document
                            .addOnSuccessListener {
                                Log.d("Firestore", "✅ Button ${index + 1} stored successfully: $buttonName")
                            }
                            .addOnFailureListener { e ->
                                Log.e("Firestore", "❌ Error storing button ${index + 1}", e)
                            }
                    } else {
                        Log.d("Firestore", "🔄 Button ${index + 1} already exists, skipping...")
                    }
                }
                .addOnFailureListener { e ->
                    Log.e("Firestore", "❌ Error checking button ${index + 1}: $e")
                }
        }
    }

    /**
     * Reads the whole button_play collection in one query and writes each document's number into
     * the view whose resource id name equals the document id. For example, document buttonNumber3
     * with number "123-6" sets the TextView with id buttonNumber3.
     */
    private fun updateButtonNumbersFromFirestore() {
        db.collection("button_play")
            .get()
            .addOnSuccessListener { result ->
                for (document in result.documents) {
                    val buttonName = document.id  // Document ID is buttonNumber1, buttonNumber2, etc.
                    // A document without the number field shows "000-00-000" instead of keeping
                    // the old text.
                    val buttonValue = document.getString("number") ?: "000-00-000" // Get "number" field value

                    // getIdentifier returns 0 when no resource of that name exists, which the next
                    // check catches; extra documents in the collection are logged and ignored.
                    val resId = resources.getIdentifier(buttonName, "id", packageName)

                    if (resId != 0) { // ✅ If ID exists
                        val view = findViewById<View>(resId)

                        // view is null when the id exists but is not in this layout; the is-check
                        // is false for null, which is why the else log uses safe calls.
                        if (view is TextView) {  // ✅ Only update if it's a TextView
                            view.text = buttonValue
                            Log.e("MainActivity", "Successful $buttonName")
                        } else {
                            Log.e("MainActivity", "❌ Error: Expected TextView, but found ${view?.javaClass?.simpleName} for $buttonName")
                        }
                    } else {
                        Log.e("MainActivity", "❌ Error: No matching ID found for $buttonName")
                    }
                }
                swipeRefreshLayout.isRefreshing = false // ✅ Stop refreshing after data is loaded
            }
            .addOnFailureListener { e ->
                Log.e("MainActivity", "❌ Error fetching button numbers: ", e)
                swipeRefreshLayout.isRefreshing = false // ✅ Stop refreshing even if fetch fails
            }
    }

    /**
     * Order matters: entry i supplies the times stored for row i+1 and names the status view
     * betting_status{i+1}. Times must match the "hh:mm a" pattern with an English AM/PM marker, or
     * that row shows the parse error text.
     */
    private val bettingButtons = listOf(
        BettingButton(R.id.betting_status1, "01:55 AM", "10:00 AM"),
        BettingButton(R.id.betting_status2, "12:50 PM", "11:00 AM"),
        BettingButton(R.id.betting_status3, "01:30 PM", "12:00 PM"),
        BettingButton(R.id.betting_status4, "01:05 PM", "01:00 PM"),
        BettingButton(R.id.betting_status5, "11:35 AM", "02:00 PM"),
        BettingButton(R.id.betting_status6, "09:30 AM", "03:00 PM"),
        BettingButton(R.id.betting_status7, "04:00 PM", "04:00 PM"),
        BettingButton(R.id.betting_status8, "10:15 AM", "05:00 PM"),
        BettingButton(R.id.betting_status9, "03:10 PM", "06:00 PM"),
        BettingButton(R.id.betting_status10, "03:30 PM", "07:00 PM"),
        BettingButton(R.id.betting_status11, "03:35 PM", "08:00 PM"),
        BettingButton(R.id.betting_status12, "08:30 PM", "09:00 PM"),
        BettingButton(R.id.betting_status13, "03:45 PM", "10:00 PM")
    )

    /**
     * Holds one row's status TextView id together with its open and close times, kept as unparsed
     * 12-hour strings.
     */
    data class BettingButton(
        val buttonId: Int,
        val openTime: String,
        val closeTime: String
    )

    private fun updateBettingStatus() {
        // Posted from onCreate, so the first pass runs on the main thread once onCreate returns.
        // The runnable then reposts itself every second until onDestroy removes it.
        handler.post(object : Runnable {
            override fun run() {
                // The formatter and the current time are taken once per pass, so all rows are
                // judged against the same instant.
                val formatter = DateTimeFormatter.ofPattern("hh:mm a", Locale.ENGLISH)
                val currentTime = LocalTime.now()

                for (bettingButton in bettingButtons) {
                    val buttonView = findViewById<TextView>(bettingButton.buttonId)

                    try {
                        // Parsed only to validate the open time
                        LocalTime.parse(bettingButton.openTime, formatter)
                        val closeTime = LocalTime.parse(bettingButton.closeTime, formatter)
                        // LocalTime arithmetic wraps at midnight, so subtracting 22 hours is the
                        // same as adding 2: a 10:00 AM close gives a 12:00 PM start, and a 10:00
                        // PM close gives 00:00.
                        val blinkStartTime = closeTime.minusHours(22) // 22 hours before close time

                        // If the wrapped start falls before close, the open window lies within one
                        // day; otherwise it spans midnight. With a 10:00 PM close the row is open
                        // after 00:00 and before 10:00 PM; with a 10:00 AM close it is open after
                        // 12:00 PM or before 10:00 AM. Either way each row is closed for the two
                        // hours after its close time, and both bounds are exclusive.
                        val isBlinking = if (blinkStartTime.isBefore(closeTime)) {
                            currentTime.isAfter(blinkStartTime) && currentTime.isBefore(closeTime)
                        } else {
                            currentTime.isAfter(blinkStartTime) || currentTime.isBefore(closeTime)
                        }

                        if (isBlinking) {
                            buttonView.text = "Betting is open"
                            buttonView.setTextColor(Color.parseColor("#FFD700")) // Yellow
                            // This is called on every one-second pass while the row is open, so
                            // the fade restarts each time instead of running unbroken.
                            startBlinkingText(buttonView)
                        } else {
                            buttonView.text = "Betting is closed"
                            buttonView.setTextColor(Color.parseColor("#EF0606")) // Red
                            // Clearing stops any blink left over from an earlier open pass.
                            buttonView.clearAnimation()
                        }
                    } catch (e: Exception) {
                        // Only the text is replaced; the colour and any running blink stay as the
                        // previous pass left them.
                        e.printStackTrace()
                        buttonView.text = "Time parse error"
                    }
                }

                // 🔁 Schedule the next update after 1 second
                handler.postDelayed(this, 1000)
            }
        })
    }

    /**
     * Fades the view from invisible to fully opaque over 500 ms and back again, without end, until
     * clearAnimation is called on it.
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
