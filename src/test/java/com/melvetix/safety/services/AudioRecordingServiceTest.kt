/*
 * Checks that the audio recording service runs in the foreground and starts one recording under
 * the app's external music directory, even when it is started twice. It also checks that it
 * uploads the files queued by AudioUploadRetryHelper. The first upload fails, so that file stays
 * queued, while the path whose file does not exist is dropped. Creating the service again retries
 * the kept file until the queue is empty.
 */
package com.melvetix.safety.services

import android.os.Environment
import com.melvetix.safety.apiServer
import com.melvetix.safety.app
import com.melvetix.safety.utils.AudioUploadRetryHelper
import com.melvetix.safety.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AudioRecordingServiceTest {

    @Test
    fun recordsFromTheMicrophoneAndRetriesAFailedUploadAtTheNextStart() {
        // The kept file must exist on disk. The vanished path has no file behind it, so the
        // service is expected to drop it from the pending set instead of uploading it.
        val kept = File(app.filesDir, "audio_20260101_120000.m4a").apply { writeText("recorded audio") }
        val vanished = File(app.filesDir, "audio_gone.m4a").path
        AudioUploadRetryHelper.savePendingFile(app, kept.path)
        AudioUploadRetryHelper.savePendingFile(app, vanished)
        // The status codes answer the uploads in order: the first upload gets 500 and stays
        // pending, and the retry gets 200.
        val server = apiServer(500, 200)

        val service = Robolectric.buildService(AudioRecordingService::class.java).create().startCommand(0, 1).startCommand(0, 2).get()
        assertEquals("Audio Recording Active", shadowOf(service).lastForegroundNotification.extras.getString("android.title"))
        val musicDir = app.getExternalFilesDir(Environment.DIRECTORY_MUSIC)!!.path
        // single() fails if two "Recording started" lines were logged. This is how the test proves
        // that the second startCommand did not begin another recording.
        val started = ShadowLog.getLogsForTag("AudioRecordingService").single { it.msg.startsWith("Recording started") }
        assertTrue("a second start keeps the one recording", started.msg.startsWith("Recording started: $musicDir/audio_"))

        val failed = server.takeRequest(5, TimeUnit.SECONDS)!!
        assertEquals("/api/emergency/audio/upload", failed.path)
        assertTrue(failed.body.readUtf8().contains("filename=\"${kept.name}\""))
        waitFor("the failed upload kept, the vanished file dropped") {
            AudioUploadRetryHelper.getPendingFiles(app) == setOf(kept.path)
        }

        // Only create() is called here, with no start command, so the pending upload must be
        // retried when the service is created.
        Robolectric.buildService(AudioRecordingService::class.java).create()
        server.takeRequest(5, TimeUnit.SECONDS)!!
        waitFor("the retried upload") { AudioUploadRetryHelper.getPendingFiles(app).isEmpty() }
        server.shutdown()
    }
}
