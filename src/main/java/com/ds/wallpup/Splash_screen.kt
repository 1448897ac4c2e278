package com.ds.wallpup

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.animation.AnimationUtils
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity

/**
 * Shows the animated logo for two seconds, then opens Home as the root of a new task.
 */
class Splash_screen : AppCompatActivity() {

    val contador = 2000
    val handler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.splash_screen)
        val logo = findViewById<ImageView>(R.id.logo)
        logo.animation = AnimationUtils.loadAnimation(this, R.anim.abc_slide_in_top)

        // NEW_TASK with CLEAR_TASK removes this screen from the back stack, so Back from Home
        // never returns to the splash.
        handler.postDelayed(object : Runnable {
            override fun run() {
                /* La instancia se pasa como argumento, ademas se identifica
                cual sera la siguiente clase a la que se ira */
                startActivity(
                    Intent(this@Splash_screen, Home::class.java)
                        .setFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK
                                or Intent.FLAG_ACTIVITY_CLEAR_TOP
                                or Intent.FLAG_ACTIVITY_CLEAR_TASK
                        )
                )
            }
        }, contador.toLong())
    }

    override fun onDestroy() {
        // Back during the splash leaves the app: Home is then not opened.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}
