/*
 * Runs the app's home screen. On creation it sets up the layout, may ask for notification
 * permission, passes each market entry to scheduleMarketNotification, seeds missing documents in
 * the Firestore "buttons" collection and copies their "number" fields onto the screen. Live data
 * comes from three Firestore snapshot listeners: the contact number, and the balance, name and
 * phone keyed by the "userPhone" value in UserPrefs. Two runnables on one main-thread Handler
 * re-post every second to refresh the clock and the open or closed state of 46 betting labels.
 * Rows are tied by position: the i-th buttonname view, the i-th BettingButton and document
 * buttonNumber(i+1) describe one row, and onDestroy stops the loops, listeners and shimmer
 * animators.
 */
package com.example.mahadev.ui.auth

import android.Manifest
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.animation.ObjectAnimator
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.RequiresApi
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.material.navigation.NavigationView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration

import java.text.SimpleDateFormat
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Locale

import com.example.mahadev.R

import unnamed.Market

/**
 * Home screen. It wires the market rows, live labels, balance and drawer, and starts two 1-second
 * main-thread loops that keep the clock and betting status current. The loops, listeners and
 * shimmer animators stop when the screen is destroyed.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before the menu button and the navigation listener use it. The drawer
     * opens from the start edge, and every navigation selection closes it.
     */
    private lateinit var drawerLayout: DrawerLayout
    private lateinit var auth: FirebaseAuth
    /**
     * One Firestore handle serves every read, write and listener below, so onCreate sets it before
     * storeButtonNamesInFirestore or any other Firestore call runs.
     */
    private lateinit var db: FirebaseFirestore
    /**
     * The updateTime runnable writes to this on every tick, so onCreate assigns it just before it
     * starts that loop.
     */
    private lateinit var timeTextView: TextView
    /**
     * The callbacks in updateButtonNumbersFromFirestore reset its spinner, so onCreate assigns it
     * before the first call of that method.
     */
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    /**
     * Bound to the main looper, so both one-second loops may touch views directly. Because
     * updateTime and updateBettingStatus both post here, the single
     * removeCallbacksAndMessages(null) in onDestroy stops both.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Holds the registrations from the contact, balance and user-name snapshot listeners, so
     * onDestroy can detach each one and keep callbacks from writing into views of a destroyed
     * screen.
     */
    private val listeners = mutableListOf<ListenerRegistration>()
    /**
     * Holds each shimmer ObjectAnimator started in onCreate. They repeat without end, so onDestroy
     * cancels them from this list.
     */
    private val shimmerAnimators = mutableListOf<ObjectAnimator>()
    /**
     * This starts empty, so the WhatsApp buttons show the "not available" toast until the contact
     * listener sets a number. The listener writes "" when the whatsapp_number field is absent.
     */
    private var currentWhatsappNumber: String=""

    /**
     * This code is passed to requestPermissions and matched in onRequestPermissionsResult. A
     * result with any other code falls through that check.
     */
    companion object {
        const val NOTIFICATION_PERMISSION_CODE = 101
    }
    // Markets with their closing times, used to schedule notifications
    private val markets = listOf(
        Market("Ratan Khatri", 22, 0),
        Market("Sona Sikka", 14, 0),
        Market("Madhur Day", 13, 30),
        Market("Time Bazar", 13, 5),
        Market("Sridevi", 11, 35),
        Market("Sridevi Morning", 9, 30),
        Market("Madhuri", 11, 45),
        Market("Milan Morning", 10, 15),
        Market("Rajdhani Day", 15, 10),
        Market("Main Bazar Day", 15, 30),
        Market("Supreme Day", 15, 35),
        Market("Madhur Night", 20, 30),
        Market("Kalyan", 16, 15),
        Market("Old Main Mumbai", 21, 30),
        Market("Sridevi Night", 19, 10),
        Market("Main Bazar", 21, 55),
        Market("Rajdhani Night", 21, 25),
        Market("Kalyan Night", 21, 20),
        Market("Milan Night", 21, 10),
        Market("Padmavati", 11, 40),
        Market("Padmavati Night", 19, 45),
        Market("Milan Day", 15, 5),
        Market("Madhuri Night", 18, 55),
        Market("Kalyan Morning", 11, 5),
        Market("Supreme Night", 20, 45),
        Market("Karnataka Day", 10, 0),
        Market("Chennai Morning", 10, 0),
        Market("Time Bazar Morning", 11, 10),
        Market("Madhur Morning", 11, 30),
        Market("Time Bazar Day", 14, 15),
        Market("Chennai Central", 15, 55),
        Market("Sona Sikka Night", 20, 0),
        Market("Chennai Express", 21, 55),
        Market("SITA MORNING", 9, 30),
        Market("ANDHRA MORNING ", 11, 40),
        Market("KAMAL MORNING", 12, 0),
        Market("SITA DAY", 13, 40),
        Market("ANDHRA DAY", 15, 30),
        Market("KAMAL DAY", 15, 35),
        Market("MAHADEVI", 16, 25),
        Market("SITA NIGHT", 18, 40),
        Market("MAHADEVI NIGHT", 19, 45),
        Market("ANDHRA NIGHT", 20, 40),
        Market("KAMAL NIGHT", 20, 40),
        Market("MAIN DUBAI", 22, 10),
        Market("SUPER DAY", 13, 0),
        Market("Kalyan Starline", 10, 0),
        Market("Kalyan Starline", 11, 0),
        Market("Kalyan Starline", 12, 0),
        Market("Kalyan Starline", 13, 0),
        Market("Kalyan Starline", 14, 0),
        Market("Kalyan Starline", 15, 0),
        Market("Kalyan Starline", 16, 0),
        Market("Kalyan Starline", 17, 0),
        Market("Kalyan Starline", 18, 0),
        Market("Kalyan Starline", 19, 0),
        Market("Kalyan Starline", 20, 0),
        Market("Kalyan Starline", 21, 0),
        Market("Kalyan Starline", 22, 0),

        Market("Desawar-DS", 3, 0), 
        Market("Faridabad-FB", 17, 40), 
        Market("Gaziyabad-GB", 20, 30), 
        Market("Gali-GL", 23, 0)
    )

    /**
     * Opening and closing time of one betting label, as text in the "hh:mm a" form with a
     * two-digit hour and English AM or PM. updateBettingStatus parses closeTime with exactly that
     * pattern, so a value such as "9:00 AM" fails to parse and the label shows "Time parse error".
     * storeButtonNamesInFirestore copies both strings into the row's document.
     */
    data class BettingButton(
        val buttonId: Int,          // TextView ID
        val openTime: String,      // Example: "9:00 AM"
        val closeTime: String      // Example: "12:00 PM"
    )
    /**
     * Entry i belongs to buttonIds[i] and to document buttonNumber(i+1), and its buttonId names
     * the betting_status label that updateBettingStatus rewrites each second. When adding a row,
     * keep this list and buttonIds in the same length and order. If this list is shorter, the
     * Firestore seed falls back to "00:00 AM" for the missing rows.
     */
    private val bettingButtons = listOf(
        BettingButton(R.id.betting_status1, "09:30 AM", "10:30 AM"),
        BettingButton(R.id.betting_status2, "10:00 AM", "11:00 AM"),
        BettingButton(R.id.betting_status3, "10:00 AM", "11:00 AM"),
        BettingButton(R.id.betting_status4, "10:15 AM", "11:15 AM"),
        BettingButton(R.id.betting_status5, "11:05 AM", "12:05 PM"),
        BettingButton(R.id.betting_status6, "11:10 AM", "12:10 PM"),
        BettingButton(R.id.betting_status7, "11:30 AM", "12:30 PM"),
        BettingButton(R.id.betting_status8, "11:35 AM", "12:35 PM"),
        BettingButton(R.id.betting_status9, "11:40 AM", "12:40 PM"),
        BettingButton(R.id.betting_status10, "11:45 AM", "12:45 PM"),
        BettingButton(R.id.betting_status11, "01:05 PM", "02:05 PM"),
        BettingButton(R.id.betting_status12, "01:30 PM", "02:30 PM"),
        BettingButton(R.id.betting_status13, "02:00 PM", "03:00 PM"),
        BettingButton(R.id.betting_status14, "02:15 PM", "04:15 PM"),
        BettingButton(R.id.betting_status15, "03:05 PM", "05:05 PM"),
        BettingButton(R.id.betting_status16, "03:10 PM", "05:10 PM"),
        BettingButton(R.id.betting_status17, "03:30 PM", "05:30 PM"),
        BettingButton(R.id.betting_status18, "03:35 PM", "05:35 PM"),
        BettingButton(R.id.betting_status19, "03:55 PM", "05:55 PM"),
        BettingButton(R.id.betting_status20, "04:15 PM", "06:15 PM"),
        BettingButton(R.id.betting_status21, "06:55 PM", "07:55 PM"),
        BettingButton(R.id.betting_status22, "07:10 PM", "08:10 PM"),
        BettingButton(R.id.betting_status23, "07:45 PM", "08:45 PM"),
        BettingButton(R.id.betting_status24, "08:00 PM", "10:00 PM"),
        BettingButton(R.id.betting_status25, "08:30 PM", "10:30 PM"),
        BettingButton(R.id.betting_status26 , "08:45 PM", "10:45 PM"),
        BettingButton(R.id.betting_status27, "09:10 PM", "11:10 PM"),
        BettingButton(R.id.betting_status28, "09:20 PM", "11:20 PM"),
        BettingButton(R.id.betting_status29, "09:25 PM", "11:35 PM"),
        BettingButton(R.id.betting_status30, "09:30 PM", "11:30 PM"),
        BettingButton(R.id.betting_status31, "09:55 PM", "11:59 PM"),
        BettingButton(R.id.betting_status32, "09:55 PM", "11:59 PM"),
        BettingButton(R.id.betting_status33, "10:00 PM", "11:59 PM"),
        BettingButton(R.id.betting_status34, "09:30 AM", "10:30 AM"),
        BettingButton(R.id.betting_status35, "10:35 AM", "11:35 AM"),
        BettingButton(R.id.betting_status36, "12:00 PM", "01:00 PM"),
        BettingButton(R.id.betting_status37, "01:40 PM", "02:40 PM"),
        BettingButton(R.id.betting_status38, "03:30 PM", "05:30 PM"),
        BettingButton(R.id.betting_status39, "03:35 PM", "05:35 PM"),
        BettingButton(R.id.betting_status40, "04:25 PM", "06:25 PM"),
        BettingButton(R.id.betting_status41, "06:40 PM", "07:40 PM"),
        BettingButton(R.id.betting_status42, "07:45 PM", "08:45 PM"),
        BettingButton(R.id.betting_status43, "08:40 PM", "10:40 PM"),
        BettingButton(R.id.betting_status44, "08:40 PM", "10:40 PM"),
        BettingButton(R.id.betting_status45, "10:10 PM", "11:59 PM"),
        BettingButton(R.id.betting_status46, "01:00 PM", "02:00 PM")


    )
    /**
     * Name labels of the 46 rows in display order. The position, not the id, picks the Firestore
     * document number and the BettingButton times used when seeding.
     */
    private val buttonIds = listOf(
        R.id.buttonname1, R.id.buttonname2, R.id.buttonname3, R.id.buttonname4, R.id.buttonname5,
        R.id.buttonname6, R.id.buttonname7, R.id.buttonname8, R.id.buttonname9, R.id.buttonname10,
        R.id.buttonname11, R.id.buttonname12, R.id.buttonname13, R.id.buttonname14, R.id.buttonname15,
        R.id.buttonname16, R.id.buttonname17, R.id.buttonname18, R.id.buttonname19, R.id.buttonname20,
        R.id.buttonname21, R.id.buttonname22, R.id.buttonname23, R.id.buttonname24, R.id.buttonname25,
        R.id.buttonname26, R.id.buttonname27, R.id.buttonname28, R.id.buttonname29, R.id.buttonname30,
        R.id.buttonname31, R.id.buttonname32, R.id.buttonname33, R.id.buttonname34, R.id.buttonname35,
        R.id.buttonname36, R.id.buttonname37, R.id.buttonname38,  R.id.buttonname39, R.id.buttonname40,
        R.id.buttonname41, R.id.buttonname42, R.id.buttonname43, R.id.buttonname44, R.id.buttonname45,R.id.buttonname46
    )

    /**
     * Setup order matters here. The layout must be set before any findViewById, db before any
     * Firestore call, and swipeRefreshLayout and timeTextView before the methods whose callbacks
     * use them. Every listener, loop and animator started here lives until onDestroy.
     */
    @RequiresApi(Build.VERSION_CODES.TIRAMISU)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        auth = FirebaseAuth.getInstance()
        db = FirebaseFirestore.getInstance()
        // Below Android 13, posting notifications needs no runtime grant, so nothing is requested
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { // Android 13+
            if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                // The request is asynchronous. onCreate carries on at once, and the answer only
                // reaches onRequestPermissionsResult, which logs it.
                requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), NOTIFICATION_PERMISSION_CODE)
            }
        }
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout)

        swipeRefreshLayout.setColorSchemeResources(R.color.purple_500, R.color.teal_200)

        // Only the pull gesture triggers this. The spinner stays until the success or failure
        // callback of updateButtonNumbersFromFirestore clears it.
        swipeRefreshLayout.setOnRefreshListener {
            // Reload the button numbers from Firestore
            updateButtonNumbersFromFirestore()
        }
        // This runs on every onCreate, so the popup also appears when the activity is recreated,
        // such as after rotation, or when the drawer's home item opens a new instance.
        showHowToPlayPopup()

        // Every entry is passed on its own, including repeated names that differ only in their
        // numbers.
        for (market in markets) {
            scheduleMarketNotification(this, market)
        }
        val sharedPreferences = getSharedPreferences("AppPrefs", MODE_PRIVATE)

        // Runs on every creation but only creates documents that are missing. Existing Firestore
        // rows keep their stored number and times even if bettingButtons changes.
        storeButtonNamesInFirestore()  // Call the function
        sharedPreferences.edit().putBoolean("isFirstRun", false).apply()
        Log.d("FirestoreDebug", "⚠️ Not the first launch, skipping Firestore storage.")


        // Initial fill of the row numbers, done without a pull. Setting isRefreshing to false in
        // its callbacks is harmless then.
        updateButtonNumbersFromFirestore()

        // The wallet and game buttons below just start their activities, with no extras.
        val withdrawalButton = findViewById<ImageView>(R.id.withdrawal_button)
        withdrawalButton.setOnClickListener {
            val intent = Intent(this@MainActivity, WithdrawalActivity::class.java)
            startActivity(intent)
        }

        val addMoneyButton = findViewById<ImageView>(R.id.deposit_now_button)
        addMoneyButton.setOnClickListener {
            val intent = Intent(this@MainActivity, AddMoneyActivity::class.java)
            startActivity(intent)
        }

        val playstarline = findViewById<TextView>(R.id.play_starline)
        playstarline.setOnClickListener {
            val intent = Intent(this@MainActivity, KalyanStarline::class.java)
            startActivity(intent)
        }

        val galidisawar = findViewById<Button>(R.id.gali_disawar)
        galidisawar.setOnClickListener {
            val intent = Intent(this@MainActivity, GaliDisawar::class.java)
            startActivity(intent)
        }

        val scrollView = findViewById<ScrollView>(R.id.scroll)

        // Returning true tells SwipeRefreshLayout the child can still scroll up, so a downward
        // pull scrolls the page instead. Only at scrollY 0 does the pull start a refresh.
        swipeRefreshLayout.setOnChildScrollUpCallback { _, _ ->
            scrollView.scrollY > 0 // Disable SwipeRefresh if not at the top
        }

        // This must be registered before the WhatsApp buttons below can get a real number. Until
        // the first snapshot arrives, the buttons show the "not available" toast.
        listenForWhatsappNumber()

        val whatsappButton = findViewById<ImageView>(R.id.whatsapp_button)

        // The number is read at tap time, so it reflects the latest snapshot. An empty value,
        // meaning no snapshot yet or a missing field, only shows a toast.
        whatsappButton.setOnClickListener {
            if (currentWhatsappNumber.isNotEmpty()) {
                // WhatsApp's link format takes digits only, so every plus sign is removed. For
                // example, a stored "+12345" becomes the path "12345".
                val url = "https://wa.me/${currentWhatsappNumber.replace("+", "")}"
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse(url)
                startActivity(intent)
            } else {
                Toast.makeText(this, "WhatsApp number not available", Toast.LENGTH_SHORT).show()
            }
        }

        // Maps each row's play button to the label holding that row's name. Both ids share the
        // same row number.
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
            R.id.play_button13 to R.id.buttonname13,
            R.id.play_button14 to R.id.buttonname14,
            R.id.play_button15 to R.id.buttonname15,
            R.id.play_button16 to R.id.buttonname16,
            R.id.play_button17 to R.id.buttonname17,
            R.id.play_button18 to R.id.buttonname18,
            R.id.play_button19 to R.id.buttonname19,
            R.id.play_button20 to R.id.buttonname20,
            R.id.play_button21 to R.id.buttonname21,
            R.id.play_button22 to R.id.buttonname22,
            R.id.play_button23 to R.id.buttonname23,
            R.id.play_button24 to R.id.buttonname24,
            R.id.play_button25 to R.id.buttonname25,
            R.id.play_button26 to R.id.buttonname26,
            R.id.play_button27 to R.id.buttonname27,
            R.id.play_button28 to R.id.buttonname28,
            R.id.play_button29 to R.id.buttonname29,
            R.id.play_button30 to R.id.buttonname30,
            R.id.play_button31 to R.id.buttonname31,
            R.id.play_button32 to R.id.buttonname32,
            R.id.play_button33 to R.id.buttonname33,
            R.id.play_button34 to R.id.buttonname34,
            R.id.play_button35 to R.id.buttonname35,
            R.id.play_button36 to R.id.buttonname36,
            R.id.play_button37 to R.id.buttonname37,
            R.id.play_button38 to R.id.buttonname38,
            R.id.play_button39 to R.id.buttonname39,
            R.id.play_button40 to R.id.buttonname40,
            R.id.play_button41 to R.id.buttonname41,
            R.id.play_button42 to R.id.buttonname42,
            R.id.play_button43 to R.id.buttonname43,
            R.id.play_button44 to R.id.buttonname44,
            R.id.play_button45 to R.id.buttonname45,
            R.id.play_button46 to R.id.buttonname46,
        )

        for ((playButtonId, buttonTextViewId) in playButtons) {
            val playButton = findViewById<ImageButton>(playButtonId)
            val buttonTextView = findViewById<TextView>(buttonTextViewId)

            playButton.setOnClickListener {
                // The label is read at click time, so the extra carries whatever text the label
                // shows at that moment.
                val buttonText = buttonTextView.text.toString()  // Get button text

                val intent = Intent(this, PlayActivity::class.java)
                intent.putExtra("BUTTON_NAME", buttonText) // Pass text to new activity
                startActivity(intent)
            }
        }



        // Same pairing as playButtons, but the result chart icon opens ResultChart, with the row
        // name under the same BUTTON_NAME key.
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
            R.id.resultchart13 to R.id.buttonname13,
            R.id.resultchart14 to R.id.buttonname14,
            R.id.resultchart15 to R.id.buttonname15,
            R.id.resultchart16 to R.id.buttonname16,
            R.id.resultchart17 to R.id.buttonname17,
            R.id.resultchart18 to R.id.buttonname18,
            R.id.resultchart19 to R.id.buttonname19,
            R.id.resultchart20 to R.id.buttonname20,
            R.id.resultchart21 to R.id.buttonname21,
            R.id.resultchart22 to R.id.buttonname22,
            R.id.resultchart23 to R.id.buttonname23,
            R.id.resultchart24 to R.id.buttonname24,
            R.id.resultchart25 to R.id.buttonname25,
            R.id.resultchart26 to R.id.buttonname26,
            R.id.resultchart27 to R.id.buttonname27,
            R.id.resultchart28 to R.id.buttonname28,
            R.id.resultchart29 to R.id.buttonname29,
            R.id.resultchart30 to R.id.buttonname30,
            R.id.resultchart31 to R.id.buttonname31,
            R.id.resultchart32 to R.id.buttonname32,
            R.id.resultchart33 to R.id.buttonname33,
            R.id.resultchart34 to R.id.buttonname34,
            R.id.resultchart35 to R.id.buttonname35,
            R.id.resultchart36 to R.id.buttonname36,
            R.id.resultchart37 to R.id.buttonname37,
            R.id.resultchart38 to R.id.buttonname38,
            R.id.resultchart39 to R.id.buttonname39,
            R.id.resultchart40 to R.id.buttonname40,
            R.id.resultchart41 to R.id.buttonname41,
            R.id.resultchart42 to R.id.buttonname42,
            R.id.resultchart43 to R.id.buttonname43,
            R.id.resultchart44 to R.id.buttonname44,
            R.id.resultchart45 to R.id.buttonname45,
            R.id.resultchart46 to R.id.buttonname46,
        )

        for ((resultChartId, buttonTextViewId) in resultCharts) {
            val resultChart = findViewById<ImageView>(resultChartId)
            val buttonTextView = findViewById<TextView>(buttonTextViewId)

            resultChart.setOnClickListener {
                val buttonText = buttonTextView.text.toString()  // Get button name

                val intent = Intent(this, ResultChart::class.java)
                intent.putExtra("BUTTON_NAME", buttonText) // Pass button name
                startActivity(intent)
            }
        }


        val marqueeTextView = findViewById<TextView>(R.id.line_view)
        // A TextView scrolls its text as a marquee only while it is selected, so isSelected is set
        // before the animations start.
        marqueeTextView.isSelected = true
        startBlinkingText(marqueeTextView)


        // Moves the label from one parent width to the right to one parent width to the left. It
        // enters from off-screen right and leaves off-screen left, with both vertical offsets at
        // 0.
        val translateAnimation = TranslateAnimation(
            Animation.RELATIVE_TO_PARENT, 1.0f,  // Start position (right)
            Animation.RELATIVE_TO_PARENT, -1.0f, // End position (left)
            Animation.RELATIVE_TO_PARENT, 0.0f,  // Start position (top)
            Animation.RELATIVE_TO_PARENT, 0.0f   // End position (bottom)
        )
        // Each pass takes 6000 ms and then restarts from the right edge, repeating without end.
        translateAnimation.duration = 6000
        translateAnimation.repeatCount = Animation.INFINITE
        translateAnimation.repeatMode = Animation.RESTART
        marqueeTextView.startAnimation(translateAnimation)

        timeTextView = findViewById(R.id.time_button)
        // Posts the clock loop. Its first tick runs once the main thread is free, and then every
        // 1000 ms.
        updateTime()
        // This needs the betting_status views from the layout, which is already set. It ticks
        // every second until onDestroy removes the posts.
        updateBettingStatus()

        drawerLayout = findViewById(R.id.drawer_layout)
        val coinAmountTextView = findViewById<TextView>(R.id.coin_amount)
        // Registers a snapshot listener, so the balance text updates whenever the user's document
        // changes, not only at launch.
        loadUserBalance(coinAmountTextView)

        val menuButton = findViewById<ImageButton>(R.id.menu_button)
        menuButton.setOnClickListener {
            drawerLayout.openDrawer(GravityCompat.START)
        }
        val notifyBtn = findViewById<Button>(R.id.game_rate)

        // Each tap makes a fresh one-time read of the notification document. Nothing is cached
        // between taps.
        notifyBtn.setOnClickListener {
            showNotificationsDialog()
        }


        // Nav menu bar:---
        val navigationView: NavigationView = findViewById(R.id.navigation_view)
        // The navigation view's first header holds the name and phone labels that loadusername
        // fills.
        val headerView = navigationView.getHeaderView(0)

        // Every branch, recognised or not, ends by closing the drawer and returning true, which
        // marks the item as handled and selected.
        navigationView.setNavigationItemSelectedListener { menuItem ->
            when (menuItem.itemId) {
               // Same WhatsApp flow as the floating button, reading currentWhatsappNumber at
               // selection time.
               R.id.nav_contact ->{
                   if (currentWhatsappNumber.isNotEmpty()) {
                       val url = "https://wa.me/${currentWhatsappNumber.replace("+", "")}"
                       val intent = Intent(Intent.ACTION_VIEW)
                       intent.data = Uri.parse(url)
                       startActivity(intent)
                   } else {
                       Toast.makeText(this, "WhatsApp number not available", Toast.LENGTH_SHORT).show()
                   }
               }

                R.id.nav_share->{
                    shareAppLink()

                }
                R.id.nav_howtoplay->{
                    showHowToPlayPopup()
                }

                // Starts another MainActivity on top of this one, with no flags. The new instance
                // runs its own onCreate, popup, loops and listeners while this one stays in the
                // back stack.
                R.id.nav_home -> {
                    val intent = Intent(this, MainActivity::class.java)
                    startActivity(intent)
                }
                // These items open their screens with no extras or flags, each on top of this one.
                R.id.nav_gamerate -> {
                    val intent = Intent(this, GameRateActivity::class.java)
                    startActivity(intent)
                }
                R.id.nav_profile -> {
                    val intent = Intent(this, ProfileActivity::class.java)
                    startActivity(intent)
                }
                R.id.nav_result -> {
                    val intent = Intent(this, BidHistoryActivity::class.java)
                    startActivity(intent)
                }
                R.id.nav_update -> {
                    val intent = Intent(this, UpdatePasswordActivity::class.java)
                    Log.d("UpdatePasswordActivity", "called")
                    startActivity(intent)
                }
                R.id.nav_addmoney-> {
                    val intent = Intent(this, AddMoneyActivity::class.java)
                    startActivity(intent)
                }
                R.id.nav_withdraw -> {
                    val intent = Intent(this, WithdrawalActivity::class.java)
                    startActivity(intent)
                }
                R.id.nav_logout -> {
                    Toast.makeText(this, "Logging Out...", Toast.LENGTH_SHORT).show()
                    logout()
                }
                // Opens an external web page in whatever app handles ACTION_VIEW for that address.
                R.id.nav_calender -> {
                    val intent = Intent(Intent.ACTION_VIEW).apply {
                        data = Uri.parse("https://dpbossss.services/")
                    }
                    startActivity(intent)
                }

            }
            drawerLayout.closeDrawers()
            true
        }

        val userName = headerView.findViewById<TextView>(R.id.user_name)
        val phoneNumberTextView = headerView.findViewById<TextView>(R.id.user_phone)
        // Listens to the same user document as loadUserBalance, through a separate registration.
        loadusername(userName, phoneNumberTextView)

        // Iterate over all the shimmer overlay views and start their animation
        for (i in 1..46) {
            // Overlay ids are looked up by the names shimmerOverlay1 to shimmerOverlay46. The null
            // check below skips any overlay that the layout does not contain.
            val shimmerResId = resources.getIdentifier("shimmerOverlay$i", "id", packageName)
            val shimmerOverlay = findViewById<View>(shimmerResId)
            if (shimmerOverlay != null) {
                shimmerOverlay.visibility = View.VISIBLE
                // Slides each overlay along X from -200 px to 800 px in 2 s, then jumps back and
                // repeats without end.
                val animatorButton = ObjectAnimator.ofFloat(
                    shimmerOverlay,
                    "translationX",
                    -200f, 800f // Slide the overlay horizontally
                ).apply {
                    duration = 2000 // 2 seconds for one loop
                    repeatCount = ObjectAnimator.INFINITE
                    repeatMode = ObjectAnimator.RESTART
                    start()
                }
                // Kept here so onDestroy can cancel it. An infinite ObjectAnimator would otherwise
                // keep running after the screen is gone.
                shimmerAnimators.add(animatorButton)
            }
        }
    }

    /**
     * super runs first. Then the shared Handler is emptied with a null token, which removes both
     * self-reposting runnables. Each snapshot registration is then detached, and each shimmer
     * animator is cancelled.
     */
    override fun onDestroy() {
        super.onDestroy()
        handler.removeCallbacksAndMessages(null)
        listeners.forEach { it.remove() }
        shimmerAnimators.forEach { it.cancel() }
    }

    /**
     * Removes only "userPhone" from UserPrefs, which is the key that loadUserBalance and
     * loadusername read; other stored values stay. CLEAR_TASK together with NEW_TASK empties the
     * current task before LoginActivity starts, so Back cannot return to this screen or any screen
     * below it.
     */
    fun logout() {
        val sharedPref = getSharedPreferences("UserPrefs", MODE_PRIVATE)
        sharedPref.edit().remove("userPhone").apply()

        // Redirect to Login Screen
        val intent = Intent(this, LoginActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
    }

    /**
     * A snapshot listener fires once with the current document and again on each change, so
     * currentWhatsappNumber follows edits to settings/contact_config while the screen lives. On an
     * error or a missing document the previous number is kept. Only a document without the field
     * resets it to empty.
     */
    private fun listenForWhatsappNumber() {
        listeners += db.collection("settings").document("contact_config")
            .addSnapshotListener { document, error ->
                if (error != null) {
                    Log.e("YourActivity", "❌ Error fetching WhatsApp number: ", error)
                    return@addSnapshotListener
                }

                if (document != null && document.exists()) {
                    Log.d("YourActivity", "📄 Raw Document Data: ${document.data}")

                    val number = document.getString("whatsapp_number") // Ensure this key exists in Firestore
                    currentWhatsappNumber = number ?: ""

                    Log.d("YourActivity", "✅ Updated WhatsApp number: $currentWhatsappNumber")
                } else {
                    Log.w("YourActivity", "⚠️ Document does not exist")
                }
            }
    }

    /**
     * Builds a new dialog on each call. Because the dialog is not cancelable, neither Back nor a
     * tap outside closes it; only btn_close does.
     */
    private fun showHowToPlayPopup() {
        val dialog = Dialog(this)
        dialog.setContentView(R.layout.how_to_play) // Your popup XML layout
        dialog.setCancelable(false) // Prevent dismissing by tapping outside

        val btnClose = dialog.findViewById<Button>(R.id.btn_close)
        btnClose.setOnClickListener {
            dialog.dismiss() // Close the popup when "Close" is clicked
        }

        dialog.show()  // Show popup every time
    }

    /**
     * Only logs the outcome, and nothing else in this screen depends on it. grantResults can be
     * empty when the request is interrupted, and the isNotEmpty check treats that case as denied.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == NOTIFICATION_PERMISSION_CODE) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.w("MarketCheckWorker","Permission Granted")
            } else {
                Log.w("MarketCheckWorker","Permission Denied")
            }
        }
    }
    /**
     * ACTION_SEND with text/plain lets any sharing app take the message, picked through the system
     * chooser. The catch turns any exception from building or starting the chooser into a toast.
     */
    private fun shareAppLink() {
        try {
            val appLink = "https://shareapp.example/"
            val shareMessage = "Check out this amazing app! Download now: $appLink"

            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, shareMessage)
            }
            startActivity(Intent.createChooser(shareIntent, "Share App via"))
        } catch (e: Exception) {
            Toast.makeText(this, "Error sharing the app", Toast.LENGTH_SHORT).show()
        }
    }
    /**
     * For each row it reads the name from the layout label, skips blanks, and pairs the name with
     * the row's BettingButton times. The get and set are asynchronous: the loop finishes before
     * any callback runs, and each callback uses its own iteration's index, name and data. A
     * document is written only when the get finds it absent, so stored documents are never
     * overwritten.
     */
    private fun storeButtonNamesInFirestore() {
        Log.d("FirestoreDebug", "🚀 storeButtonNamesInFirestore() is being called...")

        for ((index, buttonId) in buttonIds.withIndex()) {
            val buttonTextView = findViewById<TextView>(buttonId)
            // Trimmed, so a label holding only spaces counts as empty and gets no document.
            val buttonName = buttonTextView.text.toString().trim()

            if (buttonName.isEmpty()) {
                Log.w("Firestore", "⚠️ Button ${index + 1} has an empty name, skipping...")
                continue  // Skip empty buttons
            }

            // Ensure openTime & closeTime exist
            val openTime = bettingButtons.getOrNull(index)?.openTime ?: "00:00 AM"
            val closeTime = bettingButtons.getOrNull(index)?.closeTime ?: "00:00 AM"


            // New documents start with a placeholder number. updateButtonNumbersFromFirestore
            // later shows whatever number is stored here.
            val buttonData = hashMapOf(
                "name" to buttonName,
                "number" to "***-**-**",
                "openTime" to openTime,
                "closeTime" to closeTime
            )

            // Document ids count from 1, so the first label, at index 0, becomes buttonNumber1.
            val buttonRef = db.collection("buttons").document("buttonNumber${index + 1}")

            // Check if document exists before storing to avoid overwriting
            buttonRef.get().addOnSuccessListener { document ->
                if (!document.exists()) {
                    buttonRef.set(buttonData)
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
     * Without a stored "userPhone" it shows a toast and attaches no listener, so the label keeps
     * its layout text. Otherwise the listener keeps the label in step with the user's balance
     * field.
     */
    private fun loadUserBalance(coinAmountTextView: TextView) {
        val sharedPref = getSharedPreferences("UserPrefs", MODE_PRIVATE)
        val userPhone = sharedPref.getString("userPhone", null)

        if (userPhone == null) {
            Log.e("MainActivity", "❌ Error: User not logged in!")
            Toast.makeText(this, "Error: User not logged in!", Toast.LENGTH_SHORT).show()
            return
        }

        Log.d("MainActivity", "📌 Fetching balance for user: $userPhone")

        listeners += db.collection("users").document(userPhone)
            .addSnapshotListener { document, error ->
                if (error != null) {
                    Log.e("MainActivity", "❌ Firestore listen failed: ", error)
                    return@addSnapshotListener
                }

                if (document != null && document.exists()) {
                    // A missing balance field counts as 0. For example, a stored 1500 shows
                    // "₹1500", and no field shows "₹0".
                    val updatedBalance = document.getLong("balance") ?: 0L
                    Log.d("MainActivity", "🔄 Balance Updated in Firestore: ₹$updatedBalance")
                    coinAmountTextView.text = "₹$updatedBalance"

                } else {
                    Log.e("MainActivity", "❌ User document does not exist in Firestore!")
                    coinAmountTextView.text = "₹0"
                }
            }
    }

    /**
     * Same guard and listener pattern as loadUserBalance, on the same document; the two
     * registrations are independent, and onDestroy removes both. Missing fields show "Unknown" and
     * "Not Available". A missing document sets only the name to "Guest" and leaves the phone label
     * unchanged.
     */
    private fun loadusername(userName: TextView, phoneNumberTextView:TextView) {
        val sharedPref = getSharedPreferences("UserPrefs", MODE_PRIVATE)
        val userPhone = sharedPref.getString("userPhone", null)

        if (userPhone == null) {
            Log.e("MainActivity", "❌ Error: User not logged in!")
            Toast.makeText(this, "Error: User not logged in!", Toast.LENGTH_SHORT).show()
            return
        }

        Log.d("MainActivity", "📌 Fetching balance for user: $userPhone")

        listeners += db.collection("users").document(userPhone)
            .addSnapshotListener { document, error ->
                if (error != null) {
                    Log.e("MainActivity", "❌ Firestore listen failed: ", error)
                    return@addSnapshotListener
                }

                if (document != null && document.exists()) {
                    val username = document.getString("name") ?: "Unknown"
                    val phoneNumber = document.getString("phone") ?: "Not Available"
                    Log.d("MainActivity", "🔄 Balance Updated in Firestore: username")
                    // username
                    userName.text = username
                    //phone number
                    phoneNumberTextView.text = phoneNumber
                } else {
                    Log.e("MainActivity", "❌ User document does not exist in Firestore!")
                    // If user document does not exist
                    userName.text = "Guest"
                }
            }
    }

    /**
     * Reads every document in "buttons" once and copies its number field into the view whose
     * resource name equals the document id, such as buttonNumber1. It does not use buttonIds, so
     * only documents whose id matches a view id name reach the screen; the others are logged. Both
     * success and failure stop the refresh spinner.
     */
    private fun updateButtonNumbersFromFirestore() {
        db.collection("buttons").get()
            .addOnSuccessListener { result ->
                for (document in result.documents) {
                    val buttonId = document.id  // Example: "buttonNumber1"
                    // A document without a number field shows "000-00-000".
                    val newTextValue = document.getString("number") ?: "000-00-000"  // Fetch number from Firestore

                    // Convert string ID to resource ID
                    val buttonResId = resources.getIdentifier(buttonId, "id", packageName)

                    if (buttonResId != 0) {
                        val textView = findViewById<View>(buttonResId)

                        // Ensure it's a TextView before calling setText()
                        if (textView is TextView) {
                            textView.text = newTextValue
                            Log.e("MainActivity", "Successful $buttonId")
                        } else {
                            Log.e("MainActivity", "❌ Error: Expected TextView, but found ${textView.javaClass.simpleName} for $buttonId")
                        }
                    } else {
                        Log.e("MainActivity", "❌ Error: No matching ID found for $buttonId")
                    }
                }
                // Cleared only after every document is handled, so the spinner covers the whole
                // update.
                swipeRefreshLayout.isRefreshing = false
            }
            .addOnFailureListener { e ->
            Log.e("MainActivity", "❌ Error fetching button numbers: ", e)
                swipeRefreshLayout.isRefreshing = false
        }
    }

    /**
     * Posts a runnable that, on each tick, marks every label in bettingButtons open or closed and
     * then re-posts itself after 1000 ms. The state comes from a fixed opening time of 04:00 AM
     * and each row's closeTime.
     */
    private fun updateBettingStatus() {
        handler.post(object : Runnable {
            // The formatter uses Locale.ENGLISH, so "AM" and "PM" parse whatever the device
            // language is.
            @RequiresApi(Build.VERSION_CODES.O)
            override fun run() {
                val formatter = DateTimeFormatter.ofPattern("hh:mm a", Locale.ENGLISH)
                val currentTime = LocalTime.now()
                val openTime = LocalTime.parse("04:00 AM", formatter)

                for (item in bettingButtons) {
                    val button = findViewById<TextView>(item.buttonId)

                    try {
                        val closeTime = LocalTime.parse(item.closeTime, formatter)

                        // Example for closeTime 10:30 AM: 04:00 is before 10:30, so the first
                        // branch applies. At 09:15 the label reads open; at exactly 10:30 and
                        // later it reads closed, because isBefore is strict. Every close time in
                        // bettingButtons falls after 04:00 AM, so the current list never reaches
                        // the second branch.
                        val isOpen = if (openTime.isBefore(closeTime)) {
                            // ⏰ Normal case: Open -> Close (like 09:00 AM to 01:00 PM)
                            currentTime.isAfter(openTime) && currentTime.isBefore(closeTime)
                        } else {
                            // 🌙 Overnight case: Close is after midnight (like 08:00 PM to 01:00 AM)
                            currentTime.isAfter(openTime) || currentTime.isBefore(closeTime)
                        }

                        if (isOpen) {
                            button.text = "Betting is open"
                            button.setTextColor(Color.parseColor("#FFD700"))
                            // Started once while open, so the fade runs its full in-and-out cycle.
                            if (button.animation == null) startBlinkingText(button)
                        } else {
                            button.text = "Betting is closed"
                            button.setTextColor(Color.parseColor("#EF0606"))
                            // Clearing the animation leaves button.animation null, so the blink
                            // starts again the next time this row opens.
                            button.clearAnimation()
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        button.text = "Time parse error"
                    }
                }

                // This re-posts itself, so the loop keeps running until onDestroy removes it.
                handler.postDelayed(this, 1000)
            }
        })
    }


    /**
     * Fades alpha from 0 to 1 over 1000 ms and back again, without end. startAnimation replaces
     * any animation already set on the view.
     */
    private fun startBlinkingText(textView: TextView) {
        val blinkAnimation = AlphaAnimation(0.0f, 1.0f)
        blinkAnimation.duration = 1000 // Animation duration in milliseconds
        blinkAnimation.repeatMode = Animation.REVERSE
        blinkAnimation.repeatCount = Animation.INFINITE
        textView.startAnimation(blinkAnimation)
    }

    /**
     * Same self-reposting pattern as updateBettingStatus, on the shared handler. It formats with
     * the device locale, where the day-half marker may come out in lower case; the replaces turn,
     * for example, "09:05:07 pm" into "09:05:07 PM", shown as "Time: 09:05:07 PM". Markers in
     * other scripts pass through unchanged.
     */
    private fun updateTime() {
        handler.post(object : Runnable {
            override fun run() {
                // Time format set karo (hh:mm:ss a)
                val sdf = SimpleDateFormat("hh:mm:ss a", Locale.getDefault())
                val currentTime = sdf.format(Date())

                // am → AM, pm → PM karne ke liye format tweak
                val formattedTime = currentTime.replace("am", "AM").replace("pm", "PM")

                // Time ko UI par show karo
                timeTextView.text = "Time: $formattedTime"

                // Ek second baad dobara update karo
                handler.postDelayed(this, 1000)
            }
        })
    }
    /**
     * Makes a one-time read of notifications/notify on each call. A missing document, a missing
     * field or an empty string all show "No new notifications". The OK button has no listener, so
     * it only dismisses the dialog, and a failed read only shows a toast.
     */
    private fun showNotificationsDialog() {
        val notificationsRef = db.collection("notifications").document("notify")

        notificationsRef.get()
            .addOnSuccessListener { document ->
                val message = document.getString("message")

                val dialogBuilder = AlertDialog.Builder(this)
                    .setTitle("Notifications")

                if (!message.isNullOrEmpty()) {
                    dialogBuilder.setMessage(message)
                } else {
                    dialogBuilder.setMessage("No new notifications")
                }

                dialogBuilder
                    .setPositiveButton("OK", null)
                    .show()
            }
            .addOnFailureListener { e ->
                Log.e("Notification", "Error fetching notification", e)
                Toast.makeText(this, "Failed to load notifications", Toast.LENGTH_SHORT).show()
            }
    }

}
