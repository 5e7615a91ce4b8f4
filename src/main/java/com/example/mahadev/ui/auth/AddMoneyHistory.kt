package com.example.mahadev.ui.auth

data class AddMoneyHistory(
    val amount: String,  // Amount added
    val status: String   // Status of the request
)
