/*
 * Shows one market, titled with the BUTTON_NAME extra or "Game Selection" when the extra is
 * absent, and offers three digit-type choices. Tapping left, right or jodi opens
 * TriplePanaActivityGali with the tapped text as PAGE_TITLE and passes the market name on as
 * BUTTON_NAME. The back icon opens a new GaliDisawar and finishes this screen.
 */
package com.example.mahadev.ui.auth

import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.example.mahadev.R

class GaliDisawarActivity : AppCompatActivity() {



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_galidisawar)

        val buttonName = intent.getStringExtra("BUTTON_NAME") ?: "Game Selection"

        val titleTextView = findViewById<TextView>(R.id.page_title)
        titleTextView.text = buttonName

        val textViews = listOf(
            findViewById<TextView>(R.id.left_digit),
            findViewById<TextView>(R.id.right_digit),
            findViewById<TextView>(R.id.jodi_digit)
        )

        for (textView in textViews) {
            textView.setOnClickListener {
                // The title comes from the tapped view's own text, so the layout strings decide
                // which PAGE_TITLE the next screen receives.
                val selectedText = (it as TextView).text.toString()

                val intent = Intent(this, TriplePanaActivityGali::class.java)
                intent.putExtra("PAGE_TITLE", selectedText)
                intent.putExtra("BUTTON_NAME", buttonName)
                startActivity(intent)
            }
        }

        val backButton = findViewById<ImageView>(R.id.back_button)
        backButton.setOnClickListener {

            val intent = Intent(this, GaliDisawar::class.java)
            startActivity(intent)

            finish()
        }
    }


}
