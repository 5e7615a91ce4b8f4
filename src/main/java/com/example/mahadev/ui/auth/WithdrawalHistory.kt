package com.example.mahadev.ui.auth

data class WithdrawalHistory(
    val amount: String,  // Amount asked for
    val status: String,  // Status of the request
    val type: String     // UPI or Bank
)
