package com.example.mahadev

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkRequest
import com.example.mahadev.ui.auth.LoginActivity
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.time.LocalTime
import java.time.ZoneOffset
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/** What the tests share: a fresh Firestore stand-in, a logged-in user, the main looper and the clock. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    private val zone = TimeZone.getDefault()
    protected val db: FirebaseFirestore = FirebaseFirestore.getInstance()
    protected val app: Context get() = RuntimeEnvironment.getApplication()

    @Before
    fun freshData() {
        db.clearPersistence()
    }

    @After
    fun restoreClock() {
        TimeZone.setDefault(zone)
    }

    /** Moves the default time zone so that the local time of day reads hour:minute. */
    protected fun pinClock(hour: Int, minute: Int) {
        val now = LocalTime.now(ZoneOffset.UTC)
        var minutes = (hour * 60 + minute) - (now.hour * 60 + now.minute)
        if (minutes > 12 * 60) minutes -= 24 * 60
        if (minutes < -12 * 60) minutes += 24 * 60
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofTotalSeconds(minutes * 60)))
    }

    protected fun logIn(phone: String, balance: Long = 500, password: String = "secret1") {
        db.collection("users").document(phone)
            .set(mapOf("name" to "Ravi", "phone" to phone, "password" to password, "balance" to balance))
        app.getSharedPreferences("UserPrefs", Context.MODE_PRIVATE).edit().putString("userPhone", phone).commit()
    }

    /**
     * Runs what the main looper has due, as idling does, but lets animation frames move the clock
     * on by half a second at most: rows that are open blink without end and each blink's frames
     * move the clock on, so plain idling would never end.
     */
    protected fun idle() {
        val looper = shadowOf(Looper.getMainLooper())
        val until = SystemClock.uptimeMillis() + 500
        while (!looper.isIdle && SystemClock.uptimeMillis() <= until) looper.runOneTask()
    }

    /** Opens a screen as Android would; one that is not [shown] gets no window, and so no idling on the way. */
    protected fun <T : Activity> open(type: Class<T>, vararg extras: Pair<String, String>, shown: Boolean = true): ActivityController<T> {
        val intent = Intent(app, type)
        extras.forEach { intent.putExtra(it.first, it.second) }
        val controller = Robolectric.buildActivity(type, intent).create().start().postCreate(null).resume()
        return (if (shown) controller.visible() else controller).also { idle() }
    }

    /** Opens the screen that an intent names, as Android would. */
    @Suppress("UNCHECKED_CAST")
    protected fun follow(intent: Intent): Activity =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get().also { idle() }

    protected fun logInAs(phone: String, password: String): Activity = open(LoginActivity::class.java).get().apply {
        type(R.id.phone_number, phone)
        type(R.id.password, password)
        click(R.id.login_button)
    }

    protected fun Activity.click(id: Int) {
        findViewById<View>(id).performClick()
        idle()
    }

    /** Taps submit and add-bid for the same bid before either's callbacks run, as two quick taps would. */
    protected fun Activity.bidTwiceQuickly(points: String, number: String) {
        type(R.id.enter_points, points)
        type(R.id.pana_dropdown, number)
        findViewById<View>(R.id.submit_button).performClick()
        findViewById<View>(R.id.add_bid_button).performClick()
        idle()
    }

    protected fun Activity.type(id: Int, text: String) = findViewById<TextView>(id).setText(text)

    protected fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    protected fun Activity.started(): Intent? = shadowOf(this).nextStartedActivity

    protected fun toast(): String? = ShadowToast.getTextOfLatestToast()

    /** Pulls to refresh, as the user's gesture would. */
    protected fun Activity.refresh() {
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(findViewById(R.id.swipeRefreshLayout)) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        idle()
    }

    /** Hands work to WorkManager, waits until it has run once (finished, or asked to run again), then lets its callbacks run. */
    protected fun run(request: WorkRequest): WorkInfo {
        val workManager = WorkManager.getInstance(app)
        workManager.enqueue(request).result.get()
        val deadline = System.currentTimeMillis() + 20_000
        var info = workManager.getWorkInfoById(request.id).get()
        while (!info.state.isFinished && !(info.state == WorkInfo.State.ENQUEUED && info.runAttemptCount > 0) &&
                System.currentTimeMillis() < deadline) {
            idle()
            Thread.sleep(20)
            info = workManager.getWorkInfoById(request.id).get()
        }
        idle()
        return info
    }

    @Suppress("UNCHECKED_CAST")
    protected fun document(collection: String, id: String): Map<String, Any>? =
        db.collection(collection).document(id).get().result.data

    /** The dd-MM-yyyy id of the day `days` before today, as the result charts name their documents. */
    protected fun daysAgo(days: Int): String =
        SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -days) }.time)

    protected fun documents(collection: String): List<Map<String, Any>> =
        db.collection(collection).get().result.documents.map { it.data!! }
}
