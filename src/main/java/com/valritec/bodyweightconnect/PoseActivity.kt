package com.valritec.bodyweightconnect

import android.content.Context
import androidx.appcompat.app.AppCompatActivity

// SKELETON - the workout screen is written in its own issue.
class PoseActivity : AppCompatActivity() {

    fun startMetronome(context: Context) {
    }

    companion object {
        fun speak(context: Context, text: String, voiceLocale: String) {
        }

        fun announce(context: Context, text: String, voiceLocale: String) = speak(context, text, voiceLocale)

        fun announceCount(context: Context, text: String, voiceLocale: String) = speak(context, text, voiceLocale)
    }
}
