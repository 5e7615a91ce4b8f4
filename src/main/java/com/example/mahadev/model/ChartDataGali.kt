package com.example.mahadev.model

/** One day of a Gali Disawar chart: the pair. */
data class ChartDataGali(
    val day: String,
    val date: String,
    val middle: String
)
