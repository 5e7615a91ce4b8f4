/*
 * Checks where the splash screen leads: landing opens SplashActivity, runs two seconds of
 * main-looper time so its delayed hand-off fires, and returns the class it started, which is
 * LoginActivity with no user and MainActivity once one is logged in.
 */
package com.example.mahadev

import com.example.mahadev.ui.auth.LoginActivity
import com.example.mahadev.ui.auth.MainActivity
import com.example.mahadev.ui.auth.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

class StartTest : AppTest() {
    private fun landing(): Class<*> {
        pinClock(3, 0)
        val splash = open(SplashActivity::class.java).get()
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        return follow(splash.started()!!).javaClass
    }

    @Test
    fun newUserLandsOnLogin() {
        assertEquals(LoginActivity::class.java, landing())
    }

    @Test
    fun savedUserLandsOnHome() {
        logIn("9000000001")
        assertEquals(MainActivity::class.java, landing())
    }
}
