package com.example.mahadev.ui.auth

import com.example.mahadev.R

/** Game choice for a Kalyan Starline draw: the games that TriplePanaActivityKalyan takes. */
class KalyanStarlineActivity : PlayActivity() {
    override val layout = R.layout.activity_kalyan_starline
    override val gameActivity: Class<*> = TriplePanaActivityKalyan::class.java
    override val games = listOf(R.id.single_digit, R.id.single_panna, R.id.double_panna, R.id.triple_panna)
}
