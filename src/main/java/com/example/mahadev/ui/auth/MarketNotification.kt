/*
 * Schedules a daily reminder at a market's close time and defines the worker that posts it. The
 * scheduler works out the delay to the next hour:minute and enqueues a one-day periodic
 * MarketCheckWorker named after the market and time. For Kalyan Starline it also enqueues a
 * settlement worker with the same delay. KEEP means that scheduling a name already enqueued leaves
 * the existing work as it is. The worker takes the market name from its input data and posts a
 * notification.
 */
package com.example.mahadev.ui.auth

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.util.Calendar
import java.util.concurrent.TimeUnit
import unnamed.Market

/**
 * Enqueues daily work, first due at the market's next hour:minute, that posts a notification
 * naming the market. Each Kalyan Starline draw also gets its bid settlement.
 */
fun scheduleMarketNotification(context: Context, market: Market) {
    val next = Calendar.getInstance().apply {
        set(Calendar.HOUR_OF_DAY, market.hour)
        set(Calendar.MINUTE, market.minute)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
        // A time already past today, or exactly now, moves to tomorrow: at 18:30, a 17:40 close
        // gives tomorrow 17:40, about 23 h 10 min away.
        if (timeInMillis <= System.currentTimeMillis()) add(Calendar.DAY_OF_YEAR, 1)
    }
    // The clock is read again here, so the delay is a few milliseconds shorter than the span from
    // the earlier reading.
    val delay = next.timeInMillis - System.currentTimeMillis()
    val workManager = WorkManager.getInstance(context)
    // Zero-padded, so hour 9 minute 5 gives 09:05; one market at two times gets two distinct work
    // names.
    val at = String.format("%02d:%02d", market.hour, market.minute)

    val notification = PeriodicWorkRequest.Builder(MarketCheckWorker::class.java, 1, TimeUnit.DAYS)
        .setInitialDelay(delay, TimeUnit.MILLISECONDS)
        .setInputData(Data.Builder().putString(MarketCheckWorker.MARKET_NAME, market.name).build())
        .build()
    workManager.enqueueUniquePeriodicWork("${market.name} $at", ExistingPeriodicWorkPolicy.KEEP, notification)

    // Matched by exact name; no other market gets settlement work.
    if (market.name == "Kalyan Starline") {
        val settlement = PeriodicWorkRequest.Builder(CheckWinningBidWorkerForKalyan::class.java, 1, TimeUnit.DAYS)
            .setInitialDelay(delay, TimeUnit.MILLISECONDS)
            .build()
        workManager.enqueueUniquePeriodicWork("Kalyan Starline settlement $at", ExistingPeriodicWorkPolicy.KEEP, settlement)
    }
}

/** Posts a notification naming its market. */
class MarketCheckWorker(context: Context, workerParams: WorkerParameters) : Worker(context, workerParams) {

    override fun doWork(): Result {
        // With no market name there is nothing to show, so the run ends as failed and posts
        // nothing.
        val marketName = inputData.getString(MARKET_NAME) ?: return Result.failure()
        val manager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Registering an existing channel id again is allowed, so each run makes sure the channel
        // exists before posting.
        manager.createNotificationChannel(NotificationChannel(CHANNEL, "Markets", NotificationManager.IMPORTANCE_DEFAULT))
        val notification = NotificationCompat.Builder(applicationContext, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_popup_reminder)
            .setContentTitle(marketName)
            .setContentText("$marketName: betting is closed")
            .setAutoCancel(true)
            .build()
        // The id comes from the name, so a later post for the same market replaces the earlier one
        // instead of stacking.
        manager.notify(marketName.hashCode(), notification)
        return Result.success()
    }

    companion object {
        /**
         * Key shared by the scheduler's input data and the worker's read.
         */
        const val MARKET_NAME = "market_name"
        private const val CHANNEL = "markets"
    }
}
