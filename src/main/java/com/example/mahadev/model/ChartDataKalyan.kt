package com.example.mahadev.model

/** One day of a Kalyan Starline chart: the three digits and the single digit. */
data class ChartDataKalyan(
    val day: String,
    val date: String,
    val left: List<String>,
    val middle: String
)
