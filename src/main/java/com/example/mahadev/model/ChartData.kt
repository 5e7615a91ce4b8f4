package com.example.mahadev.model

/** One day of a main market's chart: left digits, middle pair, right digits. */
data class ChartData(
    val day: String,
    val date: String,
    val left: List<String>,
    val middle: String,
    val right: List<String>
)
