/*
 * Settles every bid whose status is Pending against the current result of the button_play entry
 * named in the bid's selectedButton, running blocking inside WorkManager's doWork. For each bid it
 * reads the result number, splits an "XYZ-A" value into a panna part and a single digit, and
 * compares the bid number according to its game type. Winners go to addWinningAmountToBalance,
 * which credits the user and marks the bid Win in one transaction, and losers are marked Lose. Any
 * thrown failure returns retry; bids settled before the failure stay settled, because the next run
 * queries only Pending ones.
 */
package com.example.mahadev.ui.auth

import android.annotation.SuppressLint
import android.content.Context
import android.util.Log
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.google.android.gms.tasks.Tasks
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FirebaseFirestore

class CheckWinningBidWorkerForKalyan(context: Context, workerParams: WorkerParameters) :
    Worker(context, workerParams) {

    private val db = FirebaseFirestore.getInstance()

    @SuppressLint("LongLogTag")
    override fun doWork(): Result {
        Log.d("WorkManager", "🔄 Checking for winning bids in the background...")

        // Each read and write is awaited here, on the worker's thread, so the work reports success
        // only once every pending bid is settled, and a failure asks WorkManager to run it again.
        try {
            val snapshot = Tasks.await(db.collection("bids")
                .whereEqualTo("status", "Pending")
                .get())
            for (document in snapshot) {
                val bidId = document.id
                // Missing fields default to empty or zero, so a bid without a known gameType
                // matches no branch below and is marked Lose once a result exists.
                val bidNumber = document.getString("bidNumber") ?: ""
                val bidAmount = document.getLong("bidAmount") ?: 0L
                val selectedButton = document.getString("selectedButton") ?: ""
                val userPhone = document.getString("userPhone") ?: ""
                val gameType = document.getString("gameType") ?: ""

                Log.d("WorkManager", "📌 Processing bid: $bidId | Number: $bidNumber")

                // 🔴 Fetch the latest result from Firestore
                val result = Tasks.await(db.collection("button_play")
                    .whereEqualTo("name", selectedButton)  // ✅ Search by name field, not document ID
                    .get())

                // With no button_play entry of that name the bid is left Pending and is checked
                // again on a later run.
                if (result.isEmpty) continue

                // Only the first matching document is read, so when several share a name, the one
                // used depends on the query's order.
                val latestResultNumber = result.documents[0].getString("number") ?: ""
                // "***-*" is the number a draw has before its first result: its bids wait.
                if (latestResultNumber.isNotEmpty() && latestResultNumber.contains("-") && !latestResultNumber.contains("*")) {
                    // For example "123-6" gives "123" and "6"; with more hyphens, only the first
                    // two pieces are used.
                    val parts = latestResultNumber.split("-")
                    val latestXYZ = parts[0]
                    val latestA = parts[1]

                    Log.d("WorkManager", "🔍 Latest result: XYZ = $latestXYZ | A = $latestA")

                    var winningAmount: Long = 0
                    var isWinner = false

                    // Payout is the stake times a fixed multiplier; for example 50 on a Single
                    // Panna "123" pays 50 * 160 = 8000. An unrecognised game type wins nothing and
                    // is marked Lose.
                    when (gameType) {
                        "Single Digit" -> {
                            if (bidNumber == latestA) {
                                winningAmount = bidAmount * 10
                                isWinner = true
                            }
                        }
                        "Single Panna" -> {
                            // A match alone is not enough: a Single Panna bid on "112" loses,
                            // because "112" has a repeated digit.
                            if (bidNumber == latestXYZ && isValidSinglePanna(latestXYZ)) {
                                winningAmount = bidAmount * 160
                                isWinner = true
                            }
                        }
                        "Double Panna" -> {
                            if (bidNumber == latestXYZ && isValidDoublePanna(latestXYZ)) {
                                winningAmount = bidAmount * 320
                                isWinner = true
                            }
                        }
                        "Triple Panna" -> {
                            if (bidNumber == latestXYZ && isValidTriplePanna(latestXYZ)) {
                                winningAmount = bidAmount * 1000
                                isWinner = true
                            }
                        }
                    }

                    if (isWinner) {
                        Log.d("WorkManager", "🎉 User WON ₹$winningAmount!")

                        // The transaction marks the bid Win with the credit, so a
                        // failed credit leaves it Pending for the next run.
                        addWinningAmountToBalance(bidId, userPhone, winningAmount)
                    } else {
                        // This write is awaited, so if it fails the exception reaches the catch
                        // and the whole run is retried.
                        Tasks.await(db.collection("bids").document(bidId)
                            .update("status", "Lose"))
                        Log.d("WorkManager", "❌ User lost, marked as Lose.")
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("WorkManager", "❌ Error checking winning bids: $e")
            return Result.retry()
        }


        return Result.success()
    }

    @SuppressLint("LongLogTag")
    private fun addWinningAmountToBalance(bidId: String, userPhone: String, winningAmount: Long) {
        val userRef: DocumentReference = db.collection("users").document(userPhone)
        val bidRef: DocumentReference = db.collection("bids").document(bidId)

        // The balance is read and written inside one Firestore transaction, which Firestore reruns
        // if the user document changes meanwhile, so concurrent credits are not lost. A missing
        // balance field counts as 0, and an update on a user document that does not exist fails
        // the transaction, which makes doWork retry.
        Tasks.await(db.runTransaction { transaction ->
            val snapshot = transaction.get(userRef)
            val currentBalance: Long = snapshot.getLong("balance") ?: 0L
            val newBalance = currentBalance + winningAmount

            Log.d("WorkManager", "💰 Updating balance: ₹$currentBalance ➡ ₹$newBalance")

            transaction.update(userRef, "balance", newBalance)
            transaction.update(bidRef, "winningAmount", winningAmount)
            transaction.update(bidRef, "status", "Win")
        })
        Log.d("WorkManager", "✅ Winning balance updated for user: $userPhone")
    }

    /**
     * True only for three distinct characters, such as "123"; "112" and "555" are false.
     */
    private fun isValidSinglePanna(number: String): Boolean {
        if (number.length != 3) return false

        val set = number.toSet()
        return set.size == 3
    }

    private fun isValidDoublePanna(number: String): Boolean {
        if (number.length != 3) return false

        // For example "112" counts {1:2, 2:1} and passes, while "111" counts {1:3} and fails.
        val frequencyMap = number.groupingBy { it }.eachCount()

        return frequencyMap.values.contains(2) && frequencyMap.values.contains(1)
    }

    private fun isValidTriplePanna(number: String): Boolean {
        // True only when all three characters are the same, such as "555".
        return number.length == 3 && number[0] == number[1] && number[1] == number[2]
    }

}
