/*
 * Shows the game rate layout with a single action: the back icon starts a new MainActivity and
 * finishes this screen so that it is not left on the back stack.
 */
package com.example.mahadev.ui.auth

import android.content.Intent
import android.os.Bundle
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity

import com.example.mahadev.R

class GameRateActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_game_rate)


        val backButton = findViewById<ImageView>(R.id.back_button)


        backButton.setOnClickListener {

            val intent = Intent(this, MainActivity::class.java)
            startActivity(intent)

            finish()
        }
    }

}
