/*
 * Runs the platform speech recognizer in a loop from a foreground service and, when any recognised
 * phrase contains the word help, asks AlertService to raise a general emergency. onStartCommand
 * creates the recognizer once and starts the first session. The listener's onResults and onError
 * each start the next session, so listening goes on with no outside calls. onDestroy destroys the
 * recognizer and nulls it, which turns any later restart into a no-op.
 */
package com.melvetix.safety.services

import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.IBinder
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.util.Log
import androidx.core.app.NotificationCompat
import com.melvetix.safety.R
import com.melvetix.safety.models.EmergencyType
import com.melvetix.safety.utils.NotificationUtils

/**
 * Listens for a spoken call for help (Feature.VOICE_ACTIVATION) and then triggers the emergency
 * alert. It listens again after every result or error until the service is destroyed.
 */
class VoiceDetectionService : Service() {

    companion object {
        private const val TAG = "VoiceDetectionService"
        /**
         * Word boundaries sit on both sides, so "Help me" and "please HELP" match but "helpful"
         * does not.
         */
        private val HELP_WORD = Regex("\\bhelp\\b", RegexOption.IGNORE_CASE)
    }

    private var speechRecognizer: SpeechRecognizer? = null

    private val recognitionListener = object : RecognitionListener {
        override fun onResults(results: Bundle?) {
            // A missing bundle or list becomes an empty list, so nothing triggers and listening
            // simply resumes.
            val phrases = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION).orEmpty()
            // Every alternative the recognizer returns is checked, not only the best one.
            if (phrases.any { HELP_WORD.containsMatchIn(it) }) {
                Log.d(TAG, "Call for help heard")
                triggerEmergency()
            }
            startListening()
        }

        override fun onError(error: Int) {
            Log.d(TAG, "Recognition error $error")
            startListening()
        }

        override fun onReadyForSpeech(params: Bundle?) {}
        override fun onBeginningOfSpeech() {}
        override fun onRmsChanged(rmsdB: Float) {}
        override fun onBufferReceived(buffer: ByteArray?) {}
        override fun onEndOfSpeech() {}
        override fun onPartialResults(partialResults: Bundle?) {}
        override fun onEvent(eventType: Int, params: Bundle?) {}
    }

    override fun onCreate() {
        super.onCreate()
        // DelayedStartWorker starts this as a foreground service, which must show its notification
        val notification = NotificationCompat.Builder(this, NotificationUtils.EMERGENCY_CHANNEL_ID)
            .setContentTitle("Voice Detection Active")
            .setContentText("Listening for a call for help...")
            .setSmallIcon(R.drawable.ic_notification)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
        startForeground(2029, notification)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Later start commands find the recognizer already set, so they neither recreate it nor
        // restart listening.
        if (speechRecognizer == null) {
            speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this).apply {
                setRecognitionListener(recognitionListener)
            }
            startListening()
        }
        return START_STICKY
    }

    private fun startListening() {
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        }
        speechRecognizer?.startListening(intent)
    }

    private fun triggerEmergency() {
        val intent = Intent(this, AlertService::class.java).apply {
            action = AlertService.ACTION_TRIGGER_ALERT
            // The enum goes in as a Serializable extra under AlertService's key.
            putExtra(AlertService.EXTRA_EMERGENCY_TYPE, EmergencyType.GENERAL)
        }
        startService(intent)
    }

    override fun onDestroy() {
        speechRecognizer?.destroy()
        // Nulling it makes startListening skip its work if a listener callback arrives after
        // destruction.
        speechRecognizer = null
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
