package com.example.mahadev

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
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
import java.time.Duration
import java.time.LocalTime
import java.time.ZoneOffset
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
        var offset = Duration.between(now, LocalTime.of(hour, minute, 30)).seconds
        if (offset > 12 * 3600) offset -= 24 * 3600
        if (offset < -12 * 3600) offset += 24 * 3600
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofTotalSeconds(offset.toInt())))
    }

    protected fun logIn(phone: String, balance: Long = 500, password: String = "secret1") {
        db.collection("users").document(phone)
            .set(mapOf("name" to "Ravi", "phone" to phone, "password" to password, "balance" to balance))
        app.getSharedPreferences("UserPrefs", Context.MODE_PRIVATE).edit().putString("userPhone", phone).commit()
    }

    protected fun idle() = shadowOf(Looper.getMainLooper()).idle()

    protected fun <T : Activity> open(type: Class<T>, vararg extras: Pair<String, String>): ActivityController<T> {
        val intent = Intent(app, type)
        extras.forEach { intent.putExtra(it.first, it.second) }
        return Robolectric.buildActivity(type, intent).setup().also { idle() }
    }

    /** Opens the screen that an intent names, as Android would. */
    @Suppress("UNCHECKED_CAST")
    protected fun follow(intent: Intent): Activity =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get().also { idle() }

    protected fun Activity.click(id: Int) {
        findViewById<View>(id).performClick()
        idle()
    }

    protected fun Activity.type(id: Int, text: String) = findViewById<TextView>(id).setText(text)

    protected fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    protected fun Activity.started(): Intent? = shadowOf(this).nextStartedActivity

    protected fun toast(): String? = ShadowToast.getTextOfLatestToast()

    @Suppress("UNCHECKED_CAST")
    protected fun document(collection: String, id: String): Map<String, Any>? =
        db.collection(collection).document(id).get().result.data

    protected fun documents(collection: String): List<Map<String, Any>> =
        db.collection(collection).get().result.documents.map { it.data!! }
}
