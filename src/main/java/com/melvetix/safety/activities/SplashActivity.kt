/*
 * Shows a splash screen whose background fades from dark blue to red, then opens MainActivity
 * after a fixed delay and closes itself.
 */
package com.melvetix.safety.activities

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import com.melvetix.safety.R

class SplashActivity : AppCompatActivity() {
    /**
     * Bound to the main looper so the delayed handoff runs on the UI thread and can be cancelled
     * in onDestroy.
     */
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        val root = findViewById<FrameLayout>(R.id.splash_root)
        val colorFrom = Color.parseColor("#0A2342") // dark blue
        val colorTo = Color.parseColor("#D7263D")   // red accent

        // Animate background color from dark blue to red
        val colorAnimation = ValueAnimator.ofObject(ArgbEvaluator(), colorFrom, colorTo)
        // The fade lasts 1200 ms, so it ends before the 2000 ms handoff below.
        colorAnimation.duration = 1200
        colorAnimation.addUpdateListener { animator ->
            root.setBackgroundColor(animator.animatedValue as Int)
        }
        colorAnimation.start()

        // Delay for 2 seconds then start MainActivity
        handler.postDelayed({
            val intent = Intent(this, MainActivity::class.java)
            startActivity(intent)
            // Finishing removes the splash from the back stack, so pressing Back in MainActivity
            // does not return here.
            finish()
        }, 2000)
    }

    override fun onDestroy() {
        // A splash left before the handoff opens nothing.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}
