/*
 * Records microphone audio to an AAC file in app storage for a fixed five-minute window, then
 * uploads it as a multipart request and hands the path to AudioUploadRetryHelper if the upload
 * fails. onCreate holds a timed partial wake lock, goes foreground and replays queued uploads
 * through the same uploadFileNow; onStartCommand begins recording. A background job started by
 * startRecording later stops the recorder, uploads and stops the service, whose onDestroy stops
 * recording again and releases the wake lock. The nullable mediaRecorder field marks a live
 * recording and every stopRecording call clears it, so a second stop only logs.
 */
package com.melvetix.safety.services

import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.MediaRecorder
import android.os.Environment
import android.os.IBinder
import android.os.PowerManager
import android.util.Log
import androidx.core.app.NotificationCompat
import com.melvetix.safety.R
import com.melvetix.safety.api.EmergencyApiService
import com.melvetix.safety.utils.AudioUploadRetryHelper
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

class AudioRecordingService : Service() {
	private var mediaRecorder: MediaRecorder? = null
	private var outputFile: String? = null
	private var wakeLock: PowerManager.WakeLock? = null
	private var recordJob: Job? = null
	/**
	 * 5 * 60 * 1000 = 300,000 ms; also sizes the wake lock timeout in acquireWakeLock.
	 */
	private val RECORD_DURATION_MS = 5 * 60 * 1000L // 5 minutes

	override fun onCreate() {
		super.onCreate()
		acquireWakeLock()
		startForegroundNotification()
		// Retry pending uploads on service start
		CoroutineScope(Dispatchers.IO).launch {
			AudioUploadRetryHelper.retryPendingUploads(applicationContext) { file ->
				uploadFileNow(file)
			}
		}
	}

	override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
		// A start while recording leaves the running recording, and its recorder, in place.
		if (mediaRecorder == null) startRecording()
		return START_STICKY
	}

	override fun onDestroy() {
		stopRecording()
		releaseWakeLock()
		super.onDestroy()
	}

	override fun onBind(intent: Intent?): IBinder? = null

	private fun startRecording() {
		try {
			// getExternalFilesDir returns null when shared storage is unavailable, so the file
			// then goes to internal storage.
			val dir = getExternalFilesDir(Environment.DIRECTORY_MUSIC) ?: filesDir
			val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
			outputFile = File(dir, "audio_${timestamp}.m4a").absolutePath

			// Source, format and encoder must be set before the output file, and prepare before
			// start, or MediaRecorder throws IllegalStateException; this records 16 kHz audio at
			// 96 kbit/s.
			mediaRecorder = MediaRecorder().apply {
				setAudioSource(MediaRecorder.AudioSource.MIC)
				setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
				setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
				setAudioSamplingRate(16000)
				setAudioEncodingBitRate(96000)
				setOutputFile(outputFile)
				prepare()
				start()
			}

			Log.d("AudioRecordingService", "Recording started: $outputFile")

			// Stop after 5 minutes
			recordJob = CoroutineScope(Dispatchers.IO).launch {
				delay(RECORD_DURATION_MS)
				stopRecording()
				uploadRecording()
				stopSelf()
			}
		} catch (e: Exception) {
			// Any setup failure, such as a missing microphone permission, ends the service here
			// without starting the stop-and-upload job.
			Log.e("AudioRecordingService", "Failed to start recording: ${e.message}")
			stopSelf()
		}
	}

	private fun stopRecording() {
		try {
			// stop throws a RuntimeException when no valid audio was captured; the catch logs it
			// and finally still drops the recorder.
			mediaRecorder?.apply {
				stop()
				reset()
				release()
			}
			Log.d("AudioRecordingService", "Recording stopped: $outputFile")
		} catch (e: Exception) {
			Log.e("AudioRecordingService", "Error stopping recorder: ${e.message}")
		} finally {
			mediaRecorder = null
		}
	}

	/**
	 * Skips silently when no path was set or the file is missing; on a failed upload the path is
	 * saved so a later onCreate can retry it.
	 */
	private fun uploadRecording() {
		outputFile?.let { path ->
			val file = File(path)
			if (file.exists()) {
				val uploadSuccess = uploadFileNow(file)
				if (!uploadSuccess) {
					AudioUploadRetryHelper.savePendingFile(applicationContext, path)
				}
			}
		}
	}

	/**
	 * Blocks the calling thread with runBlocking until the suspend upload returns, yielding true
	 * only for a successful HTTP status and false for any error response or thrown exception.
	 */
	private fun uploadFileNow(file: File): Boolean {
		return try {
			val apiService = EmergencyApiService.create()
			val reqFile = file.asRequestBody("audio/mp4".toMediaType())
			val body = MultipartBody.Part.createFormData("audio", file.name, reqFile)
			val alertId: Long? = null
			var success = false
			kotlinx.coroutines.runBlocking {
				val response = apiService.uploadAudio(alertId, body)
				if (response.isSuccessful) {
					Log.d("AudioRecordingService", "Audio upload successful: ${response.body()}")
					success = true
				} else {
					Log.e("AudioRecordingService", "Audio upload failed: ${response.errorBody()?.string()}")
				}
			}
			success
		} catch (e: Exception) {
			Log.e("AudioRecordingService", "Audio upload error: ${e.message}")
			false
		}
	}

	private fun acquireWakeLock() {
		val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
		wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AudioRecordingService::Wakelock")
		// The timeout is 300,000 + 10,000 = 310,000 ms, so the lock lapses on its own shortly
		// after the recording window even without onDestroy.
		wakeLock?.acquire(RECORD_DURATION_MS + 10_000L)
	}

	private fun releaseWakeLock() {
		wakeLock?.release()
		wakeLock = null
	}

	/**
	 * Posts a low-priority notification on the emergency_notifications channel and promotes the
	 * service to the foreground with it.
	 */
	private fun startForegroundNotification() {
		val notification = NotificationCompat.Builder(this, "emergency_notifications")
			.setContentTitle("Audio Recording Active")
			.setContentText("Recording emergency audio...")
			.setSmallIcon(R.drawable.ic_notification)
			.setPriority(NotificationCompat.PRIORITY_LOW)
			.build()
		startForeground(2027, notification)
	}
}
