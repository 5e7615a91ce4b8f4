/*
 * Lists a market's game labels and opens the game screen for the one tapped. Subclasses such as
 * KalyanStarlineActivity override the layout, the target screen and the label ids. onCreate reads
 * these open values, so every id in games must exist in that layout. The title comes from the
 * BUTTON_NAME extra and is passed on unchanged, with the tapped label as PAGE_TITLE.
 */
package com.example.mahadev.ui.auth

import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.example.mahadev.R

/**
 * Game choice for a main market: each label opens TriplePanaActivity with the label as its title
 * and the market name forwarded.
 */
open class PlayActivity : AppCompatActivity() {

    protected open val layout = R.layout.activity_play
    protected open val gameActivity: Class<*> = TriplePanaActivity::class.java
    protected open val games = listOf(
        R.id.single_digit, R.id.double_digit, R.id.single_panna, R.id.double_panna,
        R.id.triple_panna, R.id.half_sangam, R.id.full_sangam
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(layout)

        // When opened without a market name, this fallback becomes the title and is also forwarded
        // as BUTTON_NAME.
        val buttonName = intent.getStringExtra("BUTTON_NAME") ?: "Game Selection"
        findViewById<TextView>(R.id.page_title).text = buttonName

        for (id in games) {
            findViewById<TextView>(id).setOnClickListener {
                val intent = Intent(this, gameActivity)
                intent.putExtra("PAGE_TITLE", (it as TextView).text.toString())
                intent.putExtra("BUTTON_NAME", buttonName)
                startActivity(intent)
            }
        }

        findViewById<ImageView>(R.id.back_button).setOnClickListener { finish() }
    }
}
