package com.example.mahadev

import android.app.Activity
import org.robolectric.RuntimeEnvironment
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess

/**
 * The app's start: Robolectric, the host here, launches the manifest's launcher activity as Android
 * would, lets its 2-second handler run, opens the screen it hands on to and prints which one it is.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        val launcher = Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<Activity>, launch).setup()
        println("Started: ${launcher.get().javaClass.simpleName}")
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        val next = shadowOf(launcher.get()).nextStartedActivity
        val screen = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next).setup()
        println("Landed on: ${screen.get().javaClass.simpleName}")
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            exitProcess(if (JUnitCore.runClasses(StartApp::class.java).wasSuccessful()) 0 else 1)
        }
    }
}
