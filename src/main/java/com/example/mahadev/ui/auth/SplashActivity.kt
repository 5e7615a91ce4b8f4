package com.example.mahadev.ui.auth

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import com.example.mahadev.R

class SplashActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        // Shared Preferences se check karein ki user logged in hai ya nahi
        val sharedPreferences = getSharedPreferences("UserPrefs", MODE_PRIVATE)
        val loggedInUser = sharedPreferences.getString("userPhone", null)

        // 2 sec delay ke baad user ko next activity me bhej do
        Handler(Looper.getMainLooper()).postDelayed({
            if (loggedInUser != null) {
                // User already logged in hai, MainActivity me bhej do
                startActivity(Intent(this, MainActivity::class.java))
            } else {
                // User logged in nahi hai, toh LoginActivity me bhej do
                startActivity(Intent(this, LoginActivity::class.java))
            }
            finish() // Splash screen ko close kar do
        }, 2000)
    }
}
